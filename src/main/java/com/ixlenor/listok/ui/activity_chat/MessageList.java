/*
 * Keeps a local copy of a chat node's messages in query order, placing each child after the
 * previous-sibling key that Firebase passes with the event. Every change removes any pending
 * callback from the handler and posts a new NotifyRunnable, so a burst of events ends in one
 * onChanged call. Additions post with no delay and other changes post after debounceDelay. Child
 * events notify only once users has been set; setUsers itself always notifies. The owning screen
 * clears the fields and removes childListener when it stops.
 */
package com.ixlenor.listok.ui.activity_chat;

import android.os.Handler;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.ixlenor.listok.model.ChatMessage;
import com.ixlenor.listok.model.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;

public final class MessageList {

    Query query;
    HashMap<String, UserProfile> users;
    ArrayList<ChatMessage> messages;
    OnChangeListener listener;
    /**
     * new Handler() binds to the looper of the thread that builds this object; ChatActivity builds
     * it in onStart on the main thread.
     */
    Handler handler = new Handler();
    int debounceDelay = 300; // in ms
    /**
     * The most recently parsed message, overwritten by each add, change or move.
     */
    ChatMessage currentMessage;
    ChildEventListener childListener = new ChildEventListener() {
        // A null prevKey means the child goes first. For example, with [a, b] and prevKey "a", the
        // new message is inserted at index 1, giving [a, new, b].
        public void onChildAdded(DataSnapshot dataSnapshot, String prevKey) {
            int nextIndex = 0;
            if (prevKey != null) {
                int prevIndex = -1;
                int index = 0;
                for (ChatMessage message : messages) {
                    if (message.key.equals(prevKey)) {
                        prevIndex = index;
                        break;
                    }
                    ++index;
                }
                // Throws if the sibling Firebase named is absent from the local list.
                if (prevIndex < 0) throw new IllegalArgumentException("Key not found");
                nextIndex = prevIndex + 1;
            }
            currentMessage = dataSnapshot.getValue(ChatMessage.class);
            currentMessage.key = dataSnapshot.getRef().getKey();
            messages.add(nextIndex, currentMessage);
        // notify Changed
            if (users != null) {
                handler.removeCallbacksAndMessages(null);
                // A zero delay still queues the call instead of running it at once, so the next
                // event replaces it if it arrives before the call runs.
                handler.postDelayed(new NotifyRunnable(), 0);
            }
        }

        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
            int index = 0;
            int currIndex = -1;
            for (ChatMessage message : messages) {
                // Linear search by key; there is no index map, so each event costs O(n) over the
                // list.
                if (message.key.equals(dataSnapshot.getRef().getKey())) {
                    currIndex = index;
                    break;
                }
                ++index;
            }

            if (currIndex < 0) throw new IllegalArgumentException("Key not found");

            currentMessage = dataSnapshot.getValue(ChatMessage.class);
            currentMessage.key = dataSnapshot.getRef().getKey();

            messages.set(currIndex, currentMessage);
        // notify Changed
            if (users != null) {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new NotifyRunnable(), debounceDelay);
            }
        }

        // The moved message is removed first, and prevKey is then looked up in the shortened list,
        // so the insert index is counted without it.
        public void onChildMoved(DataSnapshot dataSnapshot, String prevKey) {
            int index = 0;
            int currIndex = -1;
            for (ChatMessage message : messages) {
                if (message.key.equals(dataSnapshot.getRef().getKey())) {
                    currIndex = index;
                    break;
                }
                ++index;
            }

            if (currIndex < 0) throw new IllegalArgumentException("Key not found");

            currentMessage = dataSnapshot.getValue(ChatMessage.class);
            currentMessage.key = dataSnapshot.getRef().getKey();
            messages.remove(currIndex);

            int nextIndex = 0;
            if (prevKey != null) {
                int prevIndex = -1;
                index = 0;
                for (ChatMessage message : messages) {
                    if (message.key.equals(prevKey)) {
                        prevIndex = index;
                        break;
                    }
                    ++index;
                }
                if (prevIndex < 0) throw new IllegalArgumentException("Key not found");
                nextIndex = prevIndex + 1;
            }
            messages.add(nextIndex, currentMessage);
        // notify Changed
            if (users != null) {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new NotifyRunnable(), debounceDelay);
            }
        }

        public void onChildRemoved(DataSnapshot dataSnapshot) {
            int index = 0;
            int currIndex = -1;
            for (ChatMessage message : messages) {
                if (message.key.equals(dataSnapshot.getRef().getKey())) {
                    currIndex = index;
                    break;
                }
                ++index;
            }

            if (currIndex < 0) throw new IllegalArgumentException("Key not found");
            // Removals leave currentMessage unchanged.
            messages.remove(currIndex);
        // notify Changed
            if (users != null) {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new NotifyRunnable(), debounceDelay);
            }
        }

        public void onCancelled(DatabaseError error) {
        }
    };

    public MessageList(Query ref) {
        query = ref;
        messages = new ArrayList<>();
        query.addChildEventListener(childListener);
    }

    public final ChatMessage getMessage(int index) {
        return messages.get(index);
    }

    /**
     * Takes a copy, so later changes to the caller's map are seen only at the next setUsers call.
     * The first call is what starts notifications for child events.
     */
    public final void setUsers(HashMap<String, UserProfile> mapUsers) {
        users = new HashMap<>();
        users.putAll(mapUsers);

        // NotifyChanged
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new NotifyRunnable(), debounceDelay);
    }

    /**
     * Does nothing when listener is null, which is how callbacks still queued after the screen
     * stops are dropped.
     */
    protected final void notifyChanged() {
        if (listener != null) {
            listener.onChanged();
        }
    }

    public interface OnChangeListener {
        void onChanged();
    }

    final class NotifyRunnable implements Runnable {
        public void run() {
            notifyChanged();
        }
    }
}
