/*
 * Chat message record stored in Firebase: sender email and name, text, send-time and seen maps,
 * and a notSeen flag. Firebase reads it through the no-argument constructor and getters, and toMap
 * produces the six stored fields for writing. The key is kept outside toMap.
 */
package com.ixlenor.listok.model;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

public class ChatMessage {
    String name;
    String text;
    String email;
    /**
     * Map values go to the database as given, so they can carry nested or server-side values.
     */
    private HashMap<String, Object> seen;
    private HashMap<String, Object> tsSend;
    /**
     * Stored as its own field alongside the seen map and written by toMap.
     */
    boolean notSeen;
    public String key;

    @SuppressWarnings("UnusedDeclaration")
    public ChatMessage() {
    }

    public ChatMessage(String email, String name, String text, HashMap<String, Object> tsSend,
                       HashMap<String, Object> seen, boolean notSeen) {
        this.email = email;
        this.name = name;
        this.text = text;
        this.tsSend = tsSend;
        this.seen = seen;
        this.notSeen = notSeen;
    }

    /**
     * Excluded so Firebase does not serialize the map itself as a property; key is left out of the
     * result.
     */
    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("name", name);
        result.put("email", email);
        result.put("text", text);
        result.put("tsSend", tsSend);
        result.put("seen", seen);
        result.put("notSeen", notSeen);
        return result;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public HashMap<String, Object> getTsSend() {
        return tsSend;
    }

    public HashMap<String, Object> getSeen() {
        return seen;
    }

    public boolean isNotSeen() {
        return notSeen;
    }

}
