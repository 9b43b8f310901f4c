/*
 * Draws a rectangular cutout for a ShowcaseView overlay. drawShowcase paints a width-by-height
 * rectangle centred on (x, y) straight into the overlay bitmap, erase fills the whole bitmap with
 * the stored background colour, and drawToCanvas copies the bitmap to a canvas at its origin.
 * Colours given to the setters are only read later, when drawing or erasing.
 */
package com.ixlenor.listok.utils.g;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.github.amlcurran.showcaseview.ShowcaseDrawer;

public final class RectShape implements ShowcaseDrawer {

    /**
     * Kept as float so the half sizes below can be fractional: width 101 centred at x 50 gives
     * left -0.5 and right 100.5.
     */
    private final float width;
    private final float height;

    private final Paint bitmapPaint;
    private final Paint maskPaint;
    private final RectF bounds;

    private int backgroundColor;

    public RectShape(int width, int height) {
        this.width = width;
        this.height = height;

        // MULTIPLY gives result alpha Sa*Da, so while the mask alpha is 0 every pixel under the
        // rectangle becomes fully transparent, punching a hole in the overlay.
        final PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);

        maskPaint = new Paint();
        maskPaint.setColor(0x00FFFFFF);
        // Starts fully transparent. setShowcaseColour replaces colour and alpha together, since setColor
        // carries both.
        maskPaint.setAlpha(0x00000000);
        maskPaint.setXfermode(xfermode);
        maskPaint.setAntiAlias(true);

        bitmapPaint = new Paint();

        bounds = new RectF();
    }

    @Override
    public void setShowcaseColour(int color) {
        this.maskPaint.setColor(color);
    }

    @Override
    public void drawShowcase(Bitmap bitmap, float x, float y, float scaleMultiplier) {

        // A fresh Canvas wraps the passed bitmap on each call, so the rectangle lands in that
        // bitmap's pixels.
        final Canvas maskCanvas = new Canvas(bitmap);

        this.bounds.left = x - this.width / 2f;
        this.bounds.right = x + this.width / 2f;

        this.bounds.top = y - this.height / 2f;
        this.bounds.bottom = y + this.height / 2f;

        maskCanvas.drawRect(this.bounds, maskPaint);
    }

    @Override
    public int getShowcaseWidth() {
        return (int) width;
    }

    @Override
    public int getShowcaseHeight() {
        return (int) height;
    }

    @Override
    public float getBlockedRadius() {
        return width;
    }

    @Override
    public void setBackgroundColour(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public void erase(Bitmap bitmap) {
        // Fills every pixel, wiping earlier cutouts; backgroundColor is 0 until
        // setBackgroundColour is called.
        bitmap.eraseColor(backgroundColor);
    }

    @Override
    public void drawToCanvas(Canvas canvas, Bitmap bitmap) {
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
    }

}
