/*
 * Builds a basic notification from NotificationData after creating its channel. The channel takes
 * its title, description and importance from resources, so the channel exists before the
 * notification refers to it.
 */
package unified.vpn.sdk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import unified.vpn.sdk.service.reconnect.R

class ServiceNotification(private val context: Context) {

    /**
     * Every channel ID passed in gets the same resource-based name, description and importance.
     */
    private fun createNotificationChannel(channelId: String) {
        val name: CharSequence = context.resources.getString(R.string.default_connect_channel_title)
        val descriptionText = context.resources.getString(R.string.default_connect_channel_description)
        val importance = context.resources.getInteger(R.integer.default_connect_channel_importance)
        val channel = NotificationChannel(channelId, name, importance)
        channel.description = descriptionText

        val notificationManager = context.getSystemService(
            NotificationManager::class.java
        )
        // If the service is unavailable, no channel is created, but create still builds the
        // notification.
        if (notificationManager != null)
            notificationManager.createNotificationChannel(channel)
    }

    fun create(notificationData: NotificationData): Notification {
        // Runs on each create so the channel exists before the builder uses its ID; Android does
        // not add a second channel for an ID it already has.
        createNotificationChannel(notificationData.channelId)
        val builder = Notification.Builder(context, notificationData.channelId)
        builder.setContentTitle(notificationData.title)
            .setContentText(notificationData.text)
            .setSmallIcon(notificationData.smallIconRes)
        return builder.build()
    }
}
