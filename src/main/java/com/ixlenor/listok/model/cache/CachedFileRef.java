package com.ixlenor.listok.model.cache;

import com.google.firebase.storage.StorageReference;

import java.io.Serializable;

/**
 * Stores only the string form of strgRef, so the object serializes without holding the
 * StorageReference. strgRef must be non-null.
 */
public final class CachedFileRef implements Serializable {
    private String filePath;
    private String strgRefStr;

    public CachedFileRef(String filePath, StorageReference strgRef) {
        this.filePath = filePath;
        strgRefStr = strgRef.toString();
    }

    public final String getFilePath() {
        return filePath;
    }

    public final void setFilePath(String s) {
        filePath = s;
    }

    public final String getStrgRefStr() {
        return strgRefStr;
    }

    public final void setStrgRefStr(String s) {
        strgRefStr = s;
    }
}
