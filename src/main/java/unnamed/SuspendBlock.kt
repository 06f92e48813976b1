/*
 * Runs one of fifteen suspend bodies, picked by caseId, as a hand-written coroutine state machine.
 * invoke builds a fresh copy through create and starts it with Unit, and each later resume
 * re-enters invokeSuspend, where label says which suspension point the body is coming back from.
 * The bodies cover finishing a native fetch response, reporting network-request constraint results
 * over a channel, secure-store and snackbar calls, flow collection, drag input tracking and
 * starting a worker. receiver, firstArg and secondArg carry each body's inputs. receiver also
 * holds values that must outlive a suspension, such as a pending failure.
 */
package unnamed

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build

import expo.modules.fetch.NativeResponse
import expo.modules.securestore.SecureStoreOptions
import expo.modules.ui.SnackbarShowOptions

import java.util.concurrent.CancellationException
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import okhttp3.Response

/**
 * Suspend lambda shared by several call sites; [caseId] selects which body runs and
 * [label] holds the resume point of that body's state machine.
 */
class SuspendBlock(
  @JvmField var receiver: Any?,
  @JvmField val firstArg: Any?,
  @JvmField val secondArg: Any?,
  completion: ResumeContinuation?,
  @JvmField val caseId: Int,
) : SuspendLambdaBase(2, completion), Function2<Any?, Any?, Any?> {
  /**
   * Resume point within the selected body. It is 0 on first entry, and each body sets it just
   * before a suspending call so that the next invokeSuspend continues after that call. A value a
   * body does not handle throws IllegalStateException.
   */
  @JvmField var label: Int = 0

  /**
   * Leaves receiver null; create fills it in afterwards for the bodies that take their receiver
   * from the value passed to invoke.
   */
  constructor(firstArg: Any?, secondArg: Any?, completion: ResumeContinuation?, caseId: Int) :
    this(null, firstArg, secondArg, completion, caseId)

  /**
   * Builds a new, unstarted instance with label 0 for the same caseId, so one lambda object can be
   * started many times without sharing state. Bodies 1-4, 6 and 8-10 take value as their receiver,
   * bodies 5, 7 and 12-14 keep this instance's receiver, and bodies 0 and 11 get none.
   */
  override fun create(value: Any?, completion: ResumeContinuation): ResumeContinuation {
    return when (caseId) {
      0 -> SuspendBlock(firstArg, secondArg, completion, 0)
      1 -> SuspendBlock(firstArg, secondArg, completion, 1).also { it.receiver = value }
      2 -> SuspendBlock(firstArg, secondArg, completion, 2).also { it.receiver = value }
      3 -> SuspendBlock(firstArg, secondArg, completion, 3).also { it.receiver = value }
      4 -> SuspendBlock(firstArg, secondArg, completion, 4).also { it.receiver = value }
      5 -> SuspendBlock(receiver, firstArg, secondArg, completion, 5)
      6 -> SuspendBlock(firstArg, secondArg, completion, 6).also { it.receiver = value }
      7 -> SuspendBlock(receiver, firstArg, secondArg, completion, 7)
      8 -> SuspendBlock(firstArg, secondArg, completion, 8).also { it.receiver = value }
      9 -> SuspendBlock(firstArg, secondArg, completion, 9).also { it.receiver = value }
      10 -> SuspendBlock(firstArg, secondArg, completion, 10).also { it.receiver = value }
      11 -> SuspendBlock(firstArg, secondArg, completion, 11)
      12 -> SuspendBlock(receiver, firstArg, secondArg, completion, 12)
      13 -> SuspendBlock(receiver, firstArg, secondArg, completion, 13)
      else -> SuspendBlock(receiver, firstArg, secondArg, completion, 14)
    }
  }

  override fun invoke(p1: Any?, p2: Any?): Any? {
    // Each call starts a fresh copy rather than this instance. Unit stands for the successful
    // initial result that state 0 of every body checks with throwOnFailure.
    return (create(p1, p2 as ResumeContinuation) as SuspendBlock).invokeSuspend(Unit)
  }

  @Suppress("UNCHECKED_CAST")
  override fun invokeSuspend(result: Any?): Any? {
    val suspended = COROUTINE_SUSPENDED
    when (caseId) {
      0 -> {
        // Body 0 streams the HTTP body source into the native response. Then, whether streaming
        // succeeded or failed, it switches to the main dispatcher under NonCancellable to run a
        // finalizing block for httpResponse, and only after that does it update the response or
        // rethrow the streaming error.
        val httpResponse = firstArg as Response
        val response = secondArg as NativeResponse
        // Holds an error from streaming so that it is rethrown after the finalizing switch instead
        // of skipping that switch.
        var failure: Throwable? = null
        // Set when the finalizing context switch has already completed.
        var finalized = false
        when (label) {
          0 -> {
            ResultChecks.throwOnFailure(result)
            // A response without a body returns here, without the finalizing switch or any
            // response state updates.
            val source = httpResponse.body?.source() ?: return Unit
            try {
              // label is set before the call so that a later resume lands in state 1.
              label = 1
              if (NativeResponse.h0(response, source, this) === suspended) {
                return suspended
              }
            } catch (e: Throwable) {
              failure = e
            }
          }
          1 -> try {
            ResultChecks.throwOnFailure(result)
          } catch (e: Throwable) {
            failure = e
          }
          2 -> {
            ResultChecks.throwOnFailure(result)
            finalized = true
          }
          3 -> {
            val error = receiver as Throwable
            ResultChecks.throwOnFailure(result)
            throw error
          }
          else -> {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
          }
        }
        if (!finalized) {
          // NonCancellable keeps the finalizing block running even if the calling job has already
          // been cancelled when execution gets here.
          val context = MainDispatcherHolder.dispatcher + NonCancellableContext.instance
          val block = ContextBlock(3, null, httpResponse)
          if (failure != null) {
            // The failure is parked in receiver so that state 3 can rethrow it once the suspended
            // switch resumes.
            receiver = failure
            label = 3
            if (CoroutineBuilders.withContext(context, block, this) !== suspended) {
              throw failure
            }
            return suspended
          }
          label = 2
          if (CoroutineBuilders.withContext(context, block, this) === suspended) {
            return suspended
          }
        }

        // didComplete is sent only when i0 returns BODY_STREAMING_STARTED; the BODY_COMPLETED
        // update and readyForJSFinalization follow on every path that reaches this point.
        if (response.i0() == NativeResponseState.BODY_STREAMING_STARTED) {
          response.a0("didComplete")
        }

        response.k0(NativeResponseState.BODY_COMPLETED)
        response.a0("readyForJSFinalization")
        return Unit
      }
      1 -> {
        when (label) {
          0 -> {
            ResultChecks.throwOnFailure(result)
            // Body 1 sends constraint results for one NetworkRequest into a channel-backed scope
            // and keeps the scope open through awaitClose, with an unregister action handed to it.
            val coroutineScope = receiver as ChannelScope
            val networkRequest: NetworkRequest? = (firstArg as NetworkConstraint).request()
            // With no request there is nothing to watch, so the channel is closed with no cause
            // and the body finishes at once.
            if (networkRequest == null) {
              coroutineScope.channel.close(null, false)
              return Unit
            }
            val job = CoroutineBuilders.launch(
              coroutineScope, null, null,
              ScopeTask(secondArg as NetworkRequestTracker, coroutineScope, null, 14), 3
            )
            // The launched job and the scope go into this callback, which receives every met or
            // not-met result below.
            val callback = ConstraintCallback(job, coroutineScope, 1)
            val unregister: UnregisterAction
            // From Android R on, all requests share one default-network callback. Below R, each
            // request registers its own callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
              val shared = SharedNetworkCallback.instance
              val connectivityManager: ConnectivityManager =
                (secondArg as NetworkRequestTracker).connectivityManager
              // The lock guards the shared request map and the cached capabilities. Only a request
              // that finds the map empty registers the shared callback, so every later request
              // reuses it.
              synchronized(SharedNetworkCallback.lock) {
                val requests = SharedNetworkCallback.requests
                val wasEmpty = requests.isEmpty()
                requests[callback] = networkRequest
                if (wasEmpty) {
                  WorkLogger.get().debug(ConstraintLog.tag, "NetworkRequestConstraintController register shared callback")
                  connectivityManager.registerDefaultNetworkCallback(shared)
                }
                WorkLogger.get().debug(ConstraintLog.tag, "NetworkRequestConstraintController send initial capabilities")
                val capabilities: NetworkCapabilities?
                if (SharedNetworkCallback.hasCapabilities) {
                  capabilities = SharedNetworkCallback.capabilities
                } else {
                  // On first use the capabilities are read from the active network and cached
                  // along with the flag. Later requests take the cached value without querying.
                  capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                  SharedNetworkCallback.capabilities = capabilities
                  SharedNetworkCallback.hasCapabilities = true
                }
                // The new request gets an immediate result from the current capabilities instead
                // of waiting for a network change. For example, null capabilities that the request
                // cannot be satisfied by yield ConstraintsNotMet(7).
                callback.invoke(
                  if (networkRequest.canBeSatisfiedBy(capabilities)) ConstraintsMet.instance else ConstraintsNotMet(7)
                )
              }
              unregister = UnregisterAction(callback, connectivityManager, shared, 2)
            } else {
              val connectivityManager: ConnectivityManager =
                (secondArg as NetworkRequestTracker).connectivityManager
              val networkCallback = RequestNetworkCallback(callback)
              val registered = BooleanHolder()
              try {
                WorkLogger.get().debug(ConstraintLog.tag, "NetworkRequestConstraintController register callback")
                connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
                registered.value = true
              } catch (e: RuntimeException) {
                // The exception is matched by class-name suffix, so only a
                // TooManyRequestsException is absorbed. Any other RuntimeException still
                // propagates out of the body.
                if (!e.javaClass.name.endsWith("TooManyRequestsException")) {
                  throw e
                }
                WorkLogger.get().warning(
                  ConstraintLog.tag, "NetworkRequestConstraintController couldn't register callback", e
                )
                // When registration is refused, the constraint is reported as not met and
                // registered stays false.
                callback.invoke(ConstraintsNotMet(7))
              }
              // registered tells the unregister action whether registration actually succeeded.
              unregister = UnregisterAction(registered, connectivityManager, networkCallback, 0)
            }
            val closeHandler = CloseHandler(1, unregister)
            label = 1
            // closeHandler wraps the unregister action chosen above. Once awaitClose returns, the
            // body resumes in state 1 and ends.
            if (ChannelAwait.awaitClose(coroutineScope, closeHandler, this) === suspended) {
              return suspended
            }
          }
          1 -> ResultChecks.throwOnFailure(result)
          else -> {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
          }
        }
        return Unit
      }
      2 -> {
        when (label) {
          0 -> {
            ResultChecks.throwOnFailure(result)
            // Body 2 runs action with the scope and input and finishes with Unit, discarding
            // whatever the action returns.
            val scope = receiver as ScopeHandle
            val action = firstArg as ScopedAction
            val input = secondArg as ActionInput
            label = 1
            if (action.invoke(scope, input, this) === suspended) {
              return suspended
            }
            return Unit
          }
          1 -> {
            ResultChecks.throwOnFailure(result)
            return Unit
          }
          else -> {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
          }
        }
      }
      3 -> {
        when (label) {
          0 -> {
            ResultChecks.throwOnFailure(result)
            val stateReceiver = receiver as StateReceiver
            val action = firstArg as SuspendAction
            val holder = secondArg as StateHolder
            // Body 3 pairs the receiver with the holder in a PairedTask and passes that task to
            // action.
            val task = PairedTask(stateReceiver, holder, 17)
            label = 1
            if (action.invoke(task, this) === suspended) {
              return suspended
            }
          }
          1 -> ResultChecks.throwOnFailure(result)
          else -> {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
          }
        }
        return Unit
      }
      4 -> {
        when (label) {
          0 -> {
            ResultChecks.throwOnFailure(result)
            val delegate = receiver as StateDelegate
            val holder = firstArg as StateHolder
            // The delegate is stored on the holder before block runs, so block sees it when called
            // with holder.stateReceiver.
            holder.delegate = delegate
            val block = secondArg as Function2<Any?, Any?, Any?>
            label = 1
            if (block(holder.stateReceiver, this) === suspended) {
              return suspended
            }
          }
          1 -> ResultChecks.throwOnFailure(result)
          else -> {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
          }
        }
        return Unit
      }
      5 -> {
        when (label) {
          0 -> {
            ResultChecks.throwOnFailure(result)
            val backend = receiver as SecureStoreBackend
            val key = firstArg as String
            val options = secondArg as SecureStoreOptions
            label = 1
            // The execute result is returned directly: either the suspension marker or the
            // finished value. After a suspension, state 1 returns the resumed value unchanged.
            return SecureStoreBackend.execute(backend, key, options, this)
          }
          1 -> {
            ResultChecks.throwOnFailure(result)
            return result
          }
          else -> {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
          }
        }
      }
      6 -> {
        when (label) {
          0 -> {
            ResultChecks.throwOnFailure(result)
            val scope = receiver as ScopeHandle
            // Body 6 builds a flow from source and collects it into the target, with the scope
            // handed to the collector.
            val source = firstArg as FlowSource
            val flow = FlowFactory.fromBlock(ProducerBlock(source, 4))
            val collector = CollectorBlock(secondArg as CollectTarget, scope, 9)
            label = 1
            if (flow.collect(collector, this) === suspended) {
              return suspended
            }
          }
          1 -> ResultChecks.throwOnFailure(result)
          else -> {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
          }
        }
        return Unit
      }
      7 -> {
        val options = firstArg as SnackbarShowOptions
        when (label) {
          0 -> {
            ResultChecks.throwOnFailure(result)
            val snackbarHost = receiver as SnackbarHost
            label = 1
            // show's result is returned as-is. Body 8 runs this body through withContext and casts
            // the result to SnackbarOutcome.
            return snackbarHost.show(
              SnackbarRequest(options.message, options.actionLabel, options.withDismissAction, secondArg as SnackbarLength), this
            )
          }
          1 -> {
            ResultChecks.throwOnFailure(result)
            return result
          }
          else -> {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
          }
        }
      }
      8 -> {
        val outcome: SnackbarOutcome
        when (label) {
          0 -> {
            ResultChecks.throwOnFailure(result)
            val options = receiver as SnackbarShowOptions
            // Known duration strings map directly. Any other value depends on the action label:
            // with actionLabel null the length is Short, otherwise Indefinite. For example,
            // duration "medium" with actionLabel "Undo" gives Indefinite.
            val duration = when (options.duration) {
              "indefinite" -> SnackbarLength.Indefinite
              "short" -> SnackbarLength.Short
              "long" -> SnackbarLength.Long
              else -> if (options.actionLabel == null) SnackbarLength.Short else SnackbarLength.Indefinite
            }
            outcome = try {
              val context = (firstArg as ScopeHandle).coroutineContext()
              // secondArg is the snackbar host and becomes body 7's receiver, with the options and
              // the computed duration as its arguments.
              val block = SuspendBlock(secondArg, options, duration, null, 7)
              // Nothing after the switch reads receiver, so the options are dropped before
              // suspending.
              receiver = null
              label = 1
              val shown = CoroutineBuilders.withContext(context, block, this)
              if (shown === suspended) {
                return suspended
              }
              shown as SnackbarOutcome
            } catch (_: CancellationException) {
              SnackbarOutcome.Dismissed
            }
          }
          1 -> {
            outcome = try {
              ResultChecks.throwOnFailure(result)
              result as SnackbarOutcome
            } catch (_: CancellationException) {
              SnackbarOutcome.Dismissed
            }
          }
          else -> {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
          }
        }
        // The caller gets a plain string, "dismissed" or "actionPerformed", rather than the enum
        // value.
        return when (outcome) {
          SnackbarOutcome.Dismissed -> "dismissed"
          SnackbarOutcome.ActionPerformed -> "actionPerformed"
        }
      }
      9 -> {
        when (label) {
          0 -> {
            ResultChecks.throwOnFailure(result)
            val scope = receiver as ScopeHandle
            val block = firstArg as Function2<Any?, Any?, Any?>
            // Body 9 runs block in a ContextScope built from the NodeOwner and the current scope's
            // coroutine context.
            val contextScope = ContextScope(secondArg as NodeOwner, scope.coroutineContext())
            label = 1
            if (block.invoke(contextScope, this) === suspended) {
              return suspended
            }
          }
          1 -> ResultChecks.throwOnFailure(result)
          else -> {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
          }
        }
        return Unit
      }
      10 -> {
        val scope: ScopeHandle
        when (label) {
          0 -> {
            ResultChecks.throwOnFailure(result)
            scope = receiver as ScopeHandle
            val deferred = firstArg as AwaitableJob
            // The scope stays in receiver so it survives the await suspension. It is cleared
            // before block runs because state 2 does not need it.
            label = 1
            if (deferred.await(this) === suspended) {
              return suspended
            }
          }
          1 -> {
            scope = receiver as ScopeHandle
            ResultChecks.throwOnFailure(result)
          }
          2 -> {
            ResultChecks.throwOnFailure(result)
            return Unit
          }
          else -> {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
          }
        }
        // block runs only after the awaited job finishes, and its result is ignored.
        val block = secondArg as Function2<Any?, Any?, Any?>
        receiver = null
        label = 2
        if (block.invoke(scope, this) === suspended) {
          return suspended
        }
        return Unit
      }
      11 -> {
        // Body 11 works like try/finally around the runner. onStart runs first if it is set, and
        // the runner runs only if onStart succeeded. onEnd, if set, runs on both the success and
        // the failure path, and a failure from onStart or the runner is rethrown after it.
        val host = firstArg as ListenerHost
        // Captures an error from onStart or the runner, whether thrown directly or delivered on
        // resume, so that onEnd still runs first.
        var failure: Throwable? = null
        // Set once the runner itself has completed.
        var completed = false
        when (label) {
          0 -> {
            ResultChecks.throwOnFailure(result)
            try {
              val onStart = host.onStart
              if (onStart != null) {
                label = 1
                if (onStart.invoke(this) === suspended) {
                  return suspended
                }
              }
            } catch (e: Throwable) {
              failure = e
            }
          }
          1 -> try {
            ResultChecks.throwOnFailure(result)
          } catch (e: Throwable) {
            failure = e
          }
          2 -> try {
            ResultChecks.throwOnFailure(result)
            completed = true
          } catch (e: Throwable) {
            failure = e
          }
          3 -> {
            ResultChecks.throwOnFailure(result)
            return Unit
          }
          4 -> {
            val error = receiver as Throwable
            ResultChecks.throwOnFailure(result)
            throw error
          }
          else -> {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
          }
        }
        if (failure == null && !completed) {
          try {
            val runner = secondArg as Runner
            label = 2
            if (runner.run(host, this) === suspended) {
              return suspended
            }
          } catch (e: Throwable) {
            failure = e
          }
        }
        if (failure != null) {
          val onEnd = host.onEnd
          if (onEnd != null) {
            // The failure waits in receiver while onEnd suspends, and state 4 rethrows it.
            receiver = failure
            label = 4
            if (onEnd.invoke(this) === suspended) {
              return suspended
            }
          }
          throw failure
        }
        val onEnd = host.onEnd
        if (onEnd != null) {
          // State 3 marks the normal-path onEnd call, which finishes the body with Unit.
          label = 3
          if (onEnd.invoke(this) === suspended) {
            return suspended
          }
        }
        return Unit
      }
      12 -> {
        when (label) {
          0 -> {
            ResultChecks.throwOnFailure(result)
            val controller = receiver as DragController
            val scope = firstArg as InputScope
            val target = secondArg as InputTarget
            label = 1
            // Body 12 gives every start a new tracking state tied to the controller and target,
            // with index -1 and enabled set. It passes that state to awaitEvents together with a
            // callback bound to the same pair.
            val state = TrackingState()
            state.owner = controller
            state.target = target
            state.index = -1
            state.packedValue = 9205357640488583168L
            state.enabled = true
            if (InputDetection.awaitEvents(scope, state, TrackingCallback(controller, target), this) === suspended) {
              return suspended
            }
          }
          1 -> ResultChecks.throwOnFailure(result)
          else -> {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
          }
        }
        return Unit
      }
      13 -> {
        val workSpec = firstArg as WorkSpecRecord
        when (label) {
          0 -> {
            ResultChecks.throwOnFailure(result)
            // Body 13 collects the event flow observed for workSpec into the sink, and the
            // collector also holds workSpec.
            val flow = (receiver as EventSource).observe(workSpec)
            val collector = CollectorBlock(secondArg as EventSink, workSpec, 12)
            label = 1
            if (flow.collect(collector, this) === suspended) {
              return suspended
            }
          }
          1 -> ResultChecks.throwOnFailure(result)
          else -> {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
          }
        }
        return Unit
      }
      else -> {
        // Body 14 runs a WorkerTask on the serial executor, only for expedited work below Android
        // S, then starts the worker and awaits its future.
        val worker = firstArg as ListenableWorkerBase
        val wrapper = receiver as WorkerWrapperImpl
        val workSpec = wrapper.workSpec
        when (label) {
          0 -> {
            ResultChecks.throwOnFailure(result)
            val appContext: Context = wrapper.appContext
            val updater = secondArg as ForegroundUpdater
            val taskExecutor = wrapper.taskExecutor
            // label 1 is set before the branch so that both the suspending path and the immediate
            // path continue at the same start step.
            label = 1
            val outcome: Any?
            if (workSpec.expedited && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
              val serialExecutor = taskExecutor.serialExecutor
              outcome = CoroutineBuilders.withContext(
                ExecutorDispatchers.from(serialExecutor),
                WorkerTask(worker, workSpec, updater, appContext, null, 26),
                this
              )
            } else {
              // Other work skips the WorkerTask step, and Unit lets it fall through to starting
              // the worker in this same call.
              outcome = Unit
            }
            if (outcome === suspended) {
              return suspended
            }
          }
          1 -> ResultChecks.throwOnFailure(result)
          2 -> {
            ResultChecks.throwOnFailure(result)
            return result
          }
          else -> {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
          }
        }
        WorkLogger.get().debug(WorkerWrapperSupport.tag, "Starting work for " + workSpec.workerClassName)
        val future = worker.startWork()
        label = 2
        // awaitWork's result is returned as-is. After a suspension, state 2 returns the resumed
        // result as the body's value.
        return WorkerWrapperSupport.awaitWork(future, worker, this)
      }
    }
  }
}
