/*
 * Wraps a ScheduledExecutorService and forwards every ScheduledExecutorService call to it through
 * Kotlin class delegation. The one change is execute, which wraps the command so that any
 * Throwable it throws goes to the logger under the tag "execute" instead of escaping to the worker
 * thread. Every other override only passes its arguments straight through to the wrapped executor.
 */
package unified.vpn.sdk

import android.annotation.SuppressLint

import java.util.concurrent.Callable
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

@SuppressLint("LambdaLast")
class DelegatedScheduledExecutorService(
    private val executor: ScheduledExecutorService,
    private val logger: Logger
) : ScheduledExecutorService by executor {

    // Errors thrown by executed tasks are logged instead of propagating to the executor thread
    override fun execute(command: Runnable) = executor.execute {
        try {
            command.run()
        } catch (t: Throwable) {
            logger.error(t, "execute")
        }
    }

    override fun awaitTermination(
        timeout: Long,
        unit: TimeUnit
    ): Boolean = executor.awaitTermination(timeout, unit)

    override fun schedule(
        command: Runnable,
        delay: Long,
        unit: TimeUnit
    ): ScheduledFuture<*> = executor.schedule(command, delay, unit)

    @SuppressLint("DiscouragedApi")
    override fun scheduleAtFixedRate(
        command: Runnable,
        initialDelay: Long,
        period: Long,
        unit: TimeUnit
    ): ScheduledFuture<*> = executor.scheduleAtFixedRate(command, initialDelay, period, unit)

    override fun scheduleWithFixedDelay(
        command: Runnable,
        initialDelay: Long,
        delay: Long,
        unit: TimeUnit
    ): ScheduledFuture<*> = executor.scheduleWithFixedDelay(command, initialDelay, delay, unit)

    override fun shutdown() = executor.shutdown()

    override fun shutdownNow(): MutableList<Runnable> = executor.shutdownNow()

    /**
     * submit and the schedule methods give the task to the wrapped executor unwrapped, so the
     * logging catch in execute never applies to them. An exception from those tasks is held in the
     * returned future instead.
     */
    override fun <T : Any?> submit(task: Callable<T>): Future<T> = executor.submit(task)
}
