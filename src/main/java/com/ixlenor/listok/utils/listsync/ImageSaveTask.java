/*
 * Runs on a worker thread started by ItemImageTarget. It writes the prepared bitmap to a PNG file,
 * then registers that file for upload under the item's pImages path and writes an ImageItem entry
 * naming the file. It then removes the item's old cached image, broadcasts a cache clear, and
 * subscribes an ImageSaveCallback to completionTracker.
 */
package com.ixlenor.listok.utils.listsync;

import android.graphics.Bitmap;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.ixlenor.listok.App;
import com.ixlenor.listok.model.ImageItem;
import com.ixlenor.listok.model.cache.CachedFileRef;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.StorageDirs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

final class ImageSaveTask implements Runnable {

  final ItemImageTarget target;
  final File imageFile;
  final Bitmap bitmap;

  ImageSaveTask(ItemImageTarget target, File imageFile, Bitmap bitmap) {
    this.target = target;
    this.imageFile = imageFile;
    this.bitmap = bitmap;
  }

  @Override
  public void run() {
    try {
      // Try-with-resources closes the stream even if compress or flush throws; an IOException here
      // skips every later step.
      try (FileOutputStream fos = new FileOutputStream(imageFile)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 60, fos);
        fos.flush();
      }

      ListSyncManager mgr = target.manager;
      DatabaseReference dbRef = FirebaseDatabase.getInstance(App.database)
          .getReference("pImages").child(mgr.userId).child(mgr.userList.getLang()).child(target.key);
      String path = imageFile.getAbsolutePath();
      String key = target.key;
      StorageReference strgRef = FirebaseStorage.getInstance(App.database)
          .getReferenceFromUrl(App.fbStoragePath).child(mgr.userId)
          .child(mgr.userList.getLang()).child(imageFile.getName());
      // App.uploadMap is keyed by the database path string, so a second image for the same item
      // and language finds the first one's entry. If that upload is still running, the first
      // active task is cancelled and its storage object deleted before the new entry replaces it.
      CachedFileRef prevRef = App.uploadMap.get(dbRef.toString());
      if (prevRef != null) {
        StorageReference prevStrgRef = FirebaseStorage.getInstance(App.database).getReferenceFromUrl(prevRef.getStrgRefStr());
        List<UploadTask> activeUploads = prevStrgRef.getActiveUploadTasks();
        if (activeUploads.size() > 0) {
          activeUploads.get(0).cancel();
          prevStrgRef.delete();
        }
      }
      App.uploadMap.put(dbRef.toString(), new CachedFileRef(path, strgRef));
      // mark for upload
      dbRef.updateChildren(new ImageItem(imageFile.getName()).toMap());

      // The old cached file lives under cacheDir/userId/lang, with the name recorded in
      // App.imageNames for this key.
      if (App.imageNames.containsKey(key)) {
        File dir = new File(StorageDirs.cacheDir + "/" + mgr.userId, mgr.userList.getLang());
        new File(dir, App.imageNames.get(key)).delete();
      }

      AppUtils.broadcastItemCacheClear(mgr.context, key);

      target.manager.completionTracker.subscribe(new ImageSaveCallback(this));
    } catch (IOException e) {
      // delete invalid file
      imageFile.delete();
      // The partly written file has been deleted, and on this path no completionTracker
      // subscription is made for the item.
      return;
    }
  }
}
