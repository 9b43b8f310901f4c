/*
 * Entry point of the sync chain: subscribing runs SnapshotFetcher's queries, and ListSyncHandler
 * turns their snapshots into a map of database updates emitted to this subscriber's emitter.
 */
package com.ixlenor.listok.utils.listsync;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;


import java.util.HashMap;

public final class ListSyncStarter implements ObservableOnSubscribe<HashMap<String, Object>> {

  final ListSyncManager manager;

  public ListSyncStarter(ListSyncManager manager) {
    this.manager = manager;
  }

  @Override
  public void subscribe(final ObservableEmitter<HashMap<String, Object>> emitter) {
    Observable.create(new SnapshotFetcher(manager, manager.userId, manager.userList))
        .subscribe(new ListSyncHandler(this, emitter));
  }
}
