/*
 * Builds the proxy service's foreground notification. The constructor creates the channel so that
 * setConnectedNotification can post to it at once, and dismissNotification cancels the same id.
 */
package com.velmeza.v2ray.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

/** The proxy service's foreground notification: "<remark> connected", opening launchActivity on tap. */
public class NotificationService {
    private static final int ID = 3;
    private static final String CHANNEL = "v2ray_proxy_channel";
    private final Service service;
    public NotificationManager notificationManager;

    public NotificationService(Service service) {
        this.service = service;
        notificationManager = service.getSystemService(NotificationManager.class);
        // Runs before any startForeground call, because on Android 8 and later a notification
        // posted to a channel that does not exist is not shown.
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL, "V2Ray proxy", NotificationManager.IMPORTANCE_LOW));
    }

    public void setConnectedNotification(String remark, String applicationName, int applicationIcon, String launchActivity) {
        // A null launchActivity becomes an empty class name, so tapping the notification names no
        // real activity.
        Intent open = new Intent().setClassName(service, launchActivity == null ? "" : launchActivity);
        // startForeground posts the notification and puts the service in the foreground. The text
        // is the remark plus " connected", so remark "DE-1" shows "DE-1 connected".
        service.startForeground(ID, new NotificationCompat.Builder(service, CHANNEL)
                .setSmallIcon(applicationIcon).setContentTitle(applicationName).setContentText(remark + " connected").setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(service, 0, open, PendingIntent.FLAG_IMMUTABLE)).build());
    }

    /**
     * Cancels by the same id that was passed to startForeground.
     */
    public void dismissNotification() { notificationManager.cancel(ID); }
}
