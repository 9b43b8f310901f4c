package com.ixlenor.listok.ui.activity_active_list;

import android.os.Handler;

import com.google.firebase.database.a_2;
import com.google.firebase.database.b_2;
import com.google.firebase.database.c;
import com.google.firebase.database.k;
import com.google.firebase.database.o;
import com.ixlenor.listok.model.Category;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.utils.list_view_loader.ImageLoader;
import com.ixlenor.listok.utils.list_view_loader.ItemAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Mirrors one list's items in order, its categories by key and the user profile, and collapses
 * each burst of changes into a single Callback.onDataChanged call.
 */
public class ActiveListSync {
    public HashMap<String, Category> productsByKey;
    public UserProfile user;
    Product item;
    Category listEntry;
    private k itemsRef;
    private k productsRef;
    private k usersRef;
    ArrayList<Product> items;
    protected ItemAdapter loader;

    /**
     * The no-argument Handler binds to the looper of the constructing thread, so this object must
     * be built on a thread that has one.
     */
    public Handler handler = new Handler();
    public Callback callback;
    public int delay = 300;
    /**
     * Only valueListener sets this. Item and category changes schedule no refresh until the first
     * user update arrives, and that update then schedules one refresh covering all of them.
     */
    public boolean ready = false;

    public ActiveListSync(k itemsRef, k productsRef, k usersRef, ItemAdapter loader){
        this.itemsRef = itemsRef;
        this.productsRef = productsRef;
        this.usersRef = usersRef;
        productsByKey = new HashMap<>();
        items = new ArrayList<>();
        this.itemsRef.a(childListener);
        this.productsRef.a(categoryListener);
        this.usersRef.a(valueListener);

        this.loader = loader;
    }

    /**
     * Without an ItemAdapter, loader stays null and changed items get no image reload.
     */
    public ActiveListSync(k itemsRef, k productsRef, k usersRef){
        this.itemsRef = itemsRef;
        this.productsRef = productsRef;
        this.usersRef = usersRef;
        productsByKey = new HashMap<>();
        items = new ArrayList<>();
        this.itemsRef.a(childListener);
        this.productsRef.a(categoryListener);
        this.usersRef.a(valueListener);
    }

    /**
     * Returns a copy so callers can iterate while listener callbacks keep changing items.
     */
    final public ArrayList<Product> getItems() {
        ArrayList<Product> list = new ArrayList<>();
        list.addAll(items);
        return list;
    }

    /**
     * Don't call getItems or getProduct after this, because both collections are null. A
     * RefreshTask that is still pending runs without effect because callback is null.
     */
    public void release(){
        items = null;
        productsByKey = null;
        callback = null;
        item = null;
        listEntry = null;

        itemsRef.b(childListener);
        productsRef.b(categoryListener);
        usersRef.c(valueListener);
    }

    final public Category getProduct(String key){
        return productsByKey.get(key);
    }

    o valueListener = new  o() {
        @Override
        public void a(b_2 dataSnapshot) {
            ready = true;
            user = null;
            user = dataSnapshot.a(UserProfile.class);

            // Cancelling every pending post before posting again means only one refresh runs,
            // delay ms after the last event.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new RefreshTask(), delay);
        }

        @Override
        public void a(c databaseError) {

        }
    };

    a_2 childListener = new a_2() {
        @Override
        public void a(b_2 dataSnapshot, String s) {
            // s is the key of the preceding sibling, and null means the front. With keys [A, B, C]
            // and s = "B", pos is 2, between B and C.
            int pos = 0;
            if(s != null) pos = keyIndex(ActiveListSync.this, s) + 1;

            item = dataSnapshot.a(Product.class);
            item.key = dataSnapshot.a.c();
            items.add(pos, item);

            if (ready) {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new RefreshTask(), delay);
            }
        }

        @Override
        public void b(b_2 dataSnapshot, String s) {
            // The removal has to come before addPos is computed, because it shifts later indices.
            // Moving A after C in [A, B, C]: removing index 0 gives [B, C], then addPos = 1 + 1 =
            // 2, giving [B, C, A].
            int removePos = keyIndex(ActiveListSync.this, dataSnapshot.a.c());
            item = dataSnapshot.a(Product.class);
            item.key = dataSnapshot.a.c();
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
        public void a(b_2 dataSnapshot) {
            int pos = keyIndex(ActiveListSync.this, dataSnapshot.a.c());
            item = dataSnapshot.a(Product.class);
            item.key = dataSnapshot.a.c();

            if(loader != null && user != null) {
                // reload the changed item's image in the background
                ImageLoader imageLoader = loader.loader;
                ImageLoader.ImageRequest request = imageLoader.new ImageRequest(user.getEmail(), user.getLang(), item.key, item.isBought());
                imageLoader.executorService.submit(imageLoader.new LoadTask(request));
            }
            items.set(pos, item);

            if (ready) {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new RefreshTask(), delay);
            }
        }

        @Override
        public void b(b_2 dataSnapshot) {
            int removePos = keyIndex(ActiveListSync.this, dataSnapshot.a.c());
            items.remove(removePos);

            if (ready) {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new RefreshTask(), delay);
            }
        }
    };

    a_2 categoryListener = new a_2() {
        @Override
        public void a(b_2 dataSnapshot, String s) {
            listEntry = dataSnapshot.a(Category.class);
            listEntry.key = dataSnapshot.a.c();
            productsByKey.put(listEntry.key, listEntry);

            if (ready) {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new RefreshTask(), delay);
            }
        }

        @Override
        public void a(b_2 dataSnapshot) {
            listEntry = dataSnapshot.a(Category.class);
            listEntry.key = dataSnapshot.a.c();
            productsByKey.put(listEntry.key, listEntry);

            if (ready) {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new RefreshTask(), delay);
            }
        }

        @Override
        public void b(b_2 dataSnapshot) {
            productsByKey.remove(dataSnapshot.a.c());
        }

        // Order is ignored because productsByKey is an unordered map.
        @Override
        public void b(b_2 dataSnapshot, String s) {

        }
    };

    /**
     * Linear scan that returns the first match, or throws IllegalArgumentException when no item
     * has key s. Every item gets its key before it is added.
     */
    static int keyIndex(ActiveListSync processor, String s) {
        int index = 0;
        for (Product i : processor.items) {
            if (i.key.equals(s)) {
                return index;
            }
            index++;
        }
        throw new IllegalArgumentException("Key not found");
    }

    final public class RefreshTask implements Runnable {
        public void run() {
            // Restores 300 after a zero delay set for one immediate refresh, so later refreshes
            // wait 300 ms again.
            delay = 300;
            notifyCallback();
        }
    }
    final public void notifyCallback() {
        if (callback != null) callback.onDataChanged();
    }

    public interface Callback {
        void onDataChanged();
    }
}
