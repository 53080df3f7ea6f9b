package com.obdelix.lionvpn.models;

public class ServerListItem {
    /**
     * The type is fixed by the constructor or factory that built the item. Only group items carry
     * a group; headers and banner ad slots leave it null.
     */
    public int viewType; // 0 = header, 1 = group, 2 = banner ad slot
    public ServerGroup group;
    public String displayName;
    public String label;

    // Constructor for header
    public ServerListItem(String label) {
        this.viewType = 0;
        this.label = label;
        this.displayName = label;
    }

    // Constructor for group
    public ServerListItem(ServerGroup group, String displayName) {
        this.viewType = 1;
        this.group = group;
        this.displayName = displayName;
    }

    // Factory for the banner ad slot
    public static ServerListItem createBannerAdSlot() {
        // Goes through the header constructor with a null label, so a banner ad slot has a null label and
        // displayName, and then its type is overridden to 2.
        ServerListItem item = new ServerListItem(null);
        item.viewType = 2;
        return item;
    }

    // Getters
    public int getViewType() { return viewType; }
    public String getLabel() { return label; }
    public String getDisplayName() { return displayName; }
    public ServerGroup getGroup() { return group; }
}
