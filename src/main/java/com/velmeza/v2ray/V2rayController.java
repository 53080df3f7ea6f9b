/*
 * Connects Home's V2Ray start and stop calls to the app's own VPN service. startService parses the
 * share link and registers the state receiver. It then saves the split-tunnel apps, sets the
 * shared connectionState to CONNECTING and hands the parsed config and the selected server's data
 * to ServiceManager. stopService records a user disconnect and stops the service. Only the
 * receiver set up by listen moves the state on to CONNECTED or DISCONNECTED, starting or stopping
 * the one-second statistics counter as it does.
 */
package com.velmeza.v2ray;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;

import androidx.core.content.ContextCompat;

import com.obdelix.lionvpn.MainApplication;
import com.obdelix.lionvpn.data.ServerConfig;
import com.obdelix.lionvpn.data.AppConfig;
import com.obdelix.lionvpn.data.preferences.AppPreferences;
import com.obdelix.lionvpn.models.Server;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;
import com.obdelix.lionvpn.vpn.ServiceManager;
import com.obdelix.lionvpn.vpn.UserDisconnectTracker;
import com.obdelix.lionvpn.vpn.V2RayConfigParser;
import com.velmeza.v2ray.interfaces.StateListener;
import com.velmeza.v2ray.services.StaticsBroadCastService;
import com.velmeza.v2ray.utils.V2rayConfigs;
import com.velmeza.v2ray.utils.V2rayConstants;

import java.util.HashSet;
import java.util.List;

import kotlin.Result;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;

/**
 * Home's name for the V2Ray path: starts and stops V2RayVpnService through ServiceManager, keeps
 * V2rayConfigs.connectionState from the service's VPN_STATE broadcasts and reports state, duration and
 * the core's traffic to Home through StaticsBroadCastService ("V2RAY_SERVICE_STATICS_INTENT").
 */
public final class V2rayController {
    /**
     * Context whose receiver is registered. listen compares against it so that a repeat call with
     * the same object adds no second receiver.
     */
    private static Context listening;
    /**
     * Created by listen and used by both startService and the receiver, so listen must run before
     * either of them.
     */
    private static StaticsBroadCastService statics;
    /**
     * Handed to the statistics broadcasts. Each getter asks V2rayConfigs or ServiceManager at call
     * time, so every tick reports current values rather than a snapshot.
     */
    private static final StateListener STATE = new StateListener() {
        @Override
        public V2rayConstants.CONNECTION_STATES getConnectionState() { return V2rayConfigs.connectionState; }

        @Override
        public V2rayConstants.CORE_STATES getCoreState() {
            return ServiceManager.INSTANCE.isRunning() ? V2rayConstants.CORE_STATES.RUNNING : V2rayConstants.CORE_STATES.STOPPED;
        }

        @Override
        public long getUploadSpeed() { return ServiceManager.INSTANCE.queryStats("proxy", "uplink"); }

        @Override
        public long getDownloadSpeed() { return ServiceManager.INSTANCE.queryStats("proxy", "downlink"); }
    };

    public static V2rayConstants.CONNECTION_STATES getConnectionState() {
        return V2rayConfigs.connectionState;
    }

    /**
     * config is the selected server's share link; a malformed one throws the parser's error, and nothing starts.
     * packages are the apps kept out of the tunnel: they go to the split-tunnel settings V2RayVpnService excludes.
     */
    public static void startService(Activity activity, String notificationTitle, String config, List<String> packages) throws InterruptedException {
        // The returned object is treated as either the parsed ServerConfig or a Result.Failure. A
        // failure stops here, before any state or preference changes.
        Object parsed = V2RayConfigParser.INSTANCE.parseShareLink(config);
        if (parsed instanceof Result.Failure) throw new IllegalArgumentException(((Result.Failure) parsed).exception.getMessage(), ((Result.Failure) parsed).exception);
        Context app = activity.getApplicationContext();
        // Registers the receiver and creates statics before the CONNECTING broadcast below uses
        // it.
        listen(app);
        // Id, name and country come from the server selected in Home, not from the share link.
        Server server = ((MainApplication) app).getViewModel(GlobalViewModel.class).observeSelectedServer().getValue();
        // A non-numeric id becomes -1 in the start call below.
        Long serverId = StringsKt.toLongOrNull(server.getId());
        AppPreferences preferences = AppPreferences.Companion.get(app);
        // runBlocking waits for each preference write to finish, so the service sees the new app
        // set and the enabled switch when it starts. These blocking calls are where the declared
        // InterruptedException can come from.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> preferences.setSplitTunnelApps(new HashSet<>(packages), c));
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> preferences.setSplitTunnelEnabled(true, c));
        UserDisconnectTracker.markUserConnect();
        // CONNECTING is broadcast at once. CONNECTED comes only from the service's VPN_STATE
        // broadcast.
        V2rayConfigs.connectionState = V2rayConstants.CONNECTION_STATES.CONNECTING;
        statics.sendStateBroadcast(app, STATE);
        // Flag image bytes stored by Home. null passes no bitmap, and decodeByteArray returns null
        // for bytes it cannot decode.
        byte[] flag = V2rayConfigs.config.flagBytes;
        ServiceManager.INSTANCE.startVpnService(app, (ServerConfig) parsed, new AppConfig(), new HashSet<>(), false,
                server.getCountry(), null, server.getName(), null, serverId == null ? -1L : serverId, V2rayConfigs.config.premium, null,
                flag == null ? null : BitmapFactory.decodeByteArray(flag, 0, flag.length));
    }

    public static void stopService(Context context) {
        // The disconnect is recorded as the user's own before the service goes down.
        UserDisconnectTracker.markUserDisconnect();
        ServiceManager.INSTANCE.stopVpnService(context);
    }

    /** Keeps connectionState and Home's statistics in step with the service; MainApplication starts it with the core environment. */
    public static synchronized void listen(Context app) {
        // Identity comparison, so only a different Context object registers again.
        if (listening == app) return;
        listening = app;
        // Replaced on each new registration. The receiver reads this static field, so it always
        // uses the latest instance.
        statics = new StaticsBroadCastService(app, STATE);
        // With this on, every state broadcast adds the current speeds to the uploaded and
        // downloaded totals.
        statics.isTrafficStaticsEnabled = true;
        BroadcastReceiver stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A VPN_STATE broadcast whose running extra is missing or false counts as a
                // disconnect.
                if (intent.getBooleanExtra(ServiceManager.EXTRA_VPN_RUNNING, false)) {
                    V2rayConfigs.connectionState = V2rayConstants.CONNECTION_STATES.CONNECTED;
                    // startCounter zeroes the duration and totals, so each connection counts from
                    // 00:00:00.
                    statics.startCounter();
                    statics.sendStateBroadcast(context, STATE);
                } else {
                    V2rayConfigs.connectionState = V2rayConstants.CONNECTION_STATES.DISCONNECTED;
                    statics.stopCounter();
                    // Sends a fixed zero report without reading the listener, so Home sees
                    // 00:00:00 and zero speeds.
                    statics.sendDisconnectedBroadcast(context);
                }
            }
        };
        // Not exported, so broadcasts from other apps do not reach this receiver.
        ContextCompat.registerReceiver(app, stateReceiver, new IntentFilter(ServiceManager.BROADCAST_VPN_STATE), ContextCompat.RECEIVER_NOT_EXPORTED);
    }
}
