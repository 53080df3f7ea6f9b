/*
 * Holds one ad entry as seven strings set by the constructor, plus a Bitmap that stays null until
 * setPreloadedImage is called, so the image reference and its decoded form can travel together.
 * Every getter returns the stored reference unchanged and every setter overwrites it. No field is
 * checked, parsed or copied, and the class keeps no other state.
 */
package com.obdelix.lionvpn.models;

import android.graphics.Bitmap;

public class CustomAdsInstance {
    private String id;
    private String title;
    private String image;
    private String link;
    private String expire_time;
    private String is_expired;
    private String updated_at;

    /**
     * Not a constructor argument, so a caller that reads getPreloadedImage before
     * setPreloadedImage has run gets null.
     */
    private Bitmap preloadedImage;

    /**
     * All seven parameters are Strings assigned by position, so swapping two of them still
     * compiles. Nulls are stored as given.
     */
    public CustomAdsInstance(String id, String title, String image, String link, String expire_time, String is_expired, String updated_at) {
        this.id = id;
        this.title = title;
        this.image = image;
        this.link = link;
        this.expire_time = expire_time;
        this.is_expired = is_expired;
        this.updated_at = updated_at;
    }

    public String getExpire_time() {
        return expire_time;
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getIs_expired() {
        return is_expired;
    }

    public String getLink() {
        return link;
    }

    public Bitmap getPreloadedImage() {
        return preloadedImage;
    }

    public String getTitle() {
        return title;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setExpire_time(String expire_time) {
        this.expire_time = expire_time;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setIs_expired(String is_expired) {
        this.is_expired = is_expired;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setPreloadedImage(Bitmap preloadedImage) {
        this.preloadedImage = preloadedImage;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }
}
