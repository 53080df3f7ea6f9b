package com.obdelix.lionvpn.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** A notice on the Notifications screen: one entry of the dashboard's "notifications" array. */
public class NotificationInstance {
    final String title, message, link;

    public NotificationInstance(String title, String message, String link) {
        this.title = title;
        this.message = message;
        this.link = link;
    }

    /** Entries of the dashboard's "notifications" array; a missing array gives an empty list. */
    public static ArrayList<NotificationInstance> fromJson(JSONArray array) {
        ArrayList<NotificationInstance> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) list.add(new NotificationInstance(o.optString("title"), o.optString("message"), o.optString("link")));
        }
        return list;
    }

    public String getTitle() { return title; }
    public String getMessage() { return message; }
    public String getLink() { return link; }
}
