package com.obdelix.lionvpn.cache;

import android.content.Context;

import com.obdelix.lionvpn.utils.Storage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the last dashboard JSON response in Storage for up to seven days, stamped with its save
 * time. A stored version number lets a format change discard old data.
 */
public class DashboardCache {

    private static final String CACHE_KEY_DATA = "dashboard_cache_data";
    private static final String CACHE_KEY_TIMESTAMP = "dashboard_cache_timestamp";
    private static final String CACHE_KEY_VERSION = "dashboard_cache_version";
    /**
     * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms. The L suffix keeps the product in long arithmetic.
     */
    private static final long CACHE_DURATION_MS = 7L * 24 * 60 * 60 * 1000; // 7 days
    private static final int CACHE_VERSION = 1; // Current version of the dashboard data structure

    public final Storage storage;

    public DashboardCache(Context context) {
        this.storage = new Storage(context);
        // Ensure cache version is current
        ensureVersion();
    }

    public void saveData(String jsonData) {
        if (jsonData == null || jsonData.trim().isEmpty()) {
            return;
        }

        try {
            // Validate JSON before caching
            JSONObject jsonObject = new JSONObject(jsonData);
            // Only bodies with both "success" and "data" are stored. Anything else, including
            // unparseable text, leaves the previous cache and timestamp in place.
            if (jsonObject.has("success") && jsonObject.has("data")) {
                storage.putString(CACHE_KEY_DATA, jsonData);
                storage.putString(CACHE_KEY_TIMESTAMP,
                        String.valueOf(System.currentTimeMillis()));
            }
        } catch (JSONException e) {
            // Erreur de parsing JSON, ne pas sauvegarder
        }
    }

    /**
     * Récupère les données du cache si elles sont valides (dans les 7 jours)
     * @return Les données JSON en cache ou null si expirées
     */
    public String getCachedData() {

        String cachedData = storage.getString(CACHE_KEY_DATA, null);

        if (cachedData == null || cachedData.trim().isEmpty()) {
            return null;
        }

        // A missing timestamp reads as "0", which is far more than seven days ago, so unstamped
        // data counts as expired and is cleared.
        String timestampStr = storage.getString(CACHE_KEY_TIMESTAMP, "0");
        // Non-numeric stored text makes Long.parseLong throw NumberFormatException, and this
        // method does not catch it.
        long timestamp = Long.parseLong(timestampStr);

        // Vérifier si le cache a expiré (plus de 7 jours)
        long currentTime = System.currentTimeMillis();
        // If the clock was set back before the save time, the age is negative and never counts as
        // expired.
        if (currentTime - timestamp > CACHE_DURATION_MS) {
            clearCache();
            return null;
        }

        // Valider que les données sont toujours valides
        try {
            JSONObject jsonObject = new JSONObject(cachedData);
            if (jsonObject.has("success") && jsonObject.has("data")) {
                return cachedData;
            } else {
                clearCache();
                return null;
            }
        } catch (JSONException e) {
            clearCache();
            return null;
        }
    }

    /**
     * Vérifie si des données valides sont en cache
     * @return true si des données valides existent, false sinon
     */
    public boolean isCacheValid() {

        // Has the same side effect as getCachedData: expired or malformed data is cleared.
        return getCachedData() != null;
    }

    /**
     * Vide complètement le cache
     */
    public void clearCache() {

        // The version key is kept, so ensureVersion does not clear the cache again on the next
        // start.
        storage.remove(CACHE_KEY_DATA);
        storage.remove(CACHE_KEY_TIMESTAMP);
    }

    /**
     * Vérifie la version du cache et le vide si nécessaire
     */
    public final void ensureVersion() {

        int cachedVersion = storage.getInt(CACHE_KEY_VERSION, 0);

        if (cachedVersion != CACHE_VERSION) {
            // La structure de données a changé, vider le cache
            clearCache();
            // Written after clearing, so each version change clears only once. A fresh install
            // reads 0 and also takes this path.
            storage.putInt(CACHE_KEY_VERSION, CACHE_VERSION);
        }
    }

    /**
     * Force le rafraîchissement du cache (vide tout)
     */
    public void clearAll() {

        clearCache();
        // Clear version tracking to force full refresh
        storage.remove(CACHE_KEY_VERSION);
    }

    /**
     * Récupère uniquement l'âge du cache (en secondes)
     * @return l'âge du cache en secondes ou -1 si aucun cache
     */
    public long getCacheAgeSeconds() {

        String timestampStr = storage.getString(CACHE_KEY_TIMESTAMP, "0");
        long timestamp = Long.parseLong(timestampStr);

        // 0 is the default when no timestamp is stored, so it means there is no cache.
        if (timestamp == 0) {
            return -1;
        }

        // Whole seconds, truncated. For example, a save 90,500 ms ago gives 90.
        return (System.currentTimeMillis() - timestamp) / 1000;
    }
}
