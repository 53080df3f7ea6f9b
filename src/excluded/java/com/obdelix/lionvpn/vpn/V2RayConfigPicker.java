package com.obdelix.lionvpn.vpn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import unnamed.am4;
import unnamed.e30;
import unnamed.ib;
import unnamed.r65;
import unnamed.xj3;

public final class V2RayConfigPicker {

    public static final V2RayConfigPicker INSTANCE = new V2RayConfigPicker();
    public static final int $stable;

    private V2RayConfigPicker() {
    }

    static {
        $stable = 0;
    }

    /**
     * Returns null when no entry passes e(). For example, if b() gives 3, 1 and 1, the two entries
     * with 1 become candidates for e30.L0 with xj3.t.
     */
    public final ib pickActive(List<ib> configs) {
        configs.getClass();
        List<ib> filtered = new ArrayList<>();
        for (ib config : configs) {
            if (config.e()) {
                filtered.add(config);
            }
        }
        if (filtered.isEmpty()) return null;
        Iterator<ib> iterator = filtered.iterator();
        if (!iterator.hasNext()) {
            r65.a();
            return null;
        }
        // Keep only the entries sharing the lowest value, then let the selector choose one
        int minPriority = iterator.next().b();
        while (iterator.hasNext()) {
            int priority = iterator.next().b();
            if (minPriority > priority) minPriority = priority;
        }

        Collection<ib> candidates = new ArrayList<>();
        for (ib config : filtered) {
            if (config.b() == minPriority) {
                candidates.add(config);
            }
        }
        return (ib) e30.L0(candidates, xj3.t);
    }

    /**
     * Prefers a() when it passes the am4.T test for one of the four schemes the parser accepts.
     * Otherwise it falls back to d(), returning null when am4.i0 holds for it. A null a() counts
     * as "", so it always falls back.
     */
    public final String pickLink(ib config) {
        config.getClass();
        String v2rayLink = config.a();
        String dataBlob = config.d();

        String candidate = v2rayLink != null ? am4.f1(v2rayLink).toString() : null;
        if (candidate == null) candidate = "";

        if (!am4.T(candidate, "vmess://", false, 2, null) && !am4.T(candidate, "vless://", false, 2, null)
                && !am4.T(candidate, "trojan://", false, 2, null) && !am4.T(candidate, "ss://", false, 2, null)) {
            dataBlob = am4.f1(dataBlob).toString();
            if (!am4.i0(dataBlob)) return dataBlob;
            return null;
        }
        return candidate;
    }
}
