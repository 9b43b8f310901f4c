/*
 * A Glide target for one image file. A loaded bitmap is written on a new thread by BitmapSaveTask,
 * which reads this target's file, item and cache. A failed load deletes the file.
 */
package com.ixlenor.listok.widget.a;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.ixlenor.listok.model.ImageItem;

import java.io.File;

final class ImageDownloadTarget extends SimpleTarget<Bitmap> {

    final File file;
    final ImageItem item;
    final ImageCacheSync cache;

    ImageDownloadTarget(ImageCacheSync cache, File file, ImageItem item) {
        this.cache = cache;
        this.file = file;
        this.item = item;
    }

    @Override
    public void onResourceReady(Bitmap bmp, GlideAnimation<? super Bitmap> glideAnimation) {
        // A separate thread keeps the PNG compression and disk write off the thread that delivers
        // the Glide callback.
        new Thread(new BitmapSaveTask(this, bmp)).start();
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        super.onLoadFailed(e, errorDrawable);
        file.delete();
    }
}
