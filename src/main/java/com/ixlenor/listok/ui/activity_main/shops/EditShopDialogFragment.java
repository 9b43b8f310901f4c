/*
 * Shows a dialog, reusing the add-shop layout, that is prefilled with an existing shop's name and
 * lets the user rename it. The email, current name and shop id come in through the newInstance
 * arguments, are read in onCreate and are restored from saved state in onCreateDialog. The done
 * key or the save button calls renameShop. renameShop passes a changed, non-empty name to
 * FireBaseUtils.updateShopToFirebase and then dismisses. Cancel dismisses without writing.
 */
package com.ixlenor.listok.ui.activity_main.shops;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.utils.FireBaseUtils;

public final class EditShopDialogFragment extends DialogFragment {
    /* Variables needed to initialize a shop list*/
    String encodedEmail;
    /**
     * Current name, used to prefill the input and to skip the write when the name is unchanged.
     */
    String shopName;
    /**
     * Firebase key of the shop to rename, passed on to the update helper.
     */
    String shopId;
    EditText nameInput;

    public EditShopDialogFragment() {
    }

    public static EditShopDialogFragment newInstance(String encodedEmail, String shopName, String shopId) {
        EditShopDialogFragment f = new EditShopDialogFragment();
        Bundle args = new Bundle();
        args.putString("ENCODED_EMAIL", encodedEmail);
        args.putString("SHOP_NAME", shopName);
        args.putString("SHOP_ID", shopId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("ENCODED_EMAIL", encodedEmail);
        outState.putString("SHOP_NAME", shopName);
        outState.putString("SHOP_ID", shopId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the three values across configuration changes;
        // onDestroyView keeps the dialog shown in that case.
        setRetainInstance(true);
        // Getting the user email from arguments
        encodedEmail = this.getArguments().getString("ENCODED_EMAIL");
        /*
         * Getting shopName and shopId from arguments
         */
        shopName = this.getArguments().getString("SHOP_NAME");
        shopId = this.getArguments().getString("SHOP_ID");
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Show the keyboard when the dialog opens
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.encodedEmail = savedInstanceState.getString("ENCODED_EMAIL");
            this.shopName = savedInstanceState.getString("SHOP_NAME");
            this.shopId = savedInstanceState.getString("SHOP_ID");
        }
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Same layout as the add dialog, so the input is looked up by edit_text_shop_name here
        // too.
        @SuppressLint("InflateParams") View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_shop, null);
        builder.setView(rootView);
         /* Initialize the views */
        nameInput = (EditText) rootView.findViewById(R.id.edit_text_shop_name);
        // Set the text in the editText to current shop name
        nameInput.setText(shopName);

        // Set an EditText view to get user input
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Runs on the IME done action or on any hardware key-down event, and every action
                // is reported as handled; renameShop dismisses the dialog itself.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    renameShop();
                }
                return true;
            }
        });

        builder.setPositiveButton(getString(R.string.btn_save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same path as the done key on the keyboard.
                        renameShop();
                    }
                });

        builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // On cancel we don't need to make any changes
                EditShopDialogFragment.this.dismiss();
            }
        });
        return builder.create();
    }
    /**
     * Renames the shop in Firebase when the name was changed
     */
    public void renameShop() {
        String newShopName = nameInput.getText().toString();
        // With shopName "Bakery", typing "Bakery" or clearing the field writes nothing, while
        // "Bakery 2" triggers the update; the text is compared as typed, without trimming.
        if (!newShopName.equals("") && !newShopName.equals(shopName)) {
            DatabaseReference mainRef = FirebaseDatabase.getInstance(App.database).getReference();
            FireBaseUtils.updateShopToFirebase(shopId, newShopName, encodedEmail, mainRef);
        }
        // Dismisses in every case, so an unchanged or empty name simply closes the dialog.
        dismiss();
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        nameInput.setCursorVisible(false);
    }


    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        /* Keep the retained dialog from being dismissed when its view is destroyed */
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }


}
