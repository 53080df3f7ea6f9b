/*
 * Runs ServiceManager's core loop for a service that proxies without a tunnel, and tells that
 * service's listener about each start and stop. Delay, speed and state queries go straight to
 * ServiceManager.
 */
package com.velmeza.v2ray.core;

import com.obdelix.lionvpn.vpn.ServiceManager;
import com.velmeza.v2ray.interfaces.V2rayServicesListener;
import com.velmeza.v2ray.model.V2rayConfigModel;
import com.velmeza.v2ray.utils.V2rayConstants;

/** Runs the V2Ray core (ServiceManager's libv2ray controller) without a tunnel, for the proxy-only service. */
public class V2rayCoreExecutor {
    private final V2rayServicesListener listener;

    public V2rayCoreExecutor(V2rayServicesListener listener) { this.listener = listener; }

    public void startCore(V2rayConfigModel config) {
        // A failed start throws before onConnected, so the listener is told only about a
        // successful start.
        if (!ServiceManager.INSTANCE.startCoreLoop(config.fullJsonConfig, config.remark, null)) throw new IllegalStateException("V2Ray core did not start");
        listener.onConnected();
    }

    public void stopCore(boolean stopService) {
        ServiceManager.INSTANCE.stopCoreLoop();
        // When stopService is true the shutdown is handed to the service itself. Otherwise the
        // listener only hears that the core is down.
        if (stopService) listener.stopService();
        else listener.onDisconnected();
    }

    /**
     * Delay to a fixed probe URL, as ServiceManager measures it.
     */
    public long measureDelay() { return ServiceManager.INSTANCE.measureDelay("https://www.google.com/generate_204"); }

    public long getUploadSpeed() { return ServiceManager.INSTANCE.queryStats("proxy", "uplink"); }

    public long getDownloadSpeed() { return ServiceManager.INSTANCE.queryStats("proxy", "downlink"); }

    public V2rayConstants.CORE_STATES getCoreState() {
        return ServiceManager.INSTANCE.isRunning() ? V2rayConstants.CORE_STATES.RUNNING : V2rayConstants.CORE_STATES.STOPPED;
    }
}
