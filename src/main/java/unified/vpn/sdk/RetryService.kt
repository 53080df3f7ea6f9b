/*
 * Runs a suspending task again and again until it succeeds, a retry policy refuses, the attempt
 * cap is reached, or an overall timeout expires, and reports the outcome as a Result. retry wraps
 * the whole internalRetry recursion in one withTimeout, so maxTimeout bounds all attempts and
 * delays together. stepDelayTime spaces the attempts out. IRetry policies see the zero-based step
 * and the error of each failed attempt.
 */
package unified.vpn.sdk

import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

class RetryService(
    private val maxTimeout: Long = TimeUnit.SECONDS.toMillis(60L),
    private val maxDelay: Long = TimeUnit.SECONDS.toMillis(10L)
) {

    interface IRetry {
        fun shouldRetry(step: Int, error: Throwable): Boolean
    }

    internal class CombinedIRetry(private val delegates: List<IRetry>) : IRetry {

        /**
         * Every delegate is asked, since map runs before the check. With no delegates the answer
         * is yes; otherwise all of them must say yes.
         */
        override fun shouldRetry(step: Int, error: Throwable): Boolean {
            return delegates
                .map { retry ->
                    retry.shouldRetry(step, error)
                }
                .run {
                    if (isEmpty()) {
                        true
                    } else {
                        all { shouldRetry ->
                            shouldRetry
                        }
                    }
                }
        }
    }

    companion object {

        val LOGGER = Logger.create("RetryService")

        val ALL = object : IRetry {

            override fun shouldRetry(step: Int, error: Throwable): Boolean {
                return true
            }
        }

        const val MAX_RETRY = 10
        const val DEFAULT_RETRY = 3
    }

    suspend fun <T> retry(
        tag: String,
        retryCount: Int,
        task: suspend (Int) -> T,
        retry: IRetry? = null
    ): Result<T> {
        // TimeoutCancellationException is a subclass of CancellationException, so its catch must
        // come first. An expired maxTimeout becomes a failed Result, while any other cancellation
        // is rethrown so the caller's coroutine still cancels.
        return try {
            withTimeout(maxTimeout) {
                // One id per call ties together the log lines of all its attempts.
                val uuid = UUID.randomUUID().toString()
                internalRetry(
                    tag,
                    uuid,
                    0,
                    retryCount,
                    task,
                    retry ?: ALL
                )
            }
        } catch (err: TimeoutCancellationException) {
            Result.failure(err)
        } catch (err: CancellationException) {
            throw err
        } catch (err: Throwable) {
            Result.failure(err)
        }
    }

    private suspend fun <T> internalRetry(
        tag: String,
        uuid: String,
        step: Int,
        maxRetry: Int,
        task: suspend (Int) -> T,
        retry: IRetry
    ): Result<T> {

        // The cap is clamped into 3..9, so asking for 1 still gives 3 attempts and asking for 20
        // gives 9.
        val retryCount = maxRetry
            .coerceAtLeast(DEFAULT_RETRY)
            .coerceAtMost(MAX_RETRY - 1)

        val fullTag = "InternalRetry tag: $tag uuid: $uuid"

        LOGGER.verbose("$fullTag step: $step maxRetry: $retryCount")

        return runCatching { task(step) }
            .onSuccess { value ->
                return Result.success(value)
            }
            .onFailure { error ->
                LOGGER.warning(error)
                val shouldRetry = retry.shouldRetry(step, error)
                LOGGER.info("$fullTag should retry: $shouldRetry")
                // Steps start at 0, so with a cap of 3 the attempt at step 2 is the last one.
                if (!shouldRetry || step >= (retryCount - 1)) {
                    LOGGER.warning(error, "$fullTag giving Up")
                    return Result.failure(error)
                }
            }.let {
                // Reached only after a failure that may be retried, because both other branches
                // return from the function early.
                delay(
                    stepDelayTime(step)
                )
                return internalRetry(
                    uuid = uuid,
                    step = step + 1,
                    maxRetry = maxRetry,
                    tag = tag,
                    task = task,
                    retry = retry
                )
            }
    }

    private fun stepDelayTime(step: Int): Long {
        // Grows by 4 seconds per step and is capped at maxDelay: with the default 10 seconds,
        // steps 0, 1 and 2 wait 4, 8 and 10 seconds.
        return TimeUnit.SECONDS.toMillis(((step + 1) * 4).toLong()).coerceAtMost(maxDelay)
    }
}
