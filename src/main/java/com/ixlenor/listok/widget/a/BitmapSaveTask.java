/*
 * Runs off the main thread for ImageDownloadTarget: it writes the downloaded bitmap as a lossless
 * PNG to the target file. On success, once the cache is ready, it reschedules the name-map save.
 * In every case it broadcasts a cache clear for the item key.
 */
package com.ixlenor.listok.widget.a;

import android.graphics.Bitmap;

import com.ixlenor.listok.utils.AppUtils;

import java.io.FileOutputStream;
import java.io.IOException;

final class BitmapSaveTask implements Runnable {
    final Bitmap bitmap;
    final ImageDownloadTarget target;

    BitmapSaveTask(ImageDownloadTarget target, Bitmap bitmap) {
        this.target = target;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        try {
            try (FileOutputStream out = new FileOutputStream(target.file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
            }
            if (target.cache.ready) {
                target.cache.mainHandler.removeCallbacksAndMessages(null);
                target.cache.mainHandler.postDelayed(target.cache.new PersistNamesTask(), target.cache.delay);
            }
        } catch (IOException e) {
            // A failed write removes the partial file, so a later onChildAdded finds it missing
            // and downloads it again.
            target.file.delete();
        }
        AppUtils.broadcastItemCacheClear(target.cache.context, target.item.key);
    }
}
