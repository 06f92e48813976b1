// Stand-in for Kotlin coroutines and kotlinx.coroutines under the names the unnamed pieces use:
// continuations and suspend lambdas, result failures, contexts,
// dispatchers (the main looper, executors), jobs, scopes, withContext, launch, channels and
// awaitClose, deferred values, cold flows and their collectors, completion handlers.
// Called members only.
package unnamed

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/** A continuation: resumed with a value or a [Failure]. */
fun interface ResumeContinuation {
  fun resumeWith(result: Any?)
}

/** A result that is a thrown exception. */
class Failure(@JvmField val exception: Throwable)

object ResultChecks {
  @JvmStatic fun throwOnFailure(result: Any?) {
    if (result is Failure) throw result.exception
  }
}

/**
 * A suspend lambda: [invokeSuspend] runs its body from its label; when the body finishes (or
 * throws) the outcome goes on to [completion].
 */
abstract class SuspendLambdaBase(@JvmField val arity: Int, @JvmField val completion: ResumeContinuation?) : ResumeContinuation {
  abstract fun invokeSuspend(result: Any?): Any?

  open fun create(value: Any?, completion: ResumeContinuation): ResumeContinuation =
    throw UnsupportedOperationException("create")

  override fun resumeWith(result: Any?) {
    val outcome = try {
      invokeSuspend(result)
    } catch (e: Throwable) {
      Failure(e)
    }
    if (outcome !== COROUTINE_SUSPENDED) completion?.resumeWith(outcome)
  }
}

/** A coroutine context: the elements it holds; the last of a kind wins. */
open class CoroutineCtx private constructor(private val parts: List<CoroutineCtx>?) {
  constructor() : this(null)

  val elements: List<CoroutineCtx> get() = parts ?: listOf(this)

  operator fun plus(other: CoroutineCtx): CoroutineCtx = CoroutineCtx(elements + other.elements)

  val dispatcher: Dispatcher? get() = elements.lastOrNull { it is Dispatcher } as Dispatcher?

  val job: Job? get() = elements.lastOrNull { it is Job } as Job?
}

/** Runs blocks on its executor. */
class Dispatcher(@JvmField val executor: Executor) : CoroutineCtx()

object MainDispatcherHolder {
  @JvmField val dispatcher = Dispatcher { Handler(Looper.getMainLooper()).post(it) }
}

object ExecutorDispatchers {
  @JvmStatic fun from(executor: Executor) = Dispatcher(executor)
}

class NonCancellableContext private constructor() : CoroutineCtx() {
  companion object {
    @JvmField val instance = NonCancellableContext()
  }
}

/** A job: completes once with its outcome, or is cancelled, running its cancel handlers. */
class Job : CoroutineCtx() {
  var isCancelled = false
    private set
  var isCompleted = false
    private set
  var outcome: Any? = null
    private set
  private val onCancel = ArrayList<() -> Unit>()

  fun invokeOnCancel(handler: () -> Unit) {
    if (isCancelled) handler() else onCancel.add(handler)
  }

  fun cancel() {
    if (isCancelled || isCompleted) return
    isCancelled = true
    onCancel.toList().forEach { it() }
  }

  fun complete(result: Any?) {
    if (isCompleted) return
    isCompleted = true
    outcome = result
  }
}

open class ScopeHandle(@JvmField val context: CoroutineCtx) {
  fun coroutineContext(): CoroutineCtx = context
}

/** A scope for a block run on behalf of a node owner. */
class ContextScope(@JvmField val owner: NodeOwner, context: CoroutineCtx) : ScopeHandle(context)

class NodeOwner

/** A channel's sending side: what was sent, and its closing. */
class SendChannel {
  @JvmField val sent = ArrayList<Any?>()
  var isClosed = false
    private set
  var closeCause: Throwable? = null
    private set
  private val onClose = ArrayList<() -> Unit>()

  fun trySend(value: Any?): Boolean = !isClosed && sent.add(value)

  fun close(cause: Throwable?, cancel: Boolean): Boolean {
    if (isClosed) return false
    isClosed = true
    closeCause = cause
    onClose.toList().forEach { it() }
    return true
  }

  fun invokeOnClose(handler: () -> Unit) {
    if (isClosed) handler() else onClose.add(handler)
  }
}

