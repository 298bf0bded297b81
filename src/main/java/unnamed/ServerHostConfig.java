package unnamed;

import jp.obtarel.sakasho.core.endpoint.EndpointUrl;

import org.json.JSONObject;

/**
 * The ad server's URLs. The host (host[:port]) comes from the system property "ralnevan.ad.host",
 * which tests and the start command point at the stand-in, or from the debug file's hostConfig
 * section ({"host": ...}).
 */
public final class ServerHostConfig extends HostConfig {

    private AdConstants.ServerMode serverMode;

    /** Set from the debug file; null: the system property. */
    private String host;

    public void setServerMode(final AdConstants.ServerMode serverMode) {
        this.serverMode = serverMode;
    }

    @Override
    public AdConstants.ServerMode getServerMode() {
        return serverMode;
    }

    /** The JSON-RPC endpoint. */
    @Override
    public String getBaseUrl() {
        return EndpointUrl.buildUrl(host(), this);
    }

    @Override
    public String getAssetUrl() {
        return "https://" + host() + "/assets";
    }

    @Override
    public String getAnalyticsUrl() {
        return "https://" + host() + "/analytics";
    }

    @Override
    public void applyHostConfig(final JSONObject json) {
        host = json.optString("host", host);
    }

    private String host() {
        return host != null ? host : System.getProperty("ralnevan.ad.host");
    }
}
