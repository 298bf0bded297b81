/*
 * Base for per-mode host settings: base, asset and analytics URLs, plus overrides applied from a
 * JSON section.
 */
package unnamed;

import org.json.JSONObject;

public abstract class HostConfig {

  public abstract AdConstants.ServerMode getServerMode();

  public abstract String getBaseUrl();

  public abstract String getAssetUrl();

  public abstract String getAnalyticsUrl();

  public abstract void applyHostConfig(JSONObject json);
}
