/*
 * Hosts the configured daemons in a bound Android service and routes binder calls to them. The
 * service creates one IncomingHandler lazily, returns it as the binder, starts it on create and
 * stops it on destroy. The handler loads its daemons through DaemonConfigReader, using
 * dependencies from DepsLocator. Every start, stop and message runs as a coroutine under one
 * shared mutex, so these operations never overlap on the daemon list.
 */
package unified.vpn.sdk

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.anchorfree.toolkit.clz.ClassInflator
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DaemonsService: Service() {
    private val incomingHandler: IncomingHandler by lazy { IncomingHandler(this) }

    override fun onBind(intent: Intent): IBinder {
        LOGGER.verbose("onBind")
        return incomingHandler
    }

    override fun onCreate() {
        super.onCreate()
        LOGGER.verbose("onCreate")
        incomingHandler.start()
    }

    override fun onDestroy() {
        LOGGER.verbose("onDestroy")
        incomingHandler.stop()
        super.onDestroy()
    }

    class IncomingHandler(
        private val context: Service,
    ) : IDaemonsService.Stub() {

        private val scope = CoroutineScope(Dispatchers.Default)
        private val daemons = mutableListOf<Daemon>()
        private val mutex = Mutex()

        /**
         * Loads daemons only while the list is empty, so if initialization fails or the config
         * yields no daemons, the next call tries again. Callers hold the mutex, which guards the
         * list.
         */
        suspend fun ensureInitialized() {
            if (daemons.isNotEmpty()) {
                return
            }
            withContext(Dispatchers.Default) {
                if (DependenciesInitializer.initialize(context)) {
                    // Any failure while resolving dependencies or reading the config is swallowed,
                    // and the list stays empty.
                    runCatching {
                        val gson = DepsLocator.instance().provide(Gson::class.java)
                        val resourceReader = DepsLocator.instance().provide(ResourceReader::class.java)
                        val daemonConfigReader = DaemonConfigReader(
                            resourceReader,
                            gson,
                            ClassInflator.getInstance()
                        )
                        daemons.addAll(daemonConfigReader.readConfig())
                    }
                }
            }
        }

        /**
         * Returns at once and delivers later on the scope. Every daemon whose id matches receives
         * the message, so daemons with duplicate ids each get it.
         */
        override fun sendMessage(id: Int, params: Bundle, callback: DaemonCallback) {
            scope.launch {
                mutex.withLock {
                    ensureInitialized()
                    daemons.forEach { daemon ->
                        if (daemon.getId() == id) {
                            LOGGER.verbose("Handling message with daemon id: %d", id)
                            daemon.handleMessage(context, params, callback)
                        }
                    }
                }
            }
        }

        fun start() {
            scope.launch {
                mutex.withLock {
                    ensureInitialized()
                    LOGGER.info("Start daemons")
                    daemons.forEach {
                        it.start(context)
                    }
                }
            }
        }

        /**
         * Does not initialize first, so stopping while the list is still empty touches no daemons.
         */
        fun stop() {
            scope.launch {
                mutex.withLock {
                    LOGGER.info("Stop daemons")
                    daemons.forEach {
                        it.stop()
                    }
                }
            }
        }
    }

    companion object {
        private val LOGGER = Logger.create("DaemonsService")
    }
}
