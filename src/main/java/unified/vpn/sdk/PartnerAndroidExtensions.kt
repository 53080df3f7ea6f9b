/*
 * Builds device and locale details from Android system state: a display name from build fields,
 * the default time zone ID, and the mobile country and network codes taken from the telephony
 * operator string. All members sit in the companion object, so callers need no instance, and most
 * are exposed as Java statics.
 */
package unified.vpn.sdk

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils
import java.util.TimeZone

interface PartnerAndroidExtensions {
    companion object {

        /**
         * Only the first character is upper-cased, and the rest is left as is; a null or empty
         * input gives an empty string.
         */
        fun capitalize(s: String?): String {
            if (s == null || s.length == 0) {
                return ""
            }
            val first = s[0]
            if (Character.isUpperCase(first)) {
                return s
            } else {
                return Character.toUpperCase(first).toString() + s.substring(1)
            }
        }

        @JvmStatic
        val deviceName: String
            get() {
                val manufacturer = Build.MANUFACTURER
                val model = Build.MODEL
                // When the model already contains the manufacturer, only the model is used, so the
                // name does not repeat it.
                return if (model.contains(manufacturer)) {
                    capitalize(model)
                } else {
                    capitalize(manufacturer) + " " + model
                }
            }

        @JvmStatic
        val timeZone: String
            get() {
                return TimeZone.getDefault().id
            }

        @JvmStatic
        fun getCellularMcc(context: Context): String {
            val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val networkOperator = manager.networkOperator
            // The operator string is the MCC followed by the MNC. Strings of four characters or
            // fewer give an empty result, and parsing as an integer drops leading zeros, so
            // "310026" gives MCC "310".
            return if (TextUtils.isEmpty(networkOperator) || networkOperator.length <= 4) ""
            else try {
                Integer.parseInt(networkOperator.substring(0, 3)).toString()
            } catch (ignored: Throwable) {
                ""
            }
        }

        @JvmStatic
        fun getCellularMnc(context: Context): String {
            val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val networkOperator = manager.networkOperator
            return if (TextUtils.isEmpty(networkOperator) || networkOperator.length <= 4) ""
            else try {
                // Everything after the first three characters is the MNC, so "310026" gives "26",
                // because the leading zero of "026" is lost.
                Integer.parseInt(networkOperator.substring(3)).toString()
            } catch (ignored: Throwable) {
                ""
            }
        }
    }
}
