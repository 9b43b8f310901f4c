/*
 * Widget setup screen. onCreate reads the widget id, marks the result as cancelled, then loads the
 * signed-in user's lists from the database into an adapter. A tap on a list calls saveWidget.
 * saveWidget stores that list's shop, name, owner and language under keys suffixed with the widget
 * id, records the widget-id-to-list-key pair in the saved widgetIdsMap, draws the widget and
 * returns RESULT_OK. Leaving without a tap keeps the cancelled result.
 */
package com.ixlenor.listok.widget.config;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.ui.activity_active_list.fragments.ShoppingListAdapter;
import com.ixlenor.listok.widget.MyWidgetProvider;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The widget's configuration screen: the user picks one of their lists, and the widget's prefs in
 * widget_pref and its entry in widgetIdsMap are written for MyWidgetProvider and
 * ShopListWidgetFactory to read.
 */
public class ConfigActivity extends Activity {

    /**
     * INVALID_APPWIDGET_ID when the launching intent carried none.
     */
    private int appWidgetId;
    private final ArrayList<UserList> lists = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Set first, so backing out, or the sign-in check closing the screen, reports cancelled to
        // the widget host.
        setResult(RESULT_CANCELED);
        // With no signed-in user there is no node to read, so the screen closes at once.
        if (App.encodedEmail == null) {
            Toast.makeText(this, R.string.auth_required, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_widget_config);
        ListView listView = (ListView) findViewById(R.id.listView);
        final ShoppingListAdapter adapter = new ShoppingListAdapter(this, lists);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match lists because the adapter was built over this same list object.
                saveWidget(lists.get(position));
            }
        });
        // One read of every shop's lists, the shared ones included.
        FirebaseDatabase.getInstance(App.database).getReference("userLists").child(App.encodedEmail)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Two levels: each child of the user's node is a shop, and each of that
                        // shop's children is one list.
                        for (DataSnapshot shop : dataSnapshot.getChildren()) {
                            for (DataSnapshot listSnapshot : shop.getChildren()) {
                                UserList list = listSnapshot.getValue(UserList.class);
                                // The key is not part of the stored value, so it is copied from
                                // the snapshot, and saveWidget later uses it as the list id.
                                list.key = listSnapshot.getKey();
                                lists.add(list);
                            }
                        }
                        // The adapter reads lists directly, so it only needs telling that rows
                        // were added.
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }

    private void saveWidget(UserList list) {
        SharedPreferences sharedPreferences = getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        // Every key except ENCODED_EMAIL carries the widget id, so each widget can show its own
        // list; widget 7, for example, stores LIST_ID7. commit writes synchronously, so the values
        // are saved before updateWidget reads them.
        sharedPreferences.edit()
                .putString("ENCODED_EMAIL", App.encodedEmail)
                .putString("SHOP_ID" + appWidgetId, list.getShop())
                .putString("SHOP_NAME" + appWidgetId, list.getShopName())
                .putString("LIST_ID" + appWidgetId, list.key)
                .putString("LIST_NAME" + appWidgetId, list.getListName())
                .putString("LIST_OWNER_EMAIL" + appWidgetId, list.getOwner())
                .putString("lang" + appWidgetId, list.getLang())
                .commit();
        // The map is absent on a first setup, and a null load starts a fresh one.
        HashMap<Integer, String> widgetIdsMap = (HashMap<Integer, String>) App.loadObject(this, "widgetIdsMap");
        if (widgetIdsMap == null) {
            widgetIdsMap = new HashMap<>();
        }
        // put overwrites, so setting a widget up again replaces its list key.
        widgetIdsMap.put(appWidgetId, list.key);
        App.saveObject(this, widgetIdsMap, "widgetIdsMap");
        MyWidgetProvider.updateWidget(this, AppWidgetManager.getInstance(this), sharedPreferences, appWidgetId);
        // The host needs RESULT_OK together with the widget id to keep the widget.
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        finish();
    }
}
