/*
 * Exposes VPN control to remote callers through a binder stub and forwards each call to
 * UnifiedVpn, VpnRouter or UnifiedVpnListener. Start, restart, updateConfig and stop queue their
 * work on the shared executor and return at once, reporting results or failures through the remote
 * callback. Most getters and listener calls also run on that executor, but the calling thread
 * blocks on the Future through waitForResult. That helper turns task failures into exceptions the
 * caller can receive. A few calls, such as loadState, crashVpn and the generic operation calls,
 * run directly on the calling thread without the executor.
 */
package unified.vpn.sdk

import android.os.Bundle
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.RemoteException
import com.anchorfree.toolkit.utils.ObjectHelper
import java.util.Arrays
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

/**
 * Every collaborator is injected, and the executor is the one place where queued control work and
 * blocking queries meet, so their order follows the executor's scheduling.
 */
class IVpnControlServiceImpl(
    private val vpnService: UnifiedVpn,
    private val vpnRouter: VpnRouter,
    private val vpnListener: UnifiedVpnListener,
    private val executor: ExecutorService,
    internal val logger: Logger,
    private val largeBundleHandler: LargeBundleHandler,
    private val vpnCredentialsSerializer: VpnCredentialsSerializer
) : IVpnControlService.Stub() {

    override fun start(
        extra: Bundle,
        remoteCallback: IRemoteCompletableCallback
    ) {
        // The wrapped callback goes to vpnService, but failures thrown while parsing or starting
        // skip the wrapper and are sent straight to remoteCallback.
        val callback = StartCallback(
            remoteCallback,
            this
        )

        // The large bundle is rebuilt on the calling thread before the task is queued, so only its
        // parsed form crosses to the executor.
        val bundle = largeBundleHandler.receiveLargeBundle(extra)

        executor.execute {
            try {
                // Parsing runs inside the try block, so a malformed bundle is reported through
                // onError rather than thrown at the caller.
                val stateConfigMap = vpnCredentialsSerializer.sessionFromBundle(
                    bundle
                )
                vpnService.start(stateConfigMap, false, callback)
            } catch (t: Throwable) {
                try {
                    logger.error(t)
                    remoteCallback.onError(ExceptionContainer(VpnException.cast(t)))
                } catch (e: RemoteException) {
                    // If the error cannot be delivered, for example because the remote process has
                    // gone, it is only logged and the task ends quietly.
                    logger.error(e)
                }
            }
        }
    }

    /**
     * Follows the same steps as start, but calls vpnService.restart and wraps the caller's
     * callback in RestartCallback.
     */
    override fun restart(extra: Bundle, remoteCallback: IRemoteCompletableCallback) {
        val callback = RestartCallback(remoteCallback, this)

        val bundle = largeBundleHandler.receiveLargeBundle(extra)
        executor.execute {
            try {
                val stateConfigMap = vpnCredentialsSerializer.sessionFromBundle(
                    bundle
                )
                vpnService.restart(stateConfigMap, callback)
            } catch (t: Throwable) {
                try {
                    logger.error(t)
                    remoteCallback.onError(ExceptionContainer(VpnException.cast(t)))
                } catch (e: RemoteException) {
                    logger.error(e)
                }
            }
        }
    }

    /**
     * Unlike start and restart, the remote callback is passed to vpnService without any wrapper.
     */
    override fun updateConfig(
        extra: Bundle,
        callback: IRemoteCompletableCallback
    ) {
        val bundle = largeBundleHandler.receiveLargeBundle(extra)
        executor.execute {
            try {
                val stateConfigMap = vpnCredentialsSerializer.sessionFromBundle(
                    bundle
                )
                vpnService.updateConfig(stateConfigMap, callback)
            } catch (t: Throwable) {
                try {
                    logger.error(t)
                    callback.onError(ExceptionContainer(VpnException.cast(t)))
                } catch (e: RemoteException) {
                    logger.error(e)
                }
            }
        }
    }

    override fun stop(
        @TrackingConstants.GprReason reason: String,
        callback: IRemoteCompletableCallback?
    ) {
        // A null caller callback still gives stopVpn a callback to complete, and any error is then
        // only logged.
        val completableCallback = if (callback != null) {
            StopCallback(callback, this)
        } else {
            CompletableCallback.EMPTY
        }

        executor.execute {
            try {
                vpnService.stopVpn(
                    reason,
                    completableCallback,
                    null
                )
            } catch (t: Throwable) {
                try {
                    logger.error(t)
                    // The safe call skips error delivery when the caller supplied no callback.
                    callback?.onError(ExceptionContainer(VpnException.cast(t)))
                } catch (e: RemoteException) {
                    logger.error(e)
                }
            }
        }
    }

    /**
     * Runs on the calling thread, so it is not ordered with work already queued on the executor.
     */
    override fun loadState(isPersist: Boolean) {
        vpnService.loadState(isPersist)
    }

    @Throws(RemoteException::class)
    override fun getStartVpnTimestamp(): Long {
        // The caller blocks until every task queued before this one has run and the timestamp has
        // been read.
        val future =
            executor.submit(Callable { vpnService.startVpnTimestamp })
        return waitForNotNullResult(future)
    }

    /**
     * Gets current vpn state at calling time.
     *
     * @return the current vpn state.
     */
    @Throws(RemoteException::class)
    override fun getState(): VpnState {
        val future = executor.submit(Callable { vpnService.state })
        return waitForNotNullResult(future)
    }

    @Throws(RemoteException::class)
    override fun crashVpn() {
        vpnService.crashVpn()
    }

    @Throws(RemoteException::class)
    override fun requestVpnPermission(callback: IRemoteCompletableCallback) {
        // Blocking here makes an exception thrown during the permission request reach the remote
        // caller instead of being lost in the executor.
        val future = executor.submit {
            vpnService.requestVpnPermission(callback)
        }
        waitForResult(future)
    }

    @Throws(RemoteException::class)
    override fun bypassSocket(fileDescriptor: ParcelFileDescriptor): Boolean {
        // The raw fd is taken before close, and close runs only after routing finishes.
        val future = executor.submit(Callable {
            try {
                vpnRouter.bypassSocket(fileDescriptor.fd)
            } finally {
                fileDescriptor.close()
            }
        })
        return waitForNotNullResult(future)
    }

    @Throws(RemoteException::class)
    override fun getConnectionStatus(): ConnectionStatus {
        val future = executor.submit(Callable { vpnService.connectionStatus })
        return waitForNotNullResult(future)
    }

    @Throws(RemoteException::class)
    override fun listenVpnCallback(vpnCallback: IRemoteVpnDataCallback) {
        // Adding and removing listeners goes through the same executor as start and stop, so a
        // registration is applied in the order the calls were queued.
        val future = executor.submit {
            vpnListener.listenVpnCallback(vpnCallback)
        }
        waitForResult(future)
    }

    @Throws(RemoteException::class)
    override fun removeVpnCallback(vpnCallback: IRemoteVpnDataCallback) {
        val future = executor.submit {
            vpnListener.removeVpnCallback(vpnCallback)
        }
        waitForResult(future)
    }

    @Throws(RemoteException::class)
    override fun listenVpnState(stateListener: IRemoteVpnStateListener) {
        val future = executor.submit {
            vpnListener.listenVpnState(stateListener)
        }
        waitForResult(future)
    }

    @Throws(RemoteException::class)
    override fun removeVpnStateListener(stateListener: IRemoteVpnStateListener) {
        val future = executor.submit {
            vpnListener.removeVpnStateListener(
                stateListener
            )
        }
        waitForResult(future)
    }

    @Throws(RemoteException::class)
    override fun listenTraffic(trafficListener: IRemoteTrafficListener) {
        val future = executor.submit {
            vpnListener.listenTraffic(
                trafficListener
            )
        }
        waitForResult(future)
    }

    @Throws(RemoteException::class)
    override fun removeTrafficListener(trafficListener: IRemoteTrafficListener) {
        val future = executor.submit {
            vpnListener.removeTrafficListener(
                trafficListener
            )
        }
        waitForResult(future)
    }

    @Throws(RemoteException::class)
    override fun listenMessages(messageListener: IRemoteServerMessageListener) {
        val future = executor.submit {
            vpnListener.listenMessages(
                messageListener
            )
        }
        waitForResult(future)
    }

    @Throws(RemoteException::class)
    override fun removeMessageListener(messageListener: IRemoteServerMessageListener) {
        val future = executor.submit {
            vpnListener.removeMessageListener(
                messageListener
            )
        }
        waitForResult(future)
    }

    @Throws(RemoteException::class)
    override fun update(connectingNotification: NotificationData) {
        // Blocks until the notification update has run, so the caller sees its failures.
        val future = executor.submit { vpnService.update(connectingNotification) }
        waitForResult(future)
    }

    @Throws(RemoteException::class)
    override fun callVoidOperation(
        method: Int,
        params: Bundle
    ) {
        // Runs directly on the calling thread and returns without waiting for queued executor
        // work.
        vpnService.callVoidOperation(method, params)
    }

    @Throws(RemoteException::class)
    override fun callBundleOperation(
        method: Int,
        params: Bundle
    ): Bundle? {
        // The returned bundle, which may be null, is passed back to the caller unchanged.
        return vpnService.callBundleOperation(method, params)
    }

    @Throws(RemoteException::class)
    override fun startPerformanceTest(ip: String, config: String) {
        vpnService.startPerformanceTest(ip, config)
    }

    @Throws(RemoteException::class)
    override fun abortPerformanceTest() {
        vpnService.abortPerformanceTest()
    }

    @Throws(RemoteException::class)
    override fun performReconnection() {
        vpnService.performReconnection()
    }

    @Throws(RemoteException::class)
    override fun performStartVpnAlwaysOn() {
        // Blocks the caller until the always-on start call returns on the executor.
        val future = executor.submit { vpnService.performStartVpnAlwaysOn() }
        waitForResult(future)
    }

    @Throws(RemoteException::class)
    override fun getScannedConnectionsCount(fileName: String): Int {
        val future = executor.submit(Callable { vpnService.getScannedConnectionsCount(fileName) })
        return waitForNotNullResult(future)
    }

    @Throws(RemoteException::class)
    override fun getSessionScannedConnectionsCount(): Int {
        val future = executor.submit(Callable { vpnService.sessionScannedConnectionsCount })
        return waitForNotNullResult(future)
    }

    @Throws(RemoteException::class)
    override fun resetScannedConnectionsCount() {
        val future = executor.submit { vpnService.resetScannedConnectionsCount() }
        waitForResult(future)
    }

    @Throws(RemoteException::class)
    override fun getLastStartCredentials(): Bundle? {
        // runCatching turns any failure, including a RemoteException from waitForResult, into a
        // null result, so this getter never throws.
        return runCatching {
            val future = executor.submit(Callable {
                val lastCredentials = vpnService.lastStartCredentials
                // The last credentials are serialized and handed to the large-bundle sender on the
                // executor thread, and the caller gets the bundle that sendLargeBundle returns.
                largeBundleHandler.sendLargeBundle(vpnCredentialsSerializer.responseToBundle(lastCredentials))
            })
            waitForResult(future)
        }.getOrNull()
    }

    @Throws(RemoteException::class)
    override fun getTrafficStats(): TrafficStats {
        val future = executor.submit(Callable { vpnService.trafficStats })
        return waitForNotNullResult(future)
    }

    @Throws(RemoteException::class)
    override fun getLogDump(): String {
        val future = executor.submit(Callable { vpnService.logDump })
        return waitForNotNullResult(future)
    }

    @Throws(RemoteException::class)
    override fun onTransact(
        code: Int,
        data: Parcel,
        reply: Parcel?,
        flags: Int
    ): Boolean {
        // Special transaction code that reports a revoked VPN permission.
        return if (code == 16777215) {
            vpnService.onRevoke()
            true
        } else {
            // Any other code goes to the generated stub's normal dispatch.
            super.onTransact(code, data, reply, flags)
        }
    }

    /**
     * Blocks on the Future and turns a failed task into something binder can carry back. A
     * RuntimeException cause is rethrown as is, and any other cause becomes a RemoteException. For
     * example, if the task throws IllegalStateException, the caller gets that same exception. If
     * it throws an IOException, the caller gets a RemoteException whose text starts with
     * java.util.concurrent.ExecutionException[.
     */
    private fun <T> waitForResult(future: Future<T?>): T? {
        return try {
            future.get()
        } catch (e: ExecutionException) {
            val cause = e.cause
            if (cause != null) {
                logger.error(cause)
            }
            // Unchecked causes are rethrown without wrapping, so their type reaches the caller.
            if (cause is RuntimeException) {
                throw cause
            } else {
                // The message is built from the ExecutionException wrapper itself: its class name,
                // message and stack trace, not those of the cause.
                val clazz = e.javaClass
                val msg = StringBuilder()
                    .append(clazz.name)
                    .append("[")
                    .append(e.message)
                    .append("]")
                    .append("\n")
                    .append("StackTrace:")
                    .append("\n")
                    .append(
                        Arrays.toString(
                            e.stackTrace
                        )
                    )
                    .toString().trimIndent()
                throw RemoteException(
                    msg
                )
            }
        } catch (e: InterruptedException) {
            // An interrupted wait is reported to the caller as a RemoteException with a fixed
            // message.
            throw RemoteException("Execution was interrupted on the server side")
        }
    }

    /**
     * Used by the getters whose declared return type is non-null; the null check on the task
     * result is left to ObjectHelper.requireNonNull.
     */
    private fun <T> waitForNotNullResult(future: Future<T?>): T {
        return ObjectHelper.requireNonNull<T>(waitForResult(future))
    }
}
