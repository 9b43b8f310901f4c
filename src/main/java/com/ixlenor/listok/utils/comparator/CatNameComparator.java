/*
 * Sorts categories by name in lowercase, so "apple" comes before "Banana".
 */
package com.ixlenor.listok.utils.comparator;

import com.ixlenor.listok.model.Category;

import java.util.Comparator;

public final class CatNameComparator implements Comparator {
    @Override
    public final int compare(Object obj1, Object obj2) {
        Category category1 = (Category) obj1;
        Category category2 = (Category) obj2;
        return category1.getCatName().toLowerCase().compareTo(category2.getCatName().toLowerCase());
    }
}
