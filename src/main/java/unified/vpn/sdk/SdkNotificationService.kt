/*
 * Runs as a daemon that puts the service into the foreground with the Notification it receives in
 * a message, or takes it out of the foreground when the message carries no notification. After
 * each start it waits 2 s, then asks ActivityManager whether DaemonsService is running in the
 * foreground. If it is not, or if a foreground call throws, later messages stop changing the
 * foreground state. The two volatile fields hold this state, and a message with RESET set to true
 * clears it.
 */
package unified.vpn.sdk

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Notification
import android.app.Service
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SdkNotificationService : Daemon {

    private val scope = CoroutineScope(Dispatchers.IO)

    @Volatile
    private var checkServiceJob: Job? = null
    @Volatile
    private var shouldStartForeground = true

    companion object {
        const val ARG_NOTIFICATION = "arg:notification"
        /**
         * The value returned by getId.
         */
        const val NOTIFICATION_DAEMON_ID = 512
        const val RESET = "reset"

        private const val CHECK_DELAY_MS = 2000L
    }

    @SuppressLint("ServiceCast")
    private fun isServiceAlive(context: Context, service: Class<out Service?>): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val list = am.getRunningServices(Int.MAX_VALUE)
        if (list.isEmpty()) {
            return false
        }
        for (runInfo in list) {
            if (runInfo.service.className == service.name && runInfo.foreground) {
                return true
            }
        }
        return false
    }

    override fun start(context: Context) {

    }

    override fun stop() {
        // do nothing
    }

    override fun getId(): Int = NOTIFICATION_DAEMON_ID

    override fun handleMessage(service: Service, args: Bundle, callback: Daemon.DaemonCallback) {
        val notification: Notification? = args.getParcelableCompat(ARG_NOTIFICATION, Notification::class.java)
        if (args.getBoolean(RESET)) {
            // Cancels any pending check so it cannot turn foreground handling off again after this
            // reset.
            synchronized(this) {
                checkServiceJob?.cancel()
                shouldStartForeground = true
            }
        }
        try {
            if(shouldStartForeground){
                if (notification != null) {
                    service.startForeground(UnifiedSDKNotificationService.NOTIFICATION_ID_STATE, notification)
                    val job = checkServiceJob
                    if (job == null || !job.isActive) {
                        // Only one check runs at a time; a new one starts only when none is
                        // running.
                        checkServiceJob = scope.launch {
                            delay(CHECK_DELAY_MS)
                            if(!isServiceAlive(service, DaemonsService::class.java)){
                                synchronized(this@SdkNotificationService) {
                                    // A check cancelled by RESET while it was running leaves the
                                    // flag alone, because isActive is read under the same lock
                                    // that RESET uses.
                                    if (isActive) {
                                        shouldStartForeground = false
                                    }
                                }
                            }
                            checkServiceJob = null
                        }
                    }
                } else {
                    // A message without a notification removes the service from the foreground
                    // and, through the true argument, removes its notification.
                    service.stopForeground(true)
                }
            }
        }catch (e: Exception){
            // Any exception from the foreground calls turns off foreground handling until the next
            // RESET.
            shouldStartForeground = false
            e.printStackTrace()
        }


    }
}

// Reads a parcelable from the bundle using the typed API where available.
@Suppress("DEPRECATION")
fun <T : Parcelable> Bundle.getParcelableCompat(key: String, clazz: Class<T>): T? {
    // TIRAMISU is API level 33, where the typed getParcelable overload became available.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelable(key, clazz)
    } else {
        getParcelable<T>(key)
    }
}
