/*
 * Turns each entry of the remote SDK config section into an AnalyticsConfig by parsing its JSON
 * and taking its "reporting" object.
 */
package unified.vpn.sdk.analytics

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import unified.vpn.sdk.AnalyticsConfig
import unified.vpn.sdk.RemoteSdkConfigSource

class ConfigApiUrlProvider(
    private val gson: Gson,
    private val remoteSdkConfigSource: RemoteSdkConfigSource
) : BaseReportingUrlProvider {

    override suspend fun provide(): List<AnalyticsConfig> = runCatching {
        remoteSdkConfigSource.readAll(RemoteSdkConfigSource.sdkConfigSection)
            .mapNotNull { data ->
                runCatching {
                    gson.fromJson(data.content, RemoteUrls::class.java)
                        .analyticsConfig
                }.getOrNull()
            }
    }.getOrDefault(emptyList())

    data class RemoteUrls(
        @SerializedName("reporting")
        val analyticsConfig: AnalyticsConfig
    )
}
