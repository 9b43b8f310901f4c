package com.google.firebase.storage;

/** Stand-in: told the progress of a transfer. */
public interface OnProgressListener<TProgress> {
    void onProgress(TProgress snapshot);
}
