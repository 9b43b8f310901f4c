/*
 * Turns the server's session JSON into a CacheEntry. Each key under zones becomes an AdZone named
 * by that key, holding its named sizes and a list of Ads. Each ad's items become AdItems through
 * parseItems, which PayloadClient also uses for slots. Required fields are read with get and throw
 * JSONException when missing, while optional ones fall back to defaults.
 */
package com.veldarix.android.sdk.http.json;

import com.veldarix.android.sdk.cache.CacheEntry;
import com.veldarix.android.sdk.core.item.AdItem;
import com.veldarix.android.sdk.core.source.Source;
import com.veldarix.android.sdk.dimens.Size;
import com.veldarix.android.sdk.model.Ad;
import com.veldarix.android.sdk.zones.AdZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads the server's session reply into a CacheEntry with its zones and their ads; items into the
 * AdItems of "add to list" ads and picked-up slots.
 */
public final class ResponseParser {

    public static CacheEntry parseEntry(Source source, JSONObject json) throws JSONException {
        Map<String, AdZone> zones = new HashMap<>();
        JSONObject zonesJson = json.optJSONObject("zones");
        if (zonesJson != null) {
            Iterator<String> keys = zonesJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Zones go into a HashMap, so the server's key order is not kept; a zone value
                // that is not an object throws.
                zones.put(key, parseZone(key, zonesJson.getJSONObject(key)));
            }
        }
        // A missing name gives an empty one, which makes ConfigClient choose session/init next
        // time; a missing active gives false; a missing ttlMillis gives 300000, five minutes. The
        // entry's time is the moment of parsing.
        return new CacheEntry(source, json.optString("name"), json.optBoolean("active"),
                json.optLong("ttlMillis", 300000L), new Date(), zones);
    }

    private static AdZone parseZone(String name, JSONObject json) throws JSONException {
        Map<String, Size> sizes = new HashMap<>();
        JSONObject sizesJson = json.optJSONObject("sizes");
        if (sizesJson != null) {
            Iterator<String> keys = sizesJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Size size = new Size();
                // Width and height are both required: {"banner":{"width":320,"height":50}} yields
                // the size key banner with 320 by 50.
                size.width = sizesJson.getJSONObject(key).getInt("width");
                size.height = sizesJson.getJSONObject(key).getInt("height");
                sizes.put(key, size);
            }
        }
        List<Ad> ads = new ArrayList<>();
        JSONArray adsJson = json.optJSONArray("ads");
        // A missing ads array gives an empty list instead of failing.
        for (int i = 0; adsJson != null && i < adsJson.length(); i++) {
            JSONObject ad = adsJson.getJSONObject(i);
            // Only adId is required; the text fields fall back to empty, and ttlSeconds falls back
            // to 60.
            ads.add(new Ad(ad.getString("adId"), ad.optString("text"), ad.optString("imageUrl"),
                    ad.optString("linkUrl"), ad.optString("callToAction"), ad.optString("badge"),
                    parseItems(ad.optJSONArray("items")), ad.optLong("ttlSeconds", 60), ad.optString("payload")));
        }
        return new AdZone(name, sizes, ads);
    }

    public static ArrayList<AdItem> parseItems(JSONArray json) throws JSONException {
        ArrayList<AdItem> items = new ArrayList<>();
        // A null array gives an empty list; each item needs a name, while imageUrl may be absent.
        for (int i = 0; json != null && i < json.length(); i++) {
            items.add(new AdItem(json.getJSONObject(i).getString("name"), json.getJSONObject(i).optString("imageUrl")));
        }
        return items;
    }
}
