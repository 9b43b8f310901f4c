/*
 * Keeps image files under cacheDir/owner/lang in step with child events on fileRef. Added or
 * renamed entries whose file is missing are downloaded with Glide into an ImageDownloadTarget,
 * which saves them through BitmapSaveTask. Removed entries queue their file in pendingDeletes, and
 * the files are deleted only after delayMs with no further removal; re-adding the same file name
 * before then keeps the file. Changes to fileNames are saved by PersistNamesTask, which then posts
 * the inherited RefreshTask.
 */
package com.ixlenor.listok.widget.a;

import android.content.Context;
import android.os.Handler;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ChildEventListener;
import com.ixlenor.listok.App;
import com.ixlenor.listok.model.ImageItem;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.StorageDirs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Mirrors the list's image nodes into files under cacheDir/owner/lang. fileNames maps node key
 * to file name and is saved with saveImageMap.
 */
public final class ImageCacheSync extends FirebaseListSync {
    public HashMap<String, String> fileNames;
    /**
     * The reverse of fileNames: file name to node key, for files awaiting deletion.
     */
    HashMap<String, String> pendingDeletes;
    /**
     * Handler() binds to the constructing thread's looper. Saving and deleting use separate
     * handlers so that clearing one does not drop the other's posts.
     */
    protected Handler mainHandler = new Handler();
    Handler deleteHandler = new Handler();
    Context context;
    String owner, lang;
    /**
     * The quiet time before queued deletions run; saving names uses the inherited delay instead.
     */
    int delayMs = 1000;
    private DatabaseReference fileRef;

    final class PendingDeleteTask implements Runnable {
        @Override
        public void run() {
            // cacheFile returns null for names that resolve outside the folder, and those are
            // skipped.
            for (Map.Entry<String, String> item : pendingDeletes.entrySet()) {
                String key = item.getKey();
                File file = cacheFile(key);
                if (file != null) {
                    file.delete();
                }
            }
            pendingDeletes.clear();
        }
    }

    private ChildEventListener fileListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            final ImageItem imageItem = dataSnapshot.getValue(ImageItem.class);
            imageItem.key = dataSnapshot.getRef().getKey();
            // A file removed and then re-added under a new key is taken off the delete queue, and
            // the timer restarts for the remaining entries.
            if (pendingDeletes.containsKey(imageItem.getiName())) {
                pendingDeletes.remove(imageItem.getiName());
                deleteHandler.removeCallbacksAndMessages(null);
                deleteHandler.postDelayed(new PendingDeleteTask(), delayMs);
            }
            File folder = new File(StorageDirs.cacheDir + "/" + owner, lang);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File img = cacheFile(imageItem.getiName());
            // An existing file is reused, and entries without a url are never downloaded.
            if (img != null && !img.exists() && imageItem.getUrl() != null) {
                String url = imageItem.getUrl();
                Glide.with(context).load(url).asBitmap().into(new ImageDownloadTarget(ImageCacheSync.this, img, imageItem));
            }
            // Recorded even when no download starts.
            fileNames.put(imageItem.key, imageItem.getiName());
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
            final ImageItem imageItem = dataSnapshot.getValue(ImageItem.class);
            imageItem.key = dataSnapshot.getRef().getKey();
            // Changes to keys not yet in fileNames are ignored.
            if (fileNames.containsKey(imageItem.key)) {
                String oldName = fileNames.get(imageItem.key);
                File folder = new File(StorageDirs.cacheDir + "/" + owner, lang);
                if (!folder.exists()) {
                    folder.mkdirs();
                }

                // When the file name changes, both the local file and the storage object under the
                // old name are deleted.
                if (!oldName.equals(imageItem.getiName())) {
                    // remove old image
                    File img = cacheFile(fileNames.get(imageItem.key));
                    if (img != null && img.exists()) {
                        img.delete();
                    }
                    // remove old image from storage
                    com.google.firebase.storage.FirebaseStorage.getInstance(App.database).getReferenceFromUrl(App.fbStoragePath).child(owner).child(lang).child(fileNames.get(imageItem.key)).delete();
                }

                File img = cacheFile(imageItem.getiName());
                if (img != null && !img.exists() && imageItem.getUrl() != null) {
                    String url = imageItem.getUrl();

                    Glide.with(context).load(url).asBitmap().into(new ImageDownloadTarget(ImageCacheSync.this, img, imageItem));
                } else if (ready) {
                    mainHandler.removeCallbacksAndMessages(null);
                    mainHandler.postDelayed(new PersistNamesTask(), delay);
                }
                fileNames.put(imageItem.key, imageItem.getiName());
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            final ImageItem imageItem = dataSnapshot.getValue(ImageItem.class);
            imageItem.key = dataSnapshot.getRef().getKey();
            if (fileNames.containsKey(imageItem.key)) {
                // Deletion is deferred and restarts the timer, so a burst of removals is handled
                // in one PendingDeleteTask run.
                pendingDeletes.put(fileNames.get(imageItem.key), imageItem.key);
                deleteHandler.removeCallbacksAndMessages(null);
                deleteHandler.postDelayed(new PendingDeleteTask(), delayMs);
                fileNames.remove(imageItem.key);
            }
        }

        @Override
        public void onCancelled(DatabaseError error) {
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
        }
    };

    public ImageCacheSync(Query itemsQuery,
                          Query categoriesQuery, Query userQuery, DatabaseReference membersRef, DatabaseReference fileRef, DatabaseReference listRef,
                          String owner, String lang, Context context) {
        super(itemsQuery, categoriesQuery, userQuery, membersRef, listRef);
        this.fileRef = fileRef;
        fileRef.addChildEventListener(fileListener);
        this.context = context;
        this.owner = owner;
        this.lang = lang;
        pendingDeletes = new HashMap<>();
        // Starts from the saved map, so files cached earlier are known before the first child
        // event.
        fileNames = AppUtils.loadImageMap(context, owner, lang);
    }

    /**
     * Returns the file only if its canonical path stays inside the cache folder. For example,
     * "a.png" is accepted, while "../x.png", a null name or an I/O error each give null.
     */
    private File cacheFile(String name) {
        if (name == null) return null;
        File folder = new File(StorageDirs.cacheDir + "/" + owner + "/" + lang);
        File file = new File(folder, name);
        try {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            // Appending the separator stops a sibling folder such as "en2" from passing the prefix
            // check against "en".
            if (path.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
                return file;
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    @Override
    public void release() {
        super.release();
        fileRef.removeEventListener(fileListener);
        fileNames.clear();
        // fileNames is null after release, like members in the parent class.
        fileNames = null;
    }

    /**
     * Saves fileNames, then replaces any pending RefreshTask with a fresh one, so widget refreshes
     * follow the save.
     */
    final class PersistNamesTask implements Runnable {
        @Override
        public void run() {
            AppUtils.saveImageMap(context, owner, lang, fileNames);
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(ImageCacheSync.this.new RefreshTask(), delay);
        }
    }
}
