/*
 * Checks and requests the exact-alarm permission through the SDK's global context. Below Android
 * 12 (API S), which has no such check, the permission is treated as granted.
 */
package unified.vpn.sdk

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings

internal object AlarmPermissions {

    @JvmStatic
    fun granted(): Boolean {
        val alarmManager = UnifiedSdkGlobal.context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            alarmManager.canScheduleExactAlarms()
        } else {
            true
        }
    }

    @JvmStatic
    fun request() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
            // This flag is needed because the settings activity is started from a non-activity
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            UnifiedSdkGlobal.context.startActivity(intent)
        }
    }
}
