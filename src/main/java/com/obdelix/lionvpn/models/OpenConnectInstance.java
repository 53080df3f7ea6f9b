/*
 * Describes one server entry as nine strings: name, location and flag, a mode, a single ip_port
 * value, a username and password, and a ping_min/ping_max pair. The address stays one combined
 * string, so splitting host from port is left to whoever reads it. The ping bounds are text:
 * compared as strings, "10" sorts before "9", so numeric use needs parsing. Fields are
 * package-private and no accessor checks its value.
 */
package com.obdelix.lionvpn.models;

public class OpenConnectInstance {
    String name;
    String location;
    String flag;
    String mode;
    String ip_port;
    String username;
    String password;
    String ping_min;
    String ping_max;

    /**
     * Arguments map by position, with ping_min before ping_max. Nothing checks that the minimum is
     * not larger than the maximum.
     */
    public OpenConnectInstance(String name, String location, String flag, String mode, String ip_port, String username, String password, String ping_min, String ping_max) {
        this.name = name;
        this.location = location;
        this.flag = flag;
        this.mode = mode;
        this.ip_port = ip_port;
        this.username = username;
        this.password = password;
        this.ping_min = ping_min;
        this.ping_max = ping_max;
    }

    public String getFlag() {
        return flag;
    }

    public String getIp_port() {
        return ip_port;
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

    public String getUsername() {
        return username;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setIp_port(String ip_port) {
        this.ip_port = ip_port;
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

    public void setUsername(String username) {
        this.username = username;
    }
}
