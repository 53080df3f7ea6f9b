// Stand-in for WireGuard's GoBackend (its native libwg-go has no Linux build): tunnel states and configs kept here, no packets move.
package com.wireguard.android.backend;

import android.content.Context;
import android.net.VpnService;

import com.wireguard.config.Config;
import com.wireguard.config.Peer;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class GoBackend implements Backend {
    private final Context context;
    /** Running tunnels by name: their config, and when they came up (the stand-in's handshake time). */
    private final Map<String, Config> configs = new ConcurrentHashMap<>();
    private final Map<String, Long> upSince = new ConcurrentHashMap<>();

    public GoBackend(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override public Set<String> getRunningTunnelNames() { return configs.keySet(); }

    @Override public Tunnel.State getState(Tunnel tunnel) { return Tunnel.State.of(configs.containsKey(tunnel.getName())); }

    /** Per peer of the running config: bytes received and sent (none move here) and the handshake time. */
    @Override public Statistics getStatistics(Tunnel tunnel) {
        Statistics stats = new Statistics();
        Config config = configs.get(tunnel.getName());
        if (config != null) for (Peer peer : config.getPeers()) stats.add(peer.getPublicKey(), 0, 0, upSince.get(tunnel.getName()));
        return stats;
    }

    @Override public String getVersion() { return "stand-in"; }

    @Override public boolean isAlwaysOn() { return false; }

    @Override public boolean isLockdownEnabled() { return false; }

    @Override public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        if (state == Tunnel.State.TOGGLE) state = getState(tunnel) == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        if (state == Tunnel.State.UP) {
            if (config == null) throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
            if (VpnService.prepare(context) != null) throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED);
            configs.put(tunnel.getName(), config);
            upSince.put(tunnel.getName(), System.currentTimeMillis());
        } else {
            configs.remove(tunnel.getName());
            upSince.remove(tunnel.getName());
        }
        tunnel.onStateChange(state);
        return state;
    }
}
