/*
 * Turns the passed products into editable plain text, one product per line, and on the floating
 * button tap parses the edited text back into a new product list returned as this activity's
 * result under the same "PRODUCTS_TO_EDIT" extra. A bought product is written with a "(-)" prefix
 * and a non-zero count as " : count". Parsed products are matched to the originals by the key
 * derived from their name, so the added-by value, the description and, for bought ones, the
 * bought-by value carry over. Leaving through the toolbar back arrow finishes without setting a
 * result.
 */
package com.ixlenor.listok.ui.activity_list_editor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlenor.listok.App;
import com.ixlenor.listok.BaseActivity;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.ui_elements.my_fab.CustomFloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;

public class ListEditorActivity extends BaseActivity {


    Toolbar toolbar;

    String productsText;

    CustomFloatingActionButton addButton;

    EditText dataEditText;

    TextView formatText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Orientation and theme are set before super.onCreate so the chosen theme from
        // App.themeStyles applies to the views inflated below.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setTheme(App.themeStyles.get(App.appTheme));
        super.onCreate(savedInstanceState);

        if (App.keepAwake) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        setContentView(R.layout.activity_list_editor);

        // The map by key lets the parser below recover fields that the text format does not hold.
        ArrayList<Product> products = getIntent().getParcelableArrayListExtra("PRODUCTS_TO_EDIT");
        //a map of the passed products by key
        HashMap<String, Product> productsMap = new HashMap<>();

        for( Product p : products) {
            productsMap.put(p.key, p);
        }

        StringBuilder tempBuilder = new StringBuilder(); //gather products in the text Format
        for( Product p : products) {
            if (p.isBought()) {
                tempBuilder.append("(-)");
            }
            tempBuilder.append(p.getName());
            // A count of 0 is not written, so such a product comes back from the text with no
            // count.
            if (p.getCount() != 0) {
                tempBuilder.append(" : ").append(p.getCount()).append("\n");
            } else {
                tempBuilder.append("\n");
            }

        }

        productsText = tempBuilder.toString();

        // Find the toolbar view inside the activity layout
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_nav_back);

        // Sets the Toolbar to act as the ActionBar for this Activity window.
        toolbar.setTitle(this.getResources().getString(R.string.action_list_editor));
        setSupportActionBar(toolbar);

        dataEditText = (EditText) findViewById(R.id.textData);
        formatText = (TextView) findViewById(R.id.tvFormat);

        formatText.setText(getResources().getText(R.string.format_example));
        dataEditText.setText(productsText);

        // Puts the cursor after the last line so the user can append a product at once.
        dataEditText.setSelection(dataEditText.getText().length());

        addButton = (CustomFloatingActionButton) findViewById(R.id.fab);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<Product> newProducts = new ArrayList<>();

                final String text = dataEditText.getText().toString();

                // The whole text is lower-cased before splitting, and blank lines are skipped
                // further down.
                String[] items = text.toLowerCase().trim().split("\n");

                for (String item: items) {
                    // For example "(-)milk : 1,5" splits into "(-)milk " and " 1,5"; the marker
                    // makes it bought with name "milk", and the count becomes 1.5 once the comma
                    // is replaced with a point.
                    String[] parts = item.trim().split(":");

                    Product p = new Product();
                    if (parts[0].contains("(-)")) {
                        parts[0] = parts[0].substring(3).trim();
                        // A line holding only the marker yields an empty name and is dropped.
                        if (TextUtils.isEmpty(parts[0])) {
                            continue;
                        }
                        p.setBought(true);

                        p.setName(AppUtils.capitalizeFirst(parts[0]));
                        p.key = AppUtils.encodeKey(p.getName());
                        if( productsMap.containsKey(p.key)){
                            p.setBoughtBy(productsMap.get(p.key).getBoughtBy());
                        }
                    }else {
                        if (TextUtils.isEmpty(parts[0].trim())) {
                            continue;
                        }
                        p.setName(AppUtils.capitalizeFirst(parts[0].trim()));
                        p.key = AppUtils.encodeKey(p.getName());
                    }
                    // With no colon, or with more than one, there is no count; text that is not a
                    // number also leaves the count unset.
                    if (parts.length == 2) {
                        try {
                            parts[1] = parts[1].replace(",", ".");
                            p.setCount(Float.parseFloat(parts[1]));
                        } catch (NumberFormatException e) {
                            //do nothing
                        }
                    }

                    // Only products whose derived key matches an original get its added-by value
                    // and description.
                    if( productsMap.containsKey(p.key)){
                        p.setAddedBy(productsMap.get(p.key).getAddedBy());
                        p.setDescr(productsMap.get(p.key).getDescr());
                    }

                    newProducts.add(p);
                }
                Intent returnIntent = new Intent();
                //attached new products
                returnIntent.putParcelableArrayListExtra("PRODUCTS_TO_EDIT",newProducts);

                // The caller reads the new list from the result intent under the key it passed in.
                setResult(Activity.RESULT_OK,returnIntent);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every menu item is reported as handled, but only the home arrow finishes, with a
        // slide-right animation.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
        }
        return true;
    }
}
