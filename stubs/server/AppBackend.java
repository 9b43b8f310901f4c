package server;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's own backend and web site: the privacy page, the FCM token register
 * (add_fcm_token.php), which keeps each account's latest token in tokens, and the push sender
 * (send_fcm.php), which turns a request into a data message for each addressee with a token and
 * queues it in pushes, for the push service to deliver. A request without a type is a chat
 * message's.
 */
public final class AppBackend {
    public static final Map<String, String> tokens = new HashMap<>();
    public static final List<Map<String, String>> pushes = new ArrayList<>();

    static synchronized String handle(String path, String body) throws UnsupportedEncodingException, JSONException {
        if (path.equals("/privacy.html")) {
            return "<h2>Privacy policy</h2><p>Listok keeps your lists, products and pictures in your account"
                    + " so that they reach your devices and the friends you share them with.</p>";
        }
        if (path.equals("/add_fcm_token.php")) {
            Map<String, String> form = form(body);
            tokens.put(form.get("email"), form.get("token"));
            return "{}";
        }
        if (path.equals("/send_fcm.php")) {
            Map<String, String> form = form(body);
            JSONArray emails = new JSONArray(form.remove("jsonEmails"));
            form.put("emailsArr", emails.toString());
            if (!form.containsKey("type")) {
                form.put("type", "newMessage");
            }
            for (int i = 0; i < emails.length(); i++) {
                String token = tokens.get(emails.getString(i));
                if (token != null) {
                    Map<String, String> push = new HashMap<>(form);
                    push.put("to", token);
                    pushes.add(push);
                }
            }
            return "{}";
        }
        return null;
    }

    static Map<String, String> form(String body) throws UnsupportedEncodingException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
