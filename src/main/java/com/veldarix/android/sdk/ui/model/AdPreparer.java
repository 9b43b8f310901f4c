/*
 * prepare does nothing: it is kept as the step before a clicked ad is handed on, and calling it
 * changes no state.
 */
package com.veldarix.android.sdk.ui.model;

import com.veldarix.android.sdk.model.Ad;

/**
 * Readies a clicked ad's content before it is handed on. An ad from a zone already carries its
 * items, so nothing is left to do.
 */
public final class AdPreparer {

    public static void prepare(Ad ad) {
    }
}
