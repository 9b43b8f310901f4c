/*
 * Receives the color chosen in the dialog opened from a category row and writes it to that
 * category's catColor field in the database.
 */
package com.ixlenor.listok.ui.activity_main.b;

import com.google.firebase.database.FirebaseDatabase;
import com.melrazo.vintagechroma.ColorSelectListener;
import com.ixlenor.listok.App;
import com.ixlenor.listok.model.Category;

import java.util.HashMap;
import java.util.Map;

final class CategoryColorListener implements ColorSelectListener {

    final CategoriesAdapter adapter;
    final Category category;
    /**
     * Database key of the category, used as its path segment.
     */
    final String categoryId;

    CategoryColorListener(CategoriesAdapter adapter, Category category, String categoryId) {
        this.adapter = adapter;
        this.category = category;
        this.categoryId = categoryId;
    }

    /**
     * Invoked with the color the user picked; saves it if it differs from the current one.
     *
     * @param color new color.
     */
    @Override
    public void onColorSelected(int color) {

        if (color != category.getCatColor()) {
            final com.google.firebase.database.DatabaseReference rootRef = FirebaseDatabase.getInstance(App.database).getReference();
            final Map updates = new HashMap<>();
            // Only the catColor leaf is written, leaving the category's name and positions
            // unchanged.
            updates.put("/userCategories/" + adapter.encodedEmail + "/" + App.language + "/" + categoryId + "/catColor", color);

            rootRef.updateChildren(updates);
        }
    }
}
