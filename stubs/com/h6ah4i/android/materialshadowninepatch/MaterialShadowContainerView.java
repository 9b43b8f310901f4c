package com.h6ah4i.android.materialshadowninepatch;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the shadow-drawing container of MaterialShadowNinePatch, which no registry here
 * serves: a plain container that draws no shadow.
 */
public class MaterialShadowContainerView extends FrameLayout {

    public MaterialShadowContainerView(Context context) {
        super(context);
    }

    public MaterialShadowContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Drops the value, while the library's container draws its shadow from it.
     */
    public void setShadowElevation(float elevation) {
    }
}
