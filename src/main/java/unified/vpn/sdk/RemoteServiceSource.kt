/*
 * Binds to an Android service on demand and keeps the mapped interface in a state flow that the
 * connection callbacks, bind() and the helper accessors all share. The flow holds null while
 * unbound, a success once the binder is mapped, or a failure for a null binder or a failed
 * mapping. bind() starts the binding and suspends until the flow gets a value. A collector started
 * at construction runs the connect action on each success, and a disconnect clears the flow so the
 * next bind() binds again.
 */
package unified.vpn.sdk

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.resume

internal class RemoteServiceSource<T> private constructor(
    private val context: Context,
    private val mapper: RemoteServiceMapper<T>,
    private val actionOnConnect: T.(Boolean) -> Unit,
    private val actionOnDisconnect: T.() -> Unit
) {

    /**
     * Supplies the service class to bind and the conversion from its raw binder to the typed
     * interface T.
     */
    interface RemoteServiceMapper<T> {
        fun getService(): Class<out Service>
        fun map(binder: IBinder): T
    }

    private val logger: Logger = Logger.create("RemoteServiceSource")

    /**
     * This is a separate scope on the Default dispatcher that hosts both the connect collector and
     * the bindService calls.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default)

    /**
     * Serializes bind() so that concurrent callers do not each call bindService; a caller that
     * waits finds the stored success and returns it if the first bind succeeded.
     */
    private val mutex: Mutex = Mutex()

    private var initial: Boolean = true

    private val serviceConnection: MutableStateFlow<Result<T>?> = MutableStateFlow(null)

    private val connectionObj = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A null binder is stored as a failed Result, so pending bind() calls resume with that error.
            if (binder == null) {
                serviceConnection.value = Result.failure(IllegalStateException("Null binder"))
                return
            }
            // Any exception from map is kept as a failed Result instead of escaping the callback.
            serviceConnection.value = kotlin.runCatching { mapper.map(binder) }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // The disconnect action runs on the old service before the flow is cleared, and the
            // null makes the next bind() call bindService again.
            serviceConnection.value?.getOrNull()?.actionOnDisconnect()
            serviceConnection.value = null
        }
    }

    init {
        scope.launch {
            serviceConnection.collectLatest { connection ->
                connection?.getOrNull()?.let { service ->
                    // the first connection is reported as initial, later reconnects are not
                    service.actionOnConnect(initial)
                    initial = false
                }
            }
        }
    }

    suspend fun bind(): Result<T> {
        return mutex.withLock {
            serviceConnection.value?.getOrNull()?.let {
                return@withLock Result.success(it)
            }

            return suspendCancellableCoroutine { cont ->
                scope.launch {
                    val result = kotlin.runCatching {
                        val bound = context.bindService(
                            Intent(context, mapper.getService()),
                            connectionObj,
                            Context.BIND_AUTO_CREATE
                        )
                        if (!bound) {
                            throw IllegalStateException("bindService returned false")
                        }
                        // Suspends until a connection callback stores a value; a failed Result is
                        // rethrown here and becomes the returned failure.
                        serviceConnection.filterNotNull().first().getOrThrow()
                    }
                    cont.resume(result)
                }
            }
        }
    }

    fun doIfServiceAvailable(action: (T) -> Unit) {
        kotlin.runCatching {
            serviceConnection.value?.getOrNull()?.apply {
                action.invoke(this)
            }
        }.onFailure {
            logger.error(it, "doIfServiceAvailable")
        }
    }

    /**
     * Returns default when unbound, when function throws (which is logged), or when function
     * returns null, so a function yielding null for a nullable K still gives default.
     */
    fun <K> getIfServiceAvailable(default: K, function: (T) -> K): K {
        return kotlin.runCatching {
            return@runCatching serviceConnection.value?.getOrNull()?.let(function)
        }.onFailure {
            logger.error(it, "getIfServiceAvailable")
        }.getOrNull() ?: default
    }

    class Builder<T> constructor(
        private val context: Context,
        private val mapper: RemoteServiceMapper<T>
    ) {

        private var actionOnDisconnect: T.() -> Unit = {}
        private var actionOnConnect: T.(Boolean) -> Unit = { _ -> }

        fun actionOnConnect(consumer: T.(Boolean) -> Unit): Builder<T> {
            this.actionOnConnect = consumer
            return this
        }

        fun actionOnDisconnect(consumer: T.() -> Unit): Builder<T> {
            this.actionOnDisconnect = consumer
            return this
        }

        fun build(): RemoteServiceSource<T> {
            return RemoteServiceSource(context, mapper, actionOnConnect, actionOnDisconnect)
        }
    }

    companion object {
        fun <T> newBuilder(context: Context, mapper: RemoteServiceMapper<T>): Builder<T> {
            return Builder(context, mapper)
        }
    }
}
