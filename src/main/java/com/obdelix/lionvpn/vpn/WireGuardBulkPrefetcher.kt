package com.obdelix.lionvpn.vpn

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import com.obdelix.lionvpn.data.api.ApiModule
import com.obdelix.lionvpn.data.model.AccountState
import com.obdelix.lionvpn.data.model.DeviceIdentity

/**
 * Bulk WG prefetcher. Warms [WireGuardPeerCache] for every WG server the
 * user's tier can access.
 *
 * **Plan tiers honoured** (per server):
 *  - Free user → free WG servers only (tier `"free"`)
 *  - Premium user → all active WG servers (free + pro)
 *
 * **Fires on:**
 *  - Changes of the session's logged-in state
 *  - Manual re-evaluation via [triggerReevaluate]
 *
 * **Cleanup** runs every pass:
 *  - Cached entries whose server is not in the eligible set of the last
 *    server-list fetch → `clear()`
 *  - Servers that are already cached are not prefetched again
 *
 * **CRITICAL — cache-clear conditioning:** if the server-list fetch
 * returns empty, this pass **must NOT delete any cached entries**. An
 * empty response could mean a transient backend failure or an admin
 * having disabled WG outright. We only delete when we have at least one
 * fresh server id to compare against.
 *
 * **MTU-yield runtime check:** every iteration of the prefetch loop calls
 * `ServiceManager.isConnectInFlight()` before kicking off the prefetch.
 * The local [MAX_YIELD_MS] deadline is a safety valve so the pass can't
 * stall indefinitely.
 *
 * **Cancellation:** every new pass cancels the previous one via a
 * [Job] handle, and a `Mutex` around the entire body enforces "at most
 * one pass running at any time".
 */
object WireGuardBulkPrefetcher {

    private const val TAG = "WgBulkPrefetcher"

    /** Spacing between consecutive prefetches. */
    private const val INTER_PREFETCH_DELAY_MS = 500L

    /** Maximum time a pass waits for an active connect to finish before
     *  it prefetches anyway.
     */
    private const val MAX_YIELD_MS = 45_000L

    /** Poll interval inside the MTU-yield inner loop. */
    private const val YIELD_POLL_MS = 300L

    /**
     * With SupervisorJob, a failing pass does not cancel the scope or the trigger collector.
     */
    private val scope = CoroutineScope(
        Dispatchers.Default + SupervisorJob(),
    )

    @Volatile
    private var runJob: Job? = null

    private val runMutex = Mutex()

    /**
     * The buffer lets tryEmit succeed without suspending. Once 16 emissions are pending, tryEmit
     * returns false and that trigger is dropped.
     */
    private val manualTriggers = MutableSharedFlow<Unit>(
        extraBufferCapacity = 16,
    )

    @Volatile
    private var started = false

    @Volatile
    private var collectorJob: Job? = null

    /**
     * Idempotent singleton installer. Calling multiple times is a no-op.
     *
     * @param context any context; only [Context.getApplicationContext]
     *   is retained so a transient activity reference can't leak.
     */
    fun start(context: Context) {
        if (started) return
        started = true
        val appCtx = context.applicationContext
        collectorJob = scope.launch {
            // Both sources are reduced to Unit. The session side emits only when the logged-in
            // boolean flips, and a null session counts as logged out.
            merge(
                AccountState.sessionFlow().map { it?.isLoggedIn() == true }
                    .distinctUntilChanged()
                    .map { _ -> Unit },
                manualTriggers,
            ).collect {
                // runOncePass only launches a job and returns, so the collector never blocks. A
                // trigger that arrives during a pass cancels that pass and starts a fresh one.
                runOncePass(appCtx)
            }
        }
        triggerReevaluate()
    }

    /**
     * Test seam. Cancels the running pass and clears the `started` flag
     * so [start] can re-install.
     */
    fun stopForTesting() {
        // The current pass and the collector installed by start are both cancelled.
        collectorJob?.cancel()
        runJob?.cancel()
        started = false
    }

