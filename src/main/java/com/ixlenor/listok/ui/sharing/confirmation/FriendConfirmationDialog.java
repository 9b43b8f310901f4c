/*
 * Shows a yes/no dialog for one pending friend and answers it with a single multi-path database
 * write. The friend travels as a parcelable argument and is read back in onCreateDialog. Each
 * button builds its own update map. friend.getEmail() already holds the encoded key, which is used
 * raw in paths and decoded only for the message.
 */
package com.ixlenor.listok.ui.sharing.confirmation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.firebase.database.FirebaseDatabase;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.utils.AppUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks whether to accept a friend who wants to share lists. Accepting clears both waiting flags
 * and marks the pair confirmed on the friend's side; declining removes the pair on both sides.
 */
public final class FriendConfirmationDialog extends DialogFragment {

    /**
     * Passing the friend through arguments rather than a field lets the fragment be rebuilt with
     * the same friend after a configuration change.
     */
    public static FriendConfirmationDialog newInstance(UserProfile friend) {
        FriendConfirmationDialog dialog = new FriendConfirmationDialog();
        Bundle args = new Bundle();
        args.putParcelable("FRIEND", friend);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final UserProfile friend = getArguments().getParcelable("FRIEND");
        return new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.friend_request_message, friend.getName(), AppUtils.decodeKey(friend.getEmail())))
                .setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Map<String, Object> update = new HashMap<>();
                        // Accepting when A asked B (B is signed in, friend is A): B's entry for A
                        // loses waitForAccess, and A's entry for B gets confirmByFriend true and
                        // loses waitForAccess; writing null removes a field.
                        update.put("userFriends/" + App.encodedEmail + "/" + friend.getEmail() + "/waitForAccess", null);
                        update.put("userFriends/" + friend.getEmail() + "/" + App.encodedEmail + "/confirmByFriend", true);
                        update.put("userFriends/" + friend.getEmail() + "/" + App.encodedEmail + "/waitForAccess", null);
                        FirebaseDatabase.getInstance(App.database).getReference().updateChildren(update);
                    }
                })
                .setNegativeButton(R.string.btn_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Map<String, Object> update = new HashMap<>();
                        // Declining deletes both entries whole, flags included, so neither user
                        // keeps the other.
                        update.put("userFriends/" + App.encodedEmail + "/" + friend.getEmail(), null);
                        update.put("userFriends/" + friend.getEmail() + "/" + App.encodedEmail, null);
                        FirebaseDatabase.getInstance(App.database).getReference().updateChildren(update);
                    }
                })
                .create();
    }
}
