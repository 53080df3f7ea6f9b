/*
 * Converts partner VPN credentials between entity classes, whose fields may be null, and the API
 * classes the SDK hands out, with Gson doing the JSON step. serialize goes from API to entity
 * through fromApi and then to JSON text. deserialize parses JSON into an entity and maps it back
 * through toApi, which uses the private helpers to turn null strings into "" and null lists into
 * empty lists. The mapper keeps no state between calls except its Gson instance.
 */
package unified.vpn.sdk

import com.google.gson.Gson

internal class ApiResponseMapper {
    private val gson: Gson = Gson()

    /**
     * A null version or data becomes an empty string, so the returned config holds no nulls in
     * those two fields.
     */
    private fun mapApiConfig(apiConfigEntity: PartnerApiConfigEntity): PartnerApiConfig {
        return PartnerApiConfig(
            apiConfigEntity.version ?: "",
            apiConfigEntity.data ?: "",
        )
    }

    private fun mapCredsProxy(
        credentialsProxyEntity: CredentialsProxyEntity,
    ): CredentialsProxy {
        // Only the strings and the header map are defaulted, and port is passed as it stands.
        return CredentialsProxy(
            credentialsProxyEntity.address4 ?: "",
            credentialsProxyEntity.port,
            credentialsProxyEntity.sni ?: "",
            credentialsProxyEntity.headers ?: emptyMap(),
            credentialsProxyEntity.address6 ?: "",
        )
    }

    private fun mapCredsServer(
        credsServer: CredentialsServerEntity,
    ): CredentialsServer {
        // Same pattern as the proxy helper: strings default to "" and port is copied unchanged.
        return CredentialsServer(
            credsServer.name ?: "",
            credsServer.address ?: "",
            credsServer.port,
            credsServer.country ?: "",
        )
    }

    /**
     * Returns null when the input is null or Gson yields null for it. Malformed JSON is not caught
     * here, so Gson's syntax exception reaches the caller.
     */
    fun deserialize(serialized: String?): PartnerApiCredentials? {
        return serialized?.let {
            gson.fromJson(it, PartnerApiCredentialsEntity::class.java)?.let {
                // This return exits deserialize itself, not just the lambda, so the mapped value
                // becomes the method result.
                return toApi(it)
            }
        }
    }

    /**
     * Convert PartnerApiCredentials to PartnerApiCredentialsEntity.
     */
    internal fun fromApi(credentials: PartnerApiCredentials): PartnerApiCredentialsEntity {
        // Copies field by field with no defaulting. Nested proxies, servers and config are rebuilt
        // as entity objects, so the JSON shape comes from the entity classes.
        return PartnerApiCredentialsEntity(
            username = credentials.username,
            password = credentials.password,
            cert = credentials.cert,
            ipaddr = credentials.ipaddr,
            openVpnCert = credentials.openVpnCert,
            clientIp = credentials.clientIp,
            createTime = credentials.createTime,
            expireTime = credentials.expireTime,
            hydraCert = credentials.hydraCert,
            protocol = credentials.protocol,
            userCountry = credentials.userCountry,
            userCountryRegion = credentials.userCountryRegion,
            proxy = credentials.proxy.map {
                CredentialsProxyEntity(
                    address4 = it.address4,
                    address6 = it.address6,
                    port = it.port,
                    sni = it.sni,
                    headers = it.headers
                )
            },
            config = credentials.config?.let {
                // A null config stays null in the entity instead of becoming an empty object.
                PartnerApiConfigEntity(
                    version = it.version,
                    data = it.data
                )
            },
            hydraRoutes = credentials.hydraRoutes,
            servers = credentials.servers.map {
                CredentialsServerEntity(
                    name = it.name,
                    port = it.port,
                    address = it.address,
                    country = it.country
                )
            }
        )
    }

    /**
     * Null input gives null rather than the JSON text "null" that Gson would write for it.
     */
    fun serialize(credentials: PartnerApiCredentials?): String? {
        return credentials?.let { gson.toJson(fromApi(credentials)) }
    }

    /**
     * Convert PartnerApiCredentialsEntity to PartnerApiCredentials, replacing missing values with empty ones.
     */
    internal fun toApi(creds: PartnerApiCredentialsEntity): PartnerApiCredentials {
        // createTime, expireTime and hydraRoutes are passed through without defaults, and config
        // is the only nested value that can stay null.
        return PartnerApiCredentials(
            protocol = creds.protocol ?: "",
            username = creds.username ?: "",
            password = creds.password ?: "",
            cert = creds.cert ?: "",
            hydraCert = creds.hydraCert ?: "",
            createTime = creds.createTime,
            expireTime = creds.expireTime,
            hydraRoutes = creds.hydraRoutes,
            openVpnCert = creds.openVpnCert ?: "",
            userCountry = creds.userCountry ?: "",
            userCountryRegion = creds.userCountryRegion ?: "",
            proxy = creds.proxy?.map {
                mapCredsProxy(it)
            } ?: listOf(),
            config = creds.config?.let {
                mapApiConfig(it)
            },
            ipaddr = creds.ipaddr ?: "",
            clientIp = creds.clientIp ?: "",
            servers = creds.servers?.map { mapCredsServer(it) } ?: listOf(),
        )
    }
}
