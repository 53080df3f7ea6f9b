/*
 * Returns a stable device identifier. If storage already holds a non-empty value, that value is
 * returned. Otherwise the identifier sources are tried in list order, and the first non-empty
 * result is normalized, SHA-512 hashed, saved and returned. If every source fails or is empty, a
 * hashed random UUID is saved instead, so later calls keep returning the same stored value. update
 * overwrites the stored value directly.
 */
package unified.vpn.sdk

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.net.wifi.WifiManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils

import com.anchorfree.toolkit.encryption.Hash

import java.util.UUID

class DeviceIDProvider(
    private val context: Context,
    private val storage: IDeviceIdStorage
) {

    /**
     * The order is the priority order: ANDROID_ID is tried first and the SIM serial last, and the
     * first source with a usable value wins.
     */
    private val sourceList: MutableList<DeviceIDSource> = mutableListOf(
        SecureSource(),
        WifiSource(),
        BluetoothSource(),
        TelephonySource(),
        TelephonySimSource()
    )

    fun provide(): String {
        var result = storage.get()
        if (TextUtils.isEmpty(result)) {
            for (source in sourceList) {
                try {
                    // The !! turns a null from a source into an exception. The catch below treats
                    // that like any other source failure and moves on to the next source.
                    val raw = source.provide(context)!!
                    // Empty raw values become "" without hashing, so the check below skips them
                    // and the loop continues.
                    result = if (TextUtils.isEmpty(raw)) "" else safe(raw)
                    if (!TextUtils.isEmpty(result)) {
                        storage.save(result)
                        return result
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
            // This is reached only when storage was empty and no source gave a non-empty result.
            // The UUID also goes through safe(), so its dashes are stripped before hashing, just
            // as for source values.
            result = UUID.randomUUID().toString()
            result = safe(result)
            storage.save(result)
        }
        return result
    }

    /**
     * The value is stored as given, without safe(). If it is non-empty, the next provide() returns
     * it unchanged.
     */
    fun update(updated: String) {
        storage.save(updated)
    }

    interface DeviceIDSource {

        fun provide(context: Context): String?
    }

    class WifiSource : DeviceIDSource {

        @SuppressLint("HardwareIds", "MissingPermission")
        override fun provide(context: Context): String? {
            val wifiManager = context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            // Missing connection info yields an empty string, which provide() skips.
            return if (wifiInfo != null) wifiInfo.macAddress else ""
        }
    }

    class SecureSource : DeviceIDSource {

        @SuppressLint("HardwareIds")
        override fun provide(context: Context): String {
            return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }
    }

    class TelephonySource : DeviceIDSource {
        @SuppressLint("HardwareIds", "MissingPermission")
        override fun provide(context: Context): String {
            val telephonyManager =
                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            return telephonyManager.getDeviceId() ?: ""
        }
    }

    class TelephonySimSource : DeviceIDSource {
        @SuppressLint("HardwareIds", "MissingPermission")
        override fun provide(context: Context): String {
            val telephonyManager =
                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            return telephonyManager.getSimSerialNumber() ?: ""
        }
    }

    class BluetoothSource : DeviceIDSource {

        @SuppressLint("MissingPermission", "HardwareIds")
        override fun provide(context: Context): String {
            var btMac = ""
            // With no default adapter the result stays empty, and provide() moves on to the next
            // source.
            val adapter = BluetoothAdapter.getDefaultAdapter()
            if (adapter != null) {
                btMac = adapter.address
            }
            return btMac
        }
    }

    companion object {

        /**
         * Matches each character that is not an ASCII letter or digit.
         */
        private val INVALID_CHARACTERS = "[^A-Za-z0-9]".toRegex()

        /**
         * The input is lowercased before stripping, so "AB:cd" becomes "abcd". Identifiers that
         * differ only in case or separators therefore hash to the same value.
         */
        private fun safe(strIn: String): String {
            val value = strIn
                .lowercase()
                .replace(INVALID_CHARACTERS, "")
            return Hash.sha512(value)
        }
    }
}
