/*
 * Shows a dialog with one text field and, when a non-empty name is entered, creates a new category
 * for the user and current language in the Firebase database. The starting sort value is taken in
 * onCreate from the size of the CategoriesFragment list in the activity's container, so the dialog
 * must be opened while that fragment and its adapter exist. saveCategory reads the user's shops
 * once, gives the new category the same position under every shop key, and writes it under a
 * freshly pushed key. The instance is retained across rotation; the activity reference is
 * refreshed in onActivityCreated and cleared on dismiss.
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
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Category;
import com.ixlenor.listok.ui.activity_main.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class AddCategoryDialogFragment extends DialogFragment {

    /**
     * Path segment for the user; read from the arguments in onCreate and again from saved state in
     * onCreateDialog.
     */
    String encodedEmail;
    /**
     * Sort value for the new category, kept below every value that CategoriesAdapter.drop assigns.
     */
    int position;

    EditText categoryNameInput;

    MainActivity activity;

    public AddCategoryDialogFragment() {
    }

    public static AddCategoryDialogFragment newInstance(String encodedEmail) {
        AddCategoryDialogFragment fragment = new AddCategoryDialogFragment();
        Bundle args = new Bundle();
        args.putString("ENCODED_EMAIL", encodedEmail);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("ENCODED_EMAIL", encodedEmail);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        encodedEmail = getArguments().getString("ENCODED_EMAIL");
        activity = (MainActivity) getActivity();

        // With 3 categories shown this yields -3; saveCategory then decrements it to -4, one below
        // the -3..-1 range that drop writes for three rows.
        CategoriesFragment categoriesFragment = (CategoriesFragment) activity.fragmentManager.findFragmentById(R.id.container);
        //noinspection ConstantConditions
        position = categoriesFragment.adapter.getCount() * -1;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A retained instance is handed the new activity after a rotation.
        activity = (MainActivity) getActivity();
        //noinspection ConstantConditions
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            encodedEmail = savedInstanceState.getString("ENCODED_EMAIL");
        }

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rootView = inflater.inflate(R.layout.dialog_add_category, null);

        categoryNameInput = (EditText) rootView.findViewById(R.id.edit_text_list_name);

        categoryNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, final int actionId, KeyEvent keyEvent) {
                // Either the Done action or any key-down event from the keyboard saves and closes;
                // returning true consumes every editor action, so the default keyboard handling
                // never runs.
                if (actionId == EditorInfo.IME_ACTION_DONE || (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                    saveCategory();
                    dismiss();
                }
                return true;
            }
        });

        // The positive button only saves; the AlertDialog closes itself after the click.
        builder.setView(rootView)
                .setPositiveButton(getString(R.string.btn_create), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        saveCategory();
                    }
                });
        return builder.create();
    }

    public void saveCategory() {

        final String name = categoryNameInput.getText().toString();

        // An empty name writes nothing, and the dialog still closes.
        if (!name.equals("")) {
            final FirebaseDatabase database = FirebaseDatabase.getInstance(App.database);

            final DatabaseReference rootRef = database.getReference();
            // push() generates a new unique child key locally; nothing is written until
            // updateChildren below.
            String key = database.getReference("userCategories").child(encodedEmail).child(App.language).push().getKey();
            final Map updates = new HashMap<>();

            Map<String, String> timestamp = ServerValue.TIMESTAMP;
            Map timestampMap = new HashMap<>();
            timestampMap.put("timestamp", timestamp);

            // Decrements on each call, so a second save from the same dialog gets a value one
            // lower still.
            position--;

            final ArrayList shopKeys = new ArrayList<>();
            final DatabaseReference shopsRef = FirebaseDatabase.getInstance(App.database)
                    .getReference("userShops").child(encodedEmail).child(App.language);

            // The listener detaches itself after the first snapshot, so it acts as a one-time read
            // of the shop list.
            shopsRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                    for (com.google.firebase.database.DataSnapshot shop : dataSnapshot.getChildren()) {
                        shopKeys.add(shop.getRef().getKey());
                    }
                    shopsRef.removeEventListener(this);
                    // Maps every shop key to the same sort value; shops s1 and s2 with position -4
                    // give {s1:-4, s2:-4}, and with no shops the map is empty.
                    HashMap position = new HashMap<>();
                    for (int i = 0; i < shopKeys.size(); i++) {
                        position.put(shopKeys.get(i), AddCategoryDialogFragment.this.position);
                    }
                    Category category = new Category(name, -1, position);
                    Map categoryValues = category.toMap();
                    // Writes the whole category value map at its new key in one multi-path update.
                    updates.put("/userCategories/" + encodedEmail + "/" + App.language + "/" + key + "/", categoryValues);
                    rootRef.updateChildren(updates);
                }

                @Override
                public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

                }
            });
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Hides the cursor and drops the activity reference so the retained instance does not keep
        // the old activity.
        categoryNameInput.setCursorVisible(false);
        activity = null;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        if (dialog != null && getRetainInstance()) {

            // Clearing the dismiss message stops the view teardown of a retained dialog during
            // rotation from dismissing it.
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }
}
