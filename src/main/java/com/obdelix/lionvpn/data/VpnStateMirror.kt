/*
 * Keeps a persisted copy of VPN connection state in private SharedPreferences and in two small
 * marker files under filesDir. A caller may first store an elapsed connection time with
 * setPendingResumeElapsed; the next markConnected consumes that marker, backdates the tunnel start
 * time by it, and writes the start time to prefs and to its own file. markDisconnected resets the
 * prefs fields, zeroes the start time and deletes both markers. read returns the prefs snapshot,
 * and readTunnelStartedMs returns the file copy. Every public method catches Throwable and falls
 * back to a log line or to zero and empty values.
 */
package com.obdelix.lionvpn.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.File

/**
 * Mirror ของสถานะ VPN ใน plain SharedPreferences และไฟล์ marker ใน filesDir
 *
 * ทุก operation จับ Throwable แล้ว log เท่านั้น — ไม่โยน exception ออกไปหา caller
 */
object VpnStateMirror {

    private const val TAG = "VpnStateMirror"

    private const val PREFS_NAME = "vpn_state_mirror"
    private const val KEY_CONNECTED = "connected"
    private const val KEY_PROTOCOL = "protocol"
    private const val KEY_SERVER_ID = "server_id"
    private const val KEY_SERVER_ADDRESS = "server_address"
    private const val KEY_COUNTRY = "country"
    private const val KEY_COUNTRY_CODE = "country_code"
    private const val KEY_LOCATION = "location"
    private const val KEY_FLAG_CODE = "flag_code"
    private const val KEY_LAST_UPDATE_MS = "last_update_ms"

    /**
     * Wall-clock timestamp (System.currentTimeMillis) ที่ tunnel เริ่ม
     *
     * Field นี้ **ไม่ใช่** elapsedRealtime — ค่า = 0 เมื่อ disconnected
     */
    private const val KEY_TUNNEL_STARTED_MS = "tunnel_started_ms"

    /**
     * Stale threshold — snapshot ที่ไม่ได้อัปเดตเกิน 30 นาที ถือว่า stale
     */
    private const val STALE_THRESHOLD_MS = 30L * 60L * 1000L

    /**
     * data class ของ snapshot สถานะที่อ่านจาก prefs ครั้งเดียว
     */
    data class Snapshot(
        val connected: Boolean,
        val protocol: String,
        val serverId: Long,
        val serverAddress: String,
        val country: String,
        val countryCode: String,
        val location: String,
        val flagCode: String,
        val lastUpdateMs: Long,
        val tunnelStartedMs: Long,
    ) {
        /**
         * A snapshot is stale if it was never updated (lastUpdateMs is 0 or negative) or if more
         * than 30 minutes have passed on the wall clock. For example, lastUpdateMs 1,000,000 and
         * now 2,800,001 give a gap of 1,800,001 ms, which exceeds 1,800,000, so the snapshot is
         * stale. If the clock moves backwards the gap is negative and the snapshot counts as
         * fresh.
         */
        fun isStale(): Boolean =
            lastUpdateMs <= 0L ||
                System.currentTimeMillis() - lastUpdateMs > STALE_THRESHOLD_MS
    }

