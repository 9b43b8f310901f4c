package com.veldarix.android.sdk.dimens;

/**
 * Size
 *
 * This is a simple data container for managing Android widget width
 * and height.
 */
public final class Size {
    /**
     * Fields are public and mutable; callers set them directly after construction, and an unset
     * Size stays 0 by 0.
     */
    public int width;
    public int height;

    /**
     * Create a new Size object instance
     *
     * Initializes width and height to 0 always.
     */
    public Size() {
        width = 0;
        height = 0;
    }
}
