/*
 * Declares the partner API's response shapes, the SDK's in-process session and credentials values,
 * and the Parcelable events sent over the event bus. Gson-mapped classes carry @SerializedName
 * keys and mostly nullable fields, while data classes such as PartnerApiCredentials hold non-null
 * values. Each bus event writes its fields to a Parcel in a fixed order, and the CREATOR built by
 * parcelCreator reads them back in that same order.
 */
package unified.vpn.sdk

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Every API response carries these two fields. Subclasses add their own payload, and both fields
 * default to null.
 */
open class BaseResponse(@SerializedName("result") val result: String? = null, @SerializedName("error") val error: String? = null)
class LoginResponse(@SerializedName("access_token") val accessToken: String, @SerializedName("subscriber") val subscriber: SubscriberEntity) : BaseResponse()
class CurrentUserResponse(@SerializedName("subscriber") val subscriber: SubscriberEntity) : BaseResponse()
/**
 * All three lists are nullable, so a response missing a key yields null rather than an empty list.
 */
class AvailableLocationsEntity(
    @SerializedName("locations") val locations: List<LocationEntity>?,
    @SerializedName("dns_servers") val dnsServers: List<DnsServerEntity>?,
    @SerializedName("profiles") val profiles: List<LocationProfileEntity>?
) : BaseResponse()
class LocationEntity(
    @SerializedName("name") val name: String?, @SerializedName("description") val description: String?,
    @SerializedName("status") val status: String?, @SerializedName("labels") val labels: LocationLabel?
)
class DnsServerEntity(@SerializedName("name") val name: String?, @SerializedName("label") val label: String?)
class LocationProfileEntity(@SerializedName("name") val name: String?, @SerializedName("labels") val labels: ProfileLabelEntity?)
class ProfileLabelEntity(@SerializedName("description") val description: String?)
/**
 * Numeric keys missing from the JSON leave their fields at 0, and missing objects or strings leave
 * null.
 */
class SubscriberEntity(
    @SerializedName("id") val id: Long, @SerializedName("extref") val extref: String?, @SerializedName("name") val name: String?,
    @SerializedName("carrier_id") val carrierId: String?, @SerializedName("condition") val condition: Int,
    @SerializedName("given_name") val givenName: String?, @SerializedName("purchases") val purchases: List<PurchaseEntity>?,
    @SerializedName("auth_method") val authMethod: String?, @SerializedName("activated_devices") val activatedDevices: Int,
    @SerializedName("registration_time") val registrationTime: Long, @SerializedName("active_sessions") val activeSessions: Int,
    @SerializedName("connection_time") val connectionTime: Long, @SerializedName("bundle") val bundle: BundleEntity?,
    @SerializedName("locale") val locale: String?, @SerializedName("social") val social: SocialEntity?
)
class BundleEntity(
    @SerializedName("id") val id: Int, @SerializedName("sessions_limit") val sessionsLimit: Int,
    @SerializedName("name") val name: String?, @SerializedName("devices_limit") val devicesLimit: Int
)
class PurchaseEntity(@SerializedName("id") val id: Long, @SerializedName("type") val type: String?, @SerializedName("check_time") val checkTime: Long)
class SocialEntity(@SerializedName("email") val email: String?, @SerializedName("vpn_hub") val vpnHub: String?)
class RemainingTrafficEntity(
    @SerializedName("traffic_start") val trafficStart: Long, @SerializedName("traffic_limit") val trafficLimit: Long,
    @SerializedName("traffic_used") val trafficUsed: Long, @SerializedName("traffic_remaining") val trafficRemaining: Long
) : BaseResponse()

/**
 * Every field has a default, so an instance can be built with only the fields needed. Keys absent
 * from the JSON stay null or 0.
 */
