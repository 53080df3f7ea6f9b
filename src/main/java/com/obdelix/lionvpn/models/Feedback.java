/*
 * Holds one feedback record, with an id, review text, status and integer rating, set by the
 * constructor and read through getters; nothing limits the rating's range.
 */
package com.obdelix.lionvpn.models;

public class Feedback {
    public String  id;
    public String  review;
    public String  status;
    public int     rating;

    public Feedback(String id, String review, String status, int rating) {
        this.id = id;
        this.review = review;
        this.status = status;
        this.rating = rating;
    }

    public String getStatus() {
        return status;
    }

    public String getId() {
        return id;
    }

    public int getRating() {
        return rating;
    }

    public String getReview() {
        return review;
    }
}
