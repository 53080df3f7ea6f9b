/*
 * Describes one manual payment method as seven strings fixed at construction and changeable
 * through setters. The fields have no access modifier, so code in the same package can read or
 * assign them directly without the getters and setters, while code elsewhere must use the
 * accessors. No value is validated or parsed, and created_at and updated_at stay as text.
 */
package com.obdelix.lionvpn.models;

public class ManualPaymentMethodsInstance {
    String method_name;
    String img_link;
    String credential;
    String instruction;
    /**
     * A free string; the class defines no allowed set of status values.
     */
    String status;
    String created_at;
    String updated_at;

    /**
     * Parameters are stored by position with no null or format checks, with method_name first and
     * updated_at last.
     */
    public ManualPaymentMethodsInstance(String method_name, String img_link, String credential, String instruction, String status, String created_at, String updated_at) {
        this.method_name = method_name;
        this.img_link = img_link;
        this.credential = credential;
        this.instruction = instruction;
        this.status = status;
        this.created_at = created_at;
        this.updated_at = updated_at;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getCredential() {
        return credential;
    }

    public String getImg_link() {
        return img_link;
    }

    public String getInstruction() {
        return instruction;
    }

    public String getMethod_name() {
        return method_name;
    }

    public String getStatus() {
        return status;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setCredential(String credential) {
        this.credential = credential;
    }

    public void setImg_link(String img_link) {
        this.img_link = img_link;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    public void setMethod_name(String method_name) {
        this.method_name = method_name;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }
}
