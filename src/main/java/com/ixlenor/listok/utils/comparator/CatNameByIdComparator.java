/*
 * Orders products by the name of their category, looked up by catId in the given map and compared
 * in lowercase. A product whose category is missing gets an empty name and so sorts before any
 * named one.
 */
package com.ixlenor.listok.utils.comparator;

import com.ixlenor.listok.model.Category;
import com.ixlenor.listok.model.Product;

import java.util.Comparator;
import java.util.HashMap;

public final class CatNameByIdComparator implements Comparator {
    final HashMap<String, Category> categories;
    Category currentCategory;

    @Override
    public final int compare(Object obj1, Object obj2) {
        Product product1 = (Product) obj1;
        Product product2 = (Product) obj2;
        String name1 = "";
        currentCategory = categories.get(product1.getCatId());
        if (currentCategory != null) name1 += currentCategory.getCatName();
        String name2 = "";
        currentCategory = categories.get(product2.getCatId());
        if (currentCategory != null) name2 += currentCategory.getCatName();
        // E.g. "Dairy" against "bakery" compares "dairy" with "bakery" and returns a positive
        // value.
        return name1.toLowerCase().compareTo(name2.toLowerCase());
    }

    public CatNameByIdComparator(final HashMap<String, Category> categories) {
        this.categories = categories;
    }
}
