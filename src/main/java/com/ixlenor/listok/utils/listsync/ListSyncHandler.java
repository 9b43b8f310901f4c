package com.ixlenor.listok.utils.listsync;

import b.b.e.b_2;
import b.b.g;

import com.ixlenor.listok.App;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

final class ListSyncHandler extends b_2 {

  final ListSyncStarter starter;
  final g emitter;
  int count = 0;

  ListSyncHandler(ListSyncStarter manager, g emitter) {
    this.starter = manager;
    this.emitter = emitter;
  }

  /**
   * SnapshotFetcher emits the same snapshot once per finished read; this method counts those
   * emissions.
   */
  @Override
  public void a(Object o) {
    final ListSyncManager.ListSnapshot x = (ListSyncManager.ListSnapshot) o;
    count++;
    int expectCount;
    // Offline, only two emissions are waited for; online, all three reads must finish.
    if (!AppUtils.isNetworkAvailable(starter.manager.context)) {
      expectCount = 2;
    } else {
      expectCount = 3;
    }

    // Only the emission that makes count equal expectCount starts the item sync. Later emissions
    // never match again.
    if (count == expectCount) {
      c();
      com.google.firebase.database.g root = com.google.firebase.database.g.a(App.database);
      final HashMap updates = new HashMap<String, Object>();
      final ArrayList<Product> syncedItems = new ArrayList<>();

      // collect the writes for every item, then update the list counters
      b.b.f_2.a(new ItemSyncSubscriber(this, root, x, updates, syncedItems))
          .a(new SyncCompletionCallback(this, x, syncedItems));
    }
  }

  @Override
  public void a() {
    c();
  }

  @Override
  public void b() {
    c();
  }
}
