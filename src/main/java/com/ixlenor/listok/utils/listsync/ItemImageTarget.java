/*
 * Glide target that turns a downloaded item image into a square thumbnail and hands it to
 * ImageSaveTask on a new thread. The image is scaled down to fit manager.thumbSize and centred on
 * a square canvas. The canvas is filled with the colour sampled near the image's top-left corner,
 * and the result is saved to the file AppUtils.getPhotoFile gives for the user, list language and
 * item key.
 */
package com.ixlenor.listok.utils.listsync;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.ixlenor.listok.utils.AppUtils;

import java.io.File;

final class ItemImageTarget extends SimpleTarget {

  final ListSyncManager manager;
  final String key;

  ItemImageTarget(ListSyncManager mgr, String key) {
    super(200, 200);
    this.manager = mgr;
    this.key = key;
  }

  @Override
  public void onResourceReady(Object bmp, GlideAnimation transition) {
    Bitmap originBmp = (Bitmap) bmp;
    Bitmap modBmp;
    // The pixel at (1, 1) is taken as the background colour, so getPixel needs a bitmap of at
    // least 2 by 2; only its RGB channels are used later, so the fill is opaque.
    final int bgColor = originBmp.getPixel(1, 1);
    int red = Color.red(bgColor);
    int green = Color.green(bgColor);
    int blue = Color.blue(bgColor);
    Point targetSize = new Point(originBmp.getWidth(), originBmp.getHeight());
    Bitmap.Config bmpConfig = originBmp.getConfig();

    if (bmpConfig == null) {
      bmpConfig = Bitmap.Config.ARGB_8888;
    }

    if ((originBmp.getWidth() > manager.thumbSize) || (originBmp.getHeight() > manager.thumbSize)) {
      targetSize = AppUtils.computeScaledSize(originBmp.getWidth(), originBmp.getHeight(), manager.thumbSize);
    }

    int size = Math.max(targetSize.x, targetSize.y);
    originBmp = Bitmap.createScaledBitmap(originBmp, targetSize.x, targetSize.y, true);
    modBmp = Bitmap.createBitmap(size, size, bmpConfig);

    Canvas canvas = new Canvas(modBmp);

    // A pure black sample is replaced by white.
    if ((red == 0) && (green == 0) && (blue == 0)) {
      canvas.drawColor(Color.WHITE);
    } else {
      canvas.drawColor(Color.rgb(red, green, blue));
    }

    // The image is centred along its shorter side: for a 300 by 200 image the canvas is 300 square
    // and the image is drawn 50 pixels down.
    if (targetSize.x > targetSize.y) {
      canvas.drawBitmap(originBmp, 0, (targetSize.x - targetSize.y) / 2, null);
    } else if (targetSize.x < targetSize.y) {
      canvas.drawBitmap(originBmp, (targetSize.y - targetSize.x) / 2, 0, null);
    } else {
      canvas.drawBitmap(originBmp, 0, 0, null);
    }

    File pictureFile = AppUtils.getPhotoFile(manager.userId, manager.userList.getLang(), key);
    // A separate thread keeps the PNG encoding and file write off the thread that delivered the
    // resource.
    new Thread(new ImageSaveTask(this, pictureFile, modBmp)).start();
  }
}
