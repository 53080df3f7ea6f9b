package com.belvetec.ang.service;

import android.content.Context;
import android.util.Log;

import com.getkeepsafe.relinker.ReLinker;

import kotlin.Result;
import kotlin.ResultKt;

/**
 * Android wrapper for the hev-socks5-tunnel native library.
 *
 * We load the lib in a static initialiser. If loading fails we log and
 * keep the service safe to call: `start()` becomes a no-op. A later call
 * to `ensureLoaded()` retries the load through ReLinker.
 */
public final class TProxyService {

    public static final TProxyService INSTANCE = new TProxyService();

    private static final String TAG = "TProxyService";

    private static volatile boolean nativeLibAvailable = false;
    private static volatile boolean isStarted = false;

    static {
        try {
            // Throwable is caught because UnsatisfiedLinkError is an Error, not an Exception.
            System.loadLibrary("hev-socks5-tunnel");
            nativeLibAvailable = true;
        } catch (Throwable t) {
            // Native load is retried once a Context is available.
            Log.w(TAG, "init: System.loadLibrary(hev-socks5-tunnel) failed " +
                    "— will retry via ReLinker on first Context-aware call", t);
        }
    }

    private TProxyService() {
    }

    /**
     * Get the native library availability flag.
     */
    public static boolean getNativeLibAvailable() {
        return nativeLibAvailable;
    }

    /**
     * Get the started state.
     */
    public static boolean isStarted() {
        return isStarted;
    }

    /**
     * Trigger recovery via ReLinker. Safe to call many times.
     */
    public static void ensureLoaded(Context context) {
        // Unlocked fast path once loaded; volatile makes a true written under the lock visible
        // here.
        if (nativeLibAvailable) {
            return;
        }
        synchronized (INSTANCE) {
            // Rechecked under the lock because another thread may have finished loading while this
            // one waited.
            if (nativeLibAvailable) {
                return;
            }
            Object result;
            try {
                ReLinker.force().recursively().loadLibrary(context.getApplicationContext(), "hev-socks5-tunnel");
                // Set only after the load call returns without throwing.
                nativeLibAvailable = true;
                result = Log.i(TAG, "ensureLoaded: ReLinker successfully recovered hev-socks5-tunnel");
            } catch (Throwable e) {
                result = ResultKt.createFailure(e);
            }
            Throwable failure = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
            if (failure != null) {
                Log.e(TAG, "ensureLoaded: ReLinker also failed — V2Ray TUN2SOCKS unavailable. " +
                        "User must reinstall from Play or use a WireGuard server.", failure);
            }
        }
    }

    /** Get stats array or null. */
    public long[] getStats() {
        // Null covers three cases: library missing, not started, or the native call threw.
        if (!nativeLibAvailable) {
            return null;
        }
        if (!isStarted) {
            return null;
        }
        try {
            return TProxyGetStats();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Start hev-socks5-tunnel.
     */
    public static void start(String config, int fd) {
        // isStarted stays false here, so stop() and getStats() remain no-ops.
        if (!nativeLibAvailable) {
            Log.e(TAG, "start() ignored — hev-socks5-tunnel native lib failed to load at boot");
            return;
        }
        try {
            Log.i(TAG, "Starting hev-socks5-tunnel (fd=" + fd + ")");
            TProxyStartService(config, fd);
            // Set only if the native start returns normally, so a failed start is never stopped.
            isStarted = true;
        } catch (Throwable e) {
            Log.e(TAG, "Failed to start hev-socks5-tunnel", e);
        }
    }

    /**
     * Stop hev-socks5-tunnel.
     */
    public static void stop() {
        if (!nativeLibAvailable) {
            return;
        }
        if (!isStarted) {
            return;
        }
        try {
            Log.i(TAG, "Stopping hev-socks5-tunnel");
            TProxyStopService();
        } catch (Throwable e) {
            Log.e(TAG, "Failed to stop hev-socks5-tunnel", e);
        } finally {
            // Cleared even when the native stop throws, so a repeated stop() does not call native
            // code again.
            isStarted = false;
        }
    }

    private static native void TProxyStartService(String yamlConfig, int tunFd);

    private static native void TProxyStopService();

    private static native long[] TProxyGetStats();
}
