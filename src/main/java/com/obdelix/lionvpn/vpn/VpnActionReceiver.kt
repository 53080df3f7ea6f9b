/*
 * Handles taps on the VPN notification's pause, disconnect and resume buttons by switching on the
 * intent action. Pause marks a user disconnect, saves the server id and connected time in
 * PausedSessionStore, stops the tunnel and shows a paused notification. Disconnect stops the
 * tunnel and wipes any paused state. Resume moves the saved elapsed time into VpnStateMirror
 * before clearing the store. It then hands off to MainActivity if VPN permission is still needed,
 * or reconnects through AutoConnectManager. WireGuard and resume work runs in a main-thread
 * coroutine, and goAsync keeps the broadcast alive until finish is called.
 */
package com.obdelix.lionvpn.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.obdelix.lionvpn.MainActivity
import com.obdelix.lionvpn.data.VpnStateMirror

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Receives tap events fired from the VPN notification's
 * Pause / Disconnect / Resume action buttons and routes them into the
 * appropriate manager / activity.
 *
 * The receiver delegates to [PausedSessionStore] + the existing
 * WG/V2Ray managers, and for the resume path it either reconnects through
 * [AutoConnectManager] or launches MainActivity with the protocol+server extras.
 */
class VpnActionReceiver : BroadcastReceiver() {

