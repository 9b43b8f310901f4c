/*
 * A Glide target for one cached image file. When the bitmap arrives, it is handed to
 * SaveBitmapTask on a new thread, so the PNG encoding and the disk write do not happen on the
 * callback thread. If the download fails, the target file is deleted.
 */
package com.ixlenor.listok.ui.activity_active_list;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.ixlenor.listok.model.ImageItem;

import java.io.File;

final class ImageTarget extends SimpleTarget {

  final ImageItem item;
  final FirebaseItemsLoader loader;
  final File file;

  ImageTarget(FirebaseItemsLoader loader, File file, ImageItem item) {
    this.loader = loader;
    this.file = file;
    this.item = item;
  }

  @Override
  public void onResourceReady(Object resource,
                GlideAnimation glideAnimation) {
    Bitmap bitmap = (Bitmap)resource;
    // Each bitmap gets its own thread, so several downloads can be saved at once.
    new Thread(new SaveBitmapTask(this, bitmap)).start();
  }

  @Override
  public void onLoadFailed(Exception e, Drawable errorDrawable) {
    super.onLoadFailed(e, errorDrawable);
    // Removes any partial file, so a later cacheImage sees it as missing and tries again.
    file.delete();
  }
}
