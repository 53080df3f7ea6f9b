/*
 * Sends the statistics broadcast Home listens to. startCounter resets the clock and the totals and
 * schedules a tick on the main thread each second. Each tick adds one second and calls
 * sendStateBroadcast, which reads the listener's speeds, adds them to the totals when enabled, and
 * sends the state, the formatted duration, the speeds and the totals. stopCounter removes the
 * pending tick. sendDisconnectedBroadcast reports zero duration and speeds but sends the totals as
 * they stand.
 */
package com.velmeza.v2ray.services;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.velmeza.v2ray.interfaces.StateListener;
import com.velmeza.v2ray.utils.V2rayConstants;

import java.util.Locale;

/**
 * Broadcasts "V2RAY_SERVICE_STATICS_INTENT" once a second while counting: connection state, duration
 * (HH:MM:SS), speeds and, when traffic statistics are on, the totals since startCounter.
 */
public class StaticsBroadCastService {
    private final Context context;
    private final StateListener listener;
    /**
     * Main-looper handler, so ticks and the speed queries they trigger run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    public boolean isTrafficStaticsEnabled;
    public NotificationManager notificationManager;
    private long seconds, uploaded, downloaded;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            seconds++;
            sendStateBroadcast(context, listener);
            // Reschedules itself. The chain ends only when stopCounter removes the pending run.
            handler.postDelayed(this, 1000);
        }
    };

    public StaticsBroadCastService(Context context, StateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void startCounter() {
        // Removes any running chain first, so a second startCounter does not double the tick rate.
        stopCounter();
        // The first tick comes a second later and reports 00:00:01.
        seconds = uploaded = downloaded = 0;
        handler.postDelayed(tick, 1000);
    }

    public void stopCounter() { handler.removeCallbacks(tick); }

    public void sendStateBroadcast(Context context, StateListener state) {
        long up = state.getUploadSpeed(), down = state.getDownloadSpeed();
        if (isTrafficStaticsEnabled) {
            // Negative speeds add nothing to the totals but are still sent unchanged below.
            uploaded += Math.max(up, 0);
            downloaded += Math.max(down, 0);
        }
        // For example, 3725 seconds gives 3725/3600 = 1, 3725/60 % 60 = 2 and 3725 % 60 = 5, so
        // "01:02:05". Hours past 99 simply widen the first field.
        send(context, state.getConnectionState(), String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60), up, down);
    }

    public void sendDisconnectedBroadcast(Context context) {
        send(context, V2rayConstants.CONNECTION_STATES.DISCONNECTED, "00:00:00", 0, 0);
    }

    private void send(Context context, V2rayConstants.CONNECTION_STATES state, String duration, long up, long down) {
        // setPackage limits delivery to receivers in this app.
        context.sendBroadcast(new Intent("V2RAY_SERVICE_STATICS_INTENT").setPackage(context.getPackageName())
                .putExtra("CONNECTION_STATE_EXTRA", state).putExtra("SERVICE_DURATION_EXTRA", duration)
                .putExtra("UPLOAD_SPEED_RAW_BYTES", up).putExtra("DOWNLOAD_SPEED_RAW_BYTES", down)
                .putExtra("UPLOADED_TRAFFIC_RAW_BYTES", uploaded).putExtra("DOWNLOADED_TRAFFIC_RAW_BYTES", downloaded));
    }
}
