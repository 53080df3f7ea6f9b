/*
 * Base class for a VPN transport. Subclasses implement the start and stop hooks, connectionStatus,
 * version and transportName. The public startVpn, stopVpn and updateConfig wrap those hooks and
 * skip them with a warning while the shared TransportErrorCollector reports that it is processing
 * an error. Listeners added through addTransportCallback sit in a copy-on-write list, and the
 * notify methods fan each event out to every registered listener. Optional capabilities do
 * nothing, return empty values, or throw UnsupportedOperationException unless a subclass overrides
 * them.
 */
package unified.vpn.sdk

import android.os.Bundle
import android.os.Parcelable
import android.os.Process
import androidx.annotation.WorkerThread
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

abstract class VpnTransport
	(
	vpnTunFactory: VpnTunFactory,
	val transportErrorCollector: TransportErrorCollector
) {
	// Each notify loop iterates a snapshot, so adding or removing a callback during dispatch does
	// not throw and only affects later events.
	private val transportCallbacks =
		CopyOnWriteArrayList<VpnTransportCallback>()
	@JvmField
	protected val vpnTunFactory: VpnTunFactory
	abstract val transportName: String
	@Throws(VpnException::class)
	abstract fun onStartVpn(request: CredentialsResponse?)
	abstract fun onStopVpn()
	// By default the transport cannot change its config while running; this is reached only
	// through updateConfig when no error is being processed.
	open fun onUpdateConfig(params: CredentialsResponse) {
		throw UnsupportedOperationException()
	}

	open fun startPerformanceTest(ip: String, config: String) {}
	open fun abortPerformanceTest() {}

	// Kills the whole current process, not just this transport.
	open fun crashVpn() {
		Process.killProcess(Process.myPid())
	}

	open val sessionScannedConnectionsCount: Int
		get() {
			throw UnsupportedOperationException()
		}

	open fun resetScannedConnectionsCount() {
		throw UnsupportedOperationException()
	}

	open fun getScannedConnectionsCount(fileName: String): Int {
		throw UnsupportedOperationException()
	}

	open fun prepareStartVpn(bundle: VpnCredentialsRequest) {}
	abstract val connectionStatus: ConnectionStatus

	@WorkerThread
	abstract fun version(): String

	@WorkerThread
	@Throws(VpnException::class)
	fun startVpn(credentials: CredentialsResponse) {
		// This gate is shared with stopVpn and updateConfig: calls that arrive while errors are
		// processed are dropped, not queued.
		if (transportErrorCollector.isInProcessing) {
			LOGGER.warning("startVpn in $transportName transport is skipped: error processing")
			return
		}
		LOGGER.info("onStartVpn")
		onStartVpn(credentials)
	}

	@WorkerThread
	fun stopVpn() {
		if (transportErrorCollector.isInProcessing) {
			LOGGER.warning("stopVpn in $transportName transport is skipped: error processing")
			return
		}
		LOGGER.info("onStopVpn")
		onStopVpn()
	}

	fun updateConfig(params: CredentialsResponse) {
		if (transportErrorCollector.isInProcessing) {
			LOGGER.warning("updateConfig in $transportName transport is skipped: error processing")
			return
		}
		LOGGER.info("onUpdateConfig")
		onUpdateConfig(params)
	}

	open fun addTransportCallback(transportCallback: VpnTransportCallback) {
		transportCallbacks.add(transportCallback)
	}

	open fun removeTransportCallback(transportCallback: VpnTransportCallback) {
		transportCallbacks.remove(transportCallback)
	}

	fun notifyTrafficUpdated(bytesIn: Long, bytesOut: Long) {
		for (callback in transportCallbacks) {
			callback.onTrafficUpdate(bytesIn, bytesOut)
		}
	}

	fun notifyVpnCall(parcelable: Parcelable) {
		for (callback in transportCallbacks) {
			callback.onVpnCall(parcelable)
		}
	}

	fun notifyDisconnected(e: VpnTransportException) {
		for (callback in transportCallbacks) {
			callback.onVpnTransportDisconnected(e)
		}
	}

	fun notifyConnected() {
		for (callback in transportCallbacks) {
			callback.onVpnTransportConnected()
		}
	}

	// The base ignores request and options and returns the shared empty Bundle; codes such as
	// OP_LAST_CONFIG need an override.
	open fun performBundleOperation(request: Int, options: Bundle): Bundle {
		return Bundle.EMPTY
	}

	open fun performVoidOperation(request: Int, options: Bundle) {
		throw UnsupportedOperationException()
	}

	open val isSupportsPersistTun: Boolean
		get() = true

	// Five seconds expressed in milliseconds, that is 5000.
	open val cancelThreshold: Long
		get() = TimeUnit.SECONDS.toMillis(5)

	open fun getTransportSpecificProbes(): List<NetworkProbe> {
		return emptyList<NetworkProbe>()
	}

	override fun toString(): String {
		return transportName
	}

	companion object {
		private val LOGGER: Logger = Logger.create("VpnTransport")
		const val EXTRA_LAST_CONFIG = "extra:last:config"
		const val OP_LAST_CONFIG = 1
	}

	// Stores the constructor argument in the @JvmField property, so subclasses read it as a plain
	// protected field.
	init {
		this.vpnTunFactory = vpnTunFactory
	}
}
