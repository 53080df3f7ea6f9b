package unified.vpn.sdk;

/** The device's current network connection. */
public interface ConnectionInfo {
    int getNetworkType();

    boolean isConnected();
}
