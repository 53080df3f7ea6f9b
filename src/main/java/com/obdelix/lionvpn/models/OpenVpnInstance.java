/*
 * Stores one server entry as ten strings and, unlike the OpenConnect model, holds two configs,
 * udp_config and tcp_config, instead of one ip_port. Which config gets used is not decided here:
 * the class keeps both unchanged, along with mode, username, password and the ping bounds. The
 * ping bounds are text, so compared as strings "9" sorts after "10", and numeric use needs
 * parsing. Fields are package-private and no accessor validates its value.
 */
package com.obdelix.lionvpn.models;

public class OpenVpnInstance {
    String name;
    String location;
    String flag;
    String mode;
    /**
     * Either config may be null or empty, and the getters return it as stored.
     */
    String udp_config;
    String tcp_config;
    String username;
    String password;
    String ping_min;
    String ping_max;

    /**
     * The ten String parameters come in a fixed order, with udp_config before tcp_config. Swapping
     * those two still compiles but stores each config under the other protocol's field.
     */
    public OpenVpnInstance(String name, String location, String flag, String mode, String udp_config, String tcp_config, String username, String password, String ping_min, String ping_max) {
        this.name = name;
        this.location = location;
        this.flag = flag;
        this.mode = mode;
        this.udp_config = udp_config;
        this.tcp_config = tcp_config;
        this.username = username;
        this.password = password;
        this.ping_min = ping_min;
        this.ping_max = ping_max;
    }

    public String getFlag() {
        return flag;
    }

    public String getLocation() {
        return location;
    }

    public String getMode() {
        return mode;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getPing_max() {
        return ping_max;
    }

    public String getPing_min() {
        return ping_min;
    }

    public String getTcp_config() {
        return tcp_config;
    }

    public String getUdp_config() {
        return udp_config;
    }

    public String getUsername() {
        return username;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPing_max(String ping_max) {
        this.ping_max = ping_max;
    }

    public void setPing_min(String ping_min) {
        this.ping_min = ping_min;
    }

    public void setTcp_config(String tcp_config) {
        this.tcp_config = tcp_config;
    }

    public void setUdp_config(String udp_config) {
        this.udp_config = udp_config;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
