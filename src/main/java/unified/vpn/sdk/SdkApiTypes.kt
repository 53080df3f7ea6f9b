/*
 * Holds the callback interfaces, the state enum, the exception hierarchy and the config value
 * types shared across the sdk package. The config classes have private constructors, so instances
 * come from their builders or static factories. Builders that hold lists or maps copy them, either
 * on build or when set. VpnException.cast and unexpected turn any Throwable into this hierarchy
 * and map I/O errors to NetworkRelatedException.
 */
package unified.vpn.sdk

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * The failure side takes a VpnException, so other errors have to be converted first, for example
 * with VpnException.cast.
 */
interface Callback<T> {
    fun success(result: T)
    fun failure(e: VpnException)
}

interface CompletableCallback {
    fun complete()
    fun error(e: VpnException)

    companion object {
        @JvmField
        val EMPTY: CompletableCallback = object : CompletableCallback {
            override fun complete() = Unit
            override fun error(e: VpnException) = Unit
        }
    }
}

/**
 * Success-only callback with no error path.
 */
fun interface SingleCallback<T> { fun success(result: T) }

interface VpnStateListener {
    fun vpnStateChanged(state: VpnState)
    fun vpnError(e: VpnException)
}

interface TrafficListener { fun onTrafficUpdate(bytesTx: Long, bytesRx: Long) }

interface RemoteVpnStateListener { fun vpnStateChanged(state: VpnState, e: Throwable?) }

/** Registered in place of the caller's listener; wrappers of the same listener are equal, so removal finds it. */
class StateVpnListener(private val listener: VpnStateListener) : VpnStateListener by listener {
    /**
     * hashCode delegates to the wrapped listener so that hash-based collections agree with equals.
     */
    override fun equals(other: Any?) = other is StateVpnListener && other.listener == listener
    override fun hashCode() = listener.hashCode()
}

interface VpnCallback<T : Parcelable> { fun onVpnCall(parcelable: T) }

/**
 * Parcelled by name rather than ordinal, so reordering the constants keeps old parcels readable
 * but renaming one makes valueOf throw.
 */
enum class VpnState : Parcelable {
    IDLE, CONNECTING_PERMISSIONS, CONNECTING_CREDENTIALS, CONNECTING_VPN, CONNECTED, PAUSED, DISCONNECTING, ERROR, UNKNOWN;

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(name)

    companion object CREATOR : Parcelable.Creator<VpnState> {
        // A null string or an unknown name throws instead of yielding a state.
        override fun createFromParcel(source: Parcel) = valueOf(source.readString()!!)
        override fun newArray(size: Int) = arrayOfNulls<VpnState>(size)
    }
}

open class VpnException(message: String?, cause: Throwable? = null) : Exception(message, cause) {
    companion object {
        /**
         * A VpnException is returned unchanged, and any other throwable goes through unexpected.
         */
        @JvmStatic
        fun cast(t: Throwable): VpnException = t as? VpnException ?: unexpected(t)

        /**
         * An IOException becomes a NetworkRelatedException. Any other throwable is wrapped with
         * its message, or with toString when the message is null, so a message-less
         * IllegalStateException gives "java.lang.IllegalStateException".
         */
        @JvmStatic
        fun unexpected(t: Throwable): VpnException =
            if (t is java.io.IOException) NetworkRelatedException(t) else VpnException(t.message ?: t.toString(), t)
    }
}

/**
 * The message joins the three fields with spaces and trims the ends, so code 401 with empty
 * content and error gives "401".
 */
class PartnerApiException(val code: Int, val content: String, val error: String) :
    VpnException("$code $content $error".trim())

class NotAuthorizedException(message: String) : VpnException(message)
class NetworkRelatedException(cause: Throwable) : VpnException(cause.message ?: cause.toString(), cause)
/**
 * The cause's message may be null, which leaves this exception's message null.
 */
class CredentialsLoadException(cause: Throwable) : VpnException(cause.message, cause)
class InvalidTransportException : VpnException("Invalid transport")
class VpnTransportException(val code: Int, message: String) : VpnException(message)

enum class ConnectionType(val code: String) { HYDRA_TCP("hydra"), OPENVPN_TCP("openvpn_tcp"), OPENVPN_UDP("openvpn_udp") }

