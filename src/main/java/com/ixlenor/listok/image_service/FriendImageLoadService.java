/*
 * Downloads the images listed under "pImages/<encodedEmail>/<lang>" into the cache folder
 * cacheDir/encodedEmail/lang, then saves a key-to-file-name map for that friend and language with
 * AppUtils.saveImageMap. Each start request queues one task on the executor, and that task only
 * starts a single database read. The work then passes through the read callback, one Glide bitmap
 * load per item, and a new thread per bitmap that writes the PNG. A per-request counter detects
 * the last finished item; at that point the request's startId is stopped and the map is saved.
 */
package com.ixlenor.listok.image_service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.IBinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ixlenor.listok.App;
import com.ixlenor.listok.model.ImageItem;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.StorageDirs;
import com.ixlenor.listok.utils.thread.NamedThreadFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class FriendImageLoadService extends Service {

    /**
     * Four named threads. Each start request holds one only briefly, since its task just registers
     * a database listener and returns.
     */
    ExecutorService executor = Executors.newFixedThreadPool(4, new NamedThreadFactory("serv-friends-data"));

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);
        // Both extras build the database path and the cache folder, so the caller has to set
        // ENCODED_EMAIL and lang.
        final String encodedEmail = intent.getStringExtra("ENCODED_EMAIL");
        final String lang = intent.getStringExtra("lang");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Every item lowers the count exactly once, whether it is skipped, written or fails;
                // the main thread and the writer threads share it.
                final AtomicInteger pendingDownloads = new AtomicInteger();
                final FirebaseDatabase database = FirebaseDatabase.getInstance(App.database);
                final HashMap<String, String> imageMap = new HashMap<>();
                DatabaseReference friendRef = database.getReference("pImages").child(encodedEmail).child(lang);
                friendRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            // mkdirs returns true only when it creates the folder. If the folder
                            // already exists or cannot be made, the request is stopped without
                            // downloading anything.
                            if (new File(StorageDirs.cacheDir + "/" + encodedEmail , lang).mkdirs()) {
                                // Set to the full child count before the loop. Example: 3 items
                                // with one rejected name leave 2 after the loop, and the two
                                // downloads bring the count to 0.
                                pendingDownloads.set((int) dataSnapshot.getChildrenCount());
                                for (DataSnapshot dsp : dataSnapshot.getChildren()) {
                                    final ImageItem imageItem = dsp.getValue(ImageItem.class);
                                    final File dir = new File(StorageDirs.cacheDir + "/" + encodedEmail + "/" + lang);
                                    final File file = new File(dir, imageItem.getiName());
                                    // A name that resolves outside the folder gets no map entry
                                    // and no download, but it still counts as done.
                                    if (!isInDirectory(dir, file)) {
                                        // If the last item to finish is a rejected one, the
                                        // request ends and the map is saved here.
                                        if (pendingDownloads.decrementAndGet() == 0) {
                                            stopSelf(startId);
                                            AppUtils.saveImageMap(getApplicationContext(), encodedEmail, lang, imageMap);
                                        }
                                        continue;
                                    }
                                    imageMap.put(dsp.getKey(), imageItem.getiName());
                                    // Glide fetches the bitmap from the item's URL. The result
                                    // arrives on one of the two callbacks below, and each callback
                                    // counts the item once.
                                    Glide.with(FriendImageLoadService.this).load(imageItem.getUrl())
                                            .asBitmap().into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                            // Glide calls onResourceReady on the main thread, so
                                            // PNG encoding and the file write run on a new thread.
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        FileOutputStream out = new FileOutputStream(file);
                                                        // PNG is lossless, so the quality value 100 has no
                                                        // effect.
                                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                                        out.flush();
                                                        out.close();
                                                    } catch (IOException e) {
                                                        // A partly written file is removed, and the item
                                                        // still counts as done below.
                                                        file.delete();
                                                    }
                                                    // Counted once the file is written, so the map
                                                    // is saved after the last one.
                                                    if (pendingDownloads.decrementAndGet() == 0) {
                                                        stopSelf(startId);
                                                        AppUtils.saveImageMap(getApplicationContext(), encodedEmail, lang, imageMap);
                                                    }
                                                }
                                            }).start();
                                        }

                                        @Override
                                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                            super.onLoadFailed(e, errorDrawable);
                                            // Any file already at this path is removed, so a
                                            // failed item leaves nothing on disk.
                                            file.delete();
                                            if (pendingDownloads.decrementAndGet() == 0) {
                                                stopSelf(startId);
                                                AppUtils.saveImageMap(getApplicationContext(), encodedEmail, lang, imageMap);
                                            }
                                        }
                                    });
                                }
                            } else
                                stopSelf(startId);
                        } else
                            stopSelf(startId);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A cancelled read ends this request without saving a map.
                        stopSelf(startId);
                    }
                });
            }
        });
        // If the process dies before this request is stopped, the same intent is delivered again,
        // so the extras are present on restart.
        return START_REDELIVER_INTENT;
    }

    /**
     * Canonical paths resolve "..", "." and links, so the check applies to the real location.
     * Example: dir /cache/a/en with name "../x.png" gives /cache/a/x.png, which does not start
     * with "/cache/a/en/", so the result is false. Any I/O error also gives false.
     */
    private static boolean isInDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * shutdown lets queued tasks finish but accepts no new ones.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }
}
