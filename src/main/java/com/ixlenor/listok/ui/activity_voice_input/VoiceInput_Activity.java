/*
 * Shows the words picked up by speech as product rows the user can select, then writes the
 * selected ones into a shopping list in the Firebase Realtime Database. onCreate reads the list,
 * the spoken words, the user's catalogue rows, the profile and the unit from the intent extras. A
 * background task then turns each word into a row: it reuses the catalogue product when the
 * encoded word matches a catalogue row, and otherwise builds a new product. It hands the rows to
 * the adapter on the main thread. Taps toggle selection, and the adapter's plus and minus buttons
 * keep counts keyed by product key. The button copies the rows and, on the executor, sends one
 * multi-path update, then sets the result and finishes.
 */
package com.ixlenor.listok.ui.activity_voice_input;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.firebase.database.FirebaseDatabase;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.ui.activity_active_list.items2.ParcelableProductRow;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.thread.NamedThreadFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VoiceInput_Activity extends AppCompatActivity {


    ArrayList<ParcelableProductRow> userItems;
    UserProfile user;
    String unit;

    public Toolbar toolbar;
    ListView listView;
    FloatingActionButton fab;

    private String list_id;

    String[] voiceItems;
    VoiceItemAdapter adapter;

    ArrayList<ParcelableProductRow> addedItems;
    UserList shoppingList;
    ExecutorService executor;

    @Override// ---------------------------------------------------------------------------------------------
    public void onCreate(Bundle savedInstanceState) {
        // Four named worker threads run the row-building task and the save task off the main
        // thread; onDestroy shuts the pool down.
        executor = Executors.newFixedThreadPool(4, new NamedThreadFactory("Voice-Activity"));
        // no screen rotation
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // set theme
        setTheme(App.themeStyles.get(App.appTheme));
        // The theme is set before super.onCreate and setContentView so the views inflated below
        // use it.
        super.onCreate(savedInstanceState);
        // check if there is a user
        if (App.encodedEmail == null) return;
        // content
        setContentView(R.layout.activity_voice_input);
        // send screen name to analytics
        AppUtils.sendAnalyticsHit(getApplication(), "VoiceInputActivity");
        if (App.keepAwake) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent i = getIntent();
        list_id = i.getStringExtra("LIST_ID");
        // A missing list id cancels at once; the other extras are read without null checks, so the
        // caller must supply all of them.
        if (list_id == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        Bundle extras = i.getExtras();
        shoppingList=extras.getParcelable("SHOPPING_LIST");
        voiceItems=extras.getStringArray("VOICE_ADD_ITEMS");
        userItems=extras.getParcelableArrayList("USER_ITEMS");
        user = extras.getParcelable("USER");
        unit=extras.getString("UNIT");

        // addedItems backs the adapter; it starts empty and is filled on the main thread once the
        // background task has built the rows.
        addedItems=new ArrayList<ParcelableProductRow>();

        // set action bar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_nav_back);
        toolbar.setTitle(getString(R.string.title_add_to_list));
        setSupportActionBar(toolbar);

        // get Views
        listView = (ListView) findViewById(R.id.list);
        fab = (FloatingActionButton) findViewById(R.id.fab);

        // The adapter holds addedItems by reference, so the selection toggles below and the later
        // addAll appear after notifyDataSetChanged.
        adapter = new VoiceItemAdapter(this,shoppingList.getOwner(),shoppingList.getLang(),addedItems,shoppingList.getShop());
        listView.setAdapter(adapter);

        // listeners
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Tapping flips the row's selected flag; on redraw the adapter shows or hides the
                // plus and minus buttons and drops the stored count of a deselected row.
                boolean selected = addedItems.get(position).selected;
                addedItems.get(position).selected=!selected;
                adapter.notifyDataSetChanged();
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The save task reads the rows as they stand at the click.
                final ArrayList<ParcelableProductRow> rows=new ArrayList<>(addedItems);
                // The save runs on the executor, so the Firebase call happens off the main thread.
                executor.execute(new Runnable() {
                    @Override
                    public void run()
                    {
                        com.google.firebase.database.DatabaseReference firebase = FirebaseDatabase.getInstance(App.database).getReference();
                        // Only counts changed through plus or minus are in this map; other
                        // products keep the default count set when the rows were built.
                        HashMap<String,Double> qty=adapter.quantities;

                        HashMap<String,Object> items=new HashMap<>();
                        for (int i=0;i<rows.size();i++)
                        {
                            ParcelableProductRow row=rows.get(i);
                            if (!row.selected) continue;

                            // indexOf relies on ParcelableProductRow equality; -1 means the word
                            // matched no catalogue row.
                            int catPos=userItems.indexOf(row);
                            Product product =row.product;
                            if (qty.containsKey(product.key))product.setCount(qty.get(product.key));

                            // Known products are only written to the list; new ones are also
                            // written under userItems for the list's owner and language, which
                            // adds them to the user's catalogue.
                            if (catPos!=-1){
                                items.put("listItems/" + shoppingList.getOwner() + "/" + shoppingList.getShop() + "/" + list_id + "/" + product.key, product.toMap());
                            }
                            else {
                                items.put("listItems/" + shoppingList.getOwner() + "/" + shoppingList.getShop() + "/" + list_id + "/" + product.key, product.toMap());
                                items.put("userItems/" + shoppingList.getOwner() + "/" + shoppingList.getLang()+ "/" + product.key, product.toUserItemsMap());
                            }
                        }
                        // All paths go into one updateChildren call, so they are sent as a single
                        // update; the result is RESULT_OK only when at least one row was selected.
                        if (items.size()>0) {
                            firebase.updateChildren(items);
                            setResult(Activity.RESULT_OK);
                        }
                        else setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                });
            }
        });

        executor.execute(new Runnable() {
            @Override
            public void run()
            {
                // get shared preferences for default quantity
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VoiceInput_Activity.this);
                // The preference stores the default count as a string; "0" is used when it is
                // unset.
                int p_count = Integer.parseInt((prefs.getString("product_count", "0")));

                int i=0;
                for (String item:voiceItems){
                    // Each word gets a capital first letter and is trimmed, e.g. "milk " becomes
                    // "Milk".
                    voiceItems[i]=item.substring(0, 1).toUpperCase() + item.substring(1);
                    voiceItems[i]=voiceItems[i].trim();
                    i++;
                }

                int color=     ContextCompat.getColor(VoiceInput_Activity.this, R.color.no_category);
                // The rows are built here and handed to the adapter's list on the main thread.
                final ArrayList<ParcelableProductRow> rows=new ArrayList<>();
                for (String item:voiceItems){

                    // The lookup row is built from the encoded word; new products get the same
                    // encoded word as their key, so both cases write to matching paths.
                    int catPos=userItems.indexOf(new ParcelableProductRow(AppUtils.encodeKey(item)));
                    Product product;
                    int rowColor;
                    if (catPos!=-1)
                    {
                        ParcelableProductRow catalogueRow=userItems.get(catPos);
                        // The catalogue row's colour is kept.
                        rowColor=catalogueRow.color;
                        product=catalogueRow.product;
                        HashMap<String,Double> priceMap;
                        HashMap<String,Integer> priceTypeMap;
                        priceMap = product.getpMap();
                        priceTypeMap = product.getpTMap();
                        // if the first time this item is added in the shop then add shop and price to the list
                        product.setAddedBy(App.encodedEmail);
                        product.setTotalP(0);
                        product.setCount(p_count);
                        product.setBought(false);

                        // The price and price-type maps get a 0 entry for this list's shop when it
                        // is missing, so setPrice and setpType below always read a value for that
                        // shop.
                        if (priceMap==null) {
                            priceMap = new HashMap<>();
                            priceMap.put(shoppingList.getShop(), 0.0);
                        }
                        else {
                            if (!priceMap.containsKey(shoppingList.getShop())) {
                                priceMap.put(shoppingList.getShop(), 0.0);
                            }
                        }
                        if (priceTypeMap==null) {
                            priceTypeMap=new HashMap<>();
                            priceTypeMap.put(shoppingList.getShop(), 0);
                        }
                        else {
                            if (!priceTypeMap.containsKey(shoppingList.getShop()))
                                priceTypeMap.put(shoppingList.getShop(), 0);
                        }

                        product.setPrice(priceMap.get(shoppingList.getShop()));
                        product.setpType(priceTypeMap.get(shoppingList.getShop()));
                    }
                    else {
                        // A new product starts with price 0 and price type 0 for the shop, the
                        // unit passed in, the default count and the no-category colour.
                        HashMap<String,Double> priceMap = new HashMap<>();
                        HashMap<String,Integer> priceTypeMap = new HashMap<>();
                        priceMap.put(shoppingList.getShop(), 0.0);
                        priceTypeMap.put(shoppingList.getShop(), 0);
                        product = new Product(item, "", 0.0, 0.0, "0", 0, p_count, unit, false, App.encodedEmail, null);
                        product.setpMap(priceMap);
                        product.setpTMap(priceTypeMap);
                        product.key= AppUtils.encodeKey(item);
                        rowColor=color;
                    }
                    rows.add(new ParcelableProductRow(product,rowColor));
                }
                // The rows are added in one step on the main thread, because the adapter's list
                // must only change there.
                runOnUiThread(() -> {
                    addedItems.addAll(rows);
                    adapter.notifyDataSetChanged();
                });
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        return true;
    }
    @Override // ---------------------------------------------------------------------------------------------
    public void onDestroy() {
        // The executor is stopped first; the adapter is null here when onCreate returned early.
        executor.shutdown();
        // release the adapter's receiver and image loader
        if (adapter != null) {
            adapter.clear();
            LocalBroadcastManager.getInstance(adapter.getContext()).unregisterReceiver(adapter.receiver);
            adapter.imageLoader.shutdown();
        }
        super.onDestroy();
    }

}
