/*
 * Wraps an MMKV key-value store with typed getters and setters, plus string lists serialized as
 * JSON text. Each read takes a default, which is returned when the key is absent.
 */
package com.obdelix.lionvpn.utils;

import android.content.Context;

import com.tencent.mmkv.MMKV;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * App key-value storage over the default MMKV instance, the same store HydraVpnManager reads, so a
 * key written here is read there. String lists are kept as a JSON array string, in order.
 */
public class Storage {
    private final MMKV mmkv;

    public Storage(Context context) {
        // Initialization runs on every construction and has to come before defaultMMKV.
        MMKV.initialize(context);
        this.mmkv = MMKV.defaultMMKV();
    }

    public String getString(String key, String defaultValue) { return mmkv.decodeString(key, defaultValue); }
    public void putString(String key, String value) { mmkv.encode(key, value); }
    public boolean getBoolean(String key, boolean defaultValue) { return mmkv.decodeBool(key, defaultValue); }
    public void putBoolean(String key, boolean value) { mmkv.encode(key, value); }
    public int getInt(String key, int defaultValue) { return mmkv.decodeInt(key, defaultValue); }
    public void putInt(String key, int value) { mmkv.encode(key, value); }
    public float getFloat(String key, float defaultValue) { return mmkv.decodeFloat(key, defaultValue); }
    public void putFloat(String key, float value) { mmkv.encode(key, value); }

    public ArrayList<String> getStringList(String key) {
        ArrayList<String> out = new ArrayList<>();
        try {
            // An absent key reads as "[]", which gives an empty list.
            JSONArray a = new JSONArray(mmkv.decodeString(key, "[]"));
            for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        } catch (JSONException ignored) {
        }
        // Text that is not a JSON array gives an empty list; a failure on an element keeps the
        // items read before it.
        return out;
    }

    public void putStringList(String key, ArrayList<String> list) {
        // A null list is stored as "[]", so it reads back as empty rather than absent.
        mmkv.encode(key, new JSONArray(list != null ? list : new ArrayList<>()).toString());
    }

    public void remove(String key) { mmkv.removeValueForKey(key); }
    /**
     * Wipes every key in the default instance, including keys that other readers of this store
     * use.
     */
    public void clear() { mmkv.clearAll(); }
}
