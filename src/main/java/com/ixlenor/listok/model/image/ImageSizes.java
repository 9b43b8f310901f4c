/*
 * Gson maps the JSON keys "tu" and "ou" to small and big.
 */
package com.ixlenor.listok.model.image;

import com.google.gson.annotations.SerializedName;

public class ImageSizes {

    @SerializedName("tu")
    public String small;

    @SerializedName("ou")
    public String big;

}
