package server;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's own backend and web site: the privacy page, and the FCM token register
 * (add_fcm_token.php), which keeps each account's latest token in tokens.
 */
public final class AppBackend {
    public static final Map<String, String> tokens = new HashMap<>();

    static synchronized String handle(String path, String body) throws UnsupportedEncodingException {
        if (path.equals("/privacy.html")) {
            return "<h2>Privacy policy</h2><p>Listok keeps your lists, products and pictures in your account"
                    + " so that they reach your devices and the friends you share them with.</p>";
        }
        if (path.equals("/add_fcm_token.php")) {
            Map<String, String> form = form(body);
            tokens.put(form.get("email"), form.get("token"));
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
