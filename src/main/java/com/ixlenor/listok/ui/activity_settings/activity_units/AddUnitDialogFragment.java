/*
 * Shows a dialog that asks for a unit name, lowercases it and stores it under
 * userUnits/<encodedEmail>/<App.language>, so units are kept separately for each language. The
 * encoded email goes through the arguments Bundle, from newInstance to onCreate. onCreateDialog
 * sends both the keyboard action and the positive button to saveUnit. saveUnit takes a push key at
 * the language node, then writes through one multi-path updateChildren on the root reference.
 */
package com.ixlenor.listok.ui.activity_settings.activity_units;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Unit;

import java.util.HashMap;
import java.util.Map;

public final class AddUnitDialogFragment extends DialogFragment {

    EditText nameInput;
    String encodedEmail;

    /**
     * The encoded email is kept in the arguments so it survives fragment recreation; onCreate
     * reads it back with the same "ENCODED_EMAIL" key.
     */
    public static AddUnitDialogFragment newInstance(String encodedEmail) {
        AddUnitDialogFragment dialogFragment = new AddUnitDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putString("ENCODED_EMAIL", encodedEmail);
        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.encodedEmail = this.getArguments().getString("ENCODED_EMAIL");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Opens the soft keyboard with the dialog; getDialog() only returns the dialog after
        // onCreateDialog has run.
        this.getDialog().getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        /* Use the Builder class for convenient dialog construction */
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rootView = inflater.inflate(R.layout.dialog_add_unit, null);

        nameInput = (EditText) rootView.findViewById(R.id.edit_text_unit_name);
        // Fires on IME Done or on any ACTION_DOWN key event given to the listener, such as
        // hardware Enter, and always returns true, consuming the action.
        nameInput.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    keyEvent != null &&
                            keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                this.saveUnit();
            }
            return true;
        });

        builder.setView(rootView)
                .setPositiveButton(getString(R.string.btn_create), (dialog, which) -> saveUnit());

        return builder.create();
    }

    public void saveUnit(){
        /** Save unit to Firebase  */
        String name = (nameInput.getText().toString().toLowerCase());
        /** Don't save an empty String */
        if (!name.trim().equals("")) {
            //Create unit and add to Firebase
            FirebaseDatabase firebaseDb = FirebaseDatabase.getInstance(App.database);
            DatabaseReference firebaseRef = firebaseDb.getReference();

            DatabaseReference databaseReference = firebaseDb
                    .getReference("userUnits")
                    .child(encodedEmail)
                    .child(App.language);
            // Only generates a key locally; the write happens through the root reference below.
            String pushID = databaseReference.push().getKey();

            Map<String, Object> unitMap = new HashMap<>();
            Map<String, Object> unitMapValues = new Unit(name).toMap();
            // The path is built by hand, so it must match the reference the key came from and the
            // path UnitActivity queries; for email "u1", language "en" and key "-K1" it is
            // "userUnits/u1/en/-K1/".
            unitMap.put("userUnits/" + encodedEmail + "/" + App.language + "/" + pushID + "/", unitMapValues);

            firebaseRef.updateChildren(unitMap);

            // Reached only after a write; blank input such as "  " skips both the write and this
            // call.
            dismiss();
        }
    }
}
