package com.obdelix.lionvpn.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** An app of the maker listed on the More Apps screen: one entry of the dashboard's "more_apps" array. */
public class MoreAppsInstance {
    final String title, description, image, link;

    public MoreAppsInstance(String title, String description, String image, String link) {
        this.title = title;
        this.description = description;
        this.image = image;
        this.link = link;
    }

    /** Entries of the dashboard's "more_apps" array; a missing array gives an empty list. */
    public static ArrayList<MoreAppsInstance> fromJson(JSONArray array) {
        ArrayList<MoreAppsInstance> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) list.add(new MoreAppsInstance(o.optString("title"), o.optString("description"), o.optString("image"), o.optString("link")));
        }
        return list;
    }

    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getImage() { return image; }
    public String getLink() { return link; }
}