/** A producer's scope: its context and its channel. */
class ChannelScope(context: CoroutineCtx, @JvmField val channel: SendChannel = SendChannel()) : ScopeHandle(context)

class CloseHandler(private val variant: Int, private val action: () -> Unit) : () -> Unit {
  override fun invoke() = action()
}

object ChannelAwait {
  /** Suspends until the scope's channel closes, then runs [handler] and resumes with Unit. */
  @JvmStatic fun awaitClose(scope: ChannelScope, handler: () -> Unit, cont: ResumeContinuation): Any? {
    if (scope.channel.isClosed) {
      handler()
      return Unit
    }
    scope.channel.invokeOnClose {
      handler()
      cont.resumeWith(Unit)
    }
    return COROUTINE_SUSPENDED
  }
}

object CoroutineBuilders {
  /**
   * Runs [block] with a scope of [context]: on the context's dispatcher (suspending the caller
   * until it finishes), or right here when the context has none.
   */
  @JvmStatic fun withContext(context: CoroutineCtx, block: Function2<Any?, Any?, Any?>, cont: ResumeContinuation): Any? {
    val scope = ScopeHandle(context)
    val dispatcher = context.dispatcher ?: return block.invoke(scope, cont)
    dispatcher.executor.execute {
      val result = try {
        block.invoke(scope, cont)
      } catch (e: Throwable) {
        Failure(e)
      }
      if (result !== COROUTINE_SUSPENDED) cont.resumeWith(result)
    }
    return COROUTINE_SUSPENDED
  }

  /** Starts [block] in a child scope holding a new job, up to its first suspension. */
  @JvmStatic fun launch(scope: ScopeHandle, context: CoroutineCtx?, start: Any?, block: Function2<Any?, Any?, Any?>, mask: Int): Job {
    val job = Job()
    val child = ScopeHandle(if (context != null) scope.context + context + job else scope.context + job)
    val result = try {
      block.invoke(child, ResumeContinuation { job.complete(it) })
    } catch (e: Throwable) {
      Failure(e)
    }
    if (result !== COROUTINE_SUSPENDED) job.complete(result)
    return job
  }
}

/** A deferred value: await gives it, suspending until it is completed. */
class AwaitableJob {
  private var done = false
  private var value: Any? = null
  private var waiter: ResumeContinuation? = null

  fun complete(result: Any?) {
    done = true
    value = result
    waiter?.also { waiter = null }?.resumeWith(result)
  }

  fun await(cont: ResumeContinuation): Any? {
    if (done) return value
    waiter = cont
    return COROUTINE_SUSPENDED
  }
}

fun interface FlowCollector {
  fun emit(value: Any?, cont: ResumeContinuation): Any?
}

fun interface Flow {
  fun collect(collector: FlowCollector, cont: ResumeContinuation): Any?
}

object FlowFactory {
  /** A cold flow: each collect runs [block] with the collector. */
  @JvmStatic fun fromBlock(block: Function2<FlowCollector, ResumeContinuation, Any?>) = Flow { c, k -> block(c, k) }
}

/** The values a flow is built from. */
class FlowSource(@JvmField val values: List<Any?>)

/** Emits the source's values in order. */
class ProducerBlock(private val source: FlowSource, private val variant: Int) : (FlowCollector, ResumeContinuation) -> Any? {
  override fun invoke(collector: FlowCollector, cont: ResumeContinuation): Any? {
    for (v in source.values) collector.emit(v, cont)
    return Unit
  }
}

fun interface CollectTarget {
  fun accept(scope: Any?, value: Any?)
}

/** A collector: 9 hands each value to a [CollectTarget] with the scope, 12 to an [EventSink] with the work spec. */
class CollectorBlock(private val target: Any, private val extra: Any?, private val variant: Int) : FlowCollector {
  override fun emit(value: Any?, cont: ResumeContinuation): Any? {
    if (variant == 12) (target as EventSink).onEvent(extra as WorkSpecRecord, value)
    else (target as CollectTarget).accept(extra, value)
    return Unit
  }
}

fun interface CancelHandler {
  fun invoke(cause: Throwable?)
}

abstract class CompletionNode {
  abstract fun isOnCancelling(): Boolean

  abstract fun handle(cause: Throwable?)
}
