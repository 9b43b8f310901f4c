/*
 * Sorts products by name in lowercase, so "milk" and "Milk" compare equal.
 */
package com.ixlenor.listok.utils.comparator;

import com.ixlenor.listok.model.Product;

import java.util.Comparator;

public final class NameComparator implements Comparator {
    @Override
    public final int compare(Object obj1, Object obj2) {
        Product product1 = (Product) obj1;
        Product product2 = (Product) obj2;
        return product1.getName().toLowerCase().compareTo(product2.getName().toLowerCase());
    }
}
