package com.ixlenor.listok.utils.listsync;

import io.reactivex.ObservableOnSubscribe;

import com.google.firebase.database.FirebaseDatabase;
import com.ixlenor.listok.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Looks up each ad item under userItems/userId/lang, keyed by encodeKey of its capitalised name,
 * with one ItemSyncListener per lookup.
 */
final class ItemSyncSubscriber implements ObservableOnSubscribe<HashMap<String, Object>> {

  final ListSyncHandler handler;
  final FirebaseDatabase root;
  final ListSyncManager.ListSnapshot snapshot;
  final HashMap updates;
  final ArrayList syncedItems;

  ItemSyncSubscriber(ListSyncHandler handler, FirebaseDatabase root,
                     ListSyncManager.ListSnapshot snapshot, HashMap updates, ArrayList syncedItems) {
    this.handler = handler;
    this.root = root;
    this.snapshot = snapshot;
    this.updates = updates;
    this.syncedItems = syncedItems;
  }

  @Override
  public void subscribe(io.reactivex.ObservableEmitter<HashMap<String, Object>> emitter) {
    for (com.veldarix.android.sdk.core.item.AdItem item : handler.starter.manager.items) {

      String itemName = item.name;
      // Items with an empty name get no lookup; their emission carries the updates unchanged, so
      // every item is counted.
      if (!itemName.equals("")) {
        String capitalizedName = AppUtils.capitalizeFirst(itemName);
        String key = AppUtils.encodeKey(capitalizedName);
        root.getReference("userItems").child(handler.starter.manager.userId)
            .child(handler.starter.manager.userList.getLang()).child(key)
            .addListenerForSingleValueEvent(new ItemSyncListener(this, item, key, capitalizedName, emitter));
      } else {
        emitter.onNext(updates);
      }
    }
  }
}
