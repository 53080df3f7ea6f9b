/*
 * Carries one manual payment option as six public fields, set together by the constructor and read
 * back through one getter per field; no value is copied, trimmed or checked, so a null or empty
 * value reaches readers as given.
 */
package com.obdelix.lionvpn.models;

/**
 * A manual payment option. days is stored as given, and nothing here checks that credential or
 * instruction are present.
 */
public class ManualGateway {
    public String id;
    public String name;
    public String imageLink;
    public String credential;
    public String instruction;
    public int days;

    public ManualGateway(String id, String name, String imageLink,
                         String credential, String instruction, int days) {
        this.id = id;
        this.name = name;
        this.imageLink = imageLink;
        this.credential = credential;
        this.instruction = instruction;
        this.days = days;
    }

    public String getImageLink() {
        return imageLink;
    }

    public String getInstruction() {
        return instruction;
    }

    public String getCredential() {
        return credential;
    }

    public String getName() {
        return name;
    }

    public int getDays() {
        return days;
    }

    public String getId() {
        return id;
    }
}
