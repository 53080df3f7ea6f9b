package com.obdelix.lionvpn.vpn;

import android.util.Log;

import com.wireguard.android.backend.Tunnel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/**
 * Minimal `Tunnel` implementation.
 *
 * The Android WireGuard library needs an object that implements
 * the `Tunnel` interface to identify the tunnel and to receive
 * state-change callbacks. We keep the current `State` in an
 * observable holder so callers can follow it.
 */
public final class WireGuardTunnel implements Tunnel {

    public static final Companion Companion = new Companion(null);

    private static final String TAG = "WireGuardTunnel";
    private final String tunnelName;

    public static final String DEFAULT_NAME = "exampleco-wg";

    private final MutableStateFlow<State> _state = StateFlowKt.MutableStateFlow(State.DOWN);
    private final StateFlow<State> state = FlowKt.asStateFlow(_state);

    public WireGuardTunnel(String name) {
        // A null name throws NullPointerException here, before any field is set.
        name.getClass();
        this.tunnelName = name;
    }

    public WireGuardTunnel() {
        // Mask 1 selects DEFAULT_NAME, so the null name is never checked and never stored.
        this(null, 1, null);
    }

    /** Uses {@link #DEFAULT_NAME} when bit 0 of {@code mask} is set. */
    public WireGuardTunnel(String name, int mask, DefaultConstructorMarker marker) {
        // Bit 0 overrides the given name: with mask 1 the name argument is ignored, and with mask
        // 0 it is used and must be non-null.
        this((mask & 1) != 0 ? DEFAULT_NAME : name);
    }

    public String getName() {
        return tunnelName;
    }

    public final StateFlow<State> getState() {
        return state;
    }

    public void onStateChange(State newState) {
        // The old value is read before setValue so the log shows the transition, e.g. "DOWN → UP".
        State old = _state.getValue();
        _state.setValue(newState);
        Log.i(TAG, "tunnel='" + tunnelName + "' state " + old + " \u2192 " + newState);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
