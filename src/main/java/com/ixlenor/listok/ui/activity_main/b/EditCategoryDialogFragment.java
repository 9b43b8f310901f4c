/*
 * Shows a dialog prefilled with a category's name and renames that category in the database. The
 * email, name and id arrive as arguments, are saved in onSaveInstanceState, and are restored in
 * onCreateDialog; the instance is also retained across rotation. saveChanges runs from the
 * keyboard's Done action or the Save button. It writes only a changed, non-empty name and closes
 * the dialog either way.
 */
package com.ixlenor.listok.ui.activity_main.b;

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

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.ui.activity_main.MainActivity;

import java.util.HashMap;
import java.util.Map;

public final class EditCategoryDialogFragment extends DialogFragment {

    String encodedEmail;
    /**
     * Database key of the category being renamed; stored under the LIST_ID argument.
     */
    String categoryId;
    /**
     * The name shown when the dialog opens; it prefills the field and lets saveChanges skip the
     * write when the name is unchanged.
     */
    String categoryName;
    MainActivity activity;

    EditText nameInput;

    public EditCategoryDialogFragment() {
    }

    public static EditCategoryDialogFragment newInstance(String encodedEmail, String categoryName, String categoryId) {
        EditCategoryDialogFragment fragment = new EditCategoryDialogFragment();
        Bundle args = new Bundle();
        args.putString("ENCODED_EMAIL", encodedEmail);
        args.putString("LIST_NAME", categoryName);
        args.putString("LIST_ID", categoryId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("ENCODED_EMAIL", encodedEmail);
        outState.putString("LIST_NAME", categoryName);
        outState.putString("LIST_ID", categoryId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        encodedEmail = getArguments().getString("ENCODED_EMAIL");
        categoryName = getArguments().getString("LIST_NAME");
        categoryId = getArguments().getString("LIST_ID");
        activity = (MainActivity) getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Opens the soft keyboard together with the dialog so the name can be edited at once.
        super.onActivityCreated(savedInstanceState);
        //noinspection ConstantConditions
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            encodedEmail = savedInstanceState.getString("ENCODED_EMAIL");
            categoryName = savedInstanceState.getString("LIST_NAME");
            categoryId = savedInstanceState.getString("LIST_ID");
        }

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Reuses the add-category layout; only its text field is used here.
        View rootView = inflater.inflate(R.layout.dialog_add_category, null);

        nameInput = (EditText) rootView.findViewById(R.id.edit_text_list_name);

        nameInput.setText(categoryName);
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, final int actionId, KeyEvent keyEvent) {
                // Done or any key-down event saves; returning true consumes every editor action.
                if (actionId == EditorInfo.IME_ACTION_DONE || (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                    saveChanges();
                }
                return true;
            }
        });

        builder.setView(rootView);
        builder.setPositiveButton(getString(R.string.btn_save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveChanges();
            }
        });
        builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        return builder.create();
    }

    public void saveChanges() {
        final String newName = nameInput.getText().toString();
        // Skips the write for an empty name or the same name, such as "Dairy" left as "Dairy".
        if (!(newName.equals("") || newName.equals(categoryName))) {
            final DatabaseReference rootRef = FirebaseDatabase.getInstance(App.database).getReference();
            final Map updates = new HashMap<>();
            // Writes only the catName leaf, so the color and positions stay as they are.
            updates.put("/userCategories/" + encodedEmail + "/" + App.language + "/" + categoryId + "/catName", newName);
            rootRef.updateChildren(updates);
        }
        // Closes the dialog on every path, including when nothing was written.
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Hides the cursor and releases the activity so the retained instance does not keep the
        // old activity.
        nameInput.setCursorVisible(false);
        activity = null;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        if (dialog != null && getRetainInstance()) {

            // Without a dismiss message, the retained dialog's teardown during rotation does not
            // dismiss it.
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }
}
