/*
 * Shows a dialog that asks for a currency name, lowercases it and stores it as a new child under
 * userCurrency/<encodedEmail> in the App.database Firebase instance. newInstance puts the encoded
 * email into the arguments Bundle, and onCreate reads it back into the field. onCreateDialog
 * inflates the input view and sends both the keyboard action and the positive button to
 * saveCurrency. saveCurrency writes only when the name is not blank, and calls dismiss after the
 * write.
 */
package com.ixlenor.listok.ui.activity_settings.activity_currency;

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
import com.ixlenor.listok.model.Currency;

import java.util.HashMap;
import java.util.Map;

public final class AddCurrencyDialogFragment extends DialogFragment {

    EditText nameInput;
    String encodedEmail;

    /**
     * Passes encodedEmail through the arguments Bundle instead of a constructor, so the value is
     * still there when the system recreates the fragment; onCreate reads it under the same
     * "ENCODED_EMAIL" key.
     */
    public static AddCurrencyDialogFragment newInstance(String encodedEmail) {
        AddCurrencyDialogFragment dialogFragment = new AddCurrencyDialogFragment();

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
        // Asks for the soft keyboard to open when the window appears; this runs here because
        // getDialog() only returns the dialog after onCreateDialog has built it.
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
        // Saves on the IME Done action or on any ACTION_DOWN key event passed to the listener,
        // such as hardware Enter; the listener returns true in every case, so the action is
        // consumed even when nothing is saved.
        nameInput.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    keyEvent != null &&
                            keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                this.saveCurrency();
            }
            return true;
        });

        builder.setView(rootView)
                .setPositiveButton(getString(R.string.btn_create), (dialog, which) -> saveCurrency());

        return builder.create();
    }

    public void saveCurrency() {
        /* Save currency to Firebase  */
        String name = (nameInput.getText().toString().toLowerCase());
        /* Don't save an empty String */
        if (!name.trim().equals("")) {
            //Create currency and add to Firebase
            DatabaseReference firebaseRef = FirebaseDatabase.getInstance(App.database)
                    .getReference("userCurrency")
                    .child(encodedEmail);
            // push() only generates a unique key on the client; nothing is written until
            // updateChildren runs with a map like {pushID: currency fields} under
            // userCurrency/<encodedEmail>.
            String pushID = firebaseRef.push().getKey();

            Map<String, Object> currencyMapValues =
                    new Currency(name).toMap();
            Map<String, Object> currencyMap =
                    new HashMap<>();
            currencyMap.put(pushID, currencyMapValues);
            firebaseRef.updateChildren(currencyMap);

            // Reached only after a write; input like "   " fails the trim check and skips both the
            // write and this call.
            dismiss();
        }
    }
}
