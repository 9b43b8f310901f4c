/*
 * Holds a thumbnail URL and a full image URL, filled by ImageResultDeserializer.
 */
package com.ixlenor.listok.model.image;

public class ImageResult {

    public String thumb;
    public String url;
}
