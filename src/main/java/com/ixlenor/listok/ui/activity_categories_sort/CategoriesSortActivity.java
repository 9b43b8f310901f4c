/*
 * Screen where the user reorders the categories of the active shop in a drag-sort list. onCreate
 * fixes portrait orientation and the chosen theme, then restores the encoded email and shop name
 * from the Intent or saved state and shows the shop name as the toolbar subtitle. onStart builds a
 * query of the user's categories for the current language, ordered by each category's position
 * under App.activeShop, and hands it to a CategoriesAdapter that is created only once. onDestroy
 * cleans that adapter up.
 */
package com.ixlenor.listok.ui.activity_categories_sort;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.WindowManager;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Category;
import com.ixlenor.listok.ui.activity_main.b.CategoriesAdapter;

public class CategoriesSortActivity extends AppCompatActivity {

    CategoriesAdapter categoriesAdapter;
    DragSortListView listView;

    public int sortMode;

    String encodedEmail;
    String shopName;


    /**
     * Saves the two values that onCreate otherwise reads from the launching Intent.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("ENCODED_EMAIL", encodedEmail);
        outState.putString("SHOP_NAME", shopName);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Orientation and theme are set before super.onCreate so the theme is in place when the
        // layout is inflated.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTheme(App.themeStyles.get(App.appTheme));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_categories_sort);

        if (App.keepAwake) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        sortMode = DragSortController.ON_DRAG;

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            encodedEmail = intent.getStringExtra("ENCODED_EMAIL");
            shopName = intent.getStringExtra("SHOP_NAME");
        } else {
            encodedEmail = savedInstanceState.getString("ENCODED_EMAIL");
            shopName = savedInstanceState.getString("SHOP_NAME");
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_nav_back);
        toolbar.setTitle(getString(R.string.title_catecories_sort));
        toolbar.setSubtitle(shopName);
        setSupportActionBar(toolbar);

        listView = (DragSortListView) findViewById(R.id.listView);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Ordering by position/ followed by the active shop key sorts categories by their position
        // for that shop; shopName is used only as the toolbar subtitle.
        Query categoriesQuery = FirebaseDatabase
                .getInstance(App.database)
                .getReference("userCategories")
                .child(encodedEmail)
                .child(App.language)
                .orderByChild("position/" + App.activeShop);

        // onStart runs on every return to the screen; the null check keeps the first adapter, so a
        // query built on a later start goes unused.
        if (categoriesAdapter == null) {
            categoriesAdapter = new CategoriesAdapter(this,
                    Category.class,
                    categoriesQuery,
                    encodedEmail,
                    App.activeShop);
        }

        // The adapter is attached only when the list has none, so later starts leave the existing
        // binding in place.
        if (listView.getAdapter() == null)
            listView.setAdapter(categoriesAdapter);
    }

    @Override
    public void onDestroy() {
        // Cleans up the adapter created in onStart before the activity is torn down.
        categoriesAdapter.cleanup();
        super.onDestroy();
    }
}
