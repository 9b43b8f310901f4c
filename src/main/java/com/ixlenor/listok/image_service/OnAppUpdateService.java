/*
 * Keeps the signed-in user's cached images for the current language in line with the database.
 * Each start checks a one-time marker under "service". On the first run the marker is created and
 * the user's item keys under "userItems" are read. Both paths then ensure the cache folder, set a
 * per-language preference flag and read the image records. Each record is loaded with Glide and
 * written as a PNG on its own thread, and a shared counter stops the service when every record is
 * done. The map load, the start task and the final save are queued on one single-thread executor,
 * which fixes their order.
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
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fills the current user's image cache for App.language from "pImages". App.imageNames, the
 * key-to-file-name map, is loaded on create and saved through AppUtils.saveImageMap on destroy.
 */
public class OnAppUpdateService extends Service {

    /**
     * One thread runs queued tasks in submission order. So the map load from onCreate finishes
     * before the start task, and the save from onDestroy runs after both. The downloads themselves
     * run in callbacks and on their own threads, not here.
     */
    ExecutorService downloadExecutor = Executors.newFixedThreadPool(1, new NamedThreadFactory("serv-img-download"));

    /**
     * Set on each start to the image records of the current user and language.
     */
    DatabaseReference imagesRef;
    FirebaseDatabase database;
    /**
     * Replaced with a new list on each start and filled with the keys under "userItems" only on
     * the run that creates the marker.
     */
    ArrayList<String> userImageKeys;
    /**
     * Set to the number of images, then lowered once per image whether it is skipped, written or
     * fails. Reaching zero stops the service. It is changed from the main thread and from the
     * writer threads.
     */
    AtomicInteger pendingDownloads = new AtomicInteger();

