/*
 * Keeps a set of favorite keys in memory, loaded from shared preferences on construction and
 * written back after each change. Every check, toggle and removal lowercases and trims the key, so
 * "Japan " and "japan" match. buildFavoriteKey composes type_tier_country keys. The set stores
 * whatever string the caller passes, whether a country name or a built key. getInstance shares one
 * instance.
 */
package com.obdelix.lionvpn.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdelix.lionvpn.enums.ServerType;
import com.obdelix.lionvpn.models.Server;
import com.obdelix.lionvpn.models.ServerGroup;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FavoritesManager {
    public static FavoritesManager instance;
    public SharedPreferences prefs;
    public Set<String> favoriteCountries;

    public FavoritesManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("vpn_favorites", Context.MODE_PRIVATE);
        loadFavorites();
    }

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static synchronized FavoritesManager getInstance(Context context) {
        if (instance == null) {
            instance = new FavoritesManager(context);
        }
        return instance;
    }

    public final void loadFavorites() {
        Set<String> savedSet = prefs.getStringSet("favorite_countries", new HashSet<>());
        // Copies the set because the one returned by getStringSet must not be modified.
        favoriteCountries = new HashSet<>(savedSet);
    }

    public final void saveFavorites() {
        prefs.edit().putStringSet("favorite_countries", favoriteCountries).apply();
    }

    public boolean isFavorite(String countryName) {
        if (countryName == null) return false;
        return favoriteCountries.contains(countryName.toLowerCase().trim());
    }

    public boolean toggleFavorite(String countryName) {
        if (countryName == null) return false;
        String key = countryName.toLowerCase().trim();
        boolean added;
        if (favoriteCountries.contains(key)) {
            favoriteCountries.remove(key);
            added = false;
        } else {
            favoriteCountries.add(key);
            added = true;
        }
        saveFavorites();
        return added;
    }

    /**
     * E.g. country " Japan", type V2RAY and a first server with mode "Premium" give
     * "v2ray_pro_japan". Any type other than V2RAY maps to "openvpn". The tier comes only from the
     * first server and defaults to "free". A missing group or country returns "".
     */
    public static String buildFavoriteKey(ServerGroup group, ServerType serverType) {
        if (group == null || group.getCountry() == null) return "";

        String country = group.getCountry().toLowerCase().trim();

        String type = (serverType == ServerType.V2RAY) ? "v2ray" : "openvpn";

        String tier = "free";
        List<Server> servers = group.getServers();

        if (servers != null && !servers.isEmpty()) {
            String rawMode = servers.get(0).getMode();

            if (rawMode != null) {
                if (rawMode.equalsIgnoreCase("pro") || rawMode.equalsIgnoreCase("premium")) {
                    tier = "pro";
                } else {
                    tier = "free";
                }
            }
        }

        return type + "_" + tier + "_" + country;
    }
    public void removeFavorites(Set<String> keysToRemove) {
        if (keysToRemove == null || keysToRemove.isEmpty()) return;

        boolean changed = false;

        for (String key : keysToRemove) {
            if (key != null) {
                String lowerKey = key.toLowerCase().trim();

                if (favoriteCountries.remove(lowerKey)) {
                    changed = true;
                }
            }
        }

        if (changed) {
            saveFavorites();
        }
    }
}
