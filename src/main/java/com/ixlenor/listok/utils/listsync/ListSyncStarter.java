package com.ixlenor.listok.utils.listsync;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import com.ixlenor.listok.model.UserList;

import java.util.HashMap;

/**
 * Fetches the list snapshot and passes the caller's emitter on to ListSyncHandler. The combined
 * updates map is finally emitted through that emitter.
 */
public final class ListSyncStarter implements ObservableOnSubscribe<HashMap<String, Object>> {

  final ListSyncManager manager;

  public ListSyncStarter(ListSyncManager os) {
    this.manager = os;
  }

  @Override
  public void subscribe(final ObservableEmitter<HashMap<String, Object>> emitter) {
    ListSyncManager mgr = manager;
    UserList userList = mgr.userList;
    String userId = mgr.userId;

    Observable.create(new SnapshotFetcher(mgr, userId, userList))
        .subscribe(new ListSyncHandler(this, emitter));
  }
}
