/*
 * Holds the state shared by one list sync: the context, user, list, ad items and thumbnail size.
 * It also holds completionTracker, which gates starting the image upload service. loadImage feeds
 * item images through Glide into ItemImageTarget.
 */
package com.ixlenor.listok.utils.listsync;

import android.content.Context;
import android.util.Log;

import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

import com.bumptech.glide.Glide;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.model.Unit;
import com.ixlenor.listok.model.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;

public final class ListSyncManager {

    /**
     * Each subscription counts one item; the subscription that reaches the
     * number of items is completed.
     */
    public io.reactivex.Completable completionTracker =
            io.reactivex.Completable.create(new CompletableOnSubscribe() {
                // count belongs to the single CompletableOnSubscribe, so every subscription shares
                // it. With 3 items only the third subscriber gets onComplete, and earlier or later
                // ones receive no terminal event; items.size() is read again at each subscription.
                int count = 0;

                @Override
                public final void subscribe(CompletableEmitter emitter) {
                    count++;
                    if (count == items.size()) {
                        emitter.onComplete();
                    }
                }
            });

    Context context;
    boolean isShared;
    ArrayList<com.veldarix.android.sdk.core.item.AdItem> items;
    UserProfile user;
    UserList userList;
    String userId;
    final int thumbSize;

    /** Data read from the database for the list: its unit, stored items and members. */
    final class ListSnapshot {
        Unit unit;
        ArrayList<Product> items;
        HashMap<String, UserProfile> sharedWith;
    }

    /**
     * @param context - context instance
     * @param items   - ad shop items
     */
    public ListSyncManager(Context context, boolean isShared, ArrayList<com.veldarix.android.sdk.core.item.AdItem> items,
                           UserList list, UserProfile user, String userId) {
        this.context = context;
        this.isShared = isShared;
        this.items = items;
        this.userList = list;
        this.userId = userId;
        this.user = user;

        final float density = context.getResources().getDisplayMetrics().density;
        // Converts 360 density-independent pixels to physical pixels, truncated: a density of 1.5
        // gives 540.
        thumbSize = (int) (360 * density);
    }

    public final void loadImage(String url, String key) {
        Log.d("mylog", url);

        // The target asks Glide for a 200 by 200 bitmap and saves the result under key.
        Glide.with(context).load(url).asBitmap().dontAnimate().into(new ItemImageTarget(this, key));
    }
}
