package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for a location in a bucket; the object is the file of that path in the bucket folder. */
public class StorageReference {

    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String path) {
        String child = path.replaceAll("^/+|/+$", "");
        return new StorageReference(bucket, this.path.isEmpty() ? child : this.path + "/" + child);
    }

    File file() {
        return new File(new File(FirebaseStorage.ROOT, bucket), path);
    }

    public UploadTask putFile(Uri uri) {
        UploadTask task = new UploadTask(this, new File(uri.getPath()));
        task.start();
        return task;
    }

    public FileDownloadTask getFile(File destination) {
        FileDownloadTask task = new FileDownloadTask(this, destination);
        task.start();
        return task;
    }

    public Task<Void> delete() {
        if (!file().delete()) {
            // A missing object fails here at once with FileNotFoundException; the library's task
            // fails with a StorageException whose code is object-not-found.
            return Tasks.forException(new FileNotFoundException("Object does not exist at location."));
        }
        return Tasks.forResult(null);
    }

    public List<UploadTask> getActiveUploadTasks() {
        List<UploadTask> out = new ArrayList<>();
        for (UploadTask task : UploadTask.running()) {
            if (task.reference.toString().startsWith(toString())) out.add(task);
        }
        return out;
    }

    @Override
    public String toString() {
        return "gs://" + bucket + "/" + path;
    }
}
