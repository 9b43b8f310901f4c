/*
 * Receives the ListSnapshot each time one of SnapshotFetcher's queries finishes and, at the
 * expected count, starts the per-item sync. Its emitter is the outer one from ListSyncStarter: it
 * gets errors from here and the final updates from SyncCompletionCallback.
 */
package com.ixlenor.listok.utils.listsync;

import io.reactivex.ObservableEmitter;
import io.reactivex.observers.DisposableObserver;

import com.ixlenor.listok.App;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

final class ListSyncHandler extends DisposableObserver<ListSyncManager.ListSnapshot> {

  final ListSyncStarter starter;
  final ObservableEmitter emitter;
  int count = 0;

  ListSyncHandler(ListSyncStarter starter, ObservableEmitter emitter) {
    this.starter = starter;
    this.emitter = emitter;
  }

  @Override
  public void onNext(final ListSyncManager.ListSnapshot snapshot) {
    // The same snapshot object arrives once per finished query. With a network the third arrival
    // is used, without one the second, and the network check is repeated on each call.
    count++;
    int expectCount;
    if (!AppUtils.isNetworkAvailable(starter.manager.context)) {
      expectCount = 2;
    } else {
      expectCount = 3;
    }

    if (count == expectCount) {
      // Disposing here drops any later snapshot emissions, so the per-item sync starts only once.
      dispose();
      com.google.firebase.database.FirebaseDatabase root = com.google.firebase.database.FirebaseDatabase.getInstance(App.database);
      final HashMap updates = new HashMap<String, Object>();
      final ArrayList<Product> syncedItems = new ArrayList<>();

      // collect the writes for every item, then update the list counters
      io.reactivex.Observable.create(new ItemSyncSubscriber(this, root, snapshot, updates, syncedItems))
          .subscribe(new SyncCompletionCallback(this, snapshot, syncedItems));
    }
  }

  @Override
  public void onError(Throwable e) {
    dispose();
    emitter.onError(e);
  }

  @Override
  public void onComplete() {
    dispose();
  }
}
