/*
 * Serves search result pages for /search (query parameter q) and /images/search (parameter text),
 * each linking three thumbnail and full-size pictures under /img/. Those picture paths return PNGs
 * in one colour taken from the name's hash, 100 or 400 pixels wide with a 4:3 shape. Unknown paths
 * give null.
 */
package server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.imageio.ImageIO;

/**
 * Stand-in for the web image search pages that the picture search loads (Google's and Yandex's
 * result formats), and for the search counter (yandex/inc.php). A query finds three pictures, each
 * a solid colour taken from the query, as a thumbnail and in full size.
 */
public final class ImageSearchServer {
    static final int RESULTS = 3;

    static Object handle(String base, String path, String query) throws IOException {
        if (path.equals("/search")) {
            StringBuilder page = new StringBuilder("<html><body>");
            for (int i = 0; i < RESULTS; i++) {
                page.append("<div class=\"rg_meta\">{\"tu\":\"").append(picture(base, param(query, "q"), i, "thumb"))
                        .append("\",\"ou\":\"").append(picture(base, param(query, "q"), i, "full")).append("\"}</div>");
            }
            return page.append("</body></html>").toString();
        }
        if (path.equals("/images/search")) {
            StringBuilder page = new StringBuilder("<html><body>");
            for (int i = 0; i < RESULTS; i++) {
                page.append("<div class=\"serp-item serp-item_type_search\" data-bem='{\"serp-item\":{\"thumb\":{\"url\":\"")
                        .append(picture(base, param(query, "text"), i, "thumb").substring("http:".length()))
                        .append("\"},\"preview\":[{\"url\":\"").append(picture(base, param(query, "text"), i, "full"))
                        .append("\"}]}}'></div>");
            }
            return page.append("</body></html>").toString();
        }
        if (path.startsWith("/img/")) {
            String name = path.substring("/img/".length(), path.length() - ".png".length());
            int size = name.endsWith("thumb") ? 100 : 400;
            BufferedImage image = new BufferedImage(size, size * 3 / 4, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics graphics = image.getGraphics();
            graphics.setColor(new Color(name.hashCode() & 0xFFFFFF));
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return png.toByteArray();
        }
        if (path.equals("/yandex/inc.php")) {
            return "{}";
        }
        return null;
    }

    private static String picture(String base, String query, int index, String size) {
        return base + "/img/" + Math.abs(query.hashCode()) + "-" + index + "-" + size + ".png";
    }

    private static String param(String query, String name) throws UnsupportedEncodingException {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return "";
    }
}
