/*
 * Deletes each named image from Firebase Storage under fbStoragePath/<encodedEmail>/<lang>,
 * scheduling one delete per name 100 ms apart on a two-thread scheduler. The request is stopped
 * once every delete has completed, whether it succeeded or failed.
 */
package com.ixlenor.listok.image_service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.ixlenor.listok.App;
import com.ixlenor.listok.utils.thread.NamedThreadFactory;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ImageDeleteService extends Service {

    ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, new NamedThreadFactory("del-service"));

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // This list also tracks completion: each finished delete removes its name from it.
        final ArrayList<String> imgNames = intent.getStringArrayListExtra("IMG_NAMES_LIST");
        final String encodedEmail = intent.getStringExtra("ENCODED_EMAIL");
        final String lang = intent.getStringExtra("lang");
        int i = 0;

        while (i < imgNames.size()) {
            final String imgName = imgNames.get(i);
            i++;
            // i is raised before scheduling, so the first delete runs after 100 ms, the second
            // after 200 ms and the third after 300 ms.
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    StorageReference storageRef = FirebaseStorage.getInstance(App.database).getReferenceFromUrl
                            (App.fbStoragePath).child(encodedEmail).child(lang).child(imgName);
                    storageRef.delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // onComplete also runs on failure, so a failed delete still counts
                            // down. The last removal stops the request.
                            imgNames.remove(imgName);
                            if (imgNames.size() == 0) {
                                stopSelf(startId);
                            }
                        }
                    });
                }
            }, i * 100, TimeUnit.MILLISECONDS);
        }
        // If the process is killed, the intent is delivered again with the full list.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        scheduler.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
