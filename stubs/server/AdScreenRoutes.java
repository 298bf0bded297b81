// Stand-in ad server pages (not the real ad server): the pages the ad SDK's screens load (icon
// list, pop-up, offerwall, wall, privacy policy), the click page inside them and the icons the
// banner entries name, computed from the request over AdRoutes' catalogue. Pages talk to the app
// through links to ralnevan-ad://<message> (ready, close) and leave the app through an off-host link.
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import stubs.server.GameServer.Recorded;
import stubs.server.GameServer.Reply;

public final class AdScreenRoutes {

    private AdScreenRoutes() {
    }

    public static void install(final GameServer s) {
        s.route("GET", "/_xpromo_show_iconlist", r -> page("Apps", ads(r, 1, AdRoutes.CAMPAIGNS), ""));
        s.route("GET", "/_xpromo_show_offerwall", r -> page("Offerwall", ads(r, 1, AdRoutes.CAMPAIGNS), close()));
        s.route("GET", "/_xpromo_show_wall", r -> page("Wall", ads(r, 1, AdRoutes.CAMPAIGNS), close()));
        // The pop-up shows the frame's campaign and says it is ready before it has finished loading.
        s.route("GET", "/_xpromo_show_popup", r -> {
            int index = frame(r) % AdRoutes.CAMPAIGNS + 1;
            return page("Pop-up", "<script>location.href='ralnevan-ad://ready';</script>" + ads(r, index, index), close());
        });
        s.route("GET", "/_ad_policy", r -> page("Privacy policy",
                "<p>This app shows ads. The ad server receives the app id, a device id and the frame shown.</p>"
                        + "<p><a href=\"mailto:privacy@example.org\">Contact</a></p>", close()));
        // A click on an ad in a page: counted, then off to the advertised app.
        s.route("GET", "/_xpromo_click_ad", r -> new Reply(302, new byte[0])
                .header("Location", "market://details?id=com.example.app" + (Integer.parseInt(r.param("ad")) + 200)));
        s.route("GET", "/assets/icon\\d+\\.png", r ->
                new Reply(200, png(0xff000000 | r.path.hashCode() * 0x2f3a1b)).header("Content-Type", "image/png"));
    }

    private static int frame(Recorded r) {
        return r.param("frame_id") == null ? 0 : Integer.parseInt(r.param("frame_id"));
    }

    /** Links to campaigns from..to, each through the click page. */
    private static String ads(Recorded r, int from, int to) {
        StringBuilder out = new StringBuilder("<ul>");
        String tracking = r.param("tracking_id") == null ? "" : "&amp;tracking_id=" + escape(r.param("tracking_id"));
        for (int index = from; index <= to; index++) {
            out.append("<li><a href=\"/_xpromo_click_ad?ad=").append(100 + index).append("&amp;campaign=").append(200 + index)
                    .append("&amp;frame_id=").append(frame(r)).append(tracking).append("\"><img src=\"/assets/icon")
                    .append(index).append(".png\" width=\"57\" height=\"57\">Campaign ").append(index).append("</a></li>");
        }
        return out.append("</ul>").toString();
    }

    private static String close() {
        return "<p><a href=\"ralnevan-ad://close\">Close</a></p>";
    }

    private static Reply page(String title, String body, String tail) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + tail + "</body></html>";
        return new Reply(200, html.getBytes(StandardCharsets.UTF_8)).header("Content-Type", "text/html; charset=utf-8");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A 57x57 PNG of one colour. */
    private static byte[] png(int argb) {
        int size = 57;
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0, i = 0; y < size; y++) {
            raw[i++] = 0;
            for (int x = 0; x < size; x++) {
                raw[i++] = (byte) (argb >> 16);
                raw[i++] = (byte) (argb >> 8);
                raw[i++] = (byte) argb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[raw.length + 64];
        int n = deflater.deflate(buf);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", java.util.Arrays.copyOf(buf, n));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
