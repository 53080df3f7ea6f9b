/*
 * Holds one server entry as public mutable fields with matching getters, built through three
 * constructors that all lead into the full 20-argument one. The shorter forms fill different
 * defaults: the 16-argument form sets username and password to "" and active to true, and the
 * 18-argument form sets gaming to false. Both shorter forms start with a new empty allowed-package
 * list. Only serverType has a setter, yet every field is public and writable.
 */
package com.obdelix.lionvpn.models;

import com.obdelix.lionvpn.enums.ServerType;

import java.util.ArrayList;
import java.util.List;

/**
 * A VPN server entry (V2Ray config or Hydra location). The 16-argument form builds the synthesised
 * game-group entries (last flag = gaming), the 18-argument form the Hydra locations (last flag =
 * active); both take defaults for the rest.
 */
public class Server {
    /**
     * Coordinates and ping bounds are kept as strings, so callers must parse them, and nothing
     * here checks their format.
     */
    public String id, name, location, flag, mode, category, config, group, pingMin, pingMax,
            latitude, longitude, city, country, username, password;
    public ServerType serverType;
    public boolean active, gaming;
    /**
     * Each shorter constructor passes in a new empty list, so those entries never share one; the
     * full constructor stores the caller's list as given, null included.
     */
    public ArrayList<String> allowedPackages;

    public Server(String id, String name, String location, String flag, String mode, String category,
                  String config, String group, String pingMin, String pingMax, String latitude,
                  String longitude, String city, String country, ServerType serverType, boolean isGaming) {
        // Delegating keeps every assignment in one constructor, so a new field needs adding there
        // and to the two delegating calls.
        this(id, name, location, flag, mode, category, config, group, pingMin, pingMax, latitude, longitude,
                city, country, serverType, "", "", true, isGaming, new ArrayList<>());
    }

    public Server(String id, String name, String location, String flag, String mode, String category,
                  String config, String group, String pingMin, String pingMax, String latitude,
                  String longitude, String city, String country, ServerType serverType,
                  String username, String password, boolean isActive) {
        this(id, name, location, flag, mode, category, config, group, pingMin, pingMax, latitude, longitude,
                city, country, serverType, username, password, isActive, false, new ArrayList<>());
    }

    public Server(String id, String name, String location, String flag, String mode, String category,
                  String config, String group, String pingMin, String pingMax, String latitude,
                  String longitude, String city, String country, ServerType serverType,
                  String username, String password, boolean isActive, boolean isGaming,
                  ArrayList<String> allowedPackages) {
        // Only references are stored, and nothing is checked, so any string field may be null if
        // the caller passes null.
        this.id = id; this.name = name; this.location = location; this.flag = flag; this.mode = mode;
        this.category = category; this.config = config; this.group = group; this.pingMin = pingMin;
        this.pingMax = pingMax; this.latitude = latitude; this.longitude = longitude; this.city = city;
        this.country = country; this.serverType = serverType; this.username = username;
        this.password = password; this.active = isActive; this.gaming = isGaming;
        this.allowedPackages = allowedPackages;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getLocation() { return location; }
    public String getFlag() { return flag; }
    public String getMode() { return mode; }
    public String getCategory() { return category; }
    public String getConfig() { return config; }
    public String getGroup() { return group; }
    public String getPingMin() { return pingMin; }
    public String getPingMax() { return pingMax; }
    public String getLatitude() { return latitude; }
    public String getLongitude() { return longitude; }
    public String getCity() { return city; }
    public String getCountry() { return country; }
    public ServerType getServerType() { return serverType; }
    /**
     * This is the only setter, letting a server's type change after creation; other fields change
     * by direct assignment.
     */
    public void setServerType(ServerType serverType) { this.serverType = serverType; }
    public String getUsername() { return username; }
    public String getPassword() { return password; }
    public boolean isActive() { return active; }
    public boolean isGaming() { return gaming; }
    /**
     * Returns the live list typed as List, so changes through it alter this server's packages.
     */
    public List<String> getAllowedPackages() { return allowedPackages; }
}
