package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for an upload of a local file into a bucket. */
public class UploadTask extends Transfer<UploadTask.TaskSnapshot> {

    private static final List<UploadTask> RUNNING = new ArrayList<>();
    final StorageReference reference;

    /** Stand-in for the state of an upload. */
    public class TaskSnapshot {
        /**
         * Only the metadata is offered; the library's upload snapshot also reports bytes
         * transferred and the total byte count.
         */
        public StorageMetadata getMetadata() {
            return new StorageMetadata(Uri.fromFile(reference.file()));
        }
    }

    UploadTask(StorageReference reference, File source) {
        super(source, reference.file());
        this.reference = reference;
    }

    static synchronized List<UploadTask> running() {
        return new ArrayList<>(RUNNING);
    }

    @Override
    void start() {
        synchronized (UploadTask.class) {
            RUNNING.add(this);
        }
        super.start();
    }

    @Override
    void finished() {
        synchronized (UploadTask.class) {
            RUNNING.remove(this);
        }
    }

    @Override
    TaskSnapshot snapshot() {
        return new TaskSnapshot();
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        onSuccess(listener);
        return this;
    }
}
