/*
 * Rewrites stored SDK state for debugging: a carrier's credential expiry time, the user name and
 * password in its credentials, its access token, the fallback-URL switch and the URL rotator
 * stats. Each method looks up its dependency from DepsLocator when it is called. So
 * UnifiedSdkDeps.configure, which registers KeyValueStorage, UnifiedSdkConfigSource and
 * ReportUrlPrefs, has to run first. The two expiry methods write a millisecond timestamp straight
 * into KeyValueStorage under a key made from the carrier. The other methods go through the
 * credential, token and config classes. setUseFallbackUrls hands its work to a coroutine and
 * returns before that work finishes.
 */
package unified.vpn.sdk

import androidx.annotation.Keep
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Debug tools.
 * Methods log their calls with a #DEBUG mark.
 */
@Keep
class UnifiedSdkDebug internal constructor() {

    /**
     * Scope for the fire-and-forget work in setUseFallbackUrls, so that work runs on the Default
     * dispatcher rather than the caller's thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Expires credentials of the carrier by moving their expiration date 30 minutes into the past.
     */
    fun expireCredentials(carrier: String) {
        LOGGER.debug("#DEBUG expireCredentials: %s", carrier)
        val kvs = DepsLocator.instance().provide(KeyValueStorage::class.java)
        // The key is the carrier name followed by a fixed suffix, so each carrier has its own
        // expiry entry. For example, with now = 10,000,000 ms the stored value is 10,000,000 −
        // 1,800,000 = 8,200,000.
        kvs.edit()
            .putLong(
                carrier + "_com.anchorfree.hydrasdk.credentials.EXP_DATE",
                System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(30)
            )
            .apply()
    }

    /**
     * Replaces user name and password in the stored credentials of the carrier.
     * Does nothing if no credentials are stored yet.
     */
    fun expireCredentialsUserNamePassword(carrier: String, userName: String, password: String) {
        LOGGER.debug("#DEBUG expireCredentialsUserNamePassword: %s username: %s", carrier, userName)
        val kvs = DepsLocator.instance().provide(KeyValueStorage::class.java)
        val storage = CredentialsStorage(kvs, carrier)
        // Null means nothing has been stored for this carrier yet, which leads to the log-only
        // branch below.
        val credentials = storage.credentials()
        if (credentials != null) {
            // Every field except user name and password is copied from the stored credentials,
            // including expireTime, so the expiry is left as it was.
            val newCredentials = PartnerApiCredentials(
                credentials.protocol,
                userName,
                password,
                credentials.cert,
                credentials.ipaddr,
                credentials.openVpnCert,
                credentials.clientIp,
                credentials.createTime,
                credentials.expireTime,
                credentials.hydraCert,
                credentials.userCountry,
                credentials.userCountryRegion,
                credentials.servers,
                credentials.proxy,
                credentials.config,
                credentials.hydraRoutes)
            // Writes the rebuilt credentials back through the same CredentialsStorage they were
            // read from, for this carrier.
            storage.store(newCredentials)
        } else {
            LOGGER.debug("#DEBUG expireCredentialsUserNamePassword stored creds are empty. Connect first time")
        }
    }

    /**
     * Moves the expiration date of the carrier's credentials 30 minutes into the future.
     */
    fun notExpireCredentials(carrier: String) {
        LOGGER.debug("#DEBUG notExpireCredentials: %s", carrier)
        val kvs = DepsLocator.instance().provide(KeyValueStorage::class.java)
        // Uses the same key as expireCredentials but adds 1,800,000 ms. For example, now =
        // 10,000,000 gives 11,800,000.
        kvs.edit()
            .putLong(
                carrier + "_com.anchorfree.hydrasdk.credentials.EXP_DATE",
                System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(30)
            )
            .apply()
    }

    /**
     * override access token of the carrier
     */
    fun updateAccessToken(carrier: String, token: String) {
        LOGGER.debug("#DEBUG updateAccessToken: %s", carrier)
        val kvs = DepsLocator.instance().provide(KeyValueStorage::class.java)
        // Builds a repository for this carrier over the shared storage and stores the given token
        // for it.
        AccessTokenRepository(kvs, carrier).store(token)
    }

    /**
     * Switches usage of fallback URLs
     */
    fun setUseFallbackUrls(useFallbackUrls: Boolean) {
        LOGGER.debug("#DEBUG setUseFallbackUrls: %s", useFallbackUrls)
        val unifiedSdkConfigSource = DepsLocator.instance().provide(UnifiedSdkConfigSource::class.java)
        // The call returns at once and the setting is applied later on the Default dispatcher, so
        // a read made straight after may still see the old value.
        scope.launch {
            unifiedSdkConfigSource.setUseFallbackUrlsTask(useFallbackUrls)
        }
    }

    /**
     * Empties ReportUrlPrefs, the same instance that UnifiedSdkDeps hands to
     * DefaultUrlRotatorFactory and TelemetryUrlProvider.
     */
    fun clearUrlRotatorStats() {
        val prefs = DepsLocator.instance().provide(ReportUrlPrefs::class.java)
        prefs.clear()
    }

    companion object {
        private val LOGGER: Logger = Logger.create("UnifiedSdkDebug")
    }
}
