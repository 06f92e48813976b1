/*
 * Runs SuspendBlock's cases, picked by the trailing integer, through go. invoke gets a
 * continuation that appends to done, and a result returned without suspending is appended
 * directly, so done reads the same whether a case ends at once or later. Later endings come from
 * idling Robolectric's main looper, completing a future or job, closing a channel, or resuming a
 * continuation the test captured.
 */
package unnamed

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Looper
import expo.modules.fetch.NativeResponse
import expo.modules.securestore.SecureStoreOptions
import expo.modules.ui.SnackbarShowOptions
import java.io.IOException
import java.io.InputStream
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.buffer
import okio.source
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** U12: each case of SuspendBlock run as a coroutine to its end, and its failure paths. */
@RunWith(RobolectricTestRunner::class)
class SuspendBlockTest {
  /**
   * A block returns this when it will finish later through its continuation; go compares by
   * identity to tell it apart from a real result.
   */
  private val SUSPENDED = COROUTINE_SUSPENDED
  private val done = ArrayList<Any?>()
  private val scope = ScopeHandle(CoroutineCtx())

  /** Starts the block as its caller does; what it finishes with (now or later) goes to [done]. */
  private fun go(block: SuspendBlock, arg: Any? = null) {
    val r = try {
      block.invoke(arg, ResumeContinuation { done += it })
    } catch (e: Throwable) {
      // A throw out of invoke is kept as a Failure, so failure() can read it like any other
      // outcome.
      Failure(e)
    }
    if (r !== SUSPENDED) done += r
  }

  private fun failure() = (done.single() as Failure).exception

  private fun okHttpResponse(body: ResponseBody?) = Response.Builder()
    .request(Request.Builder().url("http://localhost/").build())
    .protocol(Protocol.HTTP_1_1).code(200).message("OK").body(body).build()

  /**
   * Runs the main-looper tasks due within ms of simulated time; 0 runs only those already due.
   */
  private fun idleMain(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  @Test fun responseBodyIsStreamedThenFinishedOnMain() {
    val call = okHttpResponse("abc".byteInputStream().source().buffer().asResponseBody())
    val response = NativeResponse()
    go(SuspendBlock(call, response, null, 0))
    // Case 0 has not finished yet: the body stays open and nothing is recorded until the main
    // looper runs.
    assertTrue(done.isEmpty() && call.body!!.source().isOpen)
    idleMain()
    assertEquals(listOf<Any?>(Unit), done)
    assertFalse(call.body!!.source().isOpen)
    assertEquals("abc", response.received.toString())
    assertEquals(listOf("didReceiveResponseData", "didComplete", "readyForJSFinalization"), response.events)
    assertEquals(NativeResponseState.BODY_COMPLETED, response.i0())

    // a failed read is parked across the finishing block and thrown after it
    done.clear()
    val broken = okHttpResponse(object : InputStream() {
      override fun read(): Int = throw IOException("reset")
    }.source().buffer().asResponseBody())
    val failed = NativeResponse()
    go(SuspendBlock(broken, failed, null, 0))
    assertTrue(done.isEmpty())
    idleMain()
    assertEquals("reset", failure().message)
    // The body is closed even when the read fails, and no events are sent for it.
    assertTrue(!broken.body!!.source().isOpen && failed.events.isEmpty())

    done.clear()
    val bodiless = NativeResponse()
    // With no body the case ends at once, with no main-looper step.
    go(SuspendBlock(okHttpResponse(null), bodiless, null, 0))
    assertEquals(listOf<Any?>(Unit), done)
    assertTrue(bodiless.events.isEmpty())
  }

  @Test fun networkConstraintReportsAndUnregistersOnClose() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
    val producer = ChannelScope(CoroutineCtx())
    go(SuspendBlock(NetworkConstraint(request), NetworkRequestTracker(cm), null, 1), producer)
    // The first state depends on Robolectric's default network, so the expected value is computed
    // rather than fixed.
    val met = request.canBeSatisfiedBy(cm.getNetworkCapabilities(cm.activeNetwork))
    assertEquals(listOf(if (met) ConstraintsMet.instance else ConstraintsNotMet(7)), producer.channel.sent)
    assertTrue(done.isEmpty())
    // The registered callback is the shared instance, which the later close removes.
    assertTrue(shadowOf(cm).networkCallbacks.contains(SharedNetworkCallback.instance))
    idleMain(5000) // the timeout was stopped by the first state
    assertEquals(1, producer.channel.sent.size)
    // Closing the channel is what ends the block with Unit and unregisters the callback.
    producer.channel.close(null, false)
    assertEquals(listOf<Any?>(Unit), done)
    assertFalse(shadowOf(cm).networkCallbacks.contains(SharedNetworkCallback.instance))

    done.clear()
    val none = ChannelScope(CoroutineCtx())
    // A null request closes the channel at once, sends nothing and ends the block.
    go(SuspendBlock(NetworkConstraint(null), NetworkRequestTracker(cm), null, 1), none)
    assertTrue(none.channel.isClosed && none.channel.sent.isEmpty())
    assertEquals(listOf<Any?>(Unit), done)
  }

