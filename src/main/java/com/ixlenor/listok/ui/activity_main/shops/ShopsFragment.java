/*
 * Shows the user's shops for the current language in a ListView. It also wires the activity's
 * floating button to open either a GoProDialog or an AddShopDialogFragment. The fragment is
 * retained, so the shops list and adapter survive configuration changes while the views are
 * rebuilt in onCreateView. onStart builds a ShopRepository on userShops ordered by shopName and
 * refills the list whenever it reports a change. onStop detaches it, and onDestroy removes the
 * Firebase listeners kept in the adapter's listeners map.
 */
package com.ixlenor.listok.ui.activity_main.shops;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Shop;
import com.ixlenor.listok.ui.activity_main.MainActivity;
import com.ixlenor.listok.ui.activity_main.shops2.ShopAdapter;
import com.ixlenor.listok.ui.activity_main.shops2.ShopRepository;
import com.ixlenor.listok.ui.dialog.GoProDialog;
import com.ixlenor.listok.utils.ui_elements.FabListHelper;

import java.util.ArrayList;
import java.util.Map;

public final class ShopsFragment extends Fragment {


    String encodedEmail;

    /**
     * Public because AddShopDialogFragment reads its count to choose positions for new shops.
     */
    public ShopAdapter adapter;
    /**
     * The single list shared with the adapter; it is refilled in place so the adapter keeps seeing
     * the same object.
     */
    private ArrayList<Shop> shops;
    private ShopRepository shopsLoader;
    private ListView listView;
    private MainActivity activity;
    private FabListHelper listViewHelper;

    public ShopsFragment() {
    }

    public static ShopsFragment newInstance(String encodedEmail) {
        ShopsFragment f = new ShopsFragment();
        Bundle args = new Bundle();
        args.putString("ENCODED_EMAIL", encodedEmail);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
        encodedEmail = this.getArguments().getString("ENCODED_EMAIL");
        activity = (MainActivity) getActivity();

        shops = new ArrayList<>();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (MainActivity) getActivity();

        activity.fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // With ads enabled the button only offers the pro dialog; the add-shop dialog
                // opens only when ads are off.
                if (App.showAds) {
                    GoProDialog dialogFragment = GoProDialog.newInstance();
                    dialogFragment.show(getActivity().
                            getFragmentManager(), "GoPro_DialogFragment");
                } else {
                    AddShopDialogFragment dialogFragment = AddShopDialogFragment.newInstance(encodedEmail);
                    dialogFragment.show(getActivity().
                            getFragmentManager(), "AddShop_DialogFragment");
                }
            }
        });
        // Attach FAB to ListView
        listViewHelper.fab = activity.fab;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_categories_main, container, false);

        // A retained fragment keeps its adapter, so on recreation only the adapter's activity
        // reference is swapped for the new one.
        if (adapter == null) {
            adapter = new ShopAdapter(getActivity(), shops, App.encodedEmail);
        } else {
            adapter.activity = getActivity();
        }

        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        // A new FabListHelper is made for each view; onActivityCreated, which runs after this,
        // hands it the activity's FAB.
        listViewHelper = new FabListHelper(getActivity(), true);
        listViewHelper.attachTo(listView);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Query shopsQuery = com.google.firebase.database.FirebaseDatabase.getInstance(App.database)
                .getReference("userShops")
                .child(encodedEmail).child(App.language).orderByChild("shopName");
        // A new repository on each start pairs with the detach in the matching onStop.
        shopsLoader = new ShopRepository(shopsQuery);
        shopsLoader.listener = new ShopRepository.OnShopsChangedListener() {
            @Override
            public void onDataChanged() {
                // Clearing and re-adding, rather than replacing the list, keeps the object the
                // adapter was built with; only the shops from getShopsWithoutShared are shown.
                shops.clear();
                shops.addAll(shopsLoader.getShopsWithoutShared());
                adapter.notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onStop() {
        shopsLoader.detach();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Remove every listener the adapter registered
        ShopAdapter shopAdapter = adapter;
        // Each entry pairs a reference with the listener the adapter attached to it; clearing the
        // map afterwards keeps a later pass from removing them again.
        for (Map.Entry<DatabaseReference, ValueEventListener> entry : shopAdapter.listeners.entrySet()) {
            entry.getKey().removeEventListener(entry.getValue());
        }
        shopAdapter.listeners.clear();
        super.onDestroy();
    }

}
