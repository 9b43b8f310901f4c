/*
 * Lets the user pick a default shop from the Firebase list at userShops/<encodedEmail>/<language>,
 * ordered by shopName. The fragment is retained, so the shop list and its ShopRepository survive
 * recreation, while each new dialog builds its own spinner and adapter over that list. onStart
 * disables OK and installs a listener that refills the list with the non-shared shops and enables
 * OK once the list is not empty. OK sends one update that sets defShop to true on the chosen shop
 * and false on every other shop.
 */
package com.ixlenor.listok.ui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Shop;
import com.ixlenor.listok.ui.activity_main.shops2.ShopRepository;

import java.util.ArrayList;
import java.util.HashMap;

public final class ShopSelectDialog extends DialogFragment {

    /**
     * Created on the first onStart, kept across recreation, and detached in onDestroy.
     */
    private ShopRepository shopsLoader;
    /**
     * The same list instance backs every adapter, so the listener refills it in place rather than
     * replacing it.
     */
    private ArrayList<Shop> shops;

    private Spinner shopSpinner;
    private ShopSpinnerAdapter shopAdapter;

    private Button okButton;
    private AlertDialog dialog;


    public static ShopSelectDialog newInstance() {
        return new ShopSelectDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, onCreate does not run again on rotation and the loaded
        // shops are not reset.
        setRetainInstance(true);
        shops = new ArrayList<>();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_default_shop, null);

        // Each new dialog gets an adapter for its own activity over the retained shops.
        shopAdapter = new ShopSpinnerAdapter(getActivity(), shops);

        shopSpinner = view.findViewById(R.id.shopSelector);
        shopSpinner.setAdapter(shopAdapter);

        builder.setView(view);

        builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This is -1 when nothing is selected, for example when the list is empty.
                int celectedItemPosition = shopSpinner.getSelectedItemPosition();

                // Also guards against a stale position after the list has shrunk, where getItem
                // would throw.
                if (celectedItemPosition != -1 && shopAdapter.getCount() > celectedItemPosition) {
                    String defaultShop = shopAdapter.getItem(celectedItemPosition).key;
                    HashMap<String, Object> childUpdates = new HashMap<>();
                    // With shops A, B and C and B chosen, the map gets three entries: A false, B
                    // true and C false.
                    final int size = shops.size();

                    // Flag the selected shop as default and clear the flag on all others
                    for (int i = 0; i < size; i++) {
                        if (shops.get(i).key.equals(defaultShop)) {
                            childUpdates.put("userShops/" + App.encodedEmail + "/" + App.language + "/" + defaultShop + "/defShop", true);
                        } else {
                            childUpdates.put("userShops/" + App.encodedEmail + "/" + App.language + "/" + shops.get(i).key + "/defShop", false);
                        }
                    }

                    // All paths go out in a single updateChildren call, so the flags change
                    // together rather than one write per shop.
                    FirebaseDatabase.getInstance(App.DB_URL).getReference().updateChildren(childUpdates);
                }
            }
        });

        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onStart() {
        // super.onStart shows the dialog, and only after that does getButton return the positive
        // button.
        super.onStart();
        // OK stays disabled until the shop list has been loaded
        okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setEnabled(false);

        // The query is built on every start but only used the first time, when the repository is
        // created.
        Query userShopsRef = FirebaseDatabase.getInstance(App.DB_URL).getReference("userShops").child(App.encodedEmail).child(App.language).orderByChild("shopName");

        if (shopsLoader == null) {
            shopsLoader = new ShopRepository(userShopsRef);
        }

        // The listener is replaced on each start so that callbacks update the current dialog's
        // adapter and button, not those of a destroyed dialog.
        this.shopsLoader.listener = new ShopRepository.OnShopsChangedListener() {

            @Override
            public void onDataChanged() {

                shops.clear();
                shops.addAll(shopsLoader.getShopsWithoutShared());
                shopAdapter.notifyDataSetChanged();
                // With no shops loaded, OK stays disabled.
                if (shops.size() > 0) {
                    okButton.setEnabled(true);
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        shopsLoader.detach();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // setRetainInstance is true here, so on rotation this stops the dialog's dismissal from
        // removing the retained fragment.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
