package com.obdelix.lionvpn.vpn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import com.obdelix.lionvpn.data.model.ServerConfigEntry;

import java.util.NoSuchElementException;

import kotlin.collections.CollectionsKt;
import kotlin.random.Random;
import kotlin.text.StringsKt;

public final class V2RayConfigPicker {

    public static final V2RayConfigPicker INSTANCE = new V2RayConfigPicker();

    private V2RayConfigPicker() {
    }

    /**
     * Returns null when no entry is valid. For example, if the priorities are 3, 1 and 1, the two
     * entries with 1 become candidates for a random pick.
     */
    public static ServerConfigEntry pickActive(List<ServerConfigEntry> configs) {
        List<ServerConfigEntry> filtered = new ArrayList<>();
        for (ServerConfigEntry config : configs) {
            if (config.isValid()) {
                filtered.add(config);
            }
        }
        if (filtered.isEmpty()) return null;
        Iterator<ServerConfigEntry> iterator = filtered.iterator();
        if (!iterator.hasNext()) {
            throw new NoSuchElementException();
        }
        // Keep only the entries sharing the lowest value, then let the selector choose one
        int minPriority = iterator.next().getPriority();
        while (iterator.hasNext()) {
            int priority = iterator.next().getPriority();
            if (minPriority > priority) minPriority = priority;
        }

        Collection<ServerConfigEntry> candidates = new ArrayList<>();
        for (ServerConfigEntry config : filtered) {
            if (config.getPriority() == minPriority) {
                candidates.add(config);
            }
        }
        return (ServerConfigEntry) CollectionsKt.random(candidates, Random.Default);
    }

    /**
     * Prefers the link when it starts with one of the four schemes the parser accepts. Otherwise
     * it falls back to the trimmed config, returning null when that is blank. A null link counts
     * as "", so it always falls back.
     */
    public static String pickLink(ServerConfigEntry config) {
        String v2rayLink = config.getLink();
        String dataBlob = config.getConfig();

        String candidate = v2rayLink != null ? StringsKt.trim(v2rayLink).toString() : null;
        if (candidate == null) candidate = "";

        if (!StringsKt.startsWith(candidate, "vmess://", false) && !StringsKt.startsWith(candidate, "vless://", false)
                && !StringsKt.startsWith(candidate, "trojan://", false) && !StringsKt.startsWith(candidate, "ss://", false)) {
            dataBlob = StringsKt.trim(dataBlob).toString();
            if (!StringsKt.isBlank(dataBlob)) return dataBlob;
            return null;
        }
        return candidate;
    }
}
