/*
 * Builds the VPN status notification from event-bus events and hands it to a remote daemon for
 * display. VpnStateEvent updates the tracked state under a mutex, clears traffic counters when
 * leaving IDLE and starts a periodic coroutine once CONNECTED. VpnTrafficEvent stores byte totals
 * and their deltas, but only when more than a second has passed since the last stored sample. Each
 * rebuild reads that shared state under the same mutex, turns the deltas into per-second speeds
 * and sends the notification to the daemon with a reset flag that is true only in IDLE.
 */
package unified.vpn.sdk

import android.annotation.SuppressLint
import android.app.Notification
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class UnifiedSDKNotificationService(
    private val context: Context,
    eventBus: EventBus,
    private val configSource: UnifiedSdkConfigSource,
    private val notificationDelegate: NotificationDelegate,
    private val fallbackDelegate: NotificationDelegate,
    private val daemonService: RemoteDaemonService,
    private val scope: CoroutineScope
) : BusListener {

    private val logger = Logger.create("NotificationManager")

    private val mutex = Mutex()

    /**
     * Written only inside the mutex; it starts as IDLE, so the first accepted state event also
     * clears the counters.
     */
    private var currentState: VpnState = VpnState.IDLE

    /**
     * Uptime in milliseconds of the last stored traffic sample; the matching Diff fields hold the
     * change between the last two stored samples.
     */
    private var trafficTimeLast: Long = 0
    private var trafficTimeDiff: Long = 0

    private var trafficRxLast: Long = 0
    private var trafficRxDiff: Long = 0

    private var trafficTxLast: Long = 0
    private var trafficTxDiff: Long = 0

    private var trafficRx: Long = 0
    private var trafficTx: Long = 0

    private var trafficJob: Job? = null

    init {
        eventBus.register(this)
    }

    /**
     * Must not be called while holding the mutex, because prepareNotification locks it and a
     * kotlinx Mutex is not reentrant.
     */
    private suspend fun manageNotification(vpnState: VpnState, reset: Boolean) {
        val notificationConfig = configSource.loadNotification()
        val notification = prepareNotification(notificationConfig, vpnState)
        logger.verbose("sendMessageToDaemon %s", notification)
        val data = Bundle().apply {
            putParcelable(SdkNotificationService.ARG_NOTIFICATION, notification)
            putBoolean(SdkNotificationService.RESET, reset)
        }
        daemonService.sendMessageToDaemon(
            SdkNotificationService.NOTIFICATION_DAEMON_ID,
            data,
            ManageNotificationCallback()
        )
    }

    /**
     * Folds the three connecting sub-states into CONNECTING_VPN, so the notification shows a
     * single connecting state.
     */
    private fun mapState(state: VpnState) : VpnState {
        return when(state) {
            VpnState.CONNECTING_VPN,
            VpnState.CONNECTING_PERMISSIONS,
            VpnState.CONNECTING_CREDENTIALS -> VpnState.CONNECTING_VPN

            else -> state
        }
    }

    private suspend fun prepareNotification(
        config: SdkNotificationConfig,
        state: VpnState,
    ): Notification = mutex.withLock {
        logger.verbose("manageNotification: state %s", state.toString())
        val displayState = mapState(state)

        // Bytes per second over whole elapsed seconds, with a floor of 1. For example, a 3000-byte
        // delta over 1500 ms truncates to 1 s and gives 3000, and over 2500 ms it gives 1500; abs
        // keeps a falling counter from producing a negative speed.
        val rxSpeed: Long = abs(trafficRxDiff
                        .toDouble() / max(1.0, MILLISECONDS
                    .toSeconds(trafficTimeDiff)
                    .toDouble()
        )).toLong()

        val txSpeed = abs(
            trafficTxDiff.toDouble() / max(
                1.0,
                MILLISECONDS.toSeconds(trafficTimeDiff).toDouble()
            )
        ).toLong()
        notificationDelegate.create(
            context = context,
            config = config,
            state = displayState,
            rx = trafficRx,
            tx = trafficTx,
            rxSpeed = rxSpeed,
            txSpeed = txSpeed,
            fallback = fallbackDelegate
        )
    }

    /**
     * Cancels any earlier loop so only one runs. It rebuilds the notification every
     * TRAFFIC_UPDATE_SECONDS, but only while the state is CONNECTED, and it keeps running in other
     * states until cancelled.
     */
    private fun startTrafficSpeedUpdates() {
        trafficJob?.cancel()
        trafficJob = scope.launch {
            while (isActive) {
                if (currentState == VpnState.CONNECTED) {
                    try {
                        manageNotification(currentState, false)
                    }catch (e: InterruptedException) {
                        logger.error(e)
                    }
                }
                delay(TimeUnit.SECONDS.toMillis(TRAFFIC_UPDATE_SECONDS))
            }
        }
    }

    @SuppressLint("DiscouragedApi")
    override fun onReceiveEvent(event: Any) {
        try {
            if (event is NotificationUpdateEvent) {
                scope.launch {
                    manageNotification(currentState, currentState == VpnState.IDLE)
                }
            }
            if (event is VpnStateEvent) {
                val state = event.vpnState
                logger.verbose("VpnState event %s", state)
                scope.launch {
                    mutex.withLock {
                        // A DISCONNECTING event that arrives while already IDLE is dropped, with
                        // no state change and no notification.
                        if (currentState == VpnState.IDLE && state == VpnState.DISCONNECTING) {
                            return@launch
                        }
                        // The IDLE check uses the state before this event, so counters are cleared
                        // when leaving IDLE.
                        if (currentState == VpnState.IDLE) {
                            trafficRx = 0
                            trafficTx = 0
                            trafficRxDiff = 0
                            trafficTxDiff = 0
                            if (trafficJob != null) {
                                trafficJob?.cancel()
                                trafficJob = null
                            }
                        }
                        if (state == VpnState.CONNECTED) {
                            // The loop is restarted only when none exists or the previous one has
                            // finished, so repeated CONNECTED events do not reset its timer.
                            if (trafficJob != null) {
                                if (!trafficJob!!.isActive) {
                                    startTrafficSpeedUpdates()
                                }
                            } else {
                                startTrafficSpeedUpdates()
                            }
                        }
                        currentState = state
                    }
                    // Called after the lock is released, since prepareNotification takes the same
                    // mutex. It reads currentState again, so a newer event may already have
                    // changed it.
                    manageNotification(currentState, currentState == VpnState.IDLE)
                }
            }
            if (event is VpnTrafficEvent) {
                scope.launch {
                    mutex.withLock {
                        val currentTime = SystemClock.elapsedRealtime()
                        var timeDiff: Long = currentTime - trafficTimeLast
                        // Samples are throttled. For example, events every 400 ms are stored only
                        // on every third one, when 1200 ms exceeds 1000 ms.
                        if (timeDiff > SECONDS.toMillis(NOTIFICATION_UPDATE_SECONDS)) {
                            trafficRx = event.rx
                            trafficTx = event.tx
                            trafficTimeLast = currentTime
                            trafficTimeDiff = timeDiff
                            trafficRxDiff = (trafficRx - trafficRxLast)
                            trafficRxLast = trafficRx
                            trafficTxDiff = (trafficTx - trafficTxLast)
                            trafficTxLast = trafficTx
                            logger.verbose(
                                "Traffic update diff rx: %d tx: %d for %d",
                                trafficRxDiff,
                                trafficTxDiff,
                                timeDiff
                            )
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Only errors thrown while dispatching the event are caught here; failures inside the
            // launched coroutines are not caught here.
            logger.error(e)
        }
    }

    companion object {
        const val NOTIFICATION_ID_STATE = 3333
        /**
         * The minimum gap between stored traffic samples.
         */
        const val NOTIFICATION_UPDATE_SECONDS = 1L
        /**
         * The interval between notification refreshes while connected.
         */
        const val TRAFFIC_UPDATE_SECONDS = 2L
    }
}
