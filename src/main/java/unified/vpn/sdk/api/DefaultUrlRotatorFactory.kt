/*
 * Builds a BackendUrlRotatorImpl for a given client, passing it the Gson, report URL prefs,
 * resource reader and both SDK config sources this factory was constructed with.
 */
package unified.vpn.sdk.api

import com.google.gson.Gson
import unified.vpn.sdk.ClientInfo
import unified.vpn.sdk.RemoteSdkConfigSource
import unified.vpn.sdk.ReportUrlPrefs
import unified.vpn.sdk.ResourceReader
import unified.vpn.sdk.UnifiedSdkConfigSource
import unified.vpn.sdk.UrlRotator
import unified.vpn.sdk.UrlRotatorFactory

class DefaultUrlRotatorFactory(
    private val prefs: ReportUrlPrefs,
    private val gson: Gson,
    private val resourceReader: ResourceReader,
    private val configSource: UnifiedSdkConfigSource,
    private val remoteSdkConfigSource: RemoteSdkConfigSource
) : UrlRotatorFactory {
    /**
     * A new rotator is built on every call; nothing is cached, so two calls with the same
     * ClientInfo give two separate instances.
     */
    override fun create(clientInfo: ClientInfo): UrlRotator =
        BackendUrlRotatorImpl(clientInfo, gson, prefs, resourceReader, configSource, remoteSdkConfigSource)
}
