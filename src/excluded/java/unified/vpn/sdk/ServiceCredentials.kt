/*
 * Exposes credential operations of a CredentialsSourceAdapter as bolts Tasks or suspend calls, so
 * loading, preloading, reporting parameters and start-argument storage run off the caller's
 * thread. The single adapter, built with a Gson-backed serializer and a bundle handler, is shared
 * by every method, and cancelLoad reaches it directly. checkCaptivePortal turns the checker's
 * callback into a Task by launching on an IO coroutine scope and completing a
 * TaskCompletionSource.
 */
package unified.vpn.sdk

import android.content.Context
import bolts.CancellationToken
import bolts.Task
import bolts.TaskCompletionSource
import com.google.gson.Gson
import java.util.concurrent.Callable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ServiceCredentials(
    private val context: Context,
    private val gson: Gson,
    private val vpnRouter: VpnRouter,
    private val captivePortalChecker: CaptivePortalChecker = DefaultCaptivePortalChecker()
) {

    /**
     * Created once per instance, so every method here works on the same adapter state.
     */
    private val credentialsSourceAdapter =
        CredentialsSourceAdapter(context, VpnCredentialsSerializer(gson), LargeBundleHandler())

    /**
     * Used only by checkCaptivePortal; jobs launched from it are not tied to the caller's
     * lifecycle.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    fun cancelLoad() {
        credentialsSourceAdapter.cancelLoad()
    }

    suspend fun getReportingParams(credentialsRequest: VpnCredentialsRequest): Map<String, String> {
        return withContext(Dispatchers.IO) {
            credentialsSourceAdapter.getReportingParams(credentialsRequest)
        }
    }

    fun checkCaptivePortal(token: CancellationToken): Task<Void> {
        val task = TaskCompletionSource<Void>()
        // Registered before launching; the trySet calls mean the first of cancellation, complete
        // or error wins and any later result is ignored.
        token.register { task.trySetCancelled() }
        try {
            scope.launch {
                captivePortalChecker.checkCaptivePortal(
                    context,
                    vpnRouter,
                    object : CompletableCallback {
                        override fun complete() {
                            task.trySetResult(null)
                        }

                        override fun error(e: VpnException) {
                            task.trySetError(e)
                        }
                    }
                )
            }
        } catch (th: Throwable) {
            // If launching throws, the caller gets an already successful task, so the portal check
            // counts as passed.
            return Task.forResult(null)
        }
        return task.task
    }

    fun loadCredentials(
        vpnCredentialsRequest: VpnCredentialsRequest,
        restored: Boolean,
        token: CancellationToken?
    ): Task<CredentialsResponse> {
        // The token is checked before the load starts; a token cancelled in time yields a
        // cancelled task without loading.
        return Task.call(Callable {
            credentialsSourceAdapter.loadCredentials(
                vpnCredentialsRequest,
                restored
            )
        },
            Task.BACKGROUND_EXECUTOR, token
        )
    }

    fun requestPreloadCredentialsAfterSuccessfulConnect(
        startVpnTask: Task<CredentialsResponse>,
        vpnCredentialsRequest: VpnCredentialsRequest
    ): Task<CredentialsResponse> {
        // Runs on the calling thread before returning; the given task is passed back unchanged.
        credentialsSourceAdapter.preloadCredentials(vpnCredentialsRequest)
        return startVpnTask
    }

    /**
     * Blocks the calling thread; loadStartArgumentsTask wraps the same call in a background task.
     */
    fun loadStartArguments(): VpnSessionRequest {
        return credentialsSourceAdapter.loadStartArguments()
    }

    fun loadStartArgumentsTask(): Task<VpnSessionRequest?> {
        return Task.callInBackground { loadStartArguments() }
    }

    fun storeStartArguments(vpnSessionRequest: VpnSessionRequest?) {
        // A null request is ignored, so earlier stored arguments stay untouched.
        if (vpnSessionRequest != null) {
            credentialsSourceAdapter.storeStartArguments(vpnSessionRequest)
        }
    }
}
