package com.ixlenor.listok.utils.listsync;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import com.google.firebase.database.b_2;
import com.google.firebase.database.c;
import com.google.firebase.database.o;
import com.ixlenor.listok.App;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.model.ShoppingList2;
import com.ixlenor.listok.model.Unit;
import com.ixlenor.listok.model.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Runs three independent database reads and emits the same ListSnapshot after each one returns. A
 * subscriber therefore sees up to three emissions of one object, filled in the order the reads
 * arrive.
 */
final class SnapshotFetcher implements ObservableOnSubscribe<ListSyncManager.ListSnapshot> {

  final ListSyncManager manager;
  final String userId;
  final ShoppingList2 userList;

  SnapshotFetcher(ListSyncManager mgr, String userId,
                  ShoppingList2 userList) {
    this.manager = mgr;
    this.userId = userId;
    this.userList = userList;
  }

  @Override
  public final void subscribe(final ObservableEmitter<ListSyncManager.ListSnapshot> emitter) {
    // This is one shared instance; each of the three listeners fills a different field of it.
    final ListSyncManager.ListSnapshot snapshot = manager.new ListSnapshot();
    com.google.firebase.database.g root = com.google.firebase.database.g.a(App.database);

    root.a("userUnits").a(userId).a(userList.getLang())
        .d("name").a(1).b(new o() {
      @Override
      public void a(b_2 dataSnapshot) {
        if (dataSnapshot.a()) {
          Iterable<b_2> children = dataSnapshot.e();
          // Only the first child is deserialized.
          snapshot.unit = children.iterator().next().a(Unit.class);
        }

        emitter.onNext(snapshot);
      }

      @Override
      public void a(c databaseError) {
        emitter.onError(new Throwable("error"));
      }
    });

    root.a("listItems").a(userId).a(userList.getShop())
        .a(userList.key).b(new o() {
      @Override
      public void a(b_2 dataSnapshot) {
        ArrayList<Product> items = new ArrayList<>();

        // If the node is absent, snapshot.items stays null rather than empty.
        // SyncCompletionCallback treats null as a list with no stored products.
        if (dataSnapshot.a()) {
          b_2 ds;
          Product product;

          for (final Iterator i = dataSnapshot.e().iterator(); i.hasNext(); ) {
            ds = (b_2)i.next();
            product = ds.a(Product.class);
            // The key is set after deserialization, from the same child value that keys the
            // sharedWith map below.
            product.key = ds.a.c();
            items.add(product);
          }

          snapshot.items = items;
        }

        emitter.onNext(snapshot);
      }

      @Override
      public void a(c databaseError) {
        emitter.onError(new Throwable("error"));
      }
    });

    root.a("sharedWith").a(userId).a(userList.getShop())
        .a(userList.key).b(new o() {
      @Override
      public void a(b_2 dataSnapshot) {
        // If the node is absent, sharedWith stays null. SyncCompletionCallback then rewrites only
        // the owner's userLists entry instead of per-member entries.
        if (dataSnapshot.a()) {
          HashMap<String, UserProfile> sWith = new HashMap<>();

          for (final Iterator i = dataSnapshot.e().iterator(); i.hasNext(); ) {
            b_2 ds = (b_2)i.next();
            sWith.put(ds.a.c(), ds.a(UserProfile.class));
          }

          snapshot.sharedWith = sWith;
        }

        emitter.onNext(snapshot);
      }

      @Override
      public void a(c databaseError) {
        emitter.onError(new Throwable("error"));
      }
    });
  }
}
