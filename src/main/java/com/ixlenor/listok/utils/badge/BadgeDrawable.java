package com.ixlenor.listok.utils.badge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * A red circle with a white count, drawn in the top right corner or, when centered, the middle of
 * its bounds.
 */
public final class BadgeDrawable extends Drawable {
    /** The rectangular bounds of the text. */
    private Rect textBounds = new Rect();
    /** The current string drawn in the center of the badge. */
    private String text = "";
    /** A gate that prevents the badge from being drawn if not visible. */
    private boolean visible = false;
    /** The size of the text. */
    private float textSize;
    /** The paint pointer that draws the circle to screen. */
    private Paint circlePaint;
    /** The paint pointer that draws the text to the screen. */
    private Paint textPaint;
    /** Whether the badge is drawn in the center instead of the top right corner. */
    private boolean centered;

    public BadgeDrawable(final Context context, boolean centered) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Text size is 12dp in pixels; at density 2 that is 24px.
        this.textSize = 12 * scale;

        this.circlePaint = new Paint();
        this.circlePaint.setColor(Color.RED);
        this.circlePaint.setAntiAlias(true);
        this.circlePaint.setStyle(Paint.Style.FILL);

        this.textPaint = new Paint();
        this.textPaint.setColor(Color.WHITE);
        this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.textPaint.setTextSize(this.textSize);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.centered = centered;
    }

    @Override
    public final void draw(final Canvas canvas) {
        // Hidden while the count is zero or negative.
        if (!this.visible) {
            return;
        }
        Rect bounds = getBounds();
        float width = bounds.right - bounds.left;
        float height = bounds.bottom - bounds.top;
        // The circle scales with the smaller side: bounds 48x48 give (24 - 1) / 1.5 ≈ 15.3 as the
        // radius.
        double radius = Math.min(width, height) / 2 - 1;
        radius = radius / 1.5f;
        float targetWidth = (float)radius / 2;
        float targetHeight = targetWidth + 1;

        // Corner placement: with 48px width and radius ≈ 15.3, the center sits at x ≈ 39.3, y ≈
        // 8.7.
        float centerX = width - targetWidth - 1;
        float centerY = targetHeight;
        if (this.centered) {
            centerX = width / 2;
            centerY = height / 2;
        }
        canvas.drawCircle(centerX, centerY, (float)radius, this.circlePaint);
        this.textPaint.getTextBounds(this.text, 0, this.text.length(), this.textBounds);
        float textHeight = this.textBounds.bottom - this.textBounds.top;
        // Shifting the baseline down by half the text height roughly centers the digits vertically
        // on the circle.
        float textY = centerY + textHeight / 2;
        canvas.drawText(this.text, centerX, textY, this.textPaint);
    }

    public final void setCount(final int count) {
        this.text = Integer.valueOf(count).toString();
        // Any count of 0 or less hides the badge, though the text is still updated.
        this.visible = count > 0;
        // Force a redraw
        invalidateSelf();
    }

    @Override
    public final int getOpacity() {
        return 0;
    }

    @Override
    public final void setAlpha(int alpha) {
    }

    @Override
    public final void setColorFilter(ColorFilter cf) {
    }
}