  @Test fun actionsStateAndStoreCasesRunToTheirEnd() {
    var resume: ResumeContinuation? = null
    val input = ActionInput(1)
    go(SuspendBlock(ScopedAction { s, i, k -> assertSame(scope, s); assertSame(input, i); resume = k; SUSPENDED }, input, null, 2), scope)
    assertTrue(done.isEmpty())
    resume!!.resumeWith(Unit)
    // an action that finishes without suspending ends the block at once
    go(SuspendBlock(ScopedAction { _, _, _ -> Unit }, input, null, 2), scope)

    val seen = ArrayList<Any?>()
    val holder = StateHolder(0).apply { delegate = StateDelegate { seen += it } }
    // Case 3 hands the action a task; task(5f) sets the holder's value and reaches its delegate.
    go(SuspendBlock(SuspendAction { task, _ -> task(5f); Unit }, holder, null, 3), holder.stateReceiver)
    assertEquals(5f, holder.value)

    val delegate = StateDelegate { seen += "d$it" }
    val other = StateHolder(0)
    // Case 4 installs delegate on other before running the block, so the dispatch of 7 reaches it
    // as d7.
    go(SuspendBlock(other, { r: Any?, _: Any? -> (r as StateReceiver).dispatch(7) }, null, 4), delegate)
    assertSame(delegate, other.delegate)
    assertEquals(listOf<Any?>(5f, "d7"), seen)

    // The item sits under svc:token, so asking for token with service svc finds it.
    val store = SecureStoreBackend().apply { items["svc:token"] = "secret" }
    go(SuspendBlock(store, "token", SecureStoreOptions("svc"), null, 5))
    // There are five outcomes: the resumed and the immediate case 2, cases 3 and 4, then the
    // stored value from case 5.
    assertEquals(listOf<Any?>(Unit, Unit, Unit, Unit, "secret"), done)
  }

  @Test fun snackbarShowsAndMapsItsOutcome() {
    val host = SnackbarHost()
    go(SuspendBlock(host, SnackbarShowOptions("Saved"), SnackbarLength.Long, null, 7))
    assertEquals(SnackbarRequest("Saved", null, false, SnackbarLength.Long), host.current)
    host.performAction()
    assertEquals(listOf<Any?>(SnackbarOutcome.ActionPerformed), done)

    done.clear()
    go(SuspendBlock(scope, host, null, 8), SnackbarShowOptions("Deleted", "Undo"))
    // With Undo given and no duration, case 8 shows the snackbar indefinitely.
    assertEquals(SnackbarLength.Indefinite, host.current!!.duration)
    host.performAction()
    go(SuspendBlock(scope, host, null, 8), SnackbarShowOptions("Hi", duration = "short"))
    assertEquals(SnackbarLength.Short, host.current!!.duration)
    host.cancel()
    // Case 8 maps outcomes to strings, where case 7 returns the enum.
    assertEquals(listOf<Any?>("actionPerformed", "dismissed"), done)
  }