class PartnerApiCredentialsEntity(
    @SerializedName("protocol") val protocol: String? = null, @SerializedName("username") val username: String? = null,
    @SerializedName("password") val password: String? = null, @SerializedName("cert") val cert: String? = null,
    @SerializedName("hydra_cert") val hydraCert: String? = null, @SerializedName("create_time") val createTime: Long = 0,
    @SerializedName("expire_time") val expireTime: Long = 0, @SerializedName("hydra_routes") val hydraRoutes: HydraRoutesConfig? = null,
    @SerializedName("openvpn_cert") val openVpnCert: String? = null, @SerializedName("user_country") val userCountry: String? = null,
    @SerializedName("user_country_region") val userCountryRegion: String? = null,
    @SerializedName("proxy") val proxy: List<CredentialsProxyEntity>? = null, @SerializedName("config") val config: PartnerApiConfigEntity? = null,
    @SerializedName("ipaddr") val ipaddr: String? = null, @SerializedName("client_ip") val clientIp: String? = null,
    @SerializedName("servers") val servers: List<CredentialsServerEntity>? = null
) : BaseResponse()
class CredentialsProxyEntity(
    @SerializedName("address4") val address4: String?, @SerializedName("address6") val address6: String?,
    @SerializedName("port") val port: Int, @SerializedName("sni") val sni: String?, @SerializedName("headers") val headers: Map<String, String>?
)
class CredentialsServerEntity(
    @SerializedName("name") val name: String?, @SerializedName("port") val port: Int,
    @SerializedName("address") val address: String?, @SerializedName("country") val country: String?
)
class PartnerApiConfigEntity(@SerializedName("version") val version: String?, @SerializedName("data") val data: String?)

class HydraRoutesConfig(@SerializedName("raw") val rawConfig: String?)
/**
 * Non-null counterpart of PartnerApiConfigEntity.
 */
data class PartnerApiConfig(val version: String, val data: String)
/**
 * Non-null counterpart of CredentialsProxyEntity. Its parameter order differs from the entity:
 * address6 comes last.
 */
data class CredentialsProxy(val address4: String, val port: Int, val sni: String, val headers: Map<String, String>, val address6: String)
data class CredentialsServer(val name: String, val address: String, val port: Int, val country: String)
/**
 * Non-null form of the credentials entity. Only hydraRoutes and config may be null.
 */
data class PartnerApiCredentials(
    val protocol: String, val username: String, val password: String, val cert: String, val hydraCert: String,
    val createTime: Long, val expireTime: Long, val hydraRoutes: HydraRoutesConfig?, val openVpnCert: String,
    val userCountry: String, val userCountryRegion: String, val proxy: List<CredentialsProxy>, val config: PartnerApiConfig?,
    val ipaddr: String, val clientIp: String, val servers: List<CredentialsServer>
) {
    fun findServerForIpName(ip: String, domain: String): CredentialsServer? =
        servers.firstOrNull { it.address == ip || it.address == domain }
}

/** What the VPN process is asked to start: the session parameters and the serialized client state in extras. */
data class VpnSessionRequest(
    val location: String, val reason: String, val appPolicy: AppPolicy, val keepVpnOnReconnect: Boolean,
    val captivePortalBlockBypass: Boolean, val extras: Map<String, String?>, val options: Map<String, String?>
) {
    /**
     * Merges into a copy: keys in the argument replace existing ones and the rest are kept. The
     * original request is unchanged. Example: extras {a=1, b=2} updated with {b=3} gives {a=1,
     * b=3}.
     */
    fun update(extras: Map<String, String?>) = copy(extras = this.extras + extras)
}

data class CredentialsRequest(
    val location: String, val connectionType: ConnectionType, val isHydraRoutes: Boolean, val configVersion: String,
    val locationProfile: String?, val locationProxy: String?, val userDns: String?, val customDns: String?, val extras: Map<String, String?>
)
data class CredentialsResponse(val clientData: Map<String, String?>, val config: String, val transport: String, val reason: String)
/**
 * Everything a session start is given. The credentials, geo debug and multi-config holder may each
 * be null.
 */
