/*
 * Mirrors three database queries in memory: an ordered list of products, a map of categories by
 * key and the current user's profile. Each listener applies its change and, once ready, debounces
 * a refresh by dropping the handler's pending messages and posting a RefreshTask after delay
 * milliseconds, so a burst of events ends in one callback. ready turns true only when the profile
 * first arrives, so earlier item and category events just fill the collections. RefreshTask puts
 * delay back to 300 and calls the callback. release detaches all three listeners and clears state.
 */
package com.ixlenor.listok.ui.activity_active_list;

import android.os.Handler;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.ixlenor.listok.model.Category;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.utils.list_view_loader.ImageLoader;
import com.ixlenor.listok.utils.list_view_loader.ItemAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every field is read and written from listener callbacks and handler tasks, with no locking.
 */
public class ActiveListSync {
    public HashMap<String, Category> categoriesByKey;
    public UserProfile user;
    /**
     * Holds the most recently parsed product; each child event overwrites it.
     */
    Product item;
    Category category;
    private Query itemsRef;
    private Query categoriesRef;
    private Query usersRef;
    ArrayList<Product> items;
    protected ItemAdapter loader;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * this object.
     */
    public Handler handler = new Handler();
    public Callback callback;
    /**
     * Milliseconds before a scheduled refresh runs; anyone may lower it, and each RefreshTask run
     * resets it to 300.
     */
    public int delay = 300;
    /**
     * Stays false until the first profile snapshot, so child events before it queue no refresh.
     */
    public boolean ready = false;

    public ActiveListSync(Query itemsRef, Query categoriesRef, Query usersRef, ItemAdapter loader){
        this.itemsRef = itemsRef;
        this.categoriesRef = categoriesRef;
        this.usersRef = usersRef;
        categoriesByKey = new HashMap<>();
        items = new ArrayList<>();
        this.itemsRef.addChildEventListener(childListener);
        this.categoriesRef.addChildEventListener(categoryListener);
        this.usersRef.addValueEventListener(valueListener);

        this.loader = loader;
    }

    /**
     * Same as the other constructor but leaves loader null, which makes onChildChanged skip the
     * image reload.
     */
    public ActiveListSync(Query itemsRef, Query categoriesRef, Query usersRef){
        this.itemsRef = itemsRef;
        this.categoriesRef = categoriesRef;
        this.usersRef = usersRef;
        categoriesByKey = new HashMap<>();
        items = new ArrayList<>();
        this.itemsRef.addChildEventListener(childListener);
        this.categoriesRef.addChildEventListener(categoryListener);
        this.usersRef.addValueEventListener(valueListener);
    }

    /**
     * Returns a copy, so a caller can iterate while listeners keep mutating the backing list.
     */
    final public ArrayList<Product> getItems() {
        ArrayList<Product> list = new ArrayList<>();
        list.addAll(items);
        return list;
    }

    /**
     * Don't call getItems or getCategory after this, because both collections are null. A
     * RefreshTask that is still pending runs without effect because callback is null.
     */
    public void release(){
        items = null;
        categoriesByKey = null;
        callback = null;
        item = null;
        category = null;

        itemsRef.removeEventListener(childListener);
        categoriesRef.removeEventListener(categoryListener);
        usersRef.removeEventListener(valueListener);
    }

    final public Category getCategory(String key){
        return categoriesByKey.get(key);
    }

    ValueEventListener valueListener = new  ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Set before the post below, so every later item or category event also schedules a
            // refresh.
            ready = true;
            user = dataSnapshot.getValue(UserProfile.class);

            // Unlike the child listeners, this posts without checking ready, so the first profile
            // snapshot always causes a refresh.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new RefreshTask(), delay);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    ChildEventListener childListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            int pos = 0;
            // s is the key of the previous sibling, so the new item goes right after it; null
            // means it is first. With [a, b] and s = "a", pos is 1 and the list becomes [a, new,
            // b].
            if(s != null) pos = keyIndex(ActiveListSync.this, s) + 1;

            item = dataSnapshot.getValue(Product.class);
            item.key = dataSnapshot.getRef().getKey();
            items.add(pos, item);

            if (ready) {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new RefreshTask(), delay);
            }
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            int removePos = keyIndex(ActiveListSync.this, dataSnapshot.getRef().getKey());
            item = dataSnapshot.getValue(Product.class);
            item.key = dataSnapshot.getRef().getKey();
            // The old entry is removed before addPos is found, because indexes after it shift
            // down. With [a, b, c], moving c after a gives removePos 2, then [a, b], addPos 1,
            // then [a, c, b].
            items.remove(removePos);
            int addPos = 0;
            if (s != null) addPos = keyIndex(ActiveListSync.this, s) + 1;
            items.add(addPos, item);

            if (ready) {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new RefreshTask(), delay);
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
            int pos = keyIndex(ActiveListSync.this, dataSnapshot.getRef().getKey());
            item = dataSnapshot.getValue(Product.class);
            item.key = dataSnapshot.getRef().getKey();

            if(loader != null && user != null) {
                // reload the changed item's image in the background
                ImageLoader imageLoader = loader.loader;
                ImageLoader.LoadRequest request = imageLoader.new LoadRequest(user.getEmail(), user.getLang(), item.key, item.isBought());
                imageLoader.executor.submit(imageLoader.new StoreTask(request));
            }
            // Replaces in place, so the item keeps its index and only its contents change.
            items.set(pos, item);

            if (ready) {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new RefreshTask(), delay);
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            int removePos = keyIndex(ActiveListSync.this, dataSnapshot.getRef().getKey());
            items.remove(removePos);

            if (ready) {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new RefreshTask(), delay);
            }
        }

        @Override
        public void onCancelled(DatabaseError error) {
        }
    };

    ChildEventListener categoryListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            category = dataSnapshot.getValue(Category.class);
            category.key = dataSnapshot.getRef().getKey();
            categoriesByKey.put(category.key, category);

            if (ready) {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new RefreshTask(), delay);
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
            category = dataSnapshot.getValue(Category.class);
            category.key = dataSnapshot.getRef().getKey();
            categoriesByKey.put(category.key, category);

            if (ready) {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new RefreshTask(), delay);
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            // No refresh is scheduled here; the map change shows at the next refresh another event
            // triggers.
            categoriesByKey.remove(dataSnapshot.getRef().getKey());
        }

        @Override
        public void onCancelled(DatabaseError error) {
        }

        // Order is ignored because categoriesByKey is an unordered map.
        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }
    };

    /**
     * Linear scan that returns the first match, or throws IllegalArgumentException when no item
     * has the key. Every item gets its key before it is added.
     */
    static int keyIndex(ActiveListSync sync, String key) {
        int index = 0;
        for (Product product : sync.items) {
            if (product.key.equals(key)) {
                return index;
            }
            index++;
        }
        throw new IllegalArgumentException("Key not found");
    }

    final public class RefreshTask implements Runnable {
        public void run() {
            // Restoring 300 means a lowered delay applies to one refresh only.
            delay = 300;
            notifyCallback();
        }
    }
    /**
     * One refresh without the 300 ms wait: it runs from the handler, after the events already
     * queued, such as a collapsing search view clearing itself.
     */
    final public void refresh() {
        handler.removeCallbacksAndMessages(null);
        handler.post(new RefreshTask());
    }

    final public void notifyCallback() {
        if (callback != null) callback.onDataChanged();
    }

    public interface Callback {
        void onDataChanged();
    }
}
