/*
 * Shows and removes the ongoing notification for a connected WireGuard tunnel. post creates the
 * low-importance channel, then posts one notification whose Disconnect and Pause buttons are
 * broadcasts to VpnActionReceiver carrying the server id. clear cancels that notification by the
 * same id.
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

/** The WireGuard tunnel's notification: posted when the tunnel is up, with Disconnect and Pause for VpnActionReceiver; cleared on disconnect and pause. */
object WireGuardNotificationController {
    /**
     * post and clear must use the same id, or clear would leave the notification showing.
     */
    private const val NOTIFICATION_ID = 3
    private const val CHANNEL_ID = "vpn_wireguard_channel"
    /**
     * Request codes of the Disconnect and Pause broadcasts, one per button.
     */
    private const val REQ_DISCONNECT = 70021
    private const val REQ_PAUSE = 70022

    fun post(ctx: Context, serverId: Long, location: String?) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel that already exists keeps its user settings, so this can run on every
        // post. On Android 8 and later the channel must exist before notify.
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, Localization.tr("VPN Service"), NotificationManager.IMPORTANCE_LOW))
        // FLAG_UPDATE_CURRENT replaces the server id extra of an intent issued by an earlier post,
        // and FLAG_IMMUTABLE stops the receiving side from changing it.
        fun action(action: String, request: Int) = PendingIntent.getBroadcast(ctx, request,
            Intent(ctx, VpnActionReceiver::class.java).setAction(action).putExtra(VpnActionReceiver.EXTRA_SERVER_ID, serverId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        nm.notify(NOTIFICATION_ID, NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(VpnNotificationLabel.Protocol.WIREGUARD.display + " — " + Localization.tr("Connected"))
            .setContentText(VpnNotificationLabel.build(VpnNotificationLabel.Protocol.WIREGUARD, location = location).text)
            .setOngoing(true)
            .addAction(R.drawable.ic_notification, Localization.tr("Disconnect"), action(VpnActionReceiver.ACTION_DISCONNECT_WG, REQ_DISCONNECT))
            .addAction(R.drawable.ic_notification, Localization.tr("Pause"), action(VpnActionReceiver.ACTION_PAUSE_WG, REQ_PAUSE))
            .build())
    }

    fun clear(ctx: Context) {
        ctx.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
    }
}