    @Override
    public void onDestroy() {
        // The save is queued instead of run here, so it happens after any map load still waiting
        // on the executor. shutdown still lets that queued task run.
        downloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AppUtils.saveImageMap(getApplicationContext(), App.encodedEmail, App.language, App.imageNames);
            }
        });
        downloadExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Loaded only when no map is in memory, so a map the app already holds is kept.
        if (App.imageNames == null)
            downloadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    App.imageNames = AppUtils.loadImageMap(OnAppUpdateService.this, App.encodedEmail, App.language);
                }
            });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        downloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                database = FirebaseDatabase.getInstance(App.database);
                userImageKeys = new ArrayList<>();
                // Without the email or language, neither the database paths nor the folder can be
                // built. stopSelf() with no id ends the service even if later starts are queued.
                if (App.encodedEmail == null || App.language == null) {
                    stopSelf();
                    return;
                }

                imagesRef = database.getReference("pImages").child(App.encodedEmail).child(App.language);

                // marker node: when missing, it is created and the user's item keys are read first
                final DatabaseReference ref = database.getReference("pImages").child(App.encodedEmail).child("service").child(App.language);
                ref.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (!dataSnapshot.exists()) {
                            // Because the marker is written first, later starts take the else
                            // branch below and skip the userItems read.
                            ref.setValue(1);
                            // Only the keys of the user's items for this language are kept.
                            database.getReference("userItems").child(App.encodedEmail).child(App.language).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    for (DataSnapshot dsp : dataSnapshot.getChildren()) {
                                        userImageKeys.add(dsp.getKey());
                                    }
                                    // The folder may stay from a run that was stopped before its
                                    // downloads ended, so it is filled whether or not this run
                                    // creates it. If it cannot be made, the service just stops.
                                    File folder = new File(StorageDirs.cacheDir + "/" + App.encodedEmail, App.language);
                                    if (folder.mkdirs() || folder.isDirectory()) {
                                        // The flag is stored in a preferences file named after the
                                        // encoded email. It is set before any download runs, so it
                                        // stays true even if every download then fails.
                                        getSharedPreferences(App.encodedEmail, MODE_PRIVATE).edit().putBoolean
                                                ("asset_" + App.encodedEmail + "_" + App.language, true).apply();
                                        imagesRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                // The count is set before any record is handled.
                                                // Example: 4 records, one with a rejected name,
                                                // leave 3 after the loop, and the three downloads
                                                // bring the count to 0. With no records the service
                                                // stops at once and the loop does not run.
                                                pendingDownloads.set((int) dataSnapshot.getChildrenCount());
                                                if (pendingDownloads.get() == 0)
                                                    stopSelf();
                                                for (DataSnapshot dsp : dataSnapshot.getChildren()) {
                                                    final ImageItem imageItem = dsp.getValue(ImageItem.class);
                                                    final File dir = new File(StorageDirs.cacheDir + "/" + App.encodedEmail + "/" + App.language);
                                                    final File file = new File(dir, imageItem.getiName());
                                                    // Canonical paths resolve ".." and links. Example:
                                                    // folder /cache/u/en with name "../x.png" gives
                                                    // /cache/u/x.png, which is outside the folder, so
                                                    // the record is skipped but still counted.
                                                    if (!isInDirectory(dir, file)) {
                                                        if (pendingDownloads.decrementAndGet() == 0)
                                                            stopSelf();
                                                        continue;
                                                    }
                                                    // Runs on the main thread in the read callback and
                                                    // expects App.imageNames to have been set by the
                                                    // onCreate load. The entry is added before the
                                                    // download's result is known.
                                                    App.imageNames.put(dsp.getKey(), imageItem.getiName());
                                                    Glide.with(OnAppUpdateService.this).load(imageItem.getUrl())
                                                            .asBitmap().into(new SimpleTarget<Bitmap>() {
                                                        @Override
                                                        public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                                            // Glide calls onResourceReady on the main thread, so
                                                            // encoding and writing happen on a new thread.
                                                            new Thread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    try {
                                                                        // An existing file at this path is overwritten.
                                                                        FileOutputStream out = new FileOutputStream(file);
                                                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                                                        out.flush();
                                                                        out.close();
                                                                    } catch (IOException e) {
                                                                        // A partly written file is removed, and the record
                                                                        // still counts as done.
                                                                        file.delete();
                                                                    }
                                                                    // Counted once the file is written.
                                                                    if (pendingDownloads.decrementAndGet() == 0) {
                                                                        stopSelf();
                                                                    }
                                                                }
                                                            }).start();
                                                        }

                                                        @Override
                                                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                                            super.onLoadFailed(e, errorDrawable);
                                                            // Any file already at this path is deleted, so a
                                                            // failed load leaves no file.
                                                            file.delete();
                                                            if (pendingDownloads.decrementAndGet() == 0)
                                                                stopSelf();
                                                        }
                                                    });
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                                // A cancelled image read stops the service without
                                                // downloading anything.
                                                stopSelf();
                                            }
                                        });
                                    } else
                                        stopSelf();
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    // A cancelled userItems read stops the service, and the marker
                                    // has already been written.
                                    stopSelf();
                                }
                            });
                        } else {
                            // Marker present: from the folder step on, the steps match the
                            // first-run path, without reading userItems.
                            File folder = new File(StorageDirs.cacheDir + "/" + App.encodedEmail, App.language);
                            if (folder.mkdirs() || folder.isDirectory()) {
                                getSharedPreferences(App.encodedEmail, MODE_PRIVATE).edit().putBoolean
                                        ("asset_" + App.encodedEmail + "_" + App.language, true).apply();
                                imagesRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // Counted the same way as the first-run path: set to the
                                        // record count, then lowered once per record.
                                        pendingDownloads.set((int) dataSnapshot.getChildrenCount());
                                        if (pendingDownloads.get() == 0)
                                            stopSelf();
                                        for (DataSnapshot dsp : dataSnapshot.getChildren()) {
                                            final ImageItem imageItem = dsp.getValue(ImageItem.class);
                                            final File dir = new File(StorageDirs.cacheDir + "/" + App.encodedEmail + "/" + App.language);
                                            final File file = new File(dir, imageItem.getiName());
                                            if (!isInDirectory(dir, file)) {
                                                if (pendingDownloads.decrementAndGet() == 0)
                                                    stopSelf();
                                                continue;
                                            }
                                            App.imageNames.put(dsp.getKey(), imageItem.getiName());
                                            Glide.with(OnAppUpdateService.this).load(imageItem.getUrl())
                                                    .asBitmap().into(new SimpleTarget<Bitmap>() {
                                                @Override
                                                public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                FileOutputStream out = new FileOutputStream(file);
                                                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                                                out.flush();
                                                                out.close();
                                                            } catch (IOException e) {
                                                                file.delete();
                                                            }
                                                            if (pendingDownloads.decrementAndGet() == 0) {
                                                                stopSelf();
                                                            }
                                                        }
                                                    }).start();
                                                }

                                                @Override
                                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                                    super.onLoadFailed(e, errorDrawable);
                                                    file.delete();
                                                    if (pendingDownloads.decrementAndGet() == 0)
                                                        stopSelf();
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                        stopSelf();
                                    }
                                });
                            } else
                                stopSelf();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        stopSelf();
                    }
                });
            }
        });
        // After the process is killed, the service is recreated and run again, possibly with a
        // null intent, which this method never reads.
        return Service.START_STICKY;
    }

    /**
     * True only when the file's canonical path starts with the folder's canonical path plus a
     * separator. The separator stops a sibling such as /cache/u/enx from matching /cache/u/en. An
     * I/O error gives false.
     */
    private static boolean isInDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Binding is not offered; the service works only through start requests.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