  @Test fun scopesFlowsAndAwaitRunTheirBlocks() {
    val got = ArrayList<Any?>()
    go(SuspendBlock(FlowSource(listOf(1, 2)), CollectTarget { s, v -> got.addAll(listOf(s, v)) }, null, 6), scope)
    // Case 6 calls the target with the scope before each collected value.
    assertEquals(listOf<Any?>(scope, 1, scope, 2), got)

    val owner = NodeOwner()
    go(SuspendBlock({ s: Any?, _: Any? -> got += (s as ContextScope).owner; got += s.context }, owner, null, 9), scope)
    // Case 9 builds a ContextScope from the owner and the scope's context; drop(4) skips the
    // flow's entries.
    assertEquals(listOf<Any?>(owner, scope.context), got.drop(4))

    val job = AwaitableJob()
    go(SuspendBlock(job, { s: Any?, _: Any? -> got += s }, null, 10), scope)
    // Case 10 waits: nothing is added until the job completes.
    assertEquals(6, got.size)
    job.complete(1)
    assertSame(scope, got.last())

    val spec = WorkSpecRecord("w1", "SyncWorker")
    val states = FlowFactory.fromBlock(ProducerBlock(FlowSource(listOf("met")), 0))
    go(SuspendBlock(EventSource { assertSame(spec, it); states }, spec, EventSink { s, v -> got.addAll(listOf(s, v)) }, null, 13))
    // Case 13 asks the source for the spec's flow and passes the spec and each value to the sink.
    assertEquals(listOf<Any?>(spec, "met"), got.takeLast(2))

    val controller = DragController()
    val target = InputTarget()
    go(SuspendBlock(controller, InputScope(listOf(5L, 6L)), target, null, 12))
    assertEquals(listOf(target to 5L, target to 6L), controller.tracked)
    // Cases 6, 9, 10, 13 and 12 each end with Unit; case 10 does not pass on the job's 1.
    assertEquals(List<Any?>(5) { Unit }, done)
  }

  @Test fun listenerHostRunsStartRunEndAndKeepsAFailureAcrossOnEnd() {
    val order = ArrayList<String>()
    val host = ListenerHost({ order += "start" }, { order += "end" })
    go(SuspendBlock(host, Runner { _, _ -> order += "run"; Unit }, null, 11))
    assertEquals(listOf("start", "run", "end"), order)
    assertEquals(listOf<Any?>(Unit), done)

    done.clear()
    order.clear()
    var parked: ResumeContinuation? = null
    val failing = ListenerHost({ throw IllegalStateException("no start") }, { k -> order += "end"; parked = k as ResumeContinuation; SUSPENDED })
    go(SuspendBlock(failing, Runner { _, _ -> order += "run"; Unit }, null, 11))
    // The failing start skips the runner, yet onEnd still runs and suspends, so the failure waits
    // until it is resumed.
    assertTrue(done.isEmpty())
    parked!!.resumeWith(Unit)
    assertEquals(listOf("end"), order)
    assertEquals("no start", failure().message)
  }

  @Test fun workerStartsAndAwaitsItsFuture() {
    val future = CompletableFuture<Any?>()
    val worker = object : ListenableWorkerBase() {
      override fun startWork() = future
    }
    val wrapper = WorkerWrapperImpl(RuntimeEnvironment.getApplication(), WorkSpecRecord("w2", "UploadWorker", expedited = true), TaskExecutor { it.run() })
    go(SuspendBlock(wrapper, worker, ForegroundUpdater { _, _, _ -> }, null, 14))
    // Case 14 starts the work and waits on its future; the future's value becomes the result.
    assertTrue(done.isEmpty())
    future.complete("success")
    assertEquals(listOf<Any?>("success"), done)
  }
}
