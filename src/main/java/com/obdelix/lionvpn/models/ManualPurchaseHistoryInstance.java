/*
 * Holds one manual purchase record as eight strings, grouping a payment method's name and
 * credential with a transaction_id, sender_credential and device_id, plus a status, message and
 * updated_at. Each value is kept exactly as passed. Status and message are plain text with no
 * fixed set of values in this class. Fields are package-private, so classes in the models package
 * can bypass the accessors.
 */
package com.obdelix.lionvpn.models;

/**
 * There is no equals or hashCode override, so records with the same transaction_id compare by
 * identity only.
 */
public class ManualPurchaseHistoryInstance {
    String method_name;
    String method_credential;
    String transaction_id;
    String sender_credential;
    String device_id;
    String status;
    String message;
    String updated_at;

    /**
     * The eight String parameters are assigned by position. method_credential and
     * sender_credential sit second and fourth, so mixing them up compiles without error.
     */
    public ManualPurchaseHistoryInstance(String method_name, String method_credential, String transaction_id, String sender_credential, String device_id, String status, String message, String updated_at) {
        this.method_name = method_name;
        this.method_credential = method_credential;
        this.transaction_id = transaction_id;
        this.sender_credential = sender_credential;
        this.device_id = device_id;
        this.status = status;
        this.message = message;
        this.updated_at = updated_at;
    }

    public String getDevice_id() {
        return device_id;
    }

    public String getMessage() {
        return message;
    }

    public String getMethod_credential() {
        return method_credential;
    }

    public String getMethod_name() {
        return method_name;
    }

    public String getSender_credential() {
        return sender_credential;
    }

    public String getStatus() {
        return status;
    }

    public String getTransaction_id() {
        return transaction_id;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMethod_credential(String method_credential) {
        this.method_credential = method_credential;
    }

    public void setMethod_name(String method_name) {
        this.method_name = method_name;
    }

    public void setSender_credential(String sender_credential) {
        this.sender_credential = sender_credential;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTransaction_id(String transaction_id) {
        this.transaction_id = transaction_id;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }
}
