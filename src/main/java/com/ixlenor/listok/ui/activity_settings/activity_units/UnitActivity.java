/*
 * Lists the user's units for the current App.language from
 * userUnits/<App.encodedEmail>/<App.language>, sorted by their name child, and opens
 * AddUnitDialogFragment from the floating button. The query and UnitAdapter are created in onStart
 * and cleaned up in onStop. Up navigation finishes the activity.
 */
package com.ixlenor.listok.ui.activity_settings.activity_units;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Unit;
import com.ixlenor.listok.utils.ui_elements.FabListHelper;
import com.ixlenor.listok.utils.ui_elements.my_fab.CustomFloatingActionButton;

public class UnitActivity extends AppCompatActivity {

    static private String themeName;
    CustomFloatingActionButton fab;
    ListView listView;
    UnitAdapter adapter;
    private FabListHelper fabListHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Must come before super.onCreate and setContentView so inflated views use the theme named
        // by App.appTheme.
        themeName = App.appTheme;
        setTheme(App.baseThemeStyles.get(themeName));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_units);

        fab = (CustomFloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(v -> {
            AddUnitDialogFragment.newInstance(App.encodedEmail)
                    .show(this.getFragmentManager(), "AddUnit_DialogFragment");
        });

        listView = (ListView) findViewById(R.id.unitsListView);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The helper is given the fab through its public field and then attached to the list view.
        this.fabListHelper = new FabListHelper(getApplicationContext(), false);
        fabListHelper.fab = fab;

        fabListHelper.attachTo(listView);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Includes App.language as read at start time, so units saved under another language are
        // not listed.
        final Query query = FirebaseDatabase.getInstance(App.database)
                .getReference("userUnits")
                .child(App.encodedEmail)
                .child(App.language)
                .orderByChild("name");

        adapter = new UnitAdapter(this, Unit.class, query, App.encodedEmail);
        listView.setAdapter(adapter);
    }

    @Override
    public void onStop() {
        // Pairs with the adapter created in onStart; a fresh one is made on the next start.
        adapter.cleanup();
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only Up has an action, but true is returned for every item.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }
}
