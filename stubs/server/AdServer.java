package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the ad SDK's servers (sessions and ads, reports, payload pickup): an ad service, so
 * not rebuilt. Every session is active and holds one plain placeholder zone, the one that the
 * open-list screen loads, with an "add to list" ad and a popup ad; reports are kept in received;
 * payloads that a test offers wait for pickup until they are acknowledged.
 */
public final class AdServer {
    static final String ZONE = "100844";
    public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private static final List<JSONObject> payloads = new ArrayList<>();
    private static int sessions;

    public static synchronized void offer(String id, String... itemNames) throws JSONException {
        payloads.add(new JSONObject().put("id", id).put("items", items(itemNames)));
    }

    static synchronized String handle(String base, String path, String body) throws JSONException {
        if (path.endsWith("/session/init") || path.endsWith("/ad/get")) {
            JSONObject zone = new JSONObject()
                    .put("sizes", new JSONObject().put("port", new JSONObject().put("width", 320).put("height", 50)))
                    .put("ads", new JSONArray()
                            .put(new JSONObject().put("adId", "atl-1").put("text", "Breakfast")
                                    .put("linkUrl", base + "/ad/atl-1.html").put("callToAction", "c")
                                    .put("items", items("Milk", "Bread")).put("ttlSeconds", 1).put("payload", "<html></html>"))
                            .put(new JSONObject().put("adId", "popup-1").put("text", "Offer")
                                    .put("linkUrl", base + "/ad/popup-1.html").put("callToAction", "p")
                                    .put("badge", base + "/ad/popup-1-page.html").put("ttlSeconds", 1)));
            return new JSONObject().put("name", "session-" + (++sessions)).put("active", true).put("ttlMillis", 300000)
                    .put("zones", new JSONObject().put(ZONE, zone)).toString();
        }
        if (path.endsWith("/pickup")) {
            return new JSONArray(payloads).toString();
        }
        if (path.endsWith("/tracking")) {
            String id = new JSONArray(body).getJSONObject(0).getString("id");
            for (int i = payloads.size() - 1; i >= 0; i--) {
                if (payloads.get(i).getString("id").equals(id)) {
                    payloads.remove(i);
                }
            }
        }
        if (path.endsWith("/tracking") || path.endsWith("/event/batch") || path.endsWith("/ki/track")
                || path.endsWith("/android/events") || path.endsWith("/android/errors")) {
            received.add(path + " " + body);
            return "[]";
        }
        if (path.startsWith("/ad/")) {
            return "<html><body>Ad</body></html>";
        }
        return null;
    }

    private static JSONArray items(String... names) throws JSONException {
        JSONArray items = new JSONArray();
        for (String name : names) {
            items.put(new JSONObject().put("name", name).put("imageUrl", ""));
        }
        return items;
    }
}
