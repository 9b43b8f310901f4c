package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;

/** Stand-in for a download of an object into a local file. */
public class FileDownloadTask extends Transfer<FileDownloadTask.TaskSnapshot> {

    /** Stand-in for the state of a download. */
    public class TaskSnapshot {
        private final long bytesTransferred = transferred;

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return total;
        }
    }

    /**
     * The source is the object's file in the bucket folder, so a download is a local file copy,
     * not a fetch from Cloud Storage.
     */
    FileDownloadTask(StorageReference reference, File destination) {
        super(reference.file(), destination);
    }

    @Override
    TaskSnapshot snapshot() {
        return new TaskSnapshot();
    }

    public FileDownloadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        onSuccess(listener);
        return this;
    }

    public FileDownloadTask addOnFailureListener(OnFailureListener listener) {
        onFailure(listener);
        return this;
    }

    public FileDownloadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        onProgress(listener);
        return this;
    }
}
