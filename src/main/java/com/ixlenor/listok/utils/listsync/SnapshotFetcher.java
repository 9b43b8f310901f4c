/*
 * Fills one ListSnapshot from three single-value database queries started together: the list
 * language's first unit by name, the list's stored items, and the users it is shared with. When a
 * query finishes, it writes its part into the shared snapshot and emits that same object. A
 * subscriber therefore sees three emissions, in whatever order the results arrive, and must count
 * them. Any field whose node does not exist stays null.
 */
package com.ixlenor.listok.utils.listsync;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.ixlenor.listok.App;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.model.Unit;
import com.ixlenor.listok.model.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;

final class SnapshotFetcher implements ObservableOnSubscribe<ListSyncManager.ListSnapshot> {

  final ListSyncManager manager;
  final String userId;
  final UserList userList;

  SnapshotFetcher(ListSyncManager mgr, String userId,
                  UserList userList) {
    this.manager = mgr;
    this.userId = userId;
    this.userList = userList;
  }

  @Override
  public final void subscribe(final ObservableEmitter<ListSyncManager.ListSnapshot> emitter) {
    // ListSnapshot is an inner class of ListSyncManager, so it is created through the manager
    // instance.
    final ListSyncManager.ListSnapshot snapshot = manager.new ListSnapshot();
    com.google.firebase.database.FirebaseDatabase root = com.google.firebase.database.FirebaseDatabase.getInstance(App.database);

    root.getReference("userUnits").child(userId).child(userList.getLang())
        .orderByChild("name").limitToFirst(1).addListenerForSingleValueEvent(new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot dataSnapshot) {
        // With limitToFirst(1), an existing result has exactly one child, which iterator().next()
        // takes.
        if (dataSnapshot.exists()) {
          Iterable<DataSnapshot> children = dataSnapshot.getChildren();
          snapshot.unit = children.iterator().next().getValue(Unit.class);
        }

        emitter.onNext(snapshot);
      }

      @Override
      public void onCancelled(DatabaseError databaseError) {
        // Any cancelled query ends the stream with a generic error; tryOnError does nothing once
        // the emitter is disposed, as it is after ListSyncHandler has taken its snapshot.
        emitter.tryOnError(new Throwable("error"));
      }
    });

    root.getReference("listItems").child(userId).child(userList.getShop())
        .child(userList.key).addListenerForSingleValueEvent(new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot dataSnapshot) {
        ArrayList<Product> items = new ArrayList<>();

        if (dataSnapshot.exists()) {
          for (DataSnapshot ds : dataSnapshot.getChildren()) {
            Product product = ds.getValue(Product.class);
            product.key = ds.getRef().getKey();
            items.add(product);
          }

          // When nothing is stored, snapshot.items stays null rather than empty, and
          // SyncCompletionCallback checks for that.
          snapshot.items = items;
        }

        emitter.onNext(snapshot);
      }

      @Override
      public void onCancelled(DatabaseError databaseError) {
        emitter.tryOnError(new Throwable("error"));
      }
    });

    root.getReference("sharedWith").child(userId).child(userList.getShop())
        .child(userList.key).addListenerForSingleValueEvent(new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot dataSnapshot) {
        if (dataSnapshot.exists()) {
          HashMap<String, UserProfile> sWith = new HashMap<>();

          for (DataSnapshot ds : dataSnapshot.getChildren()) {
            // Keyed by each member's child key, with the stored UserProfile as the value.
            sWith.put(ds.getRef().getKey(), ds.getValue(UserProfile.class));
          }

          snapshot.sharedWith = sWith;
        }

        // Once ListSyncHandler has disposed, emissions from queries that finish later are dropped.
        emitter.onNext(snapshot);
      }

      @Override
      public void onCancelled(DatabaseError databaseError) {
        emitter.tryOnError(new Throwable("error"));
      }
    });
  }
}