class ClientInfo private constructor(
    @SerializedName("carrier_id") val carrierId: String,
    @SerializedName("urls") val urls: List<String>,
    @SerializedName("clear_device") val isClearDeviceId: Boolean
) {
    /**
     * Only the carrier id goes into the map; the urls and the clear flag are left out.
     */
    fun asMap(): Map<String, String?> = mapOf("carrier_id" to carrierId)

    /**
     * The constructor is internal, so outside code starts from newBuilder.
     */
    class Builder internal constructor() {
        private var carrierId = ""
        private val urls = mutableListOf<String>()
        private var clearDeviceId = false
        fun carrierId(carrierId: String) = apply { this.carrierId = carrierId }
        fun addUrl(url: String) = apply { urls.add(url) }
        fun clearDeviceId(clear: Boolean) = apply { clearDeviceId = clear }
        // Copies urls, so an addUrl after build leaves the built ClientInfo unchanged. The carrier
        // id is empty unless set.
        fun build() = ClientInfo(carrierId, urls.toList(), clearDeviceId)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class UnifiedSdkConfig private constructor(val mode: CallbackMode) {
    enum class CallbackMode { UI, BACKGROUND, BINDER }

    class Builder internal constructor() {
        /**
         * UI is the mode when callbackMode is never called.
         */
        private var mode = CallbackMode.UI
        fun callbackMode(mode: CallbackMode) = apply { this.mode = mode }
        fun build() = UnifiedSdkConfig(mode)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class SdkNotificationConfig private constructor(val title: String?, val channelId: String?) {
    class Builder internal constructor() {
        private var title: String? = null
        private var channelId: String? = null
        fun title(title: String) = apply { this.title = title }
        fun channelId(channelId: String) = apply { this.channelId = channelId }
        fun build() = SdkNotificationConfig(title, channelId)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

open class TransportConfig(val name: String)

class HydraTransportConfig private constructor() : TransportConfig("hydra") {
    companion object {
        @JvmStatic
        fun create(): TransportConfig = HydraTransportConfig()
    }
}

class AppPolicy private constructor(
    @SerializedName("policy") val policy: Int,
    @SerializedName("apps") val appList: List<String>
) {
    class Builder internal constructor() {
        /**
         * By default the policy covers all apps, with an empty list.
         */
        private var policy = POLICY_ALL
        private var apps = listOf<String>()
        fun policy(policy: Int) = apply { this.policy = policy }
        /**
         * Copies the list when it is set, so later changes to the caller's list do not reach the
         * policy.
         */
        fun appList(apps: List<String>) = apply { this.apps = apps.toList() }
        fun build() = AppPolicy(policy, apps)
    }

    companion object {
        /**
         * Values for the policy field. The builder does not check that an int it is given is one
         * of them.
         */
        const val POLICY_ALL = 0
        const val POLICY_FOR_APPS = 1
        const val POLICY_EXCEPT_APPS = 2

        @JvmStatic
        fun newBuilder() = Builder()

        @JvmStatic
        fun forAll() = AppPolicy(POLICY_ALL, emptyList())
    }
}

/**
 * The keep and captive flags are always false when built here, because the builder has no setters
 * for them.
 */
class SessionConfig private constructor(
    @SerializedName("location") val location: String,
    @SerializedName("reason") val reason: String,
    @SerializedName("transport") val transport: String,
    @SerializedName("app_policy") val appPolicy: AppPolicy,
    @SerializedName("session_id") private val sessionId: String,
    @SerializedName("keep") val isKeepVpnOnReconnect: Boolean,
    @SerializedName("captive") val isCaptivePortalBlockBypass: Boolean,
    @SerializedName("extras") val extras: Map<String, String?>
) {
    /**
     * The field is private, so this getter exposes it. The id is a random UUID fixed at build
     * time, so each build() or empty() gives a new session id.
     */
    fun getSessionId(): String = sessionId

    class Builder {
        /**
         * The optimal country is the default location.
         */
        private var location = UnifiedSdk.COUNTRY_OPTIMAL
        private var reason = "a_other"
        private var transport = ""
        private var policy = AppPolicy.forAll()
        private val extras = mutableMapOf<String, String?>()
        fun withReason(reason: String) = apply { this.reason = reason }
        fun withTransport(transport: String) = apply { this.transport = transport }
        fun withLocation(location: String) = apply { this.location = location }
        fun withPolicy(policy: AppPolicy) = apply { this.policy = policy }
        fun addExtra(key: String, value: String?) = apply { extras[key] = value }
        /**
         * Copies extras, so an addExtra after build does not change the built config.
         */
        fun build() = SessionConfig(location, reason, transport, policy, UUID.randomUUID().toString(), false, false, extras.toMap())
    }

    companion object {
        @JvmStatic
        fun empty() = Builder().build()
    }
}

class AuthMethod private constructor(val type: String, val accessToken: String?, val deviceId: String?) {
    companion object {
        /**
         * Anonymous auth carries neither a token nor a device id.
         */
        @JvmStatic
        fun anonymous() = AuthMethod("anonymous", null, null)
    }
}

data class User(val accessToken: String, val subscriber: Subscriber)
data class Subscriber(
    val id: Long, val extref: String, val name: String, val carrierId: String, val condition: Int, val givenName: String,
    val purchases: List<Purchase>, val authMethod: String, val activatedDevices: Int, val registrationTime: Long,
    val activeSessions: Int, val connectionTime: Long, val bundle: Bundle, val locale: String, val social: Social
)
data class Purchase(val id: Long, val type: String, val checkTime: Long)
data class Social(val email: String, val vpnHub: String)
data class Bundle(val id: Int, val sessionsLimit: Int, val name: String, val devicesLimit: Int)

data class Location(val name: String, val description: String, val status: String, val labels: LocationLabel)
/**
 * Both labels default to null when absent.
 */
data class LocationLabel(@SerializedName("country") val country: String? = null, @SerializedName("city") val city: String? = null)
data class LocationProfile(val name: String, val labels: ProfileLabel)
data class ProfileLabel(val description: String)
data class DnsServer(val name: String, val label: String)
data class RemainingTraffic(val result: String?, val trafficStart: Long, val trafficLimit: Long, val trafficUsed: Long, val trafficRemaining: Long)
data class SdkInfo(val deviceId: String, val carrierId: String, val accessToken: String)
