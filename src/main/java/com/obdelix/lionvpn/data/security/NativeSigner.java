/*
 * Exposes three values from a native library named appsigner: an API key, a base URL and a
 * signature over a canonical string. The static initializer tries to load the library once and
 * records the outcome in the volatile loaded flag. Each accessor checks that flag before calling
 * its native method and turns any Throwable from the call into an empty string.
 */
package com.obdelix.lionvpn.data.security;

import java.nio.charset.Charset;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.text.Charsets;

public final class NativeSigner {
    public static final NativeSigner INSTANCE = new NativeSigner();
    /**
     * Written only by the static initializer and checked by every accessor before any native call.
     */
    private static volatile boolean loaded;

    public static final int $stable;

    private static final native String nativeApiKey();

    private static final native String nativeBaseUrl();

    private static final native String nativeSignCanonical(byte[] data);

    private NativeSigner() {
    }

    static {
        // When the native library cannot be loaded, every accessor returns an empty string.
        Object result;
        try {
            System.loadLibrary("appsigner");
            result = Unit.INSTANCE;
        } catch (Throwable t) {
            result = ResultKt.createFailure(t);
        }
        // Result.Failure is produced only in the catch, so loaded is true exactly when loadLibrary
        // returned normally.
        loaded = !(result instanceof Result.Failure);
        $stable = 8;
    }

    public final String sign(String canonical) {
        Object result;
        // A null argument throws NullPointerException here, before the loaded check, so even an
        // unloaded library does not hide it.
        canonical.getClass();
        if (!loaded) return "";
        Charset utf8 = Charsets.UTF_8;
        byte[] bytes = canonical.getBytes(utf8);
        bytes.getClass();
        try {
            result = nativeSignCanonical(bytes);
        } catch (Throwable t) {
            result = ResultKt.createFailure(t);
        }
        if (result instanceof Result.Failure) {
            result = "";
        }
        // A null returned by the native method is not a Failure, so it passes through as null
        // rather than "".
        return (String) result;
    }

    public final String baseUrl() {
        Object result;
        if (!loaded) return "";
        try {
            result = nativeBaseUrl();
        } catch (Throwable t) {
            result = ResultKt.createFailure(t);
        }
        if (result instanceof Result.Failure) {
            result = "";
        }
        return (String) result;
    }
    public final String apiKey() {
        Object result;
        if (!loaded) return "";
        try {
            result = nativeApiKey();
        } catch (Throwable t) {
            result = ResultKt.createFailure(t);
        }
        if (result instanceof Result.Failure) {
            result = "";
        }
        return (String) result;
    }
}
