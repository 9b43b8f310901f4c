package com.ixlenor.listok.ui.activity_main.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.utils.ListRemover;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Contains dialog setup and actions entirely
 * Handle donfiguration changes
 */

public final class DeleteListDialog extends DialogFragment {

    HashMap<String, UserProfile> sharedUsers;
    UserList shoppingList;
    String listId;
    int position;
    ArrayList<DataSnapshot> snapshots;

    /**
     * Packs every value but the snapshots into the arguments so a fragment the framework recreates
     * through the no-arg constructor can read them back. The keys must match those used in
     * onCreate, onSaveInstanceState and onCreateDialog. Database snapshots cannot be serialized,
     * so they stay in the retained field only.
     */
    public static DeleteListDialog newInstance(HashMap<String, UserProfile> sharedUsers, UserList shoppingList, String listId, int position, ArrayList<DataSnapshot> snapshots) {

        DeleteListDialog deleteListDialog = new DeleteListDialog();

        Bundle args = new Bundle();
        args.putSerializable("map", sharedUsers);
        args.putParcelable("list", shoppingList);
        args.putString("mListId", listId);
        args.putInt("pos", position);
        deleteListDialog.snapshots = snapshots;

        deleteListDialog.setArguments(args);

        return deleteListDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same keys as newInstance, because onCreateDialog reads this bundle in place of
        // the arguments when it is present.
        outState.putSerializable("map", sharedUsers);
        outState.putParcelable("list", shoppingList);
        outState.putString("mListId", listId);
        outState.putInt("pos", position);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps these fields across configuration changes, and
        // onDestroyView checks this flag.
        setRetainInstance(true);
        sharedUsers = (HashMap<String, UserProfile>) getArguments().getSerializable("map");
        shoppingList = getArguments().getParcelable("list");
        listId = getArguments().getString("mListId");
        position = getArguments().getInt("pos");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // When saved state exists, it overrides the values onCreate read from the arguments.
        if (savedInstanceState != null) {
            sharedUsers = (HashMap<String, UserProfile>) savedInstanceState.getSerializable("map");
            shoppingList = savedInstanceState.getParcelable("list");
            listId = savedInstanceState.getString("mListId");
            position = savedInstanceState.getInt("pos");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        final View dialogView = inflater.inflate(R.layout.dialog_delete_confirmation, null);

        final TextView notificationMessage = dialogView.findViewById(R.id.notification);

        notificationMessage.setText(getActivity().getString(R.string.ask_list_remove));

        // Back presses and outside taps do not close the dialog, so it closes only through the two
        // buttons.
        builder.setCancelable(false);
        setCancelable(false);
        // Passes the fields as they are at click time. Position and snapshots go to ListRemover
        // unchanged; a dialog restored after the process ended has no snapshots, and the other
        // lists keep their positions.
        builder.setPositiveButton(getActivity().getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                //remove list
                ListRemover.removeList(getActivity(), sharedUsers, shoppingList, listId, position, snapshots != null ? snapshots : new ArrayList<DataSnapshot>());
            }
        });
        builder.setNegativeButton(getActivity().getString(R.string.btn_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setView(dialogView);

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only sharedUsers is cleared here, and the other fields keep their values.
        sharedUsers = null;
    }

    @Override
    public void onDestroyView() {
        // A retained fragment's dialog would send its dismiss message when the view is torn down
        // on rotation, which would close it. Clearing the message keeps the dialog showing after
        // recreation.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
