/*
 * Coalesces bursts of calls into one delayed run of an action, merging their arguments with
 * argsCombiner. The pending merged argument lives in an atomic holder and the scheduled task in
 * startFuture, and both change under the instance lock. While a task is scheduled, or its action
 * has not yet called done, later calls only merge. Once done is called, anything merged in the
 * meantime is debounced again.
 */
package unified.vpn.sdk

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class DebounceExecutor<T>(
    private val executor: ScheduledExecutorService,
    private val argsCombiner: (T, T) -> T
) {
    private val logger = Logger.create("DebounceExecutor")
    private var startFuture: ScheduledFuture<*>? = null
    private val argsHolder = AtomicReference<T>(null)

    fun cancel() {
        synchronized(this) {
            logger.info("Cancelling debounced action")
            startFuture?.cancel(true)
            startFuture = null
            argsHolder.set(null)
        }
    }

    /**
     * Example with a delay of 100: calls with a and then b inside that window give one run, about
     * 100 ms after a, with the argument argsCombiner(argsCombiner(null, a), b).
     */
    fun debounce(arg: T, delayMs: Long, action: (arg: T, done: () -> Unit) -> Unit) {
        // A zero delay runs the action right away, bypassing the holder and the timer, and its
        // done callback does nothing.
        if (delayMs == 0L) {
            logger.info("Executing action immediately with arg: $arg")
            action(arg) {}
        } else {
            // merge the new argument into the pending one
            argsHolder.updateAndGet { a -> argsCombiner(a, arg) }
            synchronized(this) {
                if (startFuture == null) {
                    logger.info("Scheduling debounced action in $delayMs ms")
                    startFuture = executor.schedule({
                        val newArg = argsHolder.getAndSet(null)
                        logger.info("Executing debounced action with arg: $newArg")
                        runCatching {
                            action(newArg) {
                                synchronized(this) {
                                    startFuture = null
                                    argsHolder.getAndSet(null)?.let { debounce(it, delayMs, action) }
                                }
                            }
                        }.onFailure {
                            synchronized(this) {
                                startFuture = null
                                argsHolder.set(null)
                            }
                        }
                    }, delayMs, TimeUnit.MILLISECONDS)
                } else {
                    logger.info("Debounced action already scheduled, skipping")
                }
            }
        }
    }
}
