/*
 * Collects a name for a new shopping list and writes it to the Firebase Realtime Database under
 * the active shop. newInstance packs the shop name, current list count and tax settings into
 * arguments; onCreate copies them into fields, and onSaveInstanceState and onCreateDialog carry
 * them across recreation. Either the keyboard's Done action or the Create button calls saveList,
 * which builds a UserList and writes it with the owner's sharedWith entry in one multi-path
 * update. The instance is retained, and onDestroyView clears the dismiss message so the retained
 * dialog survives a configuration change.
 */
package com.ixlenor.listok.ui.activity_main.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.UserList;

import java.util.HashMap;
import java.util.Map;

public final class AddListDialog extends DialogFragment {

    /**
     * Values from the arguments bundle; listsCount feeds the new list's ordering value in
     * saveList.
     */
    String shopName;
    int listsCount;
    boolean taxEnable;
    double taxRate;

    /**
     * Bound in onCreateDialog. saveList reads it and onDismiss hides its cursor, so both must run
     * after the dialog is built.
     */
    EditText listNameInput;

    /**
     * Values go through arguments rather than a constructor so the framework can recreate the
     * fragment with the same values.
     */
    public static AddListDialog newInstance(String shopName, int listsCount, boolean taxEnable, double taxRate) {
        AddListDialog dialog = new AddListDialog();
        Bundle args = new Bundle();
        args.putString("shopName", shopName);
        args.putInt("listsCount", listsCount);
        args.putBoolean("taxEnable", taxEnable);
        args.putDouble("taxRate", taxRate);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("shopName", shopName);
        outState.putInt("listsCount", listsCount);
        outState.putBoolean("taxEnable", taxEnable);
        outState.putDouble("taxRate", taxRate);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        // When the active shop is "shareShop" the dialog closes itself at once; the fields below
        // are still filled.
        if (App.activeShop.equals("shareShop")) dismiss();

        Bundle args = getArguments();
        shopName = args.getString("shopName");
        listsCount = args.getInt("listsCount");
        taxEnable = args.getBoolean("taxEnable");
        taxRate = args.getDouble("taxRate");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Opens the soft keyboard together with the dialog so the name can be typed at once.
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Saved state, when present, overrides the argument values read in onCreate.
        if (savedInstanceState != null) {
            shopName = savedInstanceState.getString("shopName");
            listsCount = savedInstanceState.getInt("listsCount");
            taxEnable = savedInstanceState.getBoolean("taxEnable");
            taxRate = savedInstanceState.getDouble("taxRate");
        }

        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        @SuppressLint("InflateParams") View rootView = inflater.inflate(R.layout.dialog_add_list, null);
        listNameInput = (EditText) rootView.findViewById(R.id.edit_text_list_name);
        listNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Saves on the Done action or on any key-down event, then dismisses in every case
                // and returns true to consume the event.
                if (actionId == EditorInfo.IME_ACTION_DONE || event != null
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    saveList();
                }
                dismiss();

                return true;
            }
        });

        builder.setView(rootView);
        builder.setPositiveButton(getString(R.string.btn_create), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                saveList();
            }
        });

        return builder.create();
    }

    public void saveList(){
        String listName = listNameInput.getText().toString().trim();
        // A blank or all-space name falls back to the default name string.
        if (listName.equals("")) listName = getString(R.string.new_list_default_name);

        FirebaseDatabase database = FirebaseDatabase.getInstance(App.database);

        com.google.firebase.database.DatabaseReference rootRef = database.getReference();
        com.google.firebase.database.DatabaseReference listsRef = database.getReference("userLists");
        // push().getKey() only makes a unique key locally and writes nothing until updateChildren;
        // the same key names both entries below.
        String key = listsRef.child(App.encodedEmail).child(App.activeShop).push().getKey();
        Map<String, Object> updateValues = new HashMap<>();

        HashMap<String, Object> timestampMap = new HashMap<>();
        timestampMap.put("timestamp", ServerValue.TIMESTAMP);

        // The fifth argument is -(listsCount + 1): with 3 lists it is -4, so each further list
        // gets a value one lower. The server timestamp placeholder is filled in by Firebase when
        // written.
        UserList newList = new UserList(listName, App.activeShop, shopName, App.encodedEmail, (listsCount*-1-1), timestampMap, App.language);
        if (taxEnable) newList.setTaxRate(taxRate);
        Map<String, Object> newListValues = newList.toMap();

        updateValues.put("/userLists/" + App.encodedEmail + "/" + App.activeShop + "/" + key + "/", newListValues);
        updateValues.put("sharedWith/" + App.encodedEmail + "/" + App.activeShop + "/" + key + "/" + App.encodedEmail, App.user.toMap());
        // Both paths go in one updateChildren call, so the list and its sharedWith entry are
        // written together or not at all.
        rootRef.updateChildren(updateValues);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        listNameInput.setCursorVisible(false);
    }

    /**
     * Clearing the dismiss message keeps a retained dialog from being dismissed when its view is
     * destroyed on a configuration change.
     */
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
