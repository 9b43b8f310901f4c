package com.ixlenor.listok.ui.activity_chat;

import com.ixlenor.listok.model.UserProfile;

/**
 * One chat row: the message with its sender's profile and formatted date. viewType is 0 for the
 * user's own messages and 1 for everyone else's.
 */
public final class MessageItem {
    public String key;
    public String email;
    public boolean notSeen;
    public String name;
    public String text;
    public UserProfile profile;
    public String date;
    public int viewType;

    public MessageItem(String key, String email, boolean notSeen, String name, String text, UserProfile profile,
                       String date, int viewType) {
        this.key = key;
        this.email = email;
        this.notSeen = notSeen;
        this.name = name;
        this.text = text;
        this.profile = profile;
        this.date = date;
        this.viewType = viewType;
    }
}
