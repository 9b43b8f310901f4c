/*
 * Shows a dialog where the user types a shop name, then writes the new shop to Firebase under
 * userShops for the user's encoded email and the app language. On creation it reads the shop count
 * from the ShopsFragment adapter in R.id.container, so new shops get negative positions. addShop
 * pushes a key and puts the shop map into one updates map. A child listener then collects the
 * user's category keys, and a value listener adds one position entry per category and sends
 * everything in a single updateChildren call. The value listener removes both listeners after its
 * first callback, and the fragment is retained across configuration changes.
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

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Shop;
import com.ixlenor.listok.ui.activity_main.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class AddShopDialogFragment extends DialogFragment {
   /**
    * Encoded user email that keys the userShops and userCategories paths; set from the arguments
    * in onCreate and again from saved state in onCreateDialog.
    */
   String encodedEmail;

   EditText shopNameInput;
   MainActivity activity;
   /**
    * Starts at minus the current shop count and is decremented before each new shop, so with 3
    * shops shown the first shop added gets -4 and a second one from the same dialog gets -5.
    */
   int position;

    public AddShopDialogFragment() {

    }

    /**
     * onCreate reads ENCODED_EMAIL back from the arguments, so the fragment needs to be built
     * through this factory to have them set.
     */
    public static AddShopDialogFragment newInstance(String encodedEmail) {
        AddShopDialogFragment f = new AddShopDialogFragment();
        Bundle args = new Bundle();
        args.putString("ENCODED_EMAIL", encodedEmail);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("ENCODED_EMAIL", encodedEmail);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps position and encodedEmail across configuration changes;
        // onDestroyView keeps the dialog shown in that case.
        setRetainInstance(true);
        // Getting the user email from arguments passed by ShopsFragment
        encodedEmail = this.getArguments().getString("ENCODED_EMAIL");
        // The cast needs the host to be MainActivity, whose fragmentManager is used next to reach
        // the ShopsFragment and its adapter.
        this.activity = (MainActivity) getActivity();
        // New shops get negative positions below the ones already shown
        ShopsFragment fragment = (ShopsFragment) activity.fragmentManager.findFragmentById(R.id.container);
        position = fragment.adapter.getCount()*-1;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Show the keyboard when the dialog opens
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation the saved email replaces the argument value, matching what
        // onSaveInstanceState stored.
        if (savedInstanceState != null) {
            this.encodedEmail = savedInstanceState.getString("ENCODED_EMAIL");
        }
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        @SuppressLint("InflateParams") View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_shop, null);
         /* Initialize the views */
        shopNameInput = (EditText) rootView.findViewById(R.id.edit_text_shop_name);

        // Set an EditText view to get user input
        shopNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Runs on the IME done action or on any key-down event from a hardware key;
                // returning true marks every editor action as handled.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    addShop();
                    dismiss();
                }
                return true;
            }
        });

        builder.setView(rootView)
                // Add action buttons
                .setPositiveButton(getString(R.string.btn_create), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a positive button is set, and AlertDialog closes itself after this
                        // click.
                        addShop();
                    }
                });
        return builder.create();
    }

    /**
     * Adds the new shop to Firebase and stores its position in every category of the list
     */
    public void addShop() {
        String shopName = shopNameInput.getText().toString();
        // An empty name writes nothing; the text is not trimmed, so a name made only of spaces is
        // saved as typed.
        if (!shopName.equals("")) {
            //GET FIREBASE
            FirebaseDatabase database = FirebaseDatabase.getInstance(App.database);
            //ZAPIS SHOP NA FIREBASE
            DatabaseReference mainRef = database.getReference();
            //UNIKALNY ID
            String shopId = database.getReference("userShops").child(encodedEmail).child(App.language).push().getKey();

            position = position - 1;
            Shop newShop = new Shop(shopName, position);
            Map<String, Object> newShopMap = newShop.toMap();

            HashMap<String, Object> timestampJoined = new HashMap<>();
            timestampJoined.put("timestamp", ServerValue.TIMESTAMP);

            Map<String, Object> updates = new HashMap<>();
            // Every write goes into this one map, so the shop and its category positions are sent
            // together in the single call inside categoriesListener.
            updates.put("/userShops/" + encodedEmail + "/" + App.language + "/" + shopId + "/", newShopMap);
            //ZAPIS CKATEGORY NA FIREBASE
            Query query = FirebaseDatabase.getInstance(App.database)
                    .getReference("userCategories")
                    .child(encodedEmail).child(App.language).orderByChild("catName");

            // categoryKeysListener fills this list with one key per category, and categoriesListener
            // reads it. categoryKeysListener is attached first.
            ArrayList<String> categoryKeys = new ArrayList<String>();
            // Collects the key of each category as child-added events arrive, in catName order
            // because the query sorts on that child; changes, moves and removals are ignored.
            ChildEventListener categoryKeysListener = new ChildEventListener() {

                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    String key = dataSnapshot.getRef().getKey();
                    categoryKeys.add(key);
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) { }

                @Override
                public void onCancelled(DatabaseError error) {
                }

            };

            // Relies on the child-added callbacks for the existing categories having run before
            // this first onDataChange, so categoryKeys is complete when it is read here.
            ValueEventListener categoriesListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    for(int i = 0; i < categoryKeys.size(); i++){
                        // Each category gets the new shop's index in the sorted key list:
                        // categories named A, B and C give 0, 1 and 2 under position/<shopId>.
                        // With no categories the loop adds nothing and only the shop itself is
                        // written.
                        updates.put("userCategories/" + encodedEmail + "/" + App.language + "/" + categoryKeys.get(i)+ "/position/" + shopId, i);
                    }
                   // One updateChildren call writes the shop and all category positions as a
                   // single multi-path update.
                   mainRef.updateChildren(updates);

                    // Removing both listeners after the first snapshot makes this a one-shot read;
                    // without it, later category changes would add keys again and rewrite the
                    // positions.
                    query.removeEventListener(categoryKeysListener);
                    query.removeEventListener(this);
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // On a cancelled read nothing is written, so the shop itself is not saved
                    // either.
                    query.removeEventListener(categoryKeysListener);
                    query.removeEventListener(this);
                }
            };
            // The child listener is attached first, so it is registered before the value listener
            // on the same query.
            query.addChildEventListener(categoryKeysListener);
            query.addValueEventListener(categoriesListener);

            // The dialog closes right away; the write happens later, when categoriesListener is
            // called.
            getDialog().cancel();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        shopNameInput.setCursorVisible(false);
        // Drops the reference taken in onCreate; it is read only there.
        this.activity = null;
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
