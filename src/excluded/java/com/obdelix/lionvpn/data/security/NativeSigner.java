package com.obdelix.lionvpn.data.security;

import java.nio.charset.Charset;

import unnamed.j45;
import unnamed.nw;
import unnamed.xq3;
import unnamed.zq3;

/**
 * Each native accessor catches any Throwable and turns a failed call into "", so callers must
 * treat "" as unavailable rather than as a real value.
 */
public final class NativeSigner {
    public static final NativeSigner INSTANCE = new NativeSigner();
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
        // Catching Throwable also covers UnsatisfiedLinkError, so class initialization cannot fail
        // when the library is absent.
        try {
            System.loadLibrary("appsigner");
            result = xq3.b(j45.a);
        } catch (Throwable t) {
            result = xq3.b(zq3.a(t));
        }
        loaded = xq3.h(result);
        $stable = 8;
    }

    public final String sign(String canonical) {
        Object result;
        // A null canonical throws NullPointerException here, even when the library is not loaded.
        canonical.getClass();
        if (!loaded) return "";
        Charset utf8 = nw.b;
        // The native side signs these exact bytes, so changing the charset changes every
        // signature.
        byte[] bytes = canonical.getBytes(utf8);
        bytes.getClass();
        try {
            result = xq3.b(nativeSignCanonical(bytes));
        } catch (Throwable t) {
            result = xq3.b(zq3.a(t));
        }
        if (xq3.g(result)) {
            result = "";
        }
        return (String) result;
    }

    public final String baseUrl() {
        Object result;
        if (!loaded) return "";
        try {
            result = xq3.b(nativeBaseUrl());
        } catch (Throwable t) {
            result = xq3.b(zq3.a(t));
        }
        if (xq3.g(result)) {
            result = "";
        }
        return (String) result;
    }
    public final String apiKey() {
        Object result;
        if (!loaded) return "";
        try {
            result = xq3.b(nativeApiKey());
        } catch (Throwable t) {
            result = xq3.b(zq3.a(t));
        }
        if (xq3.g(result)) {
            result = "";
        }
        return (String) result;
    }
}
