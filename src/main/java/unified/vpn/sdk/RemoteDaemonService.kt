/*
 * Forwards numbered messages with a Bundle of arguments to a daemons service that is bound through
 * RemoteServiceSource. Each send binds first, which reuses a live connection, and then hands the
 * caller's callback to the service.
 */
package unified.vpn.sdk

import android.content.Context
import android.os.Bundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RemoteDaemonService internal constructor(
    private val scope: CoroutineScope,
    daemonsServiceSource: RemoteServiceSource<IDaemonsService>,
) {

    constructor(
        context: Context,
        scope: CoroutineScope,
    ) : this(
        scope,
        RemoteServiceSource.newBuilder(
            context,
            DaemonMapper()
        )
            .build()
    )

    private val daemonsServiceSource: RemoteServiceSource<IDaemonsService> = daemonsServiceSource

    fun sendMessageToDaemon(
        id: Int,
        args: Bundle,
        callback: DaemonCallback
    ) {
        // The work runs in the caller-supplied scope, so this returns at once; a failure to bind
        // or to send completes the callback with null and logs the error.
        scope.launch {
            daemonsServiceSource
                .bind()
                .onSuccess { daemonService ->
                    runCatching {
                        daemonService.sendMessage(id, args, callback)
                    }.onFailure {
                        callback.onComplete(null)
                        LOGGER.error(it)
                    }
                }
                .onFailure {
                    callback.onComplete(null)
                    LOGGER.error(it)
                }
        }
    }

    companion object {

        private val LOGGER = Logger.create("RemoteDaemonService")
    }
}