    /**
     * Kicks off one full prefetch pass. Called from the trigger collector
     * installed by [start]. Cancels any in-flight pass before starting
     * fresh; the new pass recomputes the eligible-server set from a fresh
     * server-list fetch.
     */
    internal suspend fun runOncePass(context: Context) {
        runJob?.cancel()
        // The pass runs as its own job, so this call returns at once. A new pass waits on runMutex
        // until the cancelled one has released it, so passes never overlap.
        runJob = scope.launch {
            runMutex.withLock {
                val deviceId = runCatching {
                    DeviceIdentity.get(context).getDeviceId()
                }.getOrNull()
                // Null here also covers a read that threw. The whole pass is skipped and the cache
                // is not touched.
                if (deviceId.isNullOrBlank()) {
                    Log.i(TAG, "skip pass — no deviceId yet")
                    return@withLock
                }

                // Fetch the WG server list; tier filtering happens below.
                val fetched = runCatching {
                    ApiModule.serverRepository(context)
                        .fetchServers("wireguard")
                        .servers
                }.getOrElse { t ->
                    Log.w(TAG, "skip pass — server list fetch failed", t)
                    // A failed fetch leaves the cache untouched, as an empty list does.
                    return@withLock
                }

                // CRITICAL: empty fetch → leave cache intact.
                if (fetched.isEmpty()) {
                    Log.i(TAG, "skip pass — server list empty (transient or admin disabled WG); cache LEFT INTACT")
                    return@withLock
                }

                val isPremium = AccountState.isPremium()
                // The protocol is checked again on each server. A non-empty list with nothing
                // eligible still marks every cached entry stale; for example, a free user when
                // only pro servers exist.
                val eligibleServers = fetched.filter { server ->
                    server.protocol == "wireguard" &&
                        server.isEnabled &&
                        // Tier gating: free users only get free servers,
                        // premium users get both tiers.
                        (isPremium || server.tier == "free")
                }
                val eligibleIds = eligibleServers.map { it.id }.toSet()

                // CLEANUP — delete cached peers whose server is no
                // longer eligible (removed, plan downgraded, etc.).
                val cachedIds = WireGuardPeerCache.listCachedServerIds(context, deviceId)
                // Example: cached {a,b,c} and eligible {b,d} give stale {a,c} here and missing {d}
                // below.
                val staleIds = cachedIds - eligibleIds
                if (staleIds.isNotEmpty()) {
                    Log.i(
                        TAG,
                        "cleanup: removing ${staleIds.size} stale cache entries (server removed or downgraded out of tier): $staleIds",
                    )
                    staleIds.forEach { serverId ->
                        if (!isActive) return@withLock
                        WireGuardPeerCache.clear(context, serverId, deviceId)
                    }
                }

                // PREFETCH — one call per eligible server not already
                // cached, run sequentially.
                val missing = eligibleIds - cachedIds
                if (missing.isEmpty()) {
                    Log.i(TAG, "bulk: all ${eligibleIds.size} eligible WG servers already cached — nothing to prefetch")
                    return@withLock
                }

                // Filtering the list, not the set, keeps the server-list order.
                val toFetch = eligibleServers.filter { it.id in missing }
                Log.i(
                    TAG,
                    "bulk: prefetching ${toFetch.size} servers (premium=$isPremium) ids=${toFetch.map { it.id }}",
                )

                for ((idx, server) in toFetch.withIndex()) {
                    if (!isActive) {
                        Log.i(TAG, "bulk: cancelled at $idx/${toFetch.size}")
                        return@withLock
                    }

                    // MTU-YIELD: wait until the active connect (if any)
                    // finishes, with a hard deadline so we can't stall
                    // the pass forever.
                    val deadline = System.currentTimeMillis() + MAX_YIELD_MS
                    // The deadline restarts for each server, so each one can wait up to 45 s in
                    // 300 ms polls. After that, the prefetch runs even if a connect is still in
                    // flight.
                    while (
                        ServiceManager.isConnectInFlight() &&
                        isActive &&
                        System.currentTimeMillis() < deadline
                    ) {
                        delay(YIELD_POLL_MS)
                    }
                    // The loop also exits on cancellation. This check stops a cancelled pass from
                    // starting one more prefetch.
                    if (!isActive) {
                        Log.i(TAG, "bulk: cancelled during yield at $idx/${toFetch.size}")
                        return@withLock
                    }

                    // A failure for one server is logged and the loop moves on.
                    // CancellationException is rethrown so a cancelled pass ends instead of
                    // continuing.
                    runCatching {
                        WireGuardManager.prefetch(server.id, deviceId)
                    }.onFailure { t ->
                        if (t is CancellationException) throw t
                        Log.w(TAG, "bulk: prefetch failed for server=${server.id}", t)
                    }

                    // This also runs after the last server, and it is a cancellation point.
                    delay(INTER_PREFETCH_DELAY_MS)
                }

                Log.i(TAG, "bulk: pass complete")
            }
        }
    }

    /**
     * Manual re-evaluation hook: queues one more pass on the trigger
     * flow collected by [start].
     */
    fun triggerReevaluate() {
        manualTriggers.tryEmit(Unit)
    }
}
