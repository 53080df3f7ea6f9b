/*
 * Formats byte counts and per-second byte rates as short English-locale strings, using 1024 steps
 * for sizes and 1000 steps for bit speeds.
 */
package unified.vpn.sdk

import java.util.Locale
import kotlin.math.ln
import kotlin.math.pow

object NotificationConverter {

    @JvmStatic
    fun humanReadableByteCount(bytes: Long): String {
        if (bytes < 1024) {
            return "$bytes B"
        }
        // The exponent is the floor of log base 1024, so 1536 bytes gives exp 1, prefix K and "1.5
        // KB".
        val exp: Int = (ln(bytes.toDouble()) / ln(1024.0)).toInt()
        val pre: String = "KMGTPE"[exp - 1].toString()
        return String.format(Locale.ENGLISH, "%.1f %sB", bytes / 1024.0.pow(exp.toDouble()), pre)
    }

    @JvmStatic
    fun humanReadableSpeed(bytes: Long): String {
        // Bytes become bits first, so 200 bytes/s prints "1.6 kBits/s".
        val bits = 8 * bytes
        if (bits < 1000) {
            return "$bits Bits/s"
        }
        val exp: Int = (ln(bits.toDouble()) / ln(1000.0)).toInt()
        val pre: String = "kMGTPE"[exp - 1].toString()
        return String.format(Locale.ENGLISH, "%.1f %sBits/s", bits / 1000.0.pow(exp.toDouble()), pre)
    }
}
