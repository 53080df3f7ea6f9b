/*
 * Gives two static helpers. One reads the app's version name and code from the package manager and
 * trims the name to its leading major.minor.patch part. The other fetches the public IP as plain
 * text over HTTPS. getAppVersion returns fixed values on any exception, while getPublicIP catches
 * only IOException.
 */
package unified.vpn.sdk

import android.content.Context
import android.util.Pair
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.regex.Pattern

internal interface AndroidExtensions {
    companion object {
        private val VERSION_REGEX = Pattern.compile("^(\\d+\\.\\d+\\.\\d+)")

        @JvmStatic
        fun getAppVersion(context: Context): Pair<String, Int> {
            return try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                // A null versionName turns into the text "null" through the template; it then
                // fails the regex and is returned as is.
                val version = "${packageInfo.versionName}"
                val versionCode = packageInfo.versionCode
                val matcher = VERSION_REGEX.matcher(version)
                // For "2.5.1-beta" the match is "2.5.1", while "2.5" has no three-part prefix and
                // is returned unchanged.
                if (matcher.find()) {
                    val result = matcher.group(0)
                    if (result.isNullOrEmpty()) {
                        return Pair.create(version, versionCode)
                    }
                    Pair.create(result, versionCode)
                } else {
                    return Pair.create(version, versionCode)
                }
            } catch (e: Exception) {
                Pair.create("1.0.0", 100)
            }
        }

        @JvmStatic
        fun getPublicIP(): String {
            // Making HTTP request
            try {
                val url = URL("https://api.ipify.org")
                val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "GET"
                    val response = StringBuilder()
                    val reader = BufferedReader(InputStreamReader(connection.inputStream, Charset.forName("UTF-8")))
                    try {
                        var line: String?
                        while (reader.readLine().also { line = it } != null) {
                            response.append(line)
                        }
                    } finally {
                        reader.close()
                    }
                    return response.toString()
                } finally {
                    connection.disconnect()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // Reached only after an IOException; other exceptions pass on to the caller.
            return ""
        }
    }
}
