// Stand-in game server routes of the backend API calls whose answers the client reads field by
// field, not the real server: the log settings (the player's verbosity and each label's level,
// sent with a Cache-Control max-age) and the master data asked for with with_compression=true
// (each table's rows gzipped and Base64-encoded). Every other API path gets GameServer's echo.
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.server.GameServer.Reply;

public final class ApiRoutes {
    /** Seconds the client may keep the log settings. */
    public static final int LOG_SETTINGS_MAX_AGE = 300;
    /** The player's log verbosity; a label is logged when its level is at most this (or 100). */
    public static final int LOG_VERBOSITY = 3;
    /** Log label -> level. */
    public static final Map<String, Integer> LOG_LABELS = Map.of("error", 1, "info", 3, "debug", 5, "audit", 100);

    /** Master tables the stand-in holds: name -> rows. */
    private static final Map<String, JSONArray> masters = new TreeMap<>();

    private ApiRoutes() {
    }

    /** Holds (or replaces) a master table. */
    public static synchronized void master(String name, JSONArray rows) {
        masters.put(name, rows);
    }

    public static void install(final GameServer s) {
        s.route("GET", "/v1/log/settings", r -> Reply.json(200, new JSONObject().put("verbosity", LOG_VERBOSITY)
                .put("verbosity_map", new JSONObject(LOG_LABELS))).header("Cache-Control", "max-age=" + LOG_SETTINGS_MAX_AGE));
        // The named tables (comma-joined); compressed when asked to.
        s.route("GET", "/v4/master/[^/]+", r ->
                masters(Arrays.asList(r.path.substring("/v4/master/".length()).split(",")), r.param("with_compression")));
        // The held tables whose names match the glob q.
        s.route("GET", "/v2/masters_with_glob", r -> {
            PathMatcher glob = FileSystems.getDefault().getPathMatcher("glob:" + r.param("q"));
            List<String> names = new ArrayList<>();
            synchronized (ApiRoutes.class) {
                for (String name : masters.keySet()) {
                    if (glob.matches(Paths.get(name))) {
                        names.add(name);
                    }
                }
            }
            return masters(names, r.param("with_compression"));
        });
    }

    private static synchronized Reply masters(List<String> names, String withCompression) throws Exception {
        boolean compress = "true".equals(withCompression);
        JSONObject tables = new JSONObject();
        for (String name : names) {
            JSONArray rows = masters.containsKey(name) ? masters.get(name) : new JSONArray();
            tables.put(name, new JSONObject().put(compress ? "base64_gzipped_data" : "data", compress ? gzipBase64(rows.toString()) : rows));
        }
        Reply reply = Reply.json(200, new JSONObject().put("masters", tables));
        return compress ? reply.header("X-Sakasho-Compression", "true") : reply;
    }

    private static String gzipBase64(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
