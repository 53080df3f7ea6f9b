/*
 * Stores one paused session in private preferences and builds its notification. savePaused must
 * run before showPausedNotification, because the Resume action's server id is read back from those
 * preferences. clear and clearPausedNotification are separate calls, so dropping the session does
 * not remove the notification.
 */
package com.obdelix.lionvpn.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.obdelix.lionvpn.R
import com.obdelix.lionvpn.util.Localization

// The paused VPN session (VpnActionReceiver, MainActivity): protocol, server and the time
// connected so far, kept until resume or disconnect, and the "Paused" notification whose Resume action
// goes back to VpnActionReceiver (NOTIF_RESUME with the server id and protocol).
object PausedSessionStore {
    private const val PREFS = "paused_session"
    private const val CHANNEL_ID = "vpn_paused_channel"
    /**
     * A fixed id, so each show replaces the previous paused notification and cancel removes it.
     */
    private const val NOTIFICATION_ID = 2
    /**
     * Request code of the Resume broadcast PendingIntent.
     */
    private const val REQ_RESUME = 70003

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun savePaused(context: Context, protocol: VpnNotificationLabel.Protocol, serverId: Long, elapsedMs: Long) {
        // apply writes in the background, but a read right after it on this process still sees the
        // new values.
        prefs(context).edit().putString("protocol", protocol.name).putLong("server_id", serverId).putLong("elapsed_ms", elapsedMs).apply()
    }

    /**
     * Returns zero when no session is saved, so the elapsed time starts from nothing.
     */
    fun readPreviousElapsedMs(context: Context): Long = prefs(context).getLong("elapsed_ms", 0L)

    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }

    fun showPausedNotification(context: Context, protocol: VpnNotificationLabel.Protocol) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel that already exists does no harm, so this runs on every show.
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, Localization.tr("VPN paused"), NotificationManager.IMPORTANCE_LOW))
        val resume = Intent(context, VpnActionReceiver::class.java).setAction(VpnActionReceiver.ACTION_RESUME)
            .putExtra(VpnActionReceiver.EXTRA_SERVER_ID, prefs(context).getLong("server_id", -1L))
            .putExtra(VpnActionReceiver.EXTRA_PROTOCOL, protocol.name)
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(protocol.display + " — " + Localization.tr("Paused"))
            .setContentText(Localization.tr("Tap Resume to reconnect"))
        // A missing id reads as -1, so the Resume action is added only when a positive server id
        // was saved.
        if (prefs(context).getLong("server_id", -1L) > 0L) {
            // FLAG_UPDATE_CURRENT refreshes the extras of an earlier PendingIntent with the same
            // request code. FLAG_IMMUTABLE is required by recent Android versions.
            builder.addAction(R.drawable.ic_notification, Localization.tr("Resume"),
                PendingIntent.getBroadcast(context, REQ_RESUME, resume, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        nm.notify(NOTIFICATION_ID, builder.build())
    }

    fun clearPausedNotification(context: Context) {
        context.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
    }
}
