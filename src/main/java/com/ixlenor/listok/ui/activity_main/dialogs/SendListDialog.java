/*
 * Shares a shopping list's items as plain text through the system share chooser. onCreate reads
 * the list and its id from the arguments, then subscribes to the list's items node; on each data
 * change the cached items are replaced with the latest Product values. onDestroy unsubscribes.
 * onCreateDialog offers two checkboxes, and the Send button turns the cached items into one text
 * line each and hands the text to a chooser, or shows a toast when no items are cached. The
 * activity reference is set in onAttach and cleared on dismiss and detach, so the dialog must be
 * built while attached.
 */
package com.ixlenor.listok.ui.activity_main.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.ui.activity_main.MainActivity;

import java.util.ArrayList;

public final class SendListDialog extends DialogFragment {

    MainActivity activity;
    UserList shoppingList;
    String listId;
    /**
     * Filled only by itemsListener, so it stays empty until the first data callback.
     */
    ArrayList<Product> items;
    DatabaseReference itemsRef;
    ValueEventListener itemsListener;

    public static SendListDialog newInstance(UserList shoppingList, String listId) {

        SendListDialog sendListDialog = new SendListDialog();

        Bundle args = new Bundle();
        args.putParcelable("SHOPPING_LIST", shoppingList);
        args.putString("LIST_ID", listId);

        sendListDialog.setArguments(args);

        return sendListDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("SHOPPING_LIST", shoppingList);
        outState.putString("LIST_ID", listId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        shoppingList = getArguments().getParcelable("SHOPPING_LIST");
        listId = getArguments().getString("LIST_ID");
        items = new ArrayList<>();
        // Points at listItems/owner/shop/listId, the node holding one child per product.
        itemsRef = FirebaseDatabase.getInstance(App.database).getReference("listItems")
                .child(shoppingList.getOwner())
                .child(shoppingList.getShop())
                .child(listId);
        itemsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Clearing first makes each callback replace the cache rather than append to it,
                // so removed items drop out and repeated callbacks do not duplicate entries.
                items.clear();
                for (DataSnapshot itemSnapshot : dataSnapshot.getChildren()) {
                    Product product = itemSnapshot.getValue(Product.class);
                    items.add(product);
                }
            }

            @Override
            public void onCancelled(DatabaseError errDB) {

            }
        };
        itemsRef.addValueEventListener(itemsListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        itemsRef.removeEventListener(itemsListener);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity; any other activity makes this cast throw.
        this.activity = (MainActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            shoppingList = savedInstanceState.getParcelable("SHOPPING_LIST");
            listId = savedInstanceState.getString("LIST_ID");
        }

        // Builds with the field set in onAttach rather than getActivity().
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);

        @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.dialog_send_list, null);

        final CheckBox ignoreBoughtBox = dialogView.findViewById(R.id.ignireBought);
        final CheckBox noPriceBox = dialogView.findViewById(R.id.noPrice);

        builder.setView(dialogView);

        builder.setPositiveButton(activity.getString(R.string.btn_send), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // An empty cache, either because the list has no items or because no data has
                // arrived yet, leads to the toast instead of the share intent.
                if (items.size() != 0) {
                    // A checked no-price box means that no price is appended to any line.
                    final boolean showPrice = !noPriceBox.isChecked();
                    final boolean ignoreBought = !ignoreBoughtBox.isChecked();

                    String message = "";

                    for (Product item : items) {
                        // When the ignore-bought box is checked, ignoreBought is false and items
                        // marked bought are skipped; when it is unchecked, every item is listed.
                        if (!(ignoreBought || !item.isBought())) continue;
                        String itemName = item.getName();
                        String count = "";
                        // A zero count adds nothing. For example, an item named Milk with count 2,
                        // unit kg and total 30 gives the line "Milk(2kg)-30".
                        if (item.getCount() != 0)
                            count = "(" + item.getCount() + item.getUnit() + ")";
                        String price = "";
                        if (showPrice && item.getTotalP() != 0)
                            price = "-" + item.getTotalP();
                        // Each item line ends in a newline, so the text also ends with one.
                        message = message.concat(itemName + count + price + "\n");
                    }
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                    // The chooser lets the user pick which app receives the text.
                    activity.startActivity(Intent.createChooser(sendIntent, getActivity().getString(R.string.send_via_title)));
                } else {
                    Toast.makeText(activity, activity.getString(R.string.error_empty_list), Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(activity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            // Nothing else to do; the button closes the dialog.
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Drops the activity reference so the dismissed dialog does not hold on to it.
        activity = null;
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
