package com.ixlenor.listok.utils.listsync;

import b.b.f_2;
import b.b.g;
import b.b.h;

import com.ixlenor.listok.model.ShoppingList2;

import java.util.HashMap;

/**
 * Fetches the list snapshot and passes the caller's emitter on to ListSyncHandler. The combined
 * updates map is finally emitted through that emitter.
 */
public final class ListSyncStarter implements h<HashMap<String, Object>> {

  final ListSyncManager manager;

  public ListSyncStarter(ListSyncManager os) {
    this.manager = os;
  }

  @Override
  public void a(final g<HashMap<String, Object>> emitter) {
    ListSyncManager mgr = manager;
    ShoppingList2 userList = mgr.userList;
    String userId = mgr.userId;

    f_2.a(new SnapshotFetcher(mgr, userId, userList))
        .a(new ListSyncHandler(this, emitter));
  }
}
