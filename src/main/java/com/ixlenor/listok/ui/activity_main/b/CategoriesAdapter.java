/*
 * Binds category records from a Firebase query to list rows and handles drag-and-drop reordering
 * for the sort screen. The first constructor serves the main screen and keeps the owning
 * CategoriesFragment. The second serves CategoriesSortActivity and keeps the position key under
 * which drop() stores the order. Each row shows the category name and color, and its more button
 * opens a popup that edits, removes or recolors the category. All of these changes go straight to
 * the database under the user's path for the current language.
 */
package com.ixlenor.listok.ui.activity_main.b;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.mobeta.android.dslv.DragSortListView;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Category;
import com.ixlenor.listok.ui.activity_categories_sort.CategoriesSortActivity;
import com.ixlenor.listok.utils.ListRemover;
import com.ixlenor.listok.utils.adapter.FirebaseListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class CategoriesAdapter extends FirebaseListAdapter<Category> implements DragSortListView.DropListener {

    /**
     * Package-visible so CategoryColorListener can build its write path from it.
     */
    String encodedEmail;
    private int bottomMargin;
    private int smallMargin;
    /**
     * Key inside each category's position map that drop() overwrites; set only by the sort-screen
     * constructor.
     */
    private String positionKey;
    private ArrayList<com.google.firebase.database.DataSnapshot> categorySnapshots;
    private CategoriesFragment fragment;
    /**
     * Non-null only on the sort screen, where its sortMode decides which row button is visible.
     */
    private CategoriesSortActivity sortActivity;

    public CategoriesAdapter(Activity activity, Class<Category> modelClass, Query ref,
                             String encodedEmail, CategoriesFragment fragment) {
        super(activity, modelClass, R.layout.item_category_main, ref);
        this.encodedEmail = encodedEmail;
        this.activity = activity;
        this.fragment = fragment;
        // Converts dp to pixels with the display density; density 2.0 gives a bottom margin of
        // 10px and a small margin of 4px, and the cast truncates fractions.
        final float scale = activity.getResources().getDisplayMetrics().density;
        bottomMargin = (int) (5 * scale); // 5dp to pixels
        smallMargin = (int) (2 * scale); // 2dp to pixels
    }

    public CategoriesAdapter(Activity activity, Class<Category> modelClass, Query ref,
                             String encodedEmail, String positionKey) {
        super(activity, modelClass, R.layout.item_category_main, ref);
        this.encodedEmail = encodedEmail;
        this.positionKey = positionKey;
        sortActivity = (CategoriesSortActivity) activity;
        final float scale = activity.getResources().getDisplayMetrics().density;
        bottomMargin = (int) (5 * scale); // 5dp to pixels
        smallMargin = (int) (2 * scale); // 2dp to pixels
    }

    @Override
    public long getItemId(int position) {
        if (list == null) {
            return 0;
        }
        // The id is the item's hashCode, which hasStableIds below reports to the list view as
        // stable.
        return getItem(position).hashCode();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Reads the snapshot directly from the underlying list and converts it to a Category for
        // this row.
        final Category category = list.getItem(position).getValue(Category.class);
        final View rowView;
        final ViewHolder viewHolder;
        // reuse views
        if (convertView == null) {

            viewHolder = new ViewHolder();
            rowView = activity.getLayoutInflater().inflate(layoutResId, parent, false);
            // configure view holder
            viewHolder.mainLayout = (LinearLayout) rowView.findViewById(R.id.mainLL);
            viewHolder.colorView = (ImageView) rowView.findViewById(R.id.color);
            viewHolder.nameView = (TextView) rowView.findViewById(R.id.catName);
            viewHolder.dragHandle = (ImageView) rowView.findViewById(R.id.drag_handle);
            viewHolder.moreButton = (ImageView) rowView.findViewById(R.id.more_btn);

            // The holder travels with the row view, so a recycled convertView skips the
            // findViewById calls.
            rowView.setTag(viewHolder);

        } else {
            rowView = convertView;
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // On the main screen neither button's visibility is touched, so both keep their layout
        // defaults; on the sort screen, sortMode 0 shows the menu button and any other mode shows
        // the drag handle.
        if (sortActivity != null) {
            if (sortActivity.sortMode == 0) {
                viewHolder.dragHandle.setVisibility(View.GONE);
                viewHolder.moreButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.dragHandle.setVisibility(View.VISIBLE);
                viewHolder.moreButton.setVisibility(View.GONE);
            }
        }

        // A new listener is set on every bind, so a recycled row acts on its current position and
        // category.
        viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The database key is read at click time from the row's position.
                final String key = getRef(position).getKey();
                final PopupMenu popup = new PopupMenu(activity, v);
                popup.inflate(R.menu.popup_categories_item);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {

                        switch (item.getItemId()) {

                            case R.id.action_edit:
                                EditCategoryDialogFragment editDialog = EditCategoryDialogFragment
                                        .newInstance(encodedEmail, category.getCatName(), key);
                                editDialog.show(activity.getFragmentManager(), "EditCategory_DialogFragment");
                                popup.dismiss();
                                return true;

                            case R.id.action_remove:
                                ListRemover.removeCategory(encodedEmail, key);
                                popup.dismiss();
                                return true;

                            case R.id.action_chg_color:
                                showColorDialog(CategoriesAdapter.this, fragment, category, key);
                                return true;

                            default:
                                return false;
                        }
                    }
                });
                popup.show();
            }
        });

        // fill data
        viewHolder.nameView.setText(category.getCatName());

        // The stored catColor int is applied directly as the color strip's background.
        viewHolder.colorView.setBackgroundColor(category.getCatColor());

        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) viewHolder.mainLayout.getLayoutParams();
        // A single row gets small margins plus the larger bottom margin. The first row gets a 1px
        // bottom gap, and the last row gets no top margin and the larger bottom margin. Middle
        // rows get no top margin and a 1px bottom, so consecutive rows sit 1px apart.
        if (position == 0 && position == getCount() - 1) {
            p.setMargins(smallMargin, smallMargin, smallMargin, bottomMargin);
        } else if (position == 0) {
            //noinspection SuspiciousNameCombination
            p.setMargins(smallMargin, smallMargin, smallMargin, 1);
        } else if (position == getCount() - 1) {
            p.setMargins(smallMargin, 0, smallMargin, bottomMargin);
        } else {
            p.setMargins(smallMargin, 0, smallMargin, 1);
        }
        viewHolder.mainLayout.setLayoutParams(p);
        return rowView;

    }

    @Override
    public void drop(final int from, final int to) {
        // Works on the adapter's own snapshot list in place, so the reorder shows at once, before
        // the database write.
        categorySnapshots = list.snapshots;

        com.google.firebase.database.DataSnapshot tmp =
                categorySnapshots.get(from);
        categorySnapshots.remove(from);
        categorySnapshots.add(to, tmp);

        notifyDataSetChanged();

        final Map updates = new HashMap<>();
        // Rewrites every category's sort value in list order, from -size up to -1; with three
        // rows, after moving row 2 to 0 the moved row gets -3 and the others -2 and -1.
        int position = categorySnapshots.size() * -1;
        for (int i = 0; i < categorySnapshots.size(); i++) {
            final String key = categorySnapshots.get(i).getRef().getKey();
            // The existing position map is reused, so values stored under other keys survive and
            // only the positionKey entry changes.
            Map<String, Object> mapPosition = categorySnapshots.get(i).getValue(Category.class).getPosition();
            if (mapPosition == null) {
                mapPosition = new HashMap<>();
            }
            mapPosition.put(positionKey, position);
            // Each category's whole position map is written at its own path, and all paths go out
            // together in one updateChildren call.
            updates.put("/userCategories/" + encodedEmail + "/" + App.language + "/" + key + "/position",
                    mapPosition);
            position++;
        }
        final DatabaseReference rootRef = FirebaseDatabase.getInstance(App.database).getReference();
        rootRef.updateChildren(updates);
    }

    // Opens the color picker for the given category.
    private static void showColorDialog(CategoriesAdapter adapter, Fragment fragment, Category category, String key) {
        // The builder only carries the settings; the dialog itself comes from newInstance, and the
        // listener is attached afterwards.
        com.melrazo.vintagechroma.ChromaDialog.Builder builder = new com.melrazo.vintagechroma.ChromaDialog.Builder();
        builder.initialColor = category.getCatColor();
        builder.colorMode = com.melrazo.vintagechroma.a.ColorMode.RGB;
        builder.indicatorMode = com.melrazo.vintagechroma.IndicatorMode.DECIMAL;
        // CategoryColorListener handles the selection and writes the color only when it changed.
        builder.listener = new CategoryColorListener(adapter, category, key);
        com.melrazo.vintagechroma.ChromaDialog colorDialog =
                com.melrazo.vintagechroma.ChromaDialog.newInstance(builder.initialColor, builder.colorMode, builder.indicatorMode);
        colorDialog.listener = builder.listener;
        // The sort screen's adapter has no fragment; its activity shows the dialog.
        colorDialog.show((fragment != null ? fragment.getActivity() : (FragmentActivity) adapter.activity).getSupportFragmentManager(), "dialog");
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Caches a row's child views; stored as the row view's tag.
     */
    public static final class ViewHolder {
        LinearLayout mainLayout;
        ImageView colorView;
        TextView nameView;
        ImageView moreButton;
        ImageView dragHandle;
    }
}
