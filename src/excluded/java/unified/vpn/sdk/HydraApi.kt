package unified.vpn.sdk

import android.content.Context

import androidx.annotation.AnyThread
import androidx.annotation.MainThread

import com.anchorfree.relinker.ReLinker
import com.anchorfree.toolkit.utils.ObjectHelper

/**
 * This class is only reached through instance and keeps no state apart from the library-loaded
 * flag.
 */
class HydraApi private constructor() {
    /**
     * Update rules that hydra uses for rerouting.
     *
     * @param rules shuttle routing rules
     */
    @MainThread
    fun updateRules(rules: String) {
        AFHydra.updateRules(rules)
    }

    val scannedConnectionsCount: Int
        get() = AFHydra.getTotalScannedConnections()

    fun getScannedConnectionsCount(file: String): Int {
        return AFHydra.getTotalScannedConnectionsFile(file)
    }

    val sessionScannedConnectionsCount: Int
        get() = AFHydra.getCurrentScannedConnections()

    fun resetScannedConnectionsCount() {
        AFHydra.resetScannedConnections()
    }

    /**
     * Start vpn with given config and listener
     *
     * @param config   json config
     * @param debug    enabled debug logs
     * @param listener header listener
     */
    @MainThread
    fun startHydra(
        config: String,
        fireshield: Boolean,
        ftSniff: Boolean,
        debug: Boolean,
        cachePath: String,
        gstSettings: String?,
        listener: HydraHeaderListener
    ): Boolean {
        return AFHydra.start(
            listener,
            config,
            fireshield,
            ftSniff,
            debug,
            cachePath,
            ObjectHelper.castToNonNull(gstSettings)
        )
    }

    /**
     * Stop hydra
     *
     * @return exit code
     */
    @MainThread
    fun stopHydra(): Int {
        return AFHydra.stop()
    }

    /**
     * Get info about current established connection
     *
     * @param version inet version (AF_INET or AF_INET6)
     * @return [HydraConnInfo] list, empty if there is none
     */
    fun getConnectionInfo(version: Int): List<HydraConnInfo> {
        // A null result from AFHydra becomes an empty list, so callers need no null check.
        return AFHydra.getConnectionInfo(version) ?: emptyList()
    }

    /**
     * @return hydra library version
     */
    @get:AnyThread
    val version: String
        get() = AFHydra.getVersion() ?: ""

    /**
     * @return connection log
     */
    @get:MainThread
    val connectionLog: String
        get() = AFHydra.getConnectionLog() ?: ""

    /**
     * @return last info before error
     */
    @get:MainThread
    val info: Int
        get() = AFHydra.info()

    /**
     * @return last error that happened
     */
    @get:MainThread
    val error: Int
        get() = AFHydra.error()

    @MainThread
    fun crashHydraVpn() {
        Logger.create("crashVPN")
            .debug("NativeX (crashVpn) called in HydraApi")
        AFHydra.crash()
    }

    /**
     * Notify hydra about network change to refresh it's core internal structures.
     *
     * @param networkType [NetworkStatus.GenericNetworkType] instance of generic network type to which user is connected.
     */
    fun notifyNetworkChange(networkType: NetworkStatus.GenericNetworkType) {
        // AFHydra receives only the type's code, not the enum.
        AFHydra.updateNetwork(networkType.code())
    }

    fun startPerformanceTest(ip: String, config: String) {
        Ptm.startPtm(ip, config)
    }

    fun abortPerformanceTest() {
        Ptm.abortPtm()
    }

    fun loadHydraLibrary(context: Context) {
        if (!isHydraLibLoaded) {
            // The lock is the HydraTransport class object, not HydraApi.
            synchronized(HydraTransport::class.java) {
                // This second check inside the lock stops two threads that both passed the first
                // check from loading the library twice.
                if (!isHydraLibLoaded) {
                    ReLinker.loadLibrary(context, "hydra")
                    // The flag is set only after loadLibrary returns, so a load that throws leaves
                    // it false and a later call tries again.
                    isHydraLibLoaded = true
                }
            }
        }
    }

    companion object {
        @JvmStatic
        val instance: HydraApi = HydraApi()

        /**
         * Volatile so that a true written under the lock is seen by the unlocked first check.
         */
        @Volatile
        private var isHydraLibLoaded = false
    }
}
