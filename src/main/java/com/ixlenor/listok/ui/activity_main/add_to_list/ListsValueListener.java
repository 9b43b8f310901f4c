/*
 * Replaces the dialog's lists with the result of one read of a shop's lists, giving each list its
 * database key, and refreshes the adapter; a cancelled read leaves them unchanged.
 */
package com.ixlenor.listok.ui.activity_main.add_to_list;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.ixlenor.listok.model.UserList;

final class ListsValueListener implements ValueEventListener {
    final AddToListDialog dialog;

    ListsValueListener(AddToListDialog _dialog){
        dialog = _dialog;
    }

    @Override
    public void onDataChange(DataSnapshot lists) {
        // Clearing first keeps lists from a previously chosen shop from mixing in.
        dialog.lists.clear();
        for (DataSnapshot ds : lists.getChildren()) {
            UserList s = ds.getValue(UserList.class);
            s.key = ds.getRef().getKey();
            dialog.lists.add(s);
        }
        dialog.listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
    }
}
