/*
 * Holds one chat entry as public, mutable fields: role, text, creation time in milliseconds and a
 * pending flag, which both constructors set from the current clock and a default of false unless
 * one is given.
 */
package com.obdelix.lionvpn.models;

public class ChatMessage {
    public String role;
    public String content;
    public long timestamp;
    public boolean pending;

    public ChatMessage(String role, String content) {
        this.role = role;
        this.content = content;
        this.timestamp = System.currentTimeMillis();
        this.pending = false;
    }

    public ChatMessage(String role, String content, boolean pending) {
        this.role = role;
        this.content = content;
        this.timestamp = System.currentTimeMillis();
        this.pending = pending;
    }

    // Static factory method for thinking message
    public static ChatMessage createThinking() {
        // Placeholder marked pending; setContent and setPending(false) can later turn it into a
        // finished reply.
        return new ChatMessage("assistant", "Thinking...", true);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getRole() {
        return role;
    }

    public String getContent() {
        return content;
    }

    public boolean isUser() {
        // A null role gives false, not an exception; the match is case-sensitive.
        return "user".equals(role);
    }

    public void setContent(String content) {
        this.content = content;
    }
}
