package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.io.File;

/**
 * Stand-in for Cloud Storage: each bucket is a folder under storage-standin in the temporary
 * directory, shared by every client of the process; a file's download URL is its file:// URI.
 */
public class FirebaseStorage {

    static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "storage-standin");

    /**
     * Ignores the app and makes a new instance on every call; the library returns that app's
     * cached instance for its default bucket.
     */
    public static FirebaseStorage getInstance(FirebaseApp app) {
        return new FirebaseStorage();
    }

    /** Takes a gs://bucket/path URL. */
    public StorageReference getReferenceFromUrl(String url) {
        if (!url.startsWith("gs://")) throw new IllegalArgumentException("Not a gs:// URL: " + url);
        String rest = url.substring("gs://".length());
        int slash = rest.indexOf('/');
        String bucket = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "" : rest.substring(slash + 1);
        return new StorageReference(bucket, path.replaceAll("^/+|/+$", ""));
    }
}
