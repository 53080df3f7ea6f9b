/*
 * Tells which process of a multi-process app is running by comparing the current process name with
 * the package name or a VPN process name read from resources. currentProcessName tries
 * Application.getProcessName on Android P and later, then reflection on ActivityThread, then a pid
 * scan of running processes, caching any non-empty result.
 */
package unified.vpn.sdk

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import android.text.TextUtils

object ProcessUtils {
    /**
     * Empty means unresolved, so failed lookups are retried on each call.
     */
    private var cachedProcessName: String = ""
    private val LOGGER = Logger.create("ProcessUtils")

    @JvmStatic
    fun isMainProcess(context: Context): Boolean {
        val processName = currentProcessName(context)
        return context.packageName == processName
    }

    @JvmStatic
    fun isVpnProcess(context: Context): Boolean {
        val processName = currentProcessName(context)
        // getIdentifier returns 0 if the resource is absent, and getString then throws.
        @SuppressLint("DiscouragedApi") val vpnProcessName = context.resources.getString(
            context.resources
                .getIdentifier("vpn_process_name", "string", context.packageName)
        )
        // With package com.app and resource :vpn, process com.app:vpn matches as a suffix; a
        // resource already holding com.app:vpn matches as a full name.
        return context.packageName + vpnProcessName == processName || vpnProcessName == processName
    }

    @SuppressLint("DiscouragedPrivateApi", "PrivateApi")
    private fun processNameCompat(): String {
        return try {
            val activityThread = Class.forName("android.app.ActivityThread")
            val method = activityThread.getDeclaredMethod("currentProcessName", *arrayOf())
            // Failures are logged and become an empty string so the next way is tried.
            method.invoke(null, *arrayOfNulls(0)) as String
        } catch (t: Throwable) {
            LOGGER.warning(t)
            ""
        }
    }

    fun currentProcessName(context: Context): String {

        if (!TextUtils.isEmpty(cachedProcessName)) {
            return cachedProcessName
        }

        // 0. try the simplest way
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            cachedProcessName = Application.getProcessName()
            return cachedProcessName
        }

        // 1. try compatible way
        cachedProcessName = processNameCompat()
        if (!TextUtils.isEmpty(cachedProcessName)) {
            return cachedProcessName
        }

        val pid = Process.myPid()
        val manager = context
            .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null list ends the search with an empty, uncached result.
        val processInfoList = manager.runningAppProcesses ?: run {
            cachedProcessName = ""
            return cachedProcessName
        }
        for (info in processInfoList) {
            if (info.pid == pid) {
                cachedProcessName = info.processName
                return cachedProcessName
            }
        }
        cachedProcessName = ""
        return cachedProcessName
    }

    fun isUidMine(context: Context, uid: Int): Boolean {
        val pm = context.packageManager
        val list = pm.getPackagesForUid(uid) ?: return false
        val myAppName = context.packageName

        for (pkgName in list) {
            if (pkgName == myAppName) {
                return true
            }
        }

        return false
    }
}
