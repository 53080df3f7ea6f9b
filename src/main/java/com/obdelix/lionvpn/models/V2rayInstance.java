/*
 * Keeps one server entry as eight strings: name, location, flag, mode, a single config string, a
 * category and a ping_min/ping_max pair. The config and category are held unparsed, so
 * interpreting them is left to callers. Fields are package-private, so same-package code can
 * change them without the setters, and nothing enforces that ping_min is at most ping_max.
 */
package com.obdelix.lionvpn.models;

public class V2rayInstance {
    String name;
    String location;
    String flag;
    String mode;
    String config;
    /**
     * The class defines no fixed set of category values.
     */
    String category;
    String ping_min;
    String ping_max;

    /**
     * Values are stored by position, with config before category. Both are Strings, so a swapped
     * call compiles.
     */
    public V2rayInstance(String name, String location, String flag, String mode, String config, String category, String ping_min, String ping_max) {
        this.name = name;
        this.location = location;
        this.flag = flag;
        this.mode = mode;
        this.config = config;
        this.category = category;
        this.ping_min = ping_min;
        this.ping_max = ping_max;
    }

    public String getCategory() {
        return category;
    }

    public String getConfig() {
        return config;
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

    public String getPing_max() {
        return ping_max;
    }

    public String getPing_min() {
        return ping_min;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setConfig(String config) {
        this.config = config;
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

    public void setPing_max(String ping_max) {
        this.ping_max = ping_max;
    }

    public void setPing_min(String ping_min) {
        this.ping_min = ping_min;
    }
}
