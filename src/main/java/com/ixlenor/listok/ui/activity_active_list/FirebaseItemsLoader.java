/*
 * Extends ActiveListSync with a listener on an images node, which keeps a local copy of the list's
 * images in the folder cacheDir/userId/listId. Added or changed entries whose file is missing are
 * downloaded through Glide into that folder. A rename deletes the old cached file and the old
 * stored object. A removal queues the file for deletion after a debounce of delayMillis, and a
 * re-add of the same name cancels that. App.imageNames maps image keys to file names and is what
 * the change and remove handlers consult. Every path is checked with isInDir before a file is
 * touched.
 */
package com.ixlenor.listok.ui.activity_active_list;

import android.content.Context;
import android.os.Handler;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.ixlenor.listok.App;
import com.ixlenor.listok.model.ImageItem;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.utils.StorageDirs;
import com.ixlenor.listok.utils.comparator.CatPositionComparator;
import com.ixlenor.listok.utils.list_view_loader.ItemAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FirebaseItemsLoader extends ActiveListSync {

  private DatabaseReference imagesRef;
  /**
   * Maps a queued file name to its image key; PendingDeleteTask empties it.
   */
  HashMap<String, String> pendingDeletes;
  String userId;
  String listId;

  /**
   * Created on the thread that builds the loader. Each new delete task first drops the previous
   * one, so at most one is pending.
   */
  Handler deleteHandler;
  Context context;

  private com.google.firebase.database.ChildEventListener imagesListener = new com.google.firebase.database.ChildEventListener() {
    @Override
    public void onChildAdded(com.google.firebase.database.DataSnapshot snapshot,
                  String previousChildKey) {
      ImageItem item = snapshot.getValue(ImageItem.class);
      item.key = snapshot.getRef().getKey();

      // A name that is re-added leaves the delete queue, and the timer restarts for any names
      // still queued.
      if (pendingDeletes.containsKey(item.getiName())) {
        //cancel deletion
        pendingDeletes.remove(item.getiName());
        //remove previous callback
        deleteHandler.removeCallbacksAndMessages(null);
        //post new
        deleteHandler.postDelayed(new PendingDeleteTask(), delayMillis);
      }

      File dir = new File(StorageDirs.cacheDir + "/" + userId, listId);
      if (!dir.exists()) {
        dir.mkdirs();
      }

      cacheImage(item, false);
      App.imageNames.put(item.key, item.getiName());
    }

    @Override
    public void onChildChanged(com.google.firebase.database.DataSnapshot snapshot, String previousChildName) {
      ImageItem item = snapshot.getValue(ImageItem.class);
      item.key = snapshot.getRef().getKey();

      // Only keys already seen through onChildAdded are handled.
      if (App.imageNames.containsKey(item.key)) {
        String oldName = App.imageNames.get(item.key);

        File dir = new File(StorageDirs.cacheDir + "/" + userId, listId);
        if (!dir.exists()) {
          dir.mkdirs();
        }

        // the image was renamed: drop the old cached file and the old stored image
        if (!oldName.equals(item.getiName())) {
          File oldFile = new File(dir, oldName);
          // A name whose canonical path falls outside the list folder, for example one containing
          // "..", is left alone.
          if(isInDir(dir, oldFile) && oldFile.exists())
            oldFile.delete();

          com.google.firebase.storage.FirebaseStorage.getInstance(App.database).getReferenceFromUrl(App.fbStoragePath)
            .child(userId).child(listId).child(oldName).delete();
        }

        cacheImage(item, true);
        App.imageNames.put(item.key, item.getiName());
      }
    }

    @Override
    public void onChildRemoved(com.google.firebase.database.DataSnapshot snapshot) {
      ImageItem item = snapshot.getValue(ImageItem.class);
      item.key = snapshot.getRef().getKey();

      if(App.imageNames.containsKey(item.key)){
        // The queue is keyed by the file name last recorded for the key, not by the name in the
        // removed snapshot.
        pendingDeletes.put(App.imageNames.get(item.key), item.key);
        //remove previous callback
        deleteHandler.removeCallbacksAndMessages(null);
        //post new
        deleteHandler.postDelayed(new PendingDeleteTask(), delayMillis);
        App.imageNames.remove(item.key);
      }
    }

    @Override
    public void onCancelled(com.google.firebase.database.DatabaseError error) {
    }

    @Override
    public void onChildMoved(com.google.firebase.database.DataSnapshot snapshot, String previousChildKey) {

    }

  };

  /**
   * Debounce window: deletions run 1000 ms after the last removal or re-add.
   */
  int delayMillis = 1000;

  final class PendingDeleteTask implements Runnable {

    @Override
    public void run() {
      // Deletes each queued file that resolves inside the list folder, then empties the queue
      // whether or not each delete succeeded.
      for (Map.Entry<String, String> entry : pendingDeletes.entrySet()) {
        String name = entry.getKey();
        File dir = new File(StorageDirs.cacheDir + "/" + userId + "/" +
          listId);
        File file = new File(dir, name);
        if (isInDir(dir, file)) {
          file.delete();
        }
      }
      pendingDeletes.clear();
    }
  }

  public FirebaseItemsLoader(Context context, Query itemsQuery,
                             Query categoryQuery, Query userQuery,
                             DatabaseReference imagesRef, String userId,
                             String listId, ItemAdapter adapter) {
    // The superclass is given the three queries and the adapter; the images listener is attached
    // as soon as the reference is stored.
    super(itemsQuery, categoryQuery, userQuery, adapter);

    this.context = context;
    deleteHandler = new Handler();

    this.imagesRef = imagesRef;
    this.imagesRef.addChildEventListener(imagesListener);

    this.userId = userId;
    this.listId = listId;
    this.pendingDeletes = new HashMap<>();
  }

  /**
   * The list's shop, set by the list screen; getProductList orders by the categories' positions
   * there.
   */
  public String shopId;

  /** The items grouped by category, in the category order of the list's shop. */
  public ArrayList<Product> getProductList() {
    ArrayList<Product> products = getItems();
    // The order follows each category's position in shopId, so shopId must be set before this is
    // called.
    Collections.sort(products, new CatPositionComparator(categoriesByKey, shopId));
    return products;
  }

  @Override
  public void release() {
    // Also detaches the images listener, which the superclass does not know about.
    super.release();
    imagesRef.removeEventListener(imagesListener);
  }

  // Downloads a missing image into the cache; otherwise optionally schedules a reload
  private void cacheImage(ImageItem item, boolean reload) {
    File dir = new File(StorageDirs.cacheDir + "/" + userId + "/" +
      listId);
    File file = new File(dir, item.getiName());
    if (!isInDir(dir, file)) {
      return;
    }
    if (!file.exists() && item.getUrl() != null) {
      String url = item.getUrl();
      Glide.with(context)
        .load(url)
        .asBitmap()
        .into(new ImageTarget(this, file, item));
      return;
    }
    if (reload && ready) {
      handler.removeCallbacksAndMessages(null);
      handler.postDelayed(new RefreshTask(), delay);
    }
  }

  /**
   * Compares canonical paths with a separator appended, so that a sibling folder sharing a prefix
   * does not match. For example, with /c/u/l, the file /c/u/l/a.png gives true and /c/u/l2/a.png
   * gives false; an IOException gives false.
   */
  private static boolean isInDir(File dir, File file) {
    try {
      String base = dir.getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith(base);
    } catch (IOException ex) {
      return false;
    }
  }

}
