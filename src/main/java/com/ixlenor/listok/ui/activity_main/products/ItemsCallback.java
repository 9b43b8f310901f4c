/*
 * Rebuilds the products fragment's rows whenever the items loader reports new data. It works
 * directly on the fragment's fields. First it cancels the loading dialog. Then it either reruns
 * the open search through filterItems, or it sorts the loader's products, turns each one into a
 * row coloured by its category, and refreshes the adapter, the fast-scroll index and the empty
 * view. The fragment must have set up itemsLoader, adapter, fastScroller and mainActivity before
 * the first callback arrives.
 */
package com.ixlenor.listok.ui.activity_main.products;

import android.support.v4.content.ContextCompat;

import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.ui.activity_active_list.ActiveListSync;
import com.ixlenor.listok.ui.activity_active_list.items2.ParcelableProductRow;
import com.ixlenor.listok.utils.comparator.CatNameByIdComparator;
import com.ixlenor.listok.utils.comparator.NameComparator;

import java.util.ArrayList;
import java.util.Collections;

final class ItemsCallback implements ActiveListSync.Callback {
    final ProductsFragment fragment;

    ItemsCallback(ProductsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDataChanged() {
        fragment.progressDialog.cancel();

        // While a search is open, the current query is applied again
        if (fragment.mainActivity.searchView != null && !fragment.mainActivity.searchView.isIconified()) {
            String stringToFilter = fragment.mainActivity.searchView.getQuery().toString();
            fragment.filterItems(stringToFilter);
        } else {
            ArrayList<Product> products = fragment.itemsLoader.getItems();
            fragment.items.clear();

            // A sortType of 0 orders products by name. Any other value orders them by the name of
            // each product's category, looked up by id in categoriesByKey.
            if (fragment.sortType == 0) {
                Collections.sort(products, new NameComparator());
            } else {
                Collections.sort(products, new CatNameByIdComparator(fragment.itemsLoader.categoriesByKey));
            }

            int size = products.size();
            int catColorVal;
            for (int j = 0; j < size; j++) {
                String catId = products.get(j).getCatId();
                Product p = products.get(j);
                // With the main activity's favorites filter on, only favorite products get a row;
                // otherwise every product does.
                if (!fragment.mainActivity.favoriteActive || p.isFavorite()) {
                    // A product whose category id has no entry in the loader keeps the no-category
                    // colour.
                    catColorVal = ContextCompat.getColor(fragment.getActivity(), R.color.no_category);
                    if (fragment.itemsLoader.getCategory(catId) != null)
                        catColorVal = fragment.itemsLoader.getCategory(catId).getCatColor();
                    fragment.items.add(new ParcelableProductRow(p, catColorVal));
                }
            }

            fragment.adapter.notifyDataSetChanged();
            if (fragment.sortType == 0) fragment.fastScroller.buildAlphabetSections();
            else fragment.fastScroller.buildCategorySections();
            // Passing false lets the empty view appear when the favorites filter leaves no rows at
            // all.
            fragment.updateEmptyState(false);
        }
    }
}
