package com.google.firebase.storage;

import android.net.Uri;

import java.util.Collections;
import java.util.List;

/** Stand-in for an object's metadata; its download URL is the object's file:// URI. */
public class StorageMetadata {

    private final Uri downloadUrl;

    StorageMetadata(Uri downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public List<Uri> getDownloadUrls() {
        return Collections.singletonList(downloadUrl);
    }
}
