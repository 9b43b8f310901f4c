/*
 * Builds a side index for the host's list and jumps the list when the index is touched or dragged.
 * A build method groups the host's rows into sections, either by each product name's first letter
 * (mode 0) or by category name (any other mode). populateRows then fills the host's index
 * container with one row per section it shows. A touch position is mapped to a section through
 * scrollRange, and the list selects that section's first position while a popup shows its label.
 * scrollRange must be set before a build, since both the row count and the touch mapping depend on
 * it; after release the instance cannot be used again.
 */
package com.ixlenor.listok.utils.h;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixlenor.listok.R;
import com.ixlenor.listok.ui.activity_active_list.items2.ListRow;
import com.ixlenor.listok.ui.activity_active_list.items2.ParcelableProductRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public final class FastScroller implements View.OnTouchListener {

    public PopupWindow popup;
    /**
     * Used both to cap the index rows at one per 20 px and to turn touchY into a section.
     */
    public int scrollRange; // הטווח הניתן לגלילה
    BaseListActivity host;
    Context context;
    /**
     * Static, so all instances share one touch position; the container's touch listener sets it
     * and ScrollListener shifts it by drag distances.
     */
    static float touchX, touchY;
    /**
     * Number of sections, not list rows.
     */
    private int itemCount;
    /**
     * Each entry is {label, first position, last position}; category sections add the category id
     * at index 3.
     */
    private List<Object[]> sections = new ArrayList<>();
    /**
     * Label to first list position; a repeated label keeps the position it was given last.
     */
    private HashMap<String, Integer> sectionIndex = new HashMap<>();
    private TextView letterView;
    private GestureDetector gestureDetector;

    public FastScroller(BaseListActivity host, Context context) {
        this.host = host;
        this.context = context;
        this.gestureDetector = new GestureDetector(context, new ScrollListener());
    }

    public void release() {
        host = null;
        context = null;
        gestureDetector = null;
        letterView = null;
        popup = null;
        sections = null;
        sectionIndex = null;
    }

    /**
     * On ACTION_UP the popup is dismissed before the event goes to the gesture detector.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (popup != null) {
                popup.dismiss();
            }
        }
        return this.gestureDetector.onTouchEvent(event);
    }

    /**
     * Each section gets scrollRange / itemCount pixels: scrollRange 1000 with 10 sections gives
     * 100 px, so touchY 250 picks index 2. With no sections the index works out to 0, which fails
     * the size check, so nothing happens.
     */
    public void jumpToSection() {
        // הגדרה של האות בה נמצאר וכן הגדרות תכולה בהתאם ללחיצה.
        double itemHeight = (double) scrollRange / (double) itemCount;
        int index = (int) ((double) touchY / itemHeight);
        if (index < sections.size()) {
            int position;
            String letter;
            Object[] section = sections.get(index);
            if (host.getMode() == 0) {
                // גלוי לפי האלפבית
                position = sectionIndex.get(section[0]);
                letter = section[0].toString();
                if (popup != null && popup.isShowing()) {
                    letterView.setText(letter);
                } else {
                    showPopup(letter);
                }
            } else {
                // גלוי לפי קטגוריה
                position = sectionIndex.get(section[0]);
                letter = section[0].toString();
                if (popup != null && popup.isShowing()) {
                    letterView.setText(letter);
                } else {
                    showPopup(letter);
                }
            }
            // Scrolls the list so the section's first row is selected.
            host.getListView().setSelection(position);
        }
    }

    private void showPopup(String letter) {
        // בנייה והווצאה של ההודעה
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_first_letter, null);
        // Measured with no limits to get the layout's natural height, which the vertical offset
        // below uses.
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int popupHeight = popupView.getMeasuredHeight();
        popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        letterView = (TextView) popupView.findViewById(R.id.letterTextView);
        letterView.setText(letter);

        // if popup is called on category, then adjust size
        if (host.getMode() == 1) {
            ViewGroup.LayoutParams params = letterView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            letterView.setLayoutParams(params);
            letterView.setTypeface(Typeface.DEFAULT);
        }

        int location[] = new int[2];
        host.getListView().getLocationOnScreen(location);

        Point point = new Point();
        point.x = location[0];
        point.y = location[1];

        popup.setBackgroundDrawable(new ColorDrawable());
        popup.setClippingEnabled(false);
        // With Gravity.CENTER the offsets are relative to the window centre: the x offset is the
        // list's screen left and the y offset is its screen top plus half its height minus the
        // popup height.
        popup.showAtLocation(host.getListView(), Gravity.CENTER, point.x, point.y + host.getListView().getHeight() / 2 - popupHeight);
        popup.setTouchable(true);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.update();
    }

    /**
     * Runs of rows with the same first letter become one section. Example: Apple, Avocado, Banana,
     * 7up give sections [A,0,1], [B,2,2], [#,3,3] and index A→0, B→2, #→3. Sorting is not checked:
     * A, B, A gives two A sections, and both jump to 2, since the second A overwrites the index.
     */
    public void buildAlphabetSections() {
        // בנייה של הרכיבים ולוגיקת האלפבית
        sectionIndex.clear();
        sections.clear();
        int position = 0;
        String previousPrefix = null;
        int prefixStartPosition = 0;
        Pattern pattern = Pattern.compile("[0-9]");

        for (ListRow rv : host.getItems()) {

            // Every row must be a ParcelableProductRow whose product name is not empty; otherwise
            // the cast or substring throws.
            String currentPrefix = ((ParcelableProductRow) rv).product.getName().substring(0, 1).toUpperCase();

            // בדיקה האם עובר מספרה + העמסת ל"#"
            if (pattern.matcher(currentPrefix).matches()) {
                currentPrefix = "#";
            }

            // A section is closed when the letter changes; the last one is closed after the loop.
            if (previousPrefix != null && !currentPrefix.equals(previousPrefix)) {
                Object[] section = new Object[3];
                section[0] = previousPrefix.toUpperCase();
                section[1] = prefixStartPosition;
                section[2] = position - 1;

                sections.add(section);
                prefixStartPosition = position;
            }

            if (!currentPrefix.equals(previousPrefix)) {
                sectionIndex.put(currentPrefix, prefixStartPosition);
            }

            previousPrefix = currentPrefix;
            position++;
        }

        if (previousPrefix != null) {
            Object[] section = new Object[3];
            section[0] = previousPrefix.toUpperCase();
            section[1] = prefixStartPosition;
            section[2] = position - 1;

            sections.add(section);
        }
        populateRows();
    }

    /**
     * Groups runs of rows by category name. Rows whose category id is not found get the
     * no-category label, and different ids with the same name share one section. The empty string
     * means there is no previous category yet.
     */
    public void buildCategorySections() {
        // building the rows and contents for making it all functional.
        sectionIndex.clear();
        sections.clear();
        int position = 0;
        String previousCategoryName = "";
        String previousCatId = "";
        int categoryStartPosition = 0;

        for (ListRow rv : host.getItems()) {

            String catId = ((ParcelableProductRow) rv).product.getCatId();
            String currentCategoryName = host.getString(R.string.no_category_str);

            if (host.getCategoryStore().getCategory(catId) != null) {
                currentCategoryName = host.getCategoryStore().getCategory(catId).getCatName();
            }

            if (!currentCategoryName.equals(previousCategoryName) && !previousCategoryName.equals("")) {
                Object[] section = new Object[4];
                section[0] = previousCategoryName;
                section[1] = categoryStartPosition;
                section[2] = position - 1;
                // The id of the last row in the run, used later to colour the index row.
                section[3] = previousCatId;

                sections.add(section);
                categoryStartPosition = position;
            }

            if (!currentCategoryName.equals(previousCategoryName)) {
                sectionIndex.put(currentCategoryName, categoryStartPosition);
            }

            position++;
            previousCatId = catId;
            previousCategoryName = currentCategoryName;
        }

        if (!previousCategoryName.equals("")) {
            Object[] section = new Object[4];
            section[0] = previousCategoryName;
            section[1] = categoryStartPosition;
            section[2] = position - 1;
            section[3] = previousCatId;

            sections.add(section);
        }

        populateRows();
    }

    /**
     * Rebuilds the index from scratch. Rows are capped at scrollRange / 20 by halving the count
     * until it fits, then every step-th section is shown. Example: 26 sections and scrollRange 300
     * give a cap of 15, the count halves to 13, step = 26 / 13 = 2, and sections 1, 3, …, 25 are
     * shown (13 rows). 10 sections with a cap of 3 halve to 5 and then 2, so step is 5 and
     * sections 1 and 6 are shown. If scrollRange is below 20 the cap is 0, the count halves to 0
     * and every section gets a row.
     */
    private void populateRows() {
        host.getIndexContainer().removeAllViews();

        itemCount = sections.size();
        if (itemCount <= 0) {
            return;
        }
        double step = 1;
        int maxButtons = scrollRange / 20;

        // halve the count until it fits into the available rows
        int cmp;
        for (cmp = itemCount; cmp > maxButtons; cmp /= 2) {
        }
        if (cmp > 0) {
            // Integer division, done before the value becomes a double.
            step = itemCount / cmp;
        }

        // jumpToSection still divides by the full section count, so the rows shown and the touch
        // mapping can differ when sections are skipped.
        for (double i = 1; i <= itemCount; i += step) {
            Object[] section = sections.get((int) i - 1);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            String letter;
            View letterRow;
            LinearLayout.LayoutParams params;

            if (host.getMode() == 0) {
                letter = section[0].toString();
                letterRow = inflater.inflate(R.layout.item_row_alphabet, null);
                ((TextView) letterRow).setText(letter);
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                letterRow.setLayoutParams(params);
                host.getIndexContainer().addView(letterRow);
            } else {
                // Category rows are coloured by the category id in section[3]; no text is shown.
                letter = section[3].toString();
                letterRow = inflater.inflate(R.layout.item_row_colors_image, null);

                if (host.getCategoryStore().getCategory(letter) != null) {
                    // A known category colours the whole row; a missing one instead recolours the
                    // itemColorsBackground layer of the row's layered background.
                    letterRow.setBackgroundColor(host.getCategoryStore().getCategory(letter).getCatColor());
                } else {
                    // הווצאת הקטגוריה שלא נבחרה
                    GradientDrawable drawable = (GradientDrawable) ((LayerDrawable) letterRow.getBackground()).findDrawableByLayerId(R.id.itemColorsBackground);
                    drawable.setColor(ContextCompat.getColor(context, R.color.no_category));
                }

                // Each colour row is 7 dp wide; the 5 px vertical margins below are raw pixels.
                int width = (int) (7 * context.getResources().getDisplayMetrics().density);
                params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                params.topMargin = 5;
                params.bottomMargin = 5;
                letterRow.setLayoutParams(params);
                host.getIndexContainer().addView(letterRow);
            }
        }

        // Records the raw touch position and jumps straight away, on every event this view gets.
        host.getIndexContainer().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                touchX = event.getX();
                touchY = event.getY();
                jumpToSection();
                return false;
            }
        });
    }

    /**
     * Turns drags into jumps to sections.
     */
    public final class ScrollListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distance is the previous position minus the current one, so subtracting follows the
            // finger: touchY 100 and a 15 px drag down (distanceY -15) give 115.
            touchX -= distanceX;
            touchY -= distanceY;
            // Negative positions are skipped, so a drag above or left of the origin does nothing.
            if (touchX >= 0 && touchY >= 0) {
                jumpToSection();
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true makes onTouch return true for ACTION_DOWN, so the view keeps getting
            // the rest of the gesture.
            return true;
        }
    }
}
