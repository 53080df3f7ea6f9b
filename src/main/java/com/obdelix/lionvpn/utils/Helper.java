/*
 * Resolves a flag image for a server name and checks whether the active network uses Wi-Fi,
 * cellular or Ethernet. Flag lookup first tries two bundled game images by substring, then the
 * FlagKit drawable for the name, then the launcher icon.
 */
package com.obdelix.lionvpn.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.core.content.res.ResourcesCompat;

import com.murgupluoglu.flagkit.FlagKit;
import com.obdelix.lionvpn.R;

import java.util.Locale;

public class Helper {

    private final Context context;

    public Helper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static Drawable getFlagDrawable(String country, Context context) {
        // Matching is a case-insensitive substring test in the US locale, so "India BGMI" picks
        // the bgmi image. A failed resource load falls through to the later checks.
        if (country != null && country.toLowerCase(Locale.US).contains("bgmi")) {
            try {
                return ResourcesCompat.getDrawable(context.getResources(), R.drawable.bgmi, null);
            } catch (Exception ignored) {}
        }
        if (country != null) {
            String lower = country.toLowerCase(Locale.US);
            if (lower.contains("free fire") || lower.contains("freefire")) {
                try {
                    return ResourcesCompat.getDrawable(context.getResources(), R.drawable.freefire, null);
                } catch (Exception ignored) {}
            }
        }
        Drawable flagDrawable = FlagKit.INSTANCE.getDrawable(context, country);
        // A name that FlagKit cannot resolve yields the launcher icon.
        return (flagDrawable != null)
                ? flagDrawable
                : ResourcesCompat.getDrawable(context.getResources(), R.mipmap.ic_launcher, null);
    }

    /**
     * Requires a current active network with one of three transports. Other transports alone, a
     * missing service or any exception return false.
     */
    public boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;

            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork == null) return false;

            NetworkCapabilities nc = cm.getNetworkCapabilities(activeNetwork);
            if (nc == null) return false;

            return nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        } catch (Exception e) {
            return false;
        }
    }
}