    /**
     * SupervisorJob keeps one failed handler coroutine from cancelling the others on this scope.
     * Main.immediate starts the block at once when launch is already called on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onReceive(context: Context, intent: Intent) {
        // Intents without an action are ignored before anything is logged.
        val action = intent.action ?: return
        // The application context is passed on because the handlers use it inside coroutines that
        // outlive this call.
        val appCtx = context.applicationContext
        Log.i(TAG, "received action=$action")
        // Any throwable from a handler is logged instead of escaping onReceive. Unknown actions
        // match no branch and do nothing.
        try {
            when (action) {
                ACTION_PAUSE_V2RAY -> handlePauseV2Ray(appCtx, intent)
                ACTION_PAUSE_WG -> handlePauseWireGuard(appCtx, intent)
                ACTION_DISCONNECT_V2RAY -> handleDisconnectV2Ray(appCtx)
                ACTION_DISCONNECT_WG -> handleDisconnectWireGuard(appCtx)
                ACTION_RESUME -> handleResume(appCtx, intent)
            }
        } catch (e: Throwable) {
            Log.w(TAG, "onReceive dispatch failed for action=$action", e)
        }
    }

    private fun handlePauseV2Ray(context: Context, intent: Intent) {
        UserDisconnectTracker.markUserDisconnect()
        // A missing extra yields -1, so nothing is saved, but the service is still stopped and the
        // paused notification still shown.
        val serverId = intent.getLongExtra(EXTRA_SERVER_ID, -1L)
        // Measured at the tap, before the service is stopped.
        val elapsed = computeElapsedAtPauseMs(context)
        if (serverId > 0) {
            PausedSessionStore.savePaused(context, VpnNotificationLabel.Protocol.V2RAY, serverId, elapsed)
        }
        // Stop the V2Ray VPN service.
        runCatching { ServiceManager.stopVpnService(context) }
        // Because stopVpnService is wrapped in runCatching, the paused notification appears even
        // if stopping failed.
        PausedSessionStore.showPausedNotification(context, VpnNotificationLabel.Protocol.V2RAY)
    }

    private fun handlePauseWireGuard(context: Context, intent: Intent) {
        UserDisconnectTracker.markUserDisconnect()
        val serverId = intent.getLongExtra(EXTRA_SERVER_ID, -1L)
        val elapsed = computeElapsedAtPauseMs(context)
        if (serverId > 0) {
            PausedSessionStore.savePaused(context, VpnNotificationLabel.Protocol.WIREGUARD, serverId, elapsed)
        }
        // The disconnect runs in a coroutine, so goAsync holds the broadcast open. finish sits in
        // finally so it runs even if clearing or showing a notification throws.
        val pending = goAsync()
        scope.launch {
            try {
                runCatching { WireGuardManager.disconnect() }
                // The live WireGuard notification is removed before the paused one is posted.
                WireGuardNotificationController.clear(context)
                PausedSessionStore.showPausedNotification(context, VpnNotificationLabel.Protocol.WIREGUARD)
            } finally {
                pending.finish()
            }
        }
    }

    private fun handleDisconnectV2Ray(context: Context) {
        UserDisconnectTracker.markUserDisconnect()
        runCatching { ServiceManager.stopVpnService(context) }
        // Both the stored session and its notification are dropped, so no later resume can restore
        // this server.
        PausedSessionStore.clear(context)
        PausedSessionStore.clearPausedNotification(context)
    }

    private fun handleDisconnectWireGuard(context: Context) {
        UserDisconnectTracker.markUserDisconnect()
        val pending = goAsync()
        scope.launch {
            try {
                runCatching { WireGuardManager.disconnect() }
                WireGuardNotificationController.clear(context)
                PausedSessionStore.clear(context)
                PausedSessionStore.clearPausedNotification(context)
            } finally {
                pending.finish()
            }
        }
    }

    private fun handleResume(context: Context, intent: Intent) {
        val serverId = intent.getLongExtra(EXTRA_SERVER_ID, -1L)
        // Without a valid server id, resume changes nothing and the paused notification stays.
        if (serverId <= 0L) return

        UserDisconnectTracker.markUserConnect()

        // Carry the accumulated elapsed forward BEFORE clearing the store.
        val previousElapsed = PausedSessionStore.readPreviousElapsedMs(context)
        if (previousElapsed > 0L) {
            // Only a positive saved time is carried over, so a pause with no recorded start leaves
            // the mirror untouched.
            VpnStateMirror.setPendingResumeElapsed(context, previousElapsed)
        }

        // Defaults to "V2RAY" when the notification gave no protocol.
        val protocol = intent.getStringExtra(EXTRA_PROTOCOL) ?: "V2RAY"

        // Clear the stored paused state.
        PausedSessionStore.clear(context)
        PausedSessionStore.clearPausedNotification(context)

        // A non-null intent means VPN consent is still needed. If prepareVpn throws, getOrNull
        // gives null and the code goes on as if consent were granted.
        val prepareIntent = runCatching { ServiceManager.prepareVpn(context) }.getOrNull()
        if (prepareIntent != null) {
            // VPN permission not yet granted: hand off to MainActivity.
            val launch = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is required to start an activity from a non-activity context.
                // SINGLE_TOP reuses a MainActivity already on top, which then gets these extras
                // through onNewIntent.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(EXTRA_RESUME_PROTOCOL, protocol)
                putExtra(EXTRA_RESUME_SERVER_ID, serverId)
            }
            runCatching { context.startActivity(launch) }
            return
        }

        // Permission already granted. Reconnect in-process via AutoConnectManager,
        // falling back to MainActivity when it isn't available. The receiver is
        // kept alive with goAsync() until the launch completes.
        val pending = goAsync()
        scope.launch {
            try {
                val autoConnect = AutoConnectManager.shared()
                if (autoConnect != null) {
                    // Only the server id is passed here; protocol is used only in the MainActivity
                    // hand-off.
                    autoConnect.launchServerById(serverId)
                } else {
                    Log.w(TAG, "Resume: AutoConnectManager not ready (cold process) — handing off to MainActivity")
                    val launch = Intent(context, MainActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        putExtra(EXTRA_RESUME_PROTOCOL, protocol)
                        putExtra(EXTRA_RESUME_SERVER_ID, serverId)
                    }
                    runCatching { context.startActivity(launch) }
                }
            } catch (e: Throwable) {
                Log.w(TAG, "Resume: launch failed", e)
            } finally {
                pending.finish()
            }
        }
    }

    /** Computes how much time was connected at the moment the pause tap fired. */
    private fun computeElapsedAtPauseMs(context: Context): Long {
        val startedMs = VpnStateMirror.readTunnelStartedMs(context)
        // With no recorded start, the result is 0, which savePaused still receives.
        if (startedMs <= 0L) return 0L
        // Example: started at 1,000,000 ms and paused at 1,090,000 gives 90,000. A clock set
        // backwards would give a negative value, which is raised to 0.
        return (System.currentTimeMillis() - startedMs).coerceAtLeast(0L)
    }

    companion object {
        private const val TAG = "VpnActionReceiver"

        const val ACTION_PAUSE_V2RAY = "com.obdelix.lionvpn.NOTIF_PAUSE_V2RAY"
        const val ACTION_PAUSE_WG = "com.obdelix.lionvpn.NOTIF_PAUSE_WG"
        const val ACTION_DISCONNECT_V2RAY = "com.obdelix.lionvpn.NOTIF_DISCONNECT_V2RAY"
        const val ACTION_DISCONNECT_WG = "com.obdelix.lionvpn.NOTIF_DISCONNECT_WG"
        const val ACTION_RESUME = "com.obdelix.lionvpn.NOTIF_RESUME"

        /**
         * Read by the pause and resume handlers: a long server id, where values of 0 or below
         * count as absent, and a protocol name string.
         */
        const val EXTRA_SERVER_ID = "vpn_action_server_id"
        const val EXTRA_PROTOCOL = "vpn_action_protocol"

        // Extras handed to MainActivity when the resume is passed on to it.
        const val EXTRA_RESUME_PROTOCOL = "vpn_resume_protocol"
        const val EXTRA_RESUME_SERVER_ID = "vpn_resume_server_id"
    }
}
