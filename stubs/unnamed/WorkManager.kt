// Stand-in for AndroidX WorkManager under the names the unnamed pieces use: the network-request
// constraint (its shared default-network callback, per-request callbacks, constraint states,
// timeout task and unregister actions), the logger, work specs and their observing, the worker
// wrapper with its executor, foreground updater and the await of a worker's future.
// Called members only.
package unnamed

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class WorkLogger private constructor() {
  fun debug(tag: String, message: String) {
    Log.d(tag, message)
  }

  fun warning(tag: String, message: String, e: Throwable) {
    Log.w(tag, message, e)
  }

  companion object {
    private val instance = WorkLogger()

    @JvmStatic fun get() = instance
  }
}

object ConstraintLog {
  const val tag = "WM-NetworkRequestConstraint"
}

class ConstraintsMet private constructor() {
  companion object {
    @JvmField val instance = ConstraintsMet()
  }
}

data class ConstraintsNotMet(val reason: Int)

/** A work constraint that needs the network its request describes (none: no network needed). */
class NetworkConstraint(private val networkRequest: NetworkRequest?) {
  fun request(): NetworkRequest? = networkRequest
}

class NetworkRequestTracker(@JvmField val connectivityManager: ConnectivityManager, @JvmField val timeoutMs: Long = 1000L)

/** Reports a state to the producer's channel, and stops the timeout job. */
class ConstraintCallback(private val job: Job, private val scope: ChannelScope, private val variant: Int) : (Any?) -> Unit {
  override fun invoke(state: Any?) {
    job.cancel()
    scope.channel.trySend(state)
  }
}

/** The timeout: when no state came within the tracker's time, reports "not met". */
class ScopeTask(private val tracker: NetworkRequestTracker, private val scope: ChannelScope, private val x: Any?, private val variant: Int) :
  Function2<Any?, Any?, Any?> {
  override fun invoke(child: Any?, cont: Any?): Any? {
    val handler = Handler(Looper.getMainLooper())
    val timeout = Runnable {
      WorkLogger.get().debug(ConstraintLog.tag, "no network callback after ${tracker.timeoutMs} ms")
      scope.channel.trySend(ConstraintsNotMet(7))
      (cont as ResumeContinuation).resumeWith(Unit)
    }
    handler.postDelayed(timeout, tracker.timeoutMs)
    (child as ScopeHandle).context.job?.invokeOnCancel { handler.removeCallbacks(timeout) }
    return COROUTINE_SUSPENDED
  }
}

/** The one default-network callback shared by every request, with the capabilities it last saw. */
class SharedCallback : ConnectivityManager.NetworkCallback() {
  override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
    val calls = synchronized(SharedNetworkCallback.lock) {
      SharedNetworkCallback.capabilities = capabilities
      SharedNetworkCallback.hasCapabilities = true
      SharedNetworkCallback.requests.entries.toList()
    }
    for ((callback, request) in calls) {
      callback(if (request.canBeSatisfiedBy(capabilities)) ConstraintsMet.instance else ConstraintsNotMet(7))
    }
  }

  override fun onLost(network: Network) {
    val calls = synchronized(SharedNetworkCallback.lock) {
      SharedNetworkCallback.capabilities = null
      SharedNetworkCallback.requests.keys.toList()
    }
    for (callback in calls) callback(ConstraintsNotMet(7))
  }
}

object SharedNetworkCallback {
  val instance = SharedCallback()
  val lock = Any()
  val requests = LinkedHashMap<ConstraintCallback, NetworkRequest>()
  var hasCapabilities = false
  var capabilities: NetworkCapabilities? = null
}

/** A callback registered for one request. */
class RequestNetworkCallback(private val callback: ConstraintCallback) : ConnectivityManager.NetworkCallback() {
  override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = callback(ConstraintsMet.instance)

  override fun onLost(network: Network) = callback(ConstraintsNotMet(7))
}

class BooleanHolder {
  @JvmField var value = false
}

/**
 * 2: drops a request from the shared callback, unregistering it after the last one;
 * 0: unregisters a per-request callback when its registration succeeded.
 */
class UnregisterAction(
  private val subject: Any,
  private val connectivityManager: ConnectivityManager,
  private val networkCallback: ConnectivityManager.NetworkCallback,
  private val variant: Int,
) : () -> Unit {
  override fun invoke() {
    if (variant == 2) {
      synchronized(SharedNetworkCallback.lock) {
        SharedNetworkCallback.requests.remove(subject)
        if (SharedNetworkCallback.requests.isEmpty()) {
          WorkLogger.get().debug(ConstraintLog.tag, "unregister shared callback")
          connectivityManager.unregisterNetworkCallback(networkCallback)
          SharedNetworkCallback.hasCapabilities = false
          SharedNetworkCallback.capabilities = null
        }
      }
    } else if ((subject as BooleanHolder).value) {
      WorkLogger.get().debug(ConstraintLog.tag, "unregister callback")
      connectivityManager.unregisterNetworkCallback(networkCallback)
    }
  }
}

class WorkSpecRecord(@JvmField val id: String, @JvmField val workerClassName: String, @JvmField val expedited: Boolean = false)

fun interface EventSource {
  fun observe(workSpec: WorkSpecRecord): Flow
}

fun interface EventSink {
  fun onEvent(workSpec: WorkSpecRecord, value: Any?)
}

abstract class ListenableWorkerBase {
  abstract fun startWork(): CompletableFuture<Any?>
}

class TaskExecutor(@JvmField val serialExecutor: Executor)

class WorkerWrapperImpl(@JvmField val appContext: Context, @JvmField val workSpec: WorkSpecRecord, @JvmField val taskExecutor: TaskExecutor)

fun interface ForegroundUpdater {
  fun setForeground(context: Context, workSpec: WorkSpecRecord, worker: ListenableWorkerBase)
}

/** Puts an expedited worker in the foreground before it starts. */
class WorkerTask(
  private val worker: ListenableWorkerBase, private val workSpec: WorkSpecRecord, private val updater: ForegroundUpdater,
  private val context: Context, private val x: Any?, private val variant: Int,
) : Function2<Any?, Any?, Any?> {
  override fun invoke(scope: Any?, cont: Any?): Any? {
    updater.setForeground(context, workSpec, worker)
    return Unit
  }
}

object WorkerWrapperSupport {
  const val tag = "WM-WorkerWrapper"

  /** The future's result: now when it is done, else when it completes. */
  @JvmStatic fun awaitWork(future: CompletableFuture<Any?>, worker: ListenableWorkerBase, cont: ResumeContinuation): Any? {
    if (future.isDone) {
      return try {
        future.get()
      } catch (e: ExecutionException) {
        throw e.cause ?: e
      }
    }
    future.whenComplete { value, e ->
      cont.resumeWith(if (e == null) value else Failure(if (e is CompletionException) e.cause ?: e else e))
    }
    return COROUTINE_SUSPENDED
  }
}
