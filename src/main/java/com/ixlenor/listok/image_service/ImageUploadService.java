/*
 * Retries the uploads listed in App.uploadMap. Each key is a URL-encoded database URL, and each
 * value holds a local file path and a storage URL. Each start queues one pass on the executor. The
 * pass loads the map from saved state when none is in memory, walks a copy of it, and uploads each
 * file whose storage reference has no upload running. A successful upload writes an ImageItem with
 * the first download URL at the key's database location and removes the entry. Removals happen
 * under the map's own lock, and the service stops once the map is empty.
 */
package com.ixlenor.listok.image_service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.ixlenor.listok.App;
import com.ixlenor.listok.model.ImageItem;
import com.ixlenor.listok.model.cache.CachedFileRef;
import com.ixlenor.listok.utils.thread.NamedThreadFactory;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageUploadService extends Service {

    /**
     * Four named threads, and each start request queues one pass over the map.
     */
    ExecutorService executor = Executors.newFixedThreadPool(4, new NamedThreadFactory("serv-upload"));

    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (App.uploadMap == null) {
                    // если мар пустой попробуем загрузить его из файла
                    App.uploadMap = (HashMap<String, CachedFileRef>) App.loadObject(ImageUploadService.this, "uploadMap");
                    if (App.uploadMap == null) {
                        stopSelf();
                        return;
                    }
                }
                // With an empty map the stop is requested, and the loop below then has nothing to
                // walk.
                if (App.uploadMap.size() == 0)
                    stopSelf();
                // The loop walks a copy: finished uploads remove their entries on the main thread.
                Iterator<Map.Entry<String, CachedFileRef>> iterator;
                synchronized (App.uploadMap) {
                    iterator = new HashMap<>(App.uploadMap).entrySet().iterator();
                }
                while (iterator.hasNext()) {
                    final Map.Entry<String, CachedFileRef> entry = iterator.next();
                    final String key = entry.getKey();
                    String decodeKey;
                    try {
                        // Keys are stored URL-encoded. An entry that cannot be decoded is skipped
                        // but stays in the map.
                        decodeKey = URLDecoder.decode(key, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        continue;
                    }
                    final DatabaseReference ref;
                    try { // проверяем верный ли url хоть какой-нибудь первый левый адрес проходит но в таком случае и после перезагрузки
                        // хранилища он не сможет зарузить данные поэтому при перезагрузке он больше не будет падать
                        FirebaseDatabase db = FirebaseDatabase.getInstance(App.database);
                        ref = db.getReferenceFromUrl(decodeKey);
                    } catch (Exception e) {
                        // Removed under the lock, because the success callbacks also remove
                        // entries.
                        synchronized (App.uploadMap) {
                            App.uploadMap.remove(key);
                        }
                        continue;
                    }

                    CachedFileRef cachedFileRef = entry.getValue();
                    String filePath = cachedFileRef.getFilePath();
                    final File file = new File(filePath);
                    Uri fileUri = Uri.fromFile(file);
                    final StorageReference storageRef = FirebaseStorage.getInstance(App.database).getReferenceFromUrl(cachedFileRef.getStrgRefStr());
                    List<UploadTask> activeUploads = storageRef.getActiveUploadTasks();
                    if (activeUploads.size() == 0) { // если таск на загрузку в стадии выполнения пропускаем
                        UploadTask uploadTask = storageRef.putFile(fileUri);
                        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskResult) {
                                // The database record is named after the local file and carries
                                // the first download URL from the upload metadata.
                                ImageItem imageItem = new ImageItem(file.getName());
                                Uri uri = null;
                                StorageMetadata metadata = taskResult.getMetadata();
                                if (metadata != null) {
                                    List<Uri> downloadUrls = metadata.getDownloadUrls();
                                    if (downloadUrls.size() > 0)
                                        uri = downloadUrls.get(0);
                                }
                                // Without a download URL the entry stays for a later start.
                                if (uri == null) return;
                                imageItem.setUrl(uri.toString());
                                // updateChildren merges these fields into the node at the decoded
                                // key URL and leaves that node's other children unchanged.
                                ref.updateChildren(imageItem.toMap());
                                synchronized (App.uploadMap) {
                                    App.uploadMap.remove(key);
                                }
                                // Once the last entry is gone, the service is stopped through an
                                // intent that carries the service action and this app's package.
                                if (App.uploadMap.size() == 0) {
                                    Intent i = new Intent("com.ixlenor.listok.my_upload_service");
                                    i.setPackage(getApplicationContext().getPackageName());
                                    stopService(i);
                                }
                            }

                        });
                    }
                }
            }
        });
        // START_STICKY recreates the service after the process is killed. The intent is not read
        // here, so a null one changes nothing.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}
