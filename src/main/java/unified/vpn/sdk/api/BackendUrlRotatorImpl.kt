/*
 * Builds an ordered, de-duplicated list of backend base URLs and hands it to a round-robin
 * rotator, which picks the URL to use and takes the outcome reports. The sources are the remote
 * SDK config section, the configured backend URLs, the client URLs and a bundled raw resource.
 * Callers report each request through success or failure: an HTTP response with code 400 or above
 * counts as a failure, while not-authorized and user-suspended errors count as successes.
 * domains() rebuilds the list on every call, size() included, and blocks the calling thread
 * through runBlocking.
 */
package unified.vpn.sdk.api

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.runBlocking
import unified.vpn.sdk.ClientInfo
import unified.vpn.sdk.GenericHttpResponse
import unified.vpn.sdk.Logger
import unified.vpn.sdk.NotAuthorizedException
import unified.vpn.sdk.PartnerApiException
import unified.vpn.sdk.RemoteSdkConfigSource
import unified.vpn.sdk.ReportUrlPrefs
import unified.vpn.sdk.ResourceReader
import unified.vpn.sdk.RoundRobinUrlRotator
import unified.vpn.sdk.SectionData
import unified.vpn.sdk.UnifiedSdkConfigSource
import unified.vpn.sdk.UrlRotator
import unified.vpn.sdk.VpnException
import unified.vpn.sdk.client.core.R

class BackendUrlRotatorImpl(
    private val clientInfo: ClientInfo,
    private val gson: Gson,
    reportUrlPrefs: ReportUrlPrefs,
    private val resourceReader: ResourceReader,
    private val configSource: UnifiedSdkConfigSource,
    private val remoteSdkConfigSource: RemoteSdkConfigSource
) : UrlRotator, RoundRobinUrlRotator.DomainSource {

    private val defaultUrls: MutableList<String>
    private val urlRotator: RoundRobinUrlRotator

    init {
        defaultUrls = ArrayList()

        // Any read or parse failure is swallowed, leaving defaultUrls empty. When both keys are
        // present, "backend_urls" takes precedence over "primary".
        val resourceUrls: List<String>? = runCatching {
            val remoteUrls: RemoteUrls = gson.fromJson(
                resourceReader.readRaw(R.raw.pango_default_urls),
                RemoteUrls::class.java
            )

            remoteUrls.urls ?: remoteUrls.compatUrls
        }.getOrNull()
        (resourceUrls ?: emptyList()).also {
            this.defaultUrls.addAll(it)
        }
        // The rotator gets this object as its domain source, and defaultUrls is filled before that
        // happens.
        this.urlRotator = RoundRobinUrlRotator(reportUrlPrefs, this)
    }

    private fun addUrl(url: String, urls: MutableList<String>) {
        if (!TextUtils.isEmpty(url)) {
            // strip trailing slashes
            val modified = url.replace(Regex("/*$"), "")
            if (!urls.contains(modified)) {
                urls.add(modified)
            }
        }
    }

    private fun addUrls(remote: List<String>, result: MutableList<String>) {
        for (url in remote) {
            addUrl(url, result)
        }
    }

    private suspend fun loadRemoteUrls(): List<String> {
        val urls: List<String>? = runCatching {
            val content: SectionData? = remoteSdkConfigSource.read(
                clientInfo.carrierId, RemoteSdkConfigSource.sdkConfigSection
            )
            // A missing or blank section yields an empty list, and a JSON error also ends as an
            // empty list through getOrNull.
            if (null == content || content.content.isBlank()) {
                emptyList<String>()
            } else {
                gson.fromJson(content.content, RemoteUrls::class.java)
                    .let {
                        it.urls ?: it.compatUrls
                    }
            }
        }.getOrNull()
        return urls ?: emptyList()
    }

    override fun domains(): List<String> {
        return runBlocking {
            val urls: MutableList<String> = ArrayList()

            // With fallback on, the order is remote config, backend URLs, client URLs, then the
            // bundled defaults. With it off, only the client URLs are used.
            val useFallbackUrls = configSource.isUseFallbackUrls()
            if (useFallbackUrls) {
                addUrls(loadRemoteUrls(), urls)
            }

            val backendUrls: List<String> = configSource.loadBackendUrls()
            if (useFallbackUrls) {
                addUrls(backendUrls, urls)
            }

            addUrls(clientInfo.urls, urls)

            if (!useFallbackUrls && urls.isNotEmpty()) {
                return@runBlocking urls
            }

            addUrls(defaultUrls, urls)
            urls
        }
    }

    override fun size(): Int {
        return domains().size
    }

    @Synchronized
    override fun success(httpUrl: String, tag: Any?) {
        if (tag is GenericHttpResponse) {
            // For example, 404 is rerouted to failure, while 302 or 200 is recorded as a success.
            if (tag.httpCode >= MIN_ERROR_CODE) {
                failure(httpUrl, VpnException.unexpected(IllegalArgumentException()))
                return
            }
        }
        urlRotator.success(httpUrl)
        LOGGER.verbose("Mark url %s success", httpUrl)
    }

    @Synchronized
    override fun failure(httpUrl: String, error: VpnException) {
        // Filtered errors are recorded as a success for the URL instead of a failure. The nested
        // synchronized call re-enters the same monitor.
        if (shouldFilterError(error)) {
            success(httpUrl, null)
        } else {
            urlRotator.failure(httpUrl, error)
        }
    }

    private fun shouldFilterError(error: VpnException): Boolean {
        return error is NotAuthorizedException ||
                error is PartnerApiException && "USER_SUSPENDED" == error.content
    }

    override fun provide(): String {
        return urlRotator.provide()
    }

    /**
     * Gson leaves either field null when its key is absent from the JSON.
     */
    data class RemoteUrls(
        @SerializedName("backend_urls")
        val urls: List<String>?,
        @SerializedName("primary")
        val compatUrls: List<String>?
    )

    companion object {
        private val LOGGER = Logger.create("UrlRotatorImpl")
        const val MIN_ERROR_CODE = 400
    }
}
