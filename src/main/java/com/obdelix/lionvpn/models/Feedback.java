package com.obdelix.lionvpn.models;

/**
 * Holds one feedback submission. The constructor stores rating as given and does no range check,
 * and any field may be null.
 */
public class Feedback {
    public String  category;
    public String  comment;
    public String  contact;
    public int     rating;

    public Feedback(String category, String comment, String contact, int rating) {
        this.category = category;
        this.comment = comment;
        this.contact = contact;
        this.rating = rating;
    }

    public String getContact() {
        return contact;
    }

    public String getCategory() {
        return category;
    }

    public int getRating() {
        return rating;
    }

    public String getComment() {
        return comment;
    }
}