    private fun prefs(context: Context): SharedPreferences {
        // Both prefs and marker files resolve through applicationContext, so any Context from the
        // same app reaches the same storage.
        return context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * ไฟล์เดี่ยวใน filesDir สำหรับเก็บ Resume marker (elapsed ms)
     *
     * Format: "elapsedMs:writtenAtMs" เช่น "123456:1747123456789"
     * marker ที่เขียนไว้นานเกิน 10 นาทีถือว่าหมดอายุ
     */
    private const val RESUME_MARKER_FILENAME = "vpn_resume_elapsed.marker"
    /**
     * This is 600,000 ms. It is compared against the writtenAt part of the marker, not against the
     * stored elapsed value.
     */
    private const val RESUME_MARKER_TTL_MS = 10L * 60 * 1000

    /**
     * ไฟล์สำหรับเก็บ tunnelStartedMs — เขียนพร้อม markConnected
     * และลบตอน markDisconnected
     */
    private const val TUNNEL_STARTED_FILENAME = "vpn_tunnel_started.marker"

    private fun resumeMarkerFile(context: Context): File {
        return File(context.applicationContext.filesDir, RESUME_MARKER_FILENAME)
    }

    private fun tunnelStartedFile(context: Context): File {
        return File(context.applicationContext.filesDir, TUNNEL_STARTED_FILENAME)
    }

    /**
     * Atomic write: write to `<target>.tmp` → rename →
     * fallback copy-and-delete
     */
    private fun writeFileAtomic(target: File, payload: String) {
        // The temp file sits beside the target, and writeText replaces any leftover .tmp from an
        // earlier attempt. If renameTo returns false, the content is copied over the target and
        // the temp file is removed. Exceptions propagate to the calling method, which catches
        // them.
        val tmp = File(target.parentFile, "${target.name}.tmp")
        tmp.writeText(payload)
        val moved = tmp.renameTo(target)
        if (!moved) {
            tmp.copyTo(target, overwrite = true)
            tmp.delete()
        }
    }

    /**
     * อ่านและ consume resume marker — return elapsed ms ที่ฝากไว้
     *
     * Return 0 เมื่อไม่มี marker / เสีย / หมดอายุ
     */
    private fun consumePendingResumeElapsed(context: Context): Long {
        return try {
            val file = resumeMarkerFile(context)
            if (!file.exists()) {
                0L
            } else {
                val raw = file.readText().trim()
                // The file is deleted before parsing, so a malformed or expired marker is consumed
                // too, and one marker affects at most one markConnected call.
                file.delete()
                // The marker needs exactly two colon-separated numbers. For example,
                // "123456:1747123456789" yields elapsed 123456, and any negative elapsed is
                // clamped to 0.
                val parts = raw.split(":")
                if (parts.size != 2) {
                    0L
                } else {
                    val elapsed = parts[0].toLongOrNull()
                    val writtenAt = parts[1].toLongOrNull()
                    // A writtenAt value later than now gives a negative age, so the marker is
                    // accepted.
                    if (elapsed == null || writtenAt == null ||
                        System.currentTimeMillis() - writtenAt > RESUME_MARKER_TTL_MS
                    ) {
                        0L
                    } else {
                        elapsed.coerceAtLeast(0L)
                    }
                }
            }
        } catch (error: Throwable) {
            Log.w(TAG, "consumePendingResumeElapsed failed", error)
            0L
        }
    }

    /**
     * setter — เขียน resume marker; elapsedMs <= 0 จะลบ marker แทน
     */
    fun setPendingResumeElapsed(context: Context, elapsedMs: Long) {
        try {
            val file = resumeMarkerFile(context)
            // A zero or negative value clears any pending marker instead of storing it, since the
            // consumer would treat it as "no resume" anyway.
            if (elapsedMs <= 0L) {
                file.delete()
            } else {
                // The write time is stored alongside the elapsed value so that
                // consumePendingResumeElapsed can reject markers older than the TTL.
                writeFileAtomic(file, "${elapsedMs}:${System.currentTimeMillis()}")
            }
        } catch (error: Throwable) {
            Log.w(TAG, "setPendingResumeElapsed failed", error)
        }
    }

    /**
     * อ่าน tunnelStartedMs จากไฟล์ที่เขียนล่าสุด
     *
     * Return 0 = file ไม่มี / parse fail
     */
    fun readTunnelStartedMs(context: Context): Long {
        return try {
            val file = tunnelStartedFile(context)
            // The return inside try exits the function directly. A negative or unparsable content
            // yields 0, meaning no known start time.
            if (!file.exists()) return 0L
            val raw = file.readText().trim()
            raw.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
        } catch (error: Throwable) {
            Log.w(TAG, "readTunnelStartedMs failed", error)
            0L
        }
    }

    /**
     * อ่าน snapshot จาก SharedPreferences — fail แล้วคืน snapshot ว่าง
     */
    fun read(context: Context): Snapshot {
        // Missing keys fall back to false, empty strings and 0. The catch path returns
        // lastUpdateMs 0, which isStale reports as stale.
        return try {
            val p = prefs(context)
            Snapshot(
                connected = p.getBoolean(KEY_CONNECTED, false),
                protocol = p.getString(KEY_PROTOCOL, "") ?: "",
                serverId = p.getLong(KEY_SERVER_ID, 0L),
                serverAddress = p.getString(KEY_SERVER_ADDRESS, "") ?: "",
                country = p.getString(KEY_COUNTRY, "") ?: "",
                countryCode = p.getString(KEY_COUNTRY_CODE, "") ?: "",
                location = p.getString(KEY_LOCATION, "") ?: "",
                flagCode = p.getString(KEY_FLAG_CODE, "") ?: "",
                lastUpdateMs = p.getLong(KEY_LAST_UPDATE_MS, 0L),
                tunnelStartedMs = p.getLong(KEY_TUNNEL_STARTED_MS, 0L),
            )
        } catch (error: Throwable) {
            Log.w(TAG, "read failed", error)
            Snapshot(false, "", 0L, "", "", "", "", "", 0L, 0L)
        }
    }

    /**
     * mark state = connected พร้อมข้อมูลของ active server
     *
     * tunnelStartedMs = now − elapsed จาก resume marker (0 ถ้าไม่มี marker)
     */
    fun markConnected(
        context: Context,
        protocol: String,
        serverId: Long,
        serverAddress: String = "",
        country: String = "",
        countryCode: String = "",
        location: String = "",
        flagCode: String = "",
    ) {
        try {
            val now = System.currentTimeMillis()

            // Resume case: ถอย start time กลับตาม elapsed ที่ฝากไว้ใน marker
            val pendingElapsed = consumePendingResumeElapsed(context)
            // For example, now 1,000,000,000 and pendingElapsed 123,456 give tunnelStartedMs
            // 999,876,544. Without a marker the value equals now.
            val tunnelStartedMs = now - pendingElapsed

            // apply() updates the in-memory prefs at once and writes to disk in the background, so
            // a read right after this call sees the new values.
            prefs(context).edit()
                .putBoolean(KEY_CONNECTED, true)
                .putString(KEY_PROTOCOL, protocol)
                .putLong(KEY_SERVER_ID, serverId)
                .putString(KEY_SERVER_ADDRESS, serverAddress)
                .putString(KEY_COUNTRY, country)
                .putString(KEY_COUNTRY_CODE, countryCode)
                .putString(KEY_LOCATION, location)
                .putString(KEY_FLAG_CODE, flagCode)
                .putLong(KEY_LAST_UPDATE_MS, now)
                .putLong(KEY_TUNNEL_STARTED_MS, tunnelStartedMs)
                .apply()

            // เขียนลงไฟล์ด้วย (silent fail ถ้า write ไม่สำเร็จ
            // ไม่กระทบ SharedPreferences flow หลัก)
            try {
                // This write is caught separately, so the prefs are already applied if it fails.
                // In that case readTunnelStartedMs may return an older value or 0, and it can
                // disagree with read().tunnelStartedMs.
                writeFileAtomic(
                    tunnelStartedFile(context),
                    tunnelStartedMs.toString(),
                )
            } catch (error: Throwable) {
                Log.w(TAG, "tunnelStartedFile write failed", error)
            }
        } catch (error: Throwable) {
            Log.w(TAG, "markConnected failed", error)
        }
    }

    /**
     * The fields are reset to the same defaults that read() uses. However, lastUpdateMs is set to
     * now, so a disconnected snapshot is fresh rather than stale. Each file delete has its own
     * try, so a failure on one still lets the other run.
     */
    fun markDisconnected(context: Context) {
        try {
            prefs(context).edit()
                .putBoolean(KEY_CONNECTED, false)
                .putString(KEY_PROTOCOL, "")
                .putLong(KEY_SERVER_ID, 0L)
                .putString(KEY_SERVER_ADDRESS, "")
                .putString(KEY_COUNTRY, "")
                .putString(KEY_COUNTRY_CODE, "")
                .putString(KEY_LOCATION, "")
                .putString(KEY_FLAG_CODE, "")
                .putLong(KEY_LAST_UPDATE_MS, System.currentTimeMillis())
                // ล้าง tunnelStartedMs ทันทีกัน state เก่า
                .putLong(KEY_TUNNEL_STARTED_MS, 0L)
                .apply()
            // ลบ resume/tunnel-started markers
            try {
                // Removing the resume marker means an elapsed value stored before this disconnect
                // cannot backdate the next connect.
                resumeMarkerFile(context).delete()
            } catch (_: Throwable) {
            }
            try {
                tunnelStartedFile(context).delete()
            } catch (_: Throwable) {
            }
        } catch (error: Throwable) {
            Log.w(TAG, "markDisconnected failed", error)
        }
    }
}
