/*
 * Adds DNS proxy rules to a Hydra JSON config. The rules from the config options are joined with
 * an optional bypass rule, which is built from a file whose path comes from the remote SDK config
 * for this carrier. The combined list is turned into proxy rules and patched into the config.
 * Because apply calls loadRemoteRules each time, the remote config is read again on every patch.
 */
package unified.vpn.sdk

import android.content.Context
import java.io.File
import java.io.IOException
import org.json.JSONException

class DnsRulesPatch(
    private val context: Context,
    private val clientInfo: ClientInfo,
    private val root: File,
    private val remoteSdkConfigSource: RemoteSdkConfigSource
) : HydraConfigPatch {

    private suspend fun loadRemoteRules(): List<TrafficRule.DnsRule> {
        val remoteFile =
            remoteSdkConfigSource.read(
                carrierId = clientInfo.carrierId,
                section = RemoteSdkConfigSource.bplConfigSection
            )?.content?.let {
                File(it)
            }
        // Only rule building is guarded here: a missing file or a failure inside fromFile gives an
        // empty list, but an exception thrown by the remote read above is not caught.
        return runCatching {
            return@runCatching if (remoteFile != null && remoteFile.exists()) {
                listOf(
                    TrafficRule.dns().bypass().fromFile(remoteFile.absolutePath)
                )
            } else {
                null
            }
        }.getOrNull() ?: emptyList()
    }

    @Throws(JSONException::class, IOException::class)
    override suspend fun apply(
        patchHelper: JsonPatchHelper,
        hydraConfigOptions: HydraConfigOptions,
        partnerApiCredentials: PartnerApiCredentials
    ) {
        val dnsRules: List<TrafficRule.DnsRule> = hydraConfigOptions.dnsRules
        val remoteDnsRules: List<TrafficRule.DnsRule> = loadRemoteRules()
        // The option rules come first and the remote bypass rule last; with no usable remote file,
        // only the option rules are sent.
        patchHelper.patch(
            source = "modules\\viper\\dns-proxy\\proxy-rules",
            patch = HydraProxyRules.generateDnsProxyRules(
                context = context,
                root = root,
                type = hydraConfigOptions.type,
                rules = dnsRules + remoteDnsRules
            )
        )
    }
}
