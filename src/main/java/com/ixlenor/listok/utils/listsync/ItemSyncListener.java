/*
 * Handles the single lookup of one ad item under userItems and adds that item's writes to the
 * shared updates map. An item already stored keeps its favourite flag, category, unit and per-shop
 * prices. A new one gets defaults and either an image download or a direct completionTracker
 * subscription. The rebuilt Product is written to both the current list's listItems path and the
 * userItems path, recorded in syncedItems, and the whole updates map is emitted once per lookup.
 */
package com.ixlenor.listok.utils.listsync;

import io.reactivex.ObservableEmitter;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.ixlenor.listok.model.Product;

import java.util.HashMap;
import java.util.Map;

final class ItemSyncListener implements ValueEventListener {

  final ItemSyncSubscriber subscriber;
  final com.veldarix.android.sdk.core.item.AdItem item;
  final String key;
  final String capitalizedName;
  final ObservableEmitter emitter;

  ItemSyncListener(ItemSyncSubscriber subscriber, com.veldarix.android.sdk.core.item.AdItem item, String key,
                   String capitalizedName, ObservableEmitter emitter) {
    this.subscriber = subscriber;
    this.item = item;
    this.key = key;
    this.capitalizedName = capitalizedName;
    this.emitter = emitter;
  }

  @Override
  public void onDataChange(DataSnapshot dataSnapshot) {
    Map listItemMap;
    Map userItemMap;
    // snapshot.unit must be set, because this default is read before the existence check; for a
    // stored item, the item's own unit replaces it.
    String unitStr = subscriber.snapshot.unit.getName();
    HashMap<String, Double> pMap;
    HashMap<String, Integer> pTMap;
    double itemPrice;
    int itemPriceType;
    String catId;
    boolean isFav;

    if (dataSnapshot.exists()) {
      Product uiProd = dataSnapshot.getValue(Product.class);
      isFav = uiProd.isFavorite();
      catId = uiProd.getCatId();
      unitStr = uiProd.getUnit();
      pMap = uiProd.getpMap();

      // A missing price or price-type entry for this shop defaults to 0, so the unboxing into
      // itemPrice and itemPriceType below cannot hit null.
      if (pMap == null) {
        pMap = new HashMap<>();
        pMap.put(subscriber.handler.starter.manager.userList.getShop(), 0d);
      } else if (pMap.get(subscriber.handler.starter.manager.userList.getShop()) == null) {
        pMap.put(subscriber.handler.starter.manager.userList.getShop(), 0d);
      }

      pTMap = uiProd.getpTMap();

      if (pTMap == null) {
        pTMap = new HashMap<>();
        pTMap.put(subscriber.handler.starter.manager.userList.getShop(), 0);
      } else if (pTMap.get(subscriber.handler.starter.manager.userList.getShop()) == null) {
        pTMap.put(subscriber.handler.starter.manager.userList.getShop(), 0);
      }

      // Both maps now hold an entry for the current shop: a stored pMap of {otherShop: 2.5}
      // becomes {otherShop: 2.5, shop: 0.0}, which gives itemPrice 0.
      itemPrice = pMap.get(subscriber.handler.starter.manager.userList.getShop());
      itemPriceType = pTMap.get(subscriber.handler.starter.manager.userList.getShop());
    } else {
      isFav = false;
      catId = "0";
      itemPrice = 0d;
      itemPriceType = 0;
      pMap = new HashMap<>();
      pMap.put(subscriber.handler.starter.manager.userList.getShop(), 0d);
      pTMap = new HashMap<>();
      pTMap.put(subscriber.handler.starter.manager.userList.getShop(), 0);
      String imgUrl = item.imageUrl;

      // A new item with no image URL subscribes to completionTracker at once; one with a URL
      // subscribes only after ItemImageTarget and ImageSaveTask have saved its image. Stored items
      // do not subscribe at all.
      if (imgUrl == null || imgUrl.equals("")) {
        subscriber.handler.starter.manager.completionTracker.subscribe(new ItemImageUploadCallback(this));
      } else {
        subscriber.handler.starter.manager.loadImage(imgUrl, key);
      }
    }

    Product uiProd = new Product(capitalizedName, "",
        itemPrice, 0d, catId, itemPriceType,
        0d, unitStr, false, subscriber.handler.starter.manager.user.getName(),
        null);

    uiProd.setpMap(pMap);
    uiProd.setpTMap(pTMap);
    uiProd.setFavorite(isFav);
    uiProd.key = key;

    // update listItems & userItems nodes
    listItemMap = uiProd.toMap();

    // add product (to be) written to listItems path
    subscriber.updates.put("listItems/" + subscriber.handler.starter.manager.userId
        + "/" + subscriber.handler.starter.manager.userList.getShop() + "/" + subscriber.handler.starter.manager.userList.key
        + "/" + key, listItemMap);

    userItemMap = uiProd.toUserItemsMap();

    // add product (to be) written to userItems path
    subscriber.updates.put("userItems/" + subscriber.handler.starter.manager.userId + "/"
        + subscriber.handler.starter.manager.userList.getLang() + "/" + key, userItemMap);

    subscriber.syncedItems.add(uiProd);
    // Each emission passes the same updates map instance, holding the writes of every lookup
    // finished so far; SyncCompletionCallback counts these emissions and acts on the last one.
    emitter.onNext(subscriber.updates);
  }

  @Override
  public void onCancelled(DatabaseError databaseError) {
    // tryOnError raises nothing if the emitter is already disposed or terminated; the
    // DatabaseError details are not passed on.
    emitter.tryOnError(new Throwable("cancelled"));
  }
}
