/*
 * Writes the bitmap to the target's file as PNG on a background thread. On success, if the loader
 * is ready, it restarts the loader's refresh timer; an IOException deletes the file instead. In
 * both cases it then broadcasts a cache clear for the item's key.
 */
package com.ixlenor.listok.ui.activity_active_list;

import android.graphics.Bitmap;

import com.ixlenor.listok.utils.AppUtils;

import java.io.FileOutputStream;
import java.io.IOException;

final class SaveBitmapTask implements Runnable {

  final ImageTarget target;
  final Bitmap bitmap;

  SaveBitmapTask(ImageTarget target, Bitmap bitmap) {
    this.target = target;
    this.bitmap = bitmap;
  }

  @Override
  public void run() {
    try {
      FileOutputStream out =
        new FileOutputStream(target.file);
      // PNG is lossless, so the quality value 100 has no effect on the output.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      out.flush();
      out.close();
      if (target.loader.ready) {
        // Uses the same debounce as cacheImage: the pending refresh is dropped and one RefreshTask
        // runs after the loader's delay.
        target.loader.handler.removeCallbacksAndMessages(null);
        target.loader.handler.postDelayed(target.loader.new RefreshTask(), target.loader.delay);
      }
    } catch (IOException exc) {
      target.file.delete();
    }
    // Runs whether the write succeeded or failed.
    AppUtils.broadcastItemCacheClear(target.loader.context, target.item.key);
  }

}
