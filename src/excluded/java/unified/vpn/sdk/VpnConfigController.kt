/*
 * Builds the VPN service configuration at runtime. ConfigReader picks a raw JSON resource id by
 * the metadata key, with the bundled example as fallback, and Gson parses that resource.
 * ClassInflator then turns class-name strings from the parsed config into live objects. read() is
 * the only entry point: it parses first, lets the reconnect settings inflate their exception
 * handlers, and then builds the transport factory, network probe factory and captive portal
 * checker. The probe factory and portal checker fall back to in-code defaults when their spec is
 * null; the transport factory has no fallback.
 */
package unified.vpn.sdk

import android.content.Context
import android.os.Bundle
import com.anchorfree.toolkit.clz.ClassInflateException
import com.anchorfree.toolkit.clz.ClassInflator
import com.anchorfree.toolkit.io.FileIO
import com.google.gson.Gson
import java.io.IOException
import unified.vpn.sdk.service.config.R

class VpnConfigController(
	private val context: Context,
	private val gson: Gson) {

	/**
	 * Throws IOException if the resource cannot be read, and ClassInflateException if any named
	 * class cannot be built.
	 */
	@Throws(IOException::class, ClassInflateException::class)
	fun read(): VpnServiceConfigConcrete {
		val vpnServiceConfig = readVpnConfig()
		val reconnectSettings = vpnServiceConfig.reconnectSettings
		// Handlers are inflated on the same settings object that is later passed as
		// reconnectFlowConfig.
		reconnectSettings.inflateExceptionHandlers()
		val vpnTransportFactory: TransportFactory = inflateVpnTransportFactory(
			vpnServiceConfig
		)

		return VpnServiceConfigConcrete(
			reconnectFlowConfig = reconnectSettings,
			transportFactory = vpnTransportFactory,
			networkProbeFactory = inflateNetworkProbFactory(vpnServiceConfig),
			captivePortalChecker = inflateCaptivePortalChecker(vpnServiceConfig)
		)
	}

	@Throws(ClassInflateException::class)
	private fun inflateCaptivePortalChecker(vpnServiceConfig: VpnServiceConfig): CaptivePortalChecker {
		val captivePortalStringClz = vpnServiceConfig.captivePortalStringClz
		return if (captivePortalStringClz != null) {
			ClassInflator.getInstance()
				.inflateClass(
					captivePortalStringClz
				)!!
		} else {
			// No checker configured: report the check as passed right away
			object : CaptivePortalChecker {
				override fun checkCaptivePortal(
					context: Context,
					vpnRouter: VpnRouter?,
					callback: CompletableCallback,
					extra: Bundle) {
					callback.complete()
				}
			}
		}
	}

	@Throws(IOException::class)
	private fun readVpnConfig(): VpnServiceConfig = ConfigReader.getVpnConfigRawResId(
		context,
		VPN_CONFIG_METADATA_KEY,
		R.raw.example_vpn_config
	).let {
		// `it` is the raw resource id chosen by ConfigReader; the whole stream is read as text
		// before Gson parses it.
		gson.fromJson(FileIO.readTextStream(context.resources.openRawResource(it)), VpnServiceConfig::class.java)
	}

	companion object {
		const val VPN_CONFIG_METADATA_KEY: String = "unified.sdk.config.vpn"

		@Throws(ClassInflateException::class)
		private fun inflateNetworkProbFactory(vpnServiceConfig: VpnServiceConfig): NetworkProbeFactory {
			val networkProbeFactoryClassSpec = vpnServiceConfig.networkProbeFactoryClassSpec
			return if (networkProbeFactoryClassSpec != null) {
				ClassInflator.getInstance().inflateClass(networkProbeFactoryClassSpec)!!
			} else {
				DefaultNetworkProbeFactory()
			}
		}

		@Throws(ClassInflateException::class)
		private fun inflateVpnTransportFactory(vpnServiceConfig: VpnServiceConfig): TransportFactory {
			// The !! turns a null inflation result into a NullPointerException rather than a
			// default factory.
			return ClassInflator.getInstance().inflateClass(vpnServiceConfig.transportStringClz)!!
		}
	}
}