class SwitcherStartConfig(
    val sessionConfig: SessionConfig, val clientInfo: ClientInfo, val credentials: PartnerApiCredentials?,
    val geoIpJson: CredentialsGeoDebug?, val multiConfigHolder: MultiConfigHolder?, val requestSdkVersion: String?,
    val updateRules: Boolean, val appPatchApplied: Boolean, val fallbackApplied: Boolean
)
class ConnectionAttemptId(@SerializedName("id") val id: String)
class MultiConfigHolder(@SerializedName("configs") val configs: List<MultiConfigEntry>)
class MultiConfigEntry(@SerializedName("config") val config: String, @SerializedName("metrics") val metrics: Map<String, String>)
class CredentialsGeoDebug(@SerializedName("country") val country: String?)
/**
 * The body is held as a full string. CallbackDataStream below carries it as an InputStream
 * instead.
 */
class CallbackData(val body: String, override val httpCode: Int, val cfId: String?) : GenericHttpResponse
class CallbackDataStream(val body: java.io.InputStream, override val httpCode: Int, val cfId: String?) : GenericHttpResponse
class SdkConnectionInfo(val location: String, val transport: String, val country: String, val carrier: String, val extras: Map<String, String>)
class ConnectedServerInfo(val ip: String, val country: String)
data class IpName(val ip: String, val domain: String)
class ConnectionStatus(val protocol: String, val sessionId: String, val successInfo: List<IpName>) {
    /**
     * The first entry counts as the successful ip and domain. Returns null when the list is empty.
     */
    fun getSuccessIpName(): IpName? = successInfo.firstOrNull()

    companion object {
        @JvmStatic
        fun empty() = ConnectionStatus("", "", emptyList())
    }
}

/**
 * Builds a Parcelable.Creator from one read lambda. The reified T lets newArray create a typed
 * array of nulls.
 */
inline fun <reified T> parcelCreator(crossinline read: (Parcel) -> T) = object : Parcelable.Creator<T> {
    override fun createFromParcel(source: Parcel): T = read(source)
    override fun newArray(size: Int) = arrayOfNulls<T>(size)
}

/**
 * The default writes nothing, which suits events without fields. Events with fields override
 * writeToParcel and read the values back in the same order in their CREATOR.
 */
abstract class BusEvent : Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = Unit
}

class TrafficStats(val bytesTx: Long, val bytesRx: Long) : BusEvent() {
    /**
     * Writes bytesTx then bytesRx. Constructor arguments are evaluated left to right, so CREATOR
     * reads them back into the same fields.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) { dest.writeLong(bytesTx); dest.writeLong(bytesRx) }
    companion object { @JvmField val CREATOR = parcelCreator { TrafficStats(it.readLong(), it.readLong()) } }
}
class VpnStateEvent(val vpnState: VpnState) : BusEvent() {
    /**
     * The state travels as its enum name. Reading calls valueOf, which throws if the name is not a
     * constant of the receiving side's VpnState.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(vpnState.name)
    companion object { @JvmField val CREATOR = parcelCreator { VpnStateEvent(VpnState.valueOf(it.readString()!!)) } }
}
class VpnTrafficEvent(val rx: Long, val tx: Long) : BusEvent() {
    /**
     * Writes rx before tx, the reverse of TrafficStats, and CREATOR reads them in that same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) { dest.writeLong(rx); dest.writeLong(tx) }
    companion object { @JvmField val CREATOR = parcelCreator { VpnTrafficEvent(it.readLong(), it.readLong()) } }
}
class CarrierLoginEvent(val carrierId: String) : BusEvent() {
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(carrierId)
    companion object { @JvmField val CREATOR = parcelCreator { CarrierLoginEvent(it.readString()!!) } }
}
class StateSwitchEvent(val state: Pair<String, String>) : BusEvent() {
    /**
     * The pair is written as two strings, first then second. The left-to-right reads in CREATOR
     * rebuild it in the same slots.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) { dest.writeString(state.first); dest.writeString(state.second) }
    companion object { @JvmField val CREATOR = parcelCreator { StateSwitchEvent(it.readString()!! to it.readString()!!) } }
}
/**
 * Has no fields: the inherited writeToParcel writes nothing and CREATOR reads nothing.
 */
class NotificationUpdateEvent : BusEvent() {
    companion object { @JvmField val CREATOR = parcelCreator { NotificationUpdateEvent() } }
}
class ConfigUpdatedEvent : BusEvent() {
    companion object { @JvmField val CREATOR = parcelCreator { ConfigUpdatedEvent() } }
}
