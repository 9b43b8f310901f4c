/*
 * Named image entry with an optional URL, stored in Firebase. Equality and hashing use only the
 * database key, so entries with the same key match in sets and lists even when name or URL differ.
 */
package com.ixlenor.listok.model;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

public class ImageItem {

    public String key;
    private String iName;
    /**
     * Null until setUrl is called; the one-argument constructor sets only the name.
     */
    private String url;

    @SuppressWarnings("UnusedDeclaration")
    public ImageItem() {
    }

    public ImageItem(String iName) {
        this.iName = iName;
    }

    /**
     * Writes name and URL, including a null URL; key is excluded.
     */
    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("iName", iName);
        result.put("url", url);
        return result;
    }

    public String getiName() {
        return iName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else {
            if (!(obj instanceof ImageItem)) {
                return false;
            }
            ImageItem item = (ImageItem) obj;
            // Two null keys count as equal; a null key never equals a non-null one.
            if (key == null ? item.key != null : !key.equals(item.key)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Consistent with equals because both use only key, e.g. a null key gives 53 * 3 = 159.
     */
    public int hashCode() {
        int result = 3;
        result = 53 * result + (key != null ? key.hashCode() : 0);
        return result;
    }
}
