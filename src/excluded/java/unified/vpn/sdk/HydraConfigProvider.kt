/*
 * Builds the list of hydra config entries for a session. The public provide entry points rotate
 * the server IPs first, then generateConfig gathers routes, session rules and proxies into one set
 * of config options. It then runs each template source through the built-in patches followed by
 * the caller's patches, and keeps each result that passes the validator, together with the metrics
 * map that source filled. A source whose template is null, empty or "{}" is skipped. A source that
 * throws is logged and skipped, and the other sources still run.
 */
package unified.vpn.sdk

import android.content.Context
import android.text.TextUtils

import java.io.File

/**
 * Builds hydra client configs from template sources and config patches.
 */
class HydraConfigProvider(
    private val clientInfo: ClientInfo,
    private val context: Context,
    private val resourceReader: ResourceReader,
    private val fireshieldConfigProvider: FireshieldConfigProvider,
    private val serverIpsRotator: ServerIpsRotator,
    private var templateSources: List<HydraTemplateSource>,
    private val configValidator: HydraConfigValidator,
    private val remoteSdkConfigSource: RemoteSdkConfigSource
) {

    companion object {
        const val TYPE_PROXY_PEER = "proxy_peer"
        private val LOGGER = Logger.create("HydraConfigProvider")
    }

    /**
     * The cache directory passed as root to the DNS rules and categorization patches.
     */
    private val root: File = context.cacheDir

    private suspend fun generateConfig(
        type: String,
        credentials: PartnerApiCredentials,
        config: SessionConfig,
        patches: List<HydraConfigPatch>,
        servers: List<CredentialsServer>,
        info: ClientInfo
    ): List<MultiConfigEntry> {
        val configs: MutableList<MultiConfigEntry> = ArrayList()
        val configOptionsBuilder = ConfigOptionsBuilder()
            .setType(type)
        // Each rotated server address becomes a "default" route, in the order the rotator returned
        // it.
        for (server in servers) {
            configOptionsBuilder.addRoute("default", server.address)
        }
        configOptionsBuilder.setFireshieldConfig(config.config)
        configOptionsBuilder.setSessionConfig(config)
        configOptionsBuilder.setDnsRules(config.dnsRules)
        configOptionsBuilder.setProxyRules(config.proxyRules)
        configOptionsBuilder.setProxies(credentials.proxy)
        val hydraRoutes = credentials.hydraRoutes
        if (hydraRoutes != null) {
            configOptionsBuilder.setHydraRoutes(hydraRoutes.rawConfig)
        }
        val options = configOptionsBuilder.createConfigOptions()
        // The getter builds new patch objects on every read, so it is read once here and the same
        // instances are applied to every template.
        val defaultConfigPatches: List<HydraConfigPatch> = hydraConfigPatches
        for (source in templateSources) {
            // The source may fill this map while it reads. The map is then stored with the entry
            // built from that template.
            val prefix: MutableMap<String, Any> = LinkedHashMap()
            val template = source.read(
                options = info,
                sessionConfig = config,
                credentials = credentials,
                metrics = prefix
            )
            if (template == null || !templateValid(template)) {
                continue
            }
            try {
                var jsonPatch = JsonPatchHelper(template)
                // Built-in patches are applied first, so the caller's patches act on their output
                // in the same JsonPatchHelper.
                for (patch in defaultConfigPatches) {
                    patch.apply(jsonPatch, options, credentials)
                }
                for (patch in patches) {
                    patch.apply(jsonPatch, options, credentials)
                }
                // A config that fails validation is dropped without logging.
                if (configValidator.isValid(jsonPatch)) {
                    configs.add(
                        MultiConfigEntry(
                            jsonPatch.patched,
                            prefix
                        )
                    )
                }
            } catch (e: Throwable) {
                // Only the current template is lost; the loop continues with the next source.
                LOGGER.error(e)
            }
        }
        // The list is empty when no source yields a valid config.
        return configs
    }


    /**
     * The order of this list is the order in which the patches are applied.
     */
    private val hydraConfigPatches: List<HydraConfigPatch>
        get() {
            val patches: MutableList<HydraConfigPatch> =
                ArrayList()
            patches.add(ConfigVersionPatch(context))
            patches.add(AuthConfigPatch())
            patches.add(ProxyRulesPatch(context))
            patches.add(DnsRulesPatch(context, clientInfo, root, remoteSdkConfigSource))
            patches.add(
                CategorizationPatch(
                    context = context,
                    root = root,
                    fireshieldConfigProvider = fireshieldConfigProvider,
                    reader = resourceReader
                )
            )
            patches.add(SslConfigPatch())
            patches.add(RoutesPatch())
            patches.add(SniPatch())
            patches.add(BypassInterfaceConfigPatch(context))
            return patches
        }

    private fun templateValid(s: String): Boolean {
        // TextUtils.isEmpty is true for null or zero length, so an empty template and an empty
        // JSON object both count as no template.
        return "{}" != s && !TextUtils.isEmpty(s)
    }

    suspend fun provide(
        credentials: PartnerApiCredentials,
        config: SessionConfig,
        patches: List<HydraConfigPatch>,
        clientInfo: ClientInfo
    ): List<MultiConfigEntry> {
        // Uses TYPE_PROXY_PEER as the config type.
        return provide(TYPE_PROXY_PEER, credentials, config, patches, clientInfo)
    }

    suspend fun provide(
        type: String,
        credentials: PartnerApiCredentials,
        config: SessionConfig,
        patches: List<HydraConfigPatch>,
        clientInfo: ClientInfo
    ): List<MultiConfigEntry> {
        // Rotation runs on every provide call, before any template is read.
        val servers = serverIpsRotator.rotate(credentials)
        return generateConfig(
            type = type, credentials = credentials,
            config = config, patches = patches,
            servers = servers, info = clientInfo
        )
    }

}
