/*
 * Lets the user rename a shopping list and writes the new name to the database in one multi-path
 * update. onCreate reads the list, its id and the map of users it is shared with from the
 * arguments. It then listens to the list's chat node so that isShared records whether that node
 * exists, and onDestroy removes that listener. onCreateDialog builds an input filled with the
 * current name; the Save button and the keyboard action both call saveListName, which always
 * closes the dialog. The bundle keys must stay the same across newInstance, onSaveInstanceState,
 * onCreate and onCreateDialog.
 */
package com.ixlenor.listok.ui.activity_main.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.ui.activity_main.MainActivity;
import com.ixlenor.listok.utils.AppUtils;

import java.util.HashMap;

public final class RenameListDialog extends DialogFragment {

    MainActivity activity;
    UserList shoppingList;
    HashMap<String, UserProfile> sharedWith;
    String listId;

    EditText listNameInput;
    /**
     * Starts false and becomes true once the listener sees the chat node exist; saveListName reads
     * it to decide whether the chat entries get the new name too.
     */
    boolean isShared;
    DatabaseReference listRef;
    ValueEventListener listener;

    public static RenameListDialog newInstance(HashMap<String, UserProfile> sharedWith, UserList shoppingList, String listId) {

        RenameListDialog renameListDialog = new RenameListDialog();

        Bundle args = new Bundle();
        args.putParcelable("SHOPPING_LIST", shoppingList);
        args.putString("LIST_ID", listId);
        args.putSerializable("SHARED_WITH", sharedWith);

        renameListDialog.setArguments(args);

        return renameListDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("SHOPPING_LIST", shoppingList);
        outState.putString("LIST_ID", listId);
        outState.putSerializable("SHARED_WITH", sharedWith);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment keeps this instance across configuration changes, so onCreate, and
        // with it the listener registration, runs once per dialog rather than once per rotation.
        setRetainInstance(true);
        shoppingList = getArguments().getParcelable("SHOPPING_LIST");
        listId = getArguments().getString("LIST_ID");
        sharedWith = (HashMap<String, UserProfile>) getArguments().getSerializable("SHARED_WITH");
        activity = (MainActivity) getActivity();
        isShared = false;
        // Points at userChats/owner/lang/listId, the node whose presence marks the list as having
        // a chat.
        listRef = FirebaseDatabase.getInstance(App.database).getReference("userChats")
                .child(shoppingList.getOwner())
                .child(shoppingList.getLang())
                .child(listId);
        listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Only an existing snapshot changes the flag; a missing node leaves it as it was.
                if (dataSnapshot.exists()) isShared = true;
            }

            @Override
            public void onCancelled(DatabaseError errDB) {

            }
        };
        // Until the first callback arrives, isShared stays false, so a save made before then
        // writes only the user-list entries.
        listRef.addValueEventListener(listener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener added in onCreate, so it no longer updates a destroyed fragment.
        listRef.removeEventListener(listener);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Opens the soft keyboard as soon as the dialog shows, so the user can edit the name at
        // once.
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Restores the fields from the saved state when the dialog is rebuilt; otherwise the
        // values from onCreate stand.
        if (savedInstanceState != null) {
            shoppingList = savedInstanceState.getParcelable("SHOPPING_LIST");
            listId = savedInstanceState.getString("LIST_ID");
            sharedWith = (HashMap<String, UserProfile>) savedInstanceState.getSerializable("SHARED_WITH");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        final View dialogView = inflater.inflate(R.layout.dialog_add_list, null);

        listNameInput = (EditText) dialogView.findViewById(R.id.edit_text_list_name);
        listNameInput.setText(shoppingList.getListName());
        listNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Fires on the Done action or on the key-down half of a key event, such as Enter
                // on a hardware keyboard; the key-up half is ignored, so one press saves once.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    saveListName();
                }

                // Returning true consumes every editor action, so the field does not run its
                // default handling.
                return true;
            }
        });

        builder.setView(dialogView);

        builder.setPositiveButton(getString(R.string.btn_save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int id) {
                saveListName();
            }
        });
        builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dismiss();
            }
        });

        return builder.create();
    }

    public void saveListName() {
        String newListName = listNameInput.getText().toString();
        // An empty name or an unchanged one, for example "Milk" kept as "Milk", writes nothing,
        // and the dialog simply closes.
        if (!newListName.equals("") && !newListName.equals(shoppingList.getListName())) {
            DatabaseReference rootRef = FirebaseDatabase.getInstance(App.database).getReference();
            // collect all changes and write them in one update
            HashMap<String, Object> updates = new HashMap<>();
            if (isShared) {
                // Chat entries get the new name only when the chat node was seen to exist.
                AppUtils.putUserChatEntries(sharedWith, listId, shoppingList.getLang(), updates, "listName", newListName, true);
            }
            AppUtils.putUserListEntries(sharedWith, shoppingList.getShop(), listId, shoppingList.getOwner(), updates, "listName", newListName);
            // The map holds full paths, and one updateChildren call applies them all together, so
            // no copy of the list ends up with a different name.
            rootRef.updateChildren(updates);
        }
        // Closes the dialog whether or not anything was written.
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Drops the shared-users map once the dialog is gone.
        sharedWith = null;
        listNameInput.setCursorVisible(false);
    }

    @Override
    public void onDestroyView() {
        // For a retained fragment, clearing the dismiss message stops the teardown of the old
        // dialog's view during a configuration change from dismissing the fragment.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
