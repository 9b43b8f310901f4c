package com.ixlenor.listok.widget.a;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.g.a.c;
import com.bumptech.glide.g.b.g;
import com.ixlenor.listok.model.ImageItem;

import java.io.File;

/**
 * Glide target for one image. The bitmap is written on a new thread so disk I/O stays off the
 * callback thread.
 */
final class ImageDownloadTarget extends g<Bitmap> {

    final File file;
    final ImageItem item;
    final ImageCacheSync cache;

    ImageDownloadTarget(ImageCacheSync cache, File file, ImageItem item) {
        this.cache = cache;
        this.file = file;
        this.item = item;
    }

    @Override
    public void a(Bitmap bmp, c<? super Bitmap> glideAnimation) {
        new Thread(new BitmapSaveTask(this, bmp)).start();
    }

    @Override
    public void a(Exception e, Drawable errorDrawable) {
        super.a(e, errorDrawable);
        // Removing the file lets a later add event see it missing and download again.
        file.delete();
    }
}
