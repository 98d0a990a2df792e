/*
 * Part of the stand-in for the app's back-end server (in-memory, see BackendServer): draws the
 * PNG images that gw_image.php serves, a trip's route from its stored locations and the default
 * avatar, with javax.imageio.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

final class ServerImages {

    private static final int MAP_SIZE = 300;
    private static final int MAP_MARGIN = 20;
    private static final int AVATAR_SIZE = 128;

    private ServerImages() {
    }

    /** The route as a line over a plain background, north up, with the start green and the end red. */
    static byte[] drawRoute(JSONArray locations) {
        BufferedImage image = new BufferedImage(MAP_SIZE, MAP_SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = startDrawing(image);
        g.setColor(new Color(0xEEF2E6));
        g.fillRect(0, 0, MAP_SIZE, MAP_SIZE);

        int count = 0;
        double[] lats = new double[locations.length()];
        double[] lons = new double[locations.length()];
        for (int i = 0; i < locations.length(); i++) {
            JSONObject location = locations.optJSONObject(i);
            if (location == null) {
                continue;
            }
            double lat = location.optDouble("lat");
            double lon = location.optDouble("lon");
            if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
                lats[count] = lat;
                lons[count] = lon;
                count++;
            }
        }
        if (count > 0) {
            double minLat = lats[0], maxLat = lats[0], minLon = lons[0], maxLon = lons[0];
            for (int i = 1; i < count; i++) {
                minLat = Math.min(minLat, lats[i]);
                maxLat = Math.max(maxLat, lats[i]);
                minLon = Math.min(minLon, lons[i]);
                maxLon = Math.max(maxLon, lons[i]);
            }
            // Equirectangular projection: a degree of longitude shrinks with the latitude.
            double lonFactor = Math.cos(Math.toRadians((minLat + maxLat) / 2));
            double width = (maxLon - minLon) * lonFactor;
            double height = maxLat - minLat;
            double span = Math.max(Math.max(width, height), 1e-9);
            double scale = (MAP_SIZE - 2 * MAP_MARGIN) / span;
            double offsetX = (MAP_SIZE - width * scale) / 2;
            double offsetY = (MAP_SIZE - height * scale) / 2;

            Path2D.Double path = new Path2D.Double();
            double[] xs = new double[count];
            double[] ys = new double[count];
            for (int i = 0; i < count; i++) {
                xs[i] = offsetX + (lons[i] - minLon) * lonFactor * scale;
                ys[i] = MAP_SIZE - (offsetY + (lats[i] - minLat) * scale);
                if (i == 0) {
                    path.moveTo(xs[i], ys[i]);
                } else {
                    path.lineTo(xs[i], ys[i]);
                }
            }
            g.setColor(new Color(0x1565C0));
            g.setStroke(new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(path);
            g.setColor(new Color(0x2E7D32));
            g.fill(new Ellipse2D.Double(xs[0] - 6, ys[0] - 6, 12, 12));
            g.setColor(new Color(0xC62828));
            g.fill(new Ellipse2D.Double(xs[count - 1] - 6, ys[count - 1] - 6, 12, 12));
        }
        g.dispose();
        return toPng(image);
    }

    /** A grey head and shoulders on a light round background. */
    static byte[] drawDefaultAvatar() {
        BufferedImage image = new BufferedImage(AVATAR_SIZE, AVATAR_SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = startDrawing(image);
        g.setColor(new Color(0xDDDDDD));
        g.fill(new Ellipse2D.Double(0, 0, AVATAR_SIZE, AVATAR_SIZE));
        g.setColor(new Color(0x9E9E9E));
        g.fill(new Ellipse2D.Double(AVATAR_SIZE * 0.32, AVATAR_SIZE * 0.18, AVATAR_SIZE * 0.36, AVATAR_SIZE * 0.36));
        g.setClip(new Ellipse2D.Double(0, 0, AVATAR_SIZE, AVATAR_SIZE));
        g.fill(new Ellipse2D.Double(AVATAR_SIZE * 0.15, AVATAR_SIZE * 0.6, AVATAR_SIZE * 0.7, AVATAR_SIZE * 0.6));
        g.dispose();
        return toPng(image);
    }

    /** Whether the bytes are an image that ImageIO can read. */
    static boolean isImage(byte[] bytes) {
        try {
            return ImageIO.read(new java.io.ByteArrayInputStream(bytes)) != null;
        } catch (IOException e) {
            return false;
        }
    }

    private static Graphics2D startDrawing(BufferedImage image) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        return g;
    }

    private static byte[] toPng(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
