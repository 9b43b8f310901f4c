package com.ixlenor.listok.model.image;

import com.google.a.i;
import com.google.a.j;
import com.google.a.k;
import com.google.a.l;
import com.google.a.o;
import com.google.a.q;

import java.lang.reflect.Type;

/**
 * Builds an ImageResult from the "serp-item" object. The thumb url always gets "http:" put in
 * front of the value read.
 */
public final class ImageResultDeserializer implements k<ImageResult> {
    @Override
    public ImageResult deserialize(l json, Type typeOfT, j context) {
        ImageResult ir = new ImageResult();
        o serpItem = json.g().b("serp-item");
        ir.thumb = "http:" + ((q) serpItem.b("thumb").a.get("url")).b();
        i previews = (i) serpItem.a.get("preview");
        // Take the first preview with a plain url, or else with an origin url
        for (int index = 0; index < previews.a.size(); index++) {
            l url = previews.a(index).g().a("url");
            if (url instanceof q) {
                ir.url = url.b();
                break;
            } else {
                // When url is not a q, the preview's "origin" url is tried before moving on.
                url = previews.a(index).g().b("origin").a("url");
                if (url != null) {
                    ir.url = url.b();
                    break;
                }
            }
        }
        return ir;
    }
}
