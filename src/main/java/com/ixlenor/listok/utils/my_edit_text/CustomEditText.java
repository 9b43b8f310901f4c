/*
 * Auto-complete text field that turns a finger lift over its right or left compound drawable into
 * a call to the listener given to setDrawableClickListener. Each hit zone is the view's padding
 * plus the drawable's bounds width, measured from that edge. Any other touch, and every touch
 * while no listener is set, goes through the normal text-field handling.
 */
package com.ixlenor.listok.utils.my_edit_text;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Product-name field: suggests names while typing and reports taps on its left or right drawable
 * (the right one starts voice input).
 */
public class CustomEditText extends AppCompatAutoCompleteTextView {

    private DrawableClickListener drawableClickListener;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        this.drawableClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && drawableClickListener != null) {
            Drawable[] drawables = getCompoundDrawables();
            // getCompoundDrawables returns left, top, right, bottom, so the position values 0 and
            // 2 index the left and right slots directly.
            Drawable right = drawables[DrawableClickListener.DrawablePosition.RIGHT];
            Drawable left = drawables[DrawableClickListener.DrawablePosition.LEFT];
            // The right zone starts one drawable width inside the right padding, so for width 300,
            // padding 10 and a 24-wide icon a lift at x 266 or more counts. Right is tested first,
            // so it wins if the zones overlap, and returning true keeps the field from also
            // handling the lift.
            if (right != null && event.getX() >= getWidth() - getPaddingRight() - right.getBounds().width()) {
                drawableClickListener.onClick(DrawableClickListener.DrawablePosition.RIGHT);
                return true;
            }
            if (left != null && event.getX() <= getPaddingLeft() + left.getBounds().width()) {
                drawableClickListener.onClick(DrawableClickListener.DrawablePosition.LEFT);
                return true;
            }
        }
        // Taps outside both zones still place the cursor and show suggestions as usual.
        return super.onTouchEvent(event);
    }
}
