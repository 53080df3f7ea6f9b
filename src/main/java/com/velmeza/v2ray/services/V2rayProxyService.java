/*
 * Runs a v2ray proxy core inside an Android service that is driven by intents carrying a command
 * enum. onCreate builds the core executor, the notification helper and the stats broadcaster once.
 * A START_SERVICE intent then reads the config, starts the core and registers a receiver for later
 * commands. The core reports back through onConnected and onDisconnected, and disconnects schedule
 * delayed restarts on the main looper, capped by maxReconnectAttempts and reset on success.
 * stopRequested blocks every reconnect path, and serviceStopped keeps onDestroy from relaunching
 * after a deliberate stop.
 */
package com.velmeza.v2ray.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.velmeza.v2ray.core.V2rayCoreExecutor;
import com.velmeza.v2ray.interfaces.StateListener;
import com.velmeza.v2ray.interfaces.V2rayServicesListener;
import com.velmeza.v2ray.model.V2rayConfigModel;
import com.velmeza.v2ray.utils.V2rayConfigs;
import com.velmeza.v2ray.utils.V2rayConstants;

public class V2rayProxyService extends Service implements V2rayServicesListener {
    public NotificationService notificationService;
    public StaticsBroadCastService staticsBroadcastService;
    public V2rayCoreExecutor coreExecutor;
    public V2rayConstants.CONNECTION_STATES connectionState = V2rayConstants.CONNECTION_STATES.DISCONNECTED;
    public V2rayConfigModel config = new V2rayConfigModel();
    public boolean initialized = false;
    public int retryCount = 0;
    public Handler handler = new Handler(Looper.getMainLooper());
    public Runnable retryTask;
    public boolean stopRequested = false;
    public boolean serviceStopped = false;
    /**
     * Handles commands sent as broadcasts once the service has started. STOP sets stopRequested
     * before stopping the core, so connectWithRetry, retryIfAllowed and restartIfNeeded all refuse
     * to reconnect afterwards. START is ignored because the core is already running, and any
     * exception is swallowed.
     */
    public final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                V2rayConstants.SERVICE_COMMANDS fromIntent = (V2rayConstants.SERVICE_COMMANDS) intent.getSerializableExtra("V2RAY_SERVICE_COMMAND_EXTRA");
                if (fromIntent != null) {
                    switch (fromIntent) {
                        case STOP_SERVICE:
                            stopRequested = true;
                            if (coreExecutor != null) {
                                coreExecutor.stopCore(true);
                            }
                            break;
                        case START_SERVICE:
                            break;
                        case MEASURE_DELAY:
                            if (coreExecutor != null) {
                                coreExecutor.measureDelay();
                            }
                            break;
                        case RECONNECT_SERVICE:
                            connectWithRetry();
                            break;
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    @Override
    public boolean isAllowed(int fd) {
        return true;
    }

    /**
     * Does nothing when auto-reconnect is off, a stop was requested or the budget is spent. For
     * example, with maxReconnectAttempts 3, calls one to three raise retryCount to 1, 2 and 3 and
     * schedule a start, while the fourth returns before broadcasting anything.
     */
    public final void connectWithRetry() {
        if (V2rayConfigs.autoReconnect && !stopRequested) {
            if (retryCount >= V2rayConfigs.maxReconnectAttempts) {
                return;
            }
            retryCount++;
            connectionState = V2rayConstants.CONNECTION_STATES.CONNECTING;
            // While reconnecting, no traffic figures are reported
            staticsBroadcastService.sendStateBroadcast(this, new StateListener() {
                @Override
                public long getUploadSpeed() {
                    return 0L;
                }

                @Override
                public V2rayConstants.CONNECTION_STATES getConnectionState() {
                    return connectionState;
                }

                @Override
                public long getDownloadSpeed() {
                    return 0L;
                }

                @Override
                public V2rayConstants.CORE_STATES getCoreState() {
                    return coreExecutor != null ? coreExecutor.getCoreState() : V2rayConstants.CORE_STATES.IDLE;
                }
            });
            // Storing the Runnable lets cancelRetry remove it from the handler before it fires, so
            // startCore later runs on the main thread after reconnectDelay milliseconds.
            retryTask = this::startCore;
            handler.postDelayed(retryTask, V2rayConfigs.reconnectDelay);
        }
    }

    /**
     * Resetting retryCount as well gives a later disconnect the full set of attempts again.
     */
    public final void cancelRetry() {
        if (retryTask != null) {
            handler.removeCallbacks(retryTask);
            retryTask = null;
        }
        retryCount = 0;
    }

    /**
     * If starting throws, retryIfAllowed schedules another delayed attempt. This forms a loop
     * through connectWithRetry that only retryCount, autoReconnect or stopRequested can end.
     */
    public final void startCore() {
        try {
            if (coreExecutor != null) {
                coreExecutor.startCore(config);
            }
        } catch (Exception e) {
            retryIfAllowed();
        }
    }

    public final void retryIfAllowed() {
        if (retryCount < V2rayConfigs.maxReconnectAttempts && V2rayConfigs.autoReconnect && !stopRequested) {
            connectWithRetry();
        }
    }

    /**
     * State is set to DISCONNECTED first, and connectWithRetry overwrites it with CONNECTING only
     * when a retry is allowed. Once the budget is spent, the state stays DISCONNECTED.
     */
    public void onDisconnected() {
        if (!stopRequested && V2rayConfigs.autoReconnect) {
            connectionState = V2rayConstants.CONNECTION_STATES.DISCONNECTED;
            connectWithRetry();
        }
    }

    @Override
    public Service getService() {
        return this;
    }

    @Override
    public void stopService() {
        try {
            // serviceStopped is set first so the onDestroy triggered by stopSelf skips its
            // relaunch check. Retries are cancelled before the disconnected broadcast so that no
            // pending attempt broadcasts CONNECTING afterwards. An exception at any step skips the
            // steps after it.
            serviceStopped = true;
            cancelRetry();
            staticsBroadcastService.sendDisconnectedBroadcast(this);
            staticsBroadcastService.stopCounter();
            notificationService.dismissNotification();
            stopForeground(true);
            stopSelf();
        } catch (Exception e) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // initialized is only set at the end of this block, so the helpers are built once per
        // service instance.
        if (!initialized) {
            connectionState = V2rayConstants.CONNECTION_STATES.CONNECTING;
            coreExecutor = new V2rayCoreExecutor(this);
            notificationService = new NotificationService(this);
            // Reads the live fields on each query, reporting -1 speeds when no executor exists,
            // unlike the 0 speeds broadcast during retries.
            staticsBroadcastService = new StaticsBroadCastService(this, new StateListener() {
                @Override
                public long getUploadSpeed() {
                    return coreExecutor == null ? -1L : coreExecutor.getUploadSpeed();
                }

                @Override
                public V2rayConstants.CONNECTION_STATES getConnectionState() {
                    return connectionState;
                }

                @Override
                public long getDownloadSpeed() {
                    return coreExecutor == null ? -1L : coreExecutor.getDownloadSpeed();
                }

                @Override
                public V2rayConstants.CORE_STATES getCoreState() {
                    return coreExecutor == null ? V2rayConstants.CORE_STATES.IDLE : coreExecutor.getCoreState();
                }
            });
            initialized = true;
        }
    }

    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(commandReceiver);
        } catch (Exception e) {
        }
        // Destroyed while connected without an explicit stop: try to bring the service back
        if (!serviceStopped && connectionState == V2rayConstants.CONNECTION_STATES.CONNECTED) {
            restartIfNeeded();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // With a null intent this line throws, and the catch below turns that into
            // stopService.
            V2rayConstants.SERVICE_COMMANDS fromIntent = (V2rayConstants.SERVICE_COMMANDS) intent.getSerializableExtra("V2RAY_SERVICE_COMMAND_EXTRA");
            if (fromIntent == null) {
                return super.onStartCommand(intent, flags, startId);
            }
            switch (fromIntent) {
                case STOP_SERVICE:
                    // Unlike the receiver path, this stops the core without setting stopRequested.
                    coreExecutor.stopCore(true);
                    break;
                case START_SERVICE:
                    // A missing config tears the service down through stopService instead of
                    // starting the core.
                    config = (V2rayConfigModel) intent.getSerializableExtra("V2RAY_SERVICE_CONFIG_EXTRA");
                    if (config == null) {
                        stopService();
                        break;
                    } else {
                        // The assignment inside the condition always copies enableTrafficStatics
                        // to the broadcaster. The notification manager is handed over only when
                        // that flag and enableTrafficStaticsOnNotification are both true.
                        if ((staticsBroadcastService.isTrafficStaticsEnabled = config.enableTrafficStatics) && config.enableTrafficStaticsOnNotification) {
                            staticsBroadcastService.notificationManager = notificationService.notificationManager;
                        }
                        coreExecutor.startCore(config);
                        // RECEIVER_NOT_EXPORTED, available from API 33, keeps broadcasts from
                        // other apps out of commandReceiver. Older versions use the plain
                        // overload.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            registerReceiver(commandReceiver, new IntentFilter("V2RAY_SERVICE_COMMAND_INTENT"), Context.RECEIVER_NOT_EXPORTED);
                        } else {
                            registerReceiver(commandReceiver, new IntentFilter("V2RAY_SERVICE_COMMAND_INTENT"));
                        }
                        // START_STICKY asks Android to recreate the service after the system kills
                        // it.
                        return START_STICKY;
                    }
                default:
                    // Commands other than STOP and START run onDestroy's unregister and possible
                    // relaunch directly, without stopping the service.
                    onDestroy();
                    break;
            }
        } catch (Exception e) {
            stopService();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Relaunches only when the stop was not user-requested. It starts a fresh foreground START
     * intent carrying the last config, which passes back through onStartCommand.
     */
    public void restartIfNeeded() {
        if (!stopRequested && V2rayConfigs.autoReconnect) {
            connectionState = V2rayConstants.CONNECTION_STATES.DISCONNECTED;
            relaunchService();
        }
    }

    public final void relaunchService() {
        try {
            Intent intent = new Intent(this, V2rayProxyService.class);
            intent.putExtra("V2RAY_SERVICE_COMMAND_EXTRA", V2rayConstants.SERVICE_COMMANDS.START_SERVICE);
            intent.putExtra("V2RAY_SERVICE_CONFIG_EXTRA", config);
            startForegroundService(intent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onConnected() {
        // Resetting retryCount here gives the next disconnect the full maxReconnectAttempts
        // budget. The notification uses the remark, app name, icon and activity from the config
        // passed at start.
        connectionState = V2rayConstants.CONNECTION_STATES.CONNECTED;
        retryCount = 0;
        notificationService.setConnectedNotification(config.remark, config.applicationName, config.applicationIcon, config.launchActivity);
        staticsBroadcastService.startCounter();
    }
}
