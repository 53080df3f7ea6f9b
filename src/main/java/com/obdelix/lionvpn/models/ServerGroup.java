/*
 * Bundles a country, its flag and a list of servers with an expanded flag that starts false and
 * changes only through setExpanded.
 */
package com.obdelix.lionvpn.models;

import java.util.List;

public class ServerGroup {
    private String country;
    private String flag;
    private List<Server> servers;
    private boolean expanded;

    public ServerGroup(String country, String flag, List<Server> servers) {
        this.country = country;
        this.flag = flag;
        // The list is stored by reference, not copied, so later changes the caller makes to it
        // show through getServers.
        this.servers = servers;
        this.expanded = false;
    }

    // Getters and setters
    public String getCountry() { return country; }
    public String getFlag() { return flag; }
    public List<Server> getServers() { return servers; }
    public boolean isExpanded() { return expanded; }
    public void setExpanded(boolean expanded) { this.expanded = expanded; }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setServers(List<Server> servers) {
        this.servers = servers;
    }
}
