// Stand-in for the SDK's native app-signature helper (JNI, not available): reports the SHA-256 digests of the app's signing certificates.
package unified.vpn.sdk

import android.content.Context
import android.content.pm.PackageManager
import java.security.MessageDigest

class PartnerCelpher(private val context: Context) {
    fun nativeDuss(digest: String): List<String> = signatures()
    fun nativeDusc(): List<String> = signatures()

    @Suppress("DEPRECATION")
    private fun signatures(): List<String> = runCatching {
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures.orEmpty()
            .map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") { b -> "%02x".format(b) } }
    }.getOrDefault(emptyList())
}
