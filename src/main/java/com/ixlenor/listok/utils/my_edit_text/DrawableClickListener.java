/*
 * Callback for CustomEditText taps, whose int positions are the indices that getCompoundDrawables
 * uses.
 */
package com.ixlenor.listok.utils.my_edit_text;

/**
 * Told which compound drawable of a CustomEditText was tapped.
 */
public interface DrawableClickListener {

    /** Where a compound drawable sits. */
    final class DrawablePosition {
        public static final int LEFT = 0;
        /**
         * 2 rather than 1, because index 1 holds the top drawable.
         */
        public static final int RIGHT = 2;
    }

    void onClick(int target);
}
