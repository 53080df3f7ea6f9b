/*
 * Builds a flat string map of device attributes: ID, type, name, cellular MNC and MCC,
 * default-locale country and language, and time zone. The device ID comes from the
 * DeviceIDProvider combined with the carrier ID. A non-empty caller-supplied ID replaces it and is
 * also written back into the provider, so later calls that supply no ID still get that value from
 * provide().
 */
package unified.vpn.sdk

import android.content.Context
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.util.Locale
import unified.vpn.sdk.PartnerAndroidExtensions.Companion.deviceName
import unified.vpn.sdk.PartnerAndroidExtensions.Companion.getCellularMcc
import unified.vpn.sdk.PartnerAndroidExtensions.Companion.getCellularMnc
import unified.vpn.sdk.PartnerAndroidExtensions.Companion.timeZone

/**
 * Instances are made only through from(); the provider both supplies and stores the device ID.
 */
class DeviceInfo private constructor(
    private val context: Context,
    private val storage: DeviceIDProvider
) {
    companion object {
        const val DEVICE_ID: String = "device_id"
        private const val DEVICE_TYPE: String = "device_type"
        const val ANDROID: String = "android"
        private const val DEVICE_NAME: String = "device_name"
        private const val MNC: String = "mnc"
        private const val MCC: String = "mcc"
        private const val COUNTRY: String = "country"
        private const val LOCALE: String = "locale"
        private const val TIME_ZONE: String = "tz"

        @JvmStatic
        fun from(context: Context, provider: DeviceIDProvider): DeviceInfo {
            return DeviceInfo(context, provider)
        }
    }

    private fun getDeviceId(uid: String, includeUid: Boolean): String {
        return wrapDeviceId(uid, storage.provide(), includeUid)
    }

    /**
     * When noWrapDeviceId is true, the stored ID is returned as is if it contains uid anywhere as
     * a substring; otherwise uid "c1" and ID "abc" become "c1_abc". When it is false, "c1_abc" is
     * always built and then Base64-encoded as UTF-8, with no padding and no line breaks.
     */
    private fun wrapDeviceId(
        uid: String,
        deviceId: String,
        noWrapDeviceId: Boolean
    ): String {
        if (noWrapDeviceId) {
            return if (deviceId.contains(uid)) {
                deviceId
            } else {
                java.lang.String.format(Locale.US, "%s_%s", uid, deviceId)
            }
        } else {
            val encString = java.lang.String.format(Locale.US, "%s_%s", uid, deviceId)
            val encStringBytes = encString.toByteArray(StandardCharsets.UTF_8)
            return Base64.encodeToString(encStringBytes, Base64.NO_PADDING or Base64.NO_WRAP)
        }
    }

    fun asMap(
        custDeviceId: String?,
        carrierId: String,
        noWrapDeviceId: Boolean
    ): Map<String, String> {
        val result = HashMap<String, String>()
        // The provider is queried even when a custom ID is about to replace the result.
        var deviceId = getDeviceId(carrierId, noWrapDeviceId)
        // An empty custom ID is treated like null, so the derived ID is kept and nothing is
        // stored.
        if (custDeviceId != null && custDeviceId.isNotEmpty()) {
            deviceId = custDeviceId
            storage.update(custDeviceId)
        }
        result.putNotNull(DEVICE_ID, deviceId)
        result.putNotNull(DEVICE_TYPE, ANDROID)
        result.putNotNull(DEVICE_NAME, deviceName)
        result.putNotNull(MNC, getCellularMnc(context))
        result.putNotNull(MCC, getCellularMcc(context))
        // Country and language are read from the default locale at call time, so a locale change
        // shows up on the next call.
        result.putNotNull(COUNTRY, java.util.Locale.getDefault().country)
        result.putNotNull(LOCALE, java.util.Locale.getDefault().language)
        result.putNotNull(TIME_ZONE, timeZone)
        return result
    }
}
