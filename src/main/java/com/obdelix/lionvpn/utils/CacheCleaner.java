/*
 * Measures and then deletes the app's cache or data directories, returning the bytes counted
 * before deletion. getSize and deleteRecursive walk trees depth-first. A directory whose listing
 * returns null counts as zero bytes and keeps its children, so its own delete fails without an
 * error.
 */
package com.obdelix.lionvpn.utils;

import android.content.Context;

import java.io.File;

public class CacheCleaner {

    private Context context;

    public CacheCleaner(Context context) {
        this.context = context;
    }

    public final long getSize(File f) {
        if (f.isDirectory()) {
            long size = 0;
            File[] files = f.listFiles();
            if (files != null) {
                for (File child : files) size += getSize(child);
            }
            return size;
        }
        return f.length();
    }

    /**
     * Children go first because File.delete removes only empty directories; the returned flag
     * covers only the top entry.
     */
    public final boolean deleteRecursive(File child) {
        if (child.isDirectory()) {
            File[] files = child.listFiles();
            if (files != null) {
                for (File f : files) deleteRecursive(f);
            }
        }
        return child.delete();
    }

    /**
     * Each size is read before its delete, so the total counts bytes present, not bytes actually
     * freed. Any exception discards the running total and returns 0.
     */
    public long clearCache() {
        long total = 0;
        try {
            File cacheDir = context.getCacheDir();
            total += getSize(cacheDir);
            deleteRecursive(cacheDir);

            File externalCache = context.getExternalCacheDir();
            if (externalCache != null) {
                total += getSize(externalCache);
                deleteRecursive(externalCache);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return total;
    }

    // Deletes everything in the app data directory except shared preferences
    public long clearAllData() {
        long total = 0;
        try {
            File dataDir = context.getFilesDir().getParentFile();
            if (dataDir != null && dataDir.listFiles() != null) {
                for (File f : dataDir.listFiles()) {
                    if (f.getName().equals("shared_prefs")) continue;
                    total += getSize(f);
                    deleteRecursive(f);
                }
            }

            // The external files root is deleted whole, with no shared_prefs exception like the
            // internal loop has.
            File extDir = context.getExternalFilesDir(null);
            if (extDir != null) {
                total += getSize(extDir);
                deleteRecursive(extDir);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return total;
    }
}
