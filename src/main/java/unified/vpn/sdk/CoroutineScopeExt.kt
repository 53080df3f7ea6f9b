package unified.vpn.sdk

import java.util.concurrent.Executor
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launches [block] and dispatches its result or error to [callback] on [callbackExecutor].
 * A failure of the launched job itself is dispatched to [callback] as well.
 */
fun <T> CoroutineScope.withCallback(
    callbackExecutor: Executor,
    callback: Callback<T>,
    block: suspend () -> T
) {
    launch {
        // runCatching catches every Throwable from block; cancellation is rethrown so that only the
        // completion handler reports it through VpnException.cast.
        runCatching {
            block()
        }.onSuccess { result ->
            callbackExecutor.execute {
                callback.success(result)
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            callbackExecutor.execute {
                callback.failure(
                    VpnException.cast(error)
                )
            }
        }
    }.invokeOnCompletion { error ->
        if (error != null) {
            // Non-null only when the job was cancelled or failed outside runCatching, for example
            // a scope already cancelled before block started.
            callbackExecutor.execute {
                callback.failure(
                    VpnException.cast(error)
                )
            }
        }
    }
}

/**
 * Use this function to execute a coroutine.
 * Exceptions are dispatched in [callback] in case of error.
 *
 * @param callbackExecutor the [Executor] which is responsible for dispatching
 * to the callback.
 *
 * @param callback the [CompletableCallback] provided by the API layer to receive the result.
 *
 * @param block the coroutine to execute.
 */
fun <T> CoroutineScope.withCompletableCallback(
    callbackExecutor: Executor,
    callback: CompletableCallback,
    block: suspend () -> T
) {
    // The completion handler reports a job cancelled before or while block runs to callback.
    launch {
        runCatching {
            block()
        }.onSuccess {
            // The value returned by block is dropped; only completion is reported.
            callbackExecutor.execute {
                callback.complete()
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            callbackExecutor.execute {
                callback.error(
                    VpnException.cast(error)
                )
            }
        }
    }.invokeOnCompletion { error ->
        if (error != null) {
            callbackExecutor.execute {
                callback.error(
                    VpnException.cast(error)
                )
            }
        }
    }
}
