package com.ixlenor.listok.model.image;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

/**
 * Builds an ImageResult from the "serp-item" object. The thumb url always gets "http:" put in
 * front of the value read.
 */
public final class ImageResultDeserializer implements JsonDeserializer<ImageResult> {
    @Override
    public ImageResult deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        ImageResult ir = new ImageResult();
        JsonObject serpItem = json.getAsJsonObject().getAsJsonObject("serp-item");
        ir.thumb = "http:" + ((JsonPrimitive) serpItem.getAsJsonObject("thumb").get("url")).getAsString();
        JsonArray previews = (JsonArray) serpItem.get("preview");
        // Take the first preview with a plain url, or else with an origin url
        for (int index = 0; index < previews.size(); index++) {
            JsonElement url = previews.get(index).getAsJsonObject().get("url");
            if (url instanceof JsonPrimitive) {
                ir.url = url.getAsString();
                break;
            } else {
                // When url is not a JsonPrimitive, the preview's "origin" url is tried before moving on.
                JsonObject origin = previews.get(index).getAsJsonObject().getAsJsonObject("origin");
                url = origin == null ? null : origin.get("url");
                if (url != null) {
                    ir.url = url.getAsString();
                    break;
                }
            }
        }
        return ir;
    }
}
