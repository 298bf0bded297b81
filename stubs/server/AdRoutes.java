// Stand-in ad server routes (not the real ad server): the ad SDK's OAuth-signed JSON-RPC endpoint
// and its analytics POST, answered from the request. Each app has a catalogue of three campaigns.
// A JSON-RPC call is refused (401) unless its OAuth 1.0 HMAC-SHA1 signature, recomputed from the
// received request with the consumer secret of the app's ad config, matches.
package stubs.server;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.server.GameServer.Reply;

public final class AdRoutes {

    /** The JSON-RPC endpoint's path, as EndpointUrl builds it. */
    public static final String RPC = "/social/api/jsonrpc/v2.03";
    public static final String ANALYTICS = "/analytics/";
    static final int CAMPAIGNS = 3;

    private AdRoutes() {
    }

    public static void install(final GameServer s) {
        final String secret = consumerSecret();
        s.route("POST", RPC.replace(".", "\\."), r -> {
            JSONObject req = r.json() instanceof JSONObject ? (JSONObject) r.json() : new JSONObject();
            JSONObject params = req.optJSONObject("params") != null ? req.optJSONObject("params") : new JSONObject();
            JSONObject out = new JSONObject().put("jsonrpc", "2.0").put("id", req.opt("id"));
            String auth = r.header("Authorization");
            String appId = params.optString("appId");
            if (!signed(r, secret) || !auth.contains("oauth_consumer_key=\"sdk_app_id%3A")
                    || !appId.equals("@app") && !auth.contains("oauth_consumer_key=\"sdk_app_id%3A" + encode(appId) + "\"")) {
                return Reply.json(401, out.put("error", error(-32001, "unauthorized")));
            }
            String site = "https://" + r.header("Host");
            String duid = params.optString("duid");
            JSONObject result;
            switch (req.optString("method")) {
                case "app.fireInstall":
                    result = new JSONObject()
                            .put("trackingUrl", site + "/track/install?app=" + encode(appId) + "&duid=" + encode(duid)
                                    + "&first=" + params.optBoolean("isFirstLaunch"))
                            .put("isLaunchBrowser", params.optBoolean("isFirstLaunch"));
                    break;
                case "app.fireCustomEvent":
                    result = new JSONObject();
                    break;
                case "promotion.fireClick":
                    result = new JSONObject().put("url", site + "/track/click?ad=" + encode(params.optString("adId"))
                            + "&campaign=" + encode(params.optString("campaignId")) + "&duid=" + encode(duid));
                    break;
                case "promotion.get": {
                    JSONArray frames = params.optJSONArray("frameId") != null ? params.optJSONArray("frameId")
                            : new JSONArray().put(params.optInt("frameId"));
                    int count = Math.min(params.optInt("count", frames.length()), frames.length());
                    JSONArray entries = new JSONArray();
                    for (int i = 0; i < count && params.optInt("startIndex", 1) - 1 + i < CAMPAIGNS; i++) {
                        int index = params.optInt("startIndex", 1) + i;
                        entries.put(new JSONObject().put("id", 100 + index).put("campaignId", 200 + index)
                                .put("appId", 300 + index).put("index", index).put("priority", index)
                                .put("adType", params.optString("adType")).put("status", "published")
                                .put("title", "Campaign " + index).put("description", "Ad " + index + " in frame " + frames.opt(i))
                                .put("iconUrl", site + "/assets/icon" + index + ".png")
                                .put("iconSize", new JSONObject().put("width", 57).put("height", 57))
                                .put("start", "2020-01-01").put("finish", "2099-12-31")
                                .put("published", "2020-01-01").put("updated", "2020-01-01")
                                .put("supportedDevices", new JSONArray()).put("markups", new JSONArray())
                                .put("proceedButtonLabel", "Open").put("cancelButtonLabel", "Not now"));
                    }
                    result = new JSONObject().put("entry", entries);
                    break;
                }
                case "promotionCount.get":
                    result = new JSONObject().put("count", CAMPAIGNS);
                    break;
                default:
                    return Reply.json(200, out.put("error", error(-32601, "method not found: " + req.optString("method"))));
            }
            return Reply.json(200, out.put("result", result));
        });
        // An event is taken when it names its app, device and event.
        s.route("POST", ANALYTICS, r -> {
            JSONObject event = r.json() instanceof JSONObject ? (JSONObject) r.json() : new JSONObject();
            boolean ok = !event.optString("app_id").isEmpty() && !event.optString("duid").isEmpty()
                    && !event.optString("event_id").isEmpty();
            return Reply.json(200, new JSONObject().put("success", ok));
        });
    }

    /** True when the request's oauth_signature is the one its method, URL and parameters give. */
    private static boolean signed(GameServer.Recorded r, String secret) throws Exception {
        String auth = r.header("Authorization");
        if (auth == null || !auth.startsWith("OAuth ")) {
            return false;
        }
        List<String> pairs = new ArrayList<>();
        String signature = null;
        Matcher m = Pattern.compile("([^\\s=,]+)=\"([^\"]*)\"").matcher(auth.substring(6));
        while (m.find()) {
            String name = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
            String value = URLDecoder.decode(m.group(2), StandardCharsets.UTF_8);
            if (name.equals("oauth_signature")) {
                signature = value;
            } else if (!name.equals("realm")) {
                pairs.add(encode(name) + "=" + encode(value));
            }
        }
        // A query name given more than once is signed with its last value only, since params()
        // keeps one value per name, whereas OAuth 1.0 signs every name and value pair of the
        // query.
        for (Map.Entry<String, String> p : r.params().entrySet()) {
            pairs.add(encode(p.getKey()) + "=" + encode(p.getValue()));
        }
        // Whole name=value strings are sorted here, whereas OAuth 1.0 sorts by encoded name and
        // then by value; the two orders differ when a name continues another with a character
        // below '=', such as a digit, '-' or '.', as with the names a and a1.
        Collections.sort(pairs);
        String base = r.method + "&" + encode("https://" + r.header("Host") + r.path) + "&" + encode(String.join("&", pairs));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((encode(secret) + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))).equals(signature);
    }

    /** The verifier of the app's ad config (a plain test value), read from the project's assets. */
    private static String consumerSecret() {
        String config;
        try {
            config = new String(Files.readAllBytes(Paths.get("src/main/assets/sakasho_ad_config.xml")), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        Matcher m = Pattern.compile("<string name=\"verifier\">([^<]*)</string>").matcher(config);
        return m.find() ? m.group(1) : "";
    }

    private static JSONObject error(int code, String message) throws org.json.JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
