package com.obdelix.lionvpn.utils;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.regex.Pattern;

public abstract class Utils {

    // Matches URLs ending with executable/library extensions (followed by query, hash or end)
    private static final Pattern executablePattern =
            Pattern.compile("(?i)\\.(apk|dex|jar|so)(?:\\?|#|$)");

    /**
     * Safe HTTPS URL check.
     * Requires https and rejects executable extensions.
     */
    public static boolean isSafeHttpsUrl(@Nullable String url) {
        Uri uri = parseUri(url);
        if (uri == null) return false;

        String scheme = uri.getScheme();
        if (scheme == null) return false;

        // Require https
        if (!"https".equals(scheme.toLowerCase(Locale.US))) return false;

        // reject dangerous executable extensions
        String raw = url.trim();
        if (executablePattern.matcher(raw).find()) {
            return false;
        }

        // No host is required here, unlike isSafeExternalUrl.
        return true;
    }


    /**
     * External URLs.
     * Allows https and market://, rejects executable extensions.
     */
    public static boolean isSafeExternalUrl(@Nullable String url) {
        Uri uri = parseUri(url);
        if (uri == null) return false;

        String scheme = uri.getScheme();
        if (scheme == null) return false;

        String lower = scheme.toLowerCase(Locale.US);
        if (!"https".equals(lower) && !"market".equals(lower)) return false;

        String raw = url.trim();
        if (executablePattern.matcher(raw).find()) {
            return false;
        }

        // market:// doesn't need a host; https should have a host
        if ("market".equals(lower)) return true;

        String host = uri.getHost();
        return host != null && !host.trim().isEmpty();
    }

    // ---------------------------------------------------------------------------------------------
    // Internal helper
    // ---------------------------------------------------------------------------------------------

    @Nullable
    private static Uri parseUri(@Nullable String url) {
        // Null or blank input yields null, which both checks treat as unsafe.
        if (url == null) return null;
        String trimmed = url.trim();
        if (trimmed.isEmpty()) return null;

        try {
            return Uri.parse(trimmed);
        } catch (Exception e) {
            return null;
        }
    }
}
