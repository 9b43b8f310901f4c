/*
 * Waits for ItemSyncSubscriber to emit once per ad item, then adds the list's goods counter, a
 * completed/total string, to the updates map and emits the map to the outer ListSyncStarter
 * emitter. For a list that is not shared, the total counts the ad items plus the stored products
 * not among the synced ones, and bought stored products count as completed. A shared list always
 * gets 0 over the number of ad items and also writes the user's profile under sharedWith.
 */
package com.ixlenor.listok.utils.listsync;

import io.reactivex.observers.DisposableObserver;

import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

final class SyncCompletionCallback extends DisposableObserver {

  final ListSyncHandler handler;
  final ListSyncManager.ListSnapshot snapshot;
  final ArrayList syncedItems;
  int count = 0;

  SyncCompletionCallback(ListSyncHandler handler, ListSyncManager.ListSnapshot snapshot, ArrayList syncedItems) {
    this.handler = handler;
    this.snapshot = snapshot;
    this.syncedItems = syncedItems;
  }

  @Override
  public void onNext(Object o) {
    HashMap updates = (HashMap) o;
    count++;
    // Every emission carries the same updates map, so acting on the last one sees all writes. With
    // no ad items nothing is emitted, and nothing reaches handler.emitter.
    if (count == handler.starter.manager.items.size()) {
      dispose();
      String goodsNumber;

      if (!handler.starter.manager.isShared) {
        if (snapshot.items != null) {
          int totalSize = handler.starter.manager.items.size();
          int completedSize = 0;
          boolean valid;

          // Example: 3 ad items and 5 stored products, 2 of which match synced items through
          // contains. totalSize is 3 + 3 = 6, and if 1 of those 3 is bought, goodsNumber is "1/6".
          for (Product prod : snapshot.items) {
            valid = !syncedItems.contains(prod);

            if (valid) {
              totalSize++;

              if (prod.isBought()) {
                completedSize++;
              }
            }
          }

          goodsNumber = completedSize + "/" + totalSize;

          // With members present, AppUtils.putUserListEntries is given them, the list path and
          // goodsNumber to add to updates; otherwise this user's list card is rewritten in full
          // with the new value.
          if (snapshot.sharedWith != null) {
            AppUtils.putUserListEntries(snapshot.sharedWith,
                handler.starter.manager.userList.getShop(),
                handler.starter.manager.userList.key,
                handler.starter.manager.userId,
                updates, "goodsNumber", goodsNumber);
          } else {
            handler.starter.manager.userList.setGoodsNumber(goodsNumber);
            updates.put("userLists/" +
                handler.starter.manager.userId + "/" + handler.starter.manager.userList.getShop() +
                "/" + handler.starter.manager.userList.key, handler.starter.manager.userList.toMap());
          }

          handler.emitter.onNext(updates);
        } else {
          // There are no stored products: 4 ad items, for example, give "0/4".
          goodsNumber = "0/" + handler.starter.manager.items.size();

          if (snapshot.sharedWith != null) {
            AppUtils.putUserListEntries(snapshot.sharedWith,
                handler.starter.manager.userList.getShop(),
                handler.starter.manager.userList.key,
                handler.starter.manager.userId,
                updates, "goodsNumber", goodsNumber);
          } else {
            handler.starter.manager.userList.setGoodsNumber(goodsNumber);
            updates.put("userLists/" +
                handler.starter.manager.userId + "/" + handler.starter.manager.userList.getShop() +
                "/" + handler.starter.manager.userList.key, handler.starter.manager.userList.toMap());
          }
          handler.emitter.onNext(updates);
        }
      } else {
        // update shared card
        goodsNumber = "0/" + handler.starter.manager.items.size();
        handler.starter.manager.userList.setGoodsNumber(goodsNumber);
        updates.put("userLists/" + handler.starter.manager.userId +
            "/" + handler.starter.manager.userList.getShop() + "/" + handler.starter.manager.userList.key,
            handler.starter.manager.userList.toMap());
        // Adds the user's own profile as a member of the shared list.
        updates.put("sharedWith/" + handler.starter.manager.userId +
            "/" + handler.starter.manager.userList.getShop() + "/" + handler.starter.manager.userList.key +
            "/" + handler.starter.manager.userId, handler.starter.manager.user.toMap());

        handler.emitter.onNext(updates);
      }
    }
  }

  @Override
  public void onError(Throwable e) {
    dispose();
    // The original error is replaced by a generic one.
    handler.emitter.onError(new Throwable("error"));
  }

  @Override
  public void onComplete() {
    dispose();
  }
}
