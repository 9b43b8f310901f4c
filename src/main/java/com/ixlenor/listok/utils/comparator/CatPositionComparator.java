/*
 * Orders products by the position their category stores under positionKey, with categories looked
 * up by catId. Products with no category in the map get 999, so they sort after categories with
 * smaller positions.
 */
package com.ixlenor.listok.utils.comparator;

import com.ixlenor.listok.model.Category;
import com.ixlenor.listok.model.Product;

import java.util.Comparator;
import java.util.HashMap;

public final class CatPositionComparator implements Comparator {
    final HashMap<String, Category> categories;
    final String positionKey;
    Category currentCategory;

    @Override
    public final int compare(Object obj1, Object obj2) {
        Product product1 = (Product) obj1;
        Product product2 = (Product) obj2;
        long position1 = 999;
        currentCategory = categories.get(product1.getCatId());
        if (currentCategory != null) {
            // The position map holds Long values, which are unboxed to long here.
            position1 = (Long) currentCategory.getPosition().get(positionKey);
        }
        long position2 = 999;
        currentCategory = categories.get(product2.getCatId());
        if (currentCategory != null) {
            position2 = (Long) currentCategory.getPosition().get(positionKey);
        }
        // Plain comparisons return -1, 0 or 1 directly; e.g. positions 2 and 999 give -1.
        if (position1 > position2) return 1;
        else if (position1 == position2) return 0;
        else return -1;
    }

    public CatPositionComparator(final HashMap<String, Category> categories, final String positionKey) {
        this.categories = categories;
        this.positionKey = positionKey;
    }
}
