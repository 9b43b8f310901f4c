/*
 * Puts a count badge into the icon's ic_badge layer, reusing a BadgeDrawable already there or
 * creating one. mutate keeps the layer change from reaching other drawables that share this icon's
 * state.
 */
package com.ixlenor.listok.utils.badge;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.ixlenor.listok.R;

public final class BadgeUtils {
    public static void updateBadge(final Context context, final LayerDrawable icon, int count, boolean centered) {
        BadgeDrawable badge;
        Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);
        // A reused badge keeps the centering it was created with; the centered argument only
        // applies to a new badge.
        if (reuse != null && reuse instanceof BadgeDrawable) {
            badge = (BadgeDrawable) reuse;
        } else {
            badge = new BadgeDrawable(context, centered);
        }
        badge.setCount(count);
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_badge, badge);
    }
}
