package com.ixlenor.listok.ui.activity_active_list.items2;

import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.ui.activity_active_list.a.ActiveListAdapter;

/**
 * List row for one Product. The key is fixed when the row is built, while product and color can
 * be reassigned later.
 */
public final class ProductRow implements ListRow {
    public final String key;

    public int color;

    public Product product;

    public final UserList shoppingList;
    public final UserProfile user;

    public ProductRow(Product product, int color, UserList shoppingList, UserProfile user) {
        this.shoppingList = shoppingList;
        this.user = user;

        this.product = product;
        // product must be non-null. Its key is copied once and is not updated if product is
        // replaced.
        this.key = product.key;
        this.color = color;
    }

    @Override
    public int getViewType() {
        return ActiveListAdapter.ViewType.TYPE_ITEM - 1;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        // Rows are equal when their keys match, whatever their class or color.
        final ListRow other = (ListRow) obj;
        if (!key.equals(other.getKey())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 159;
        // Built only from the key, matching equals.
        result += (key == null) ? 0 : key.hashCode();
        return result;
    }

}
