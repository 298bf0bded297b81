/*
 * Builds the JSON-RPC API URL for an endpoint host, adding an ssl. subdomain in the two production
 * server modes.
 */
package jp.obtarel.sakasho.core.endpoint;

import unnamed.HostConfig;

/**
 * サービスエンドポイントURL
 */
public final class EndpointUrl {

  private static Boolean enabled = true;


  /**
   * APIリクエスト先のURLを取得する
   *
   * @param endpoint   エンドポイント
   * @param hostConfig 接続先の設定
   */
  public static String buildUrl(final String endpoint, final HostConfig hostConfig) {
    String subDomain = "";
    // PRODUCTION_SERVICE and PRODUCTION_SANDBOX prefix the host with ssl.; every other mode uses
    // the endpoint host as given.
    switch (hostConfig.getServerMode()) {
      case PRODUCTION_SERVICE:
      case PRODUCTION_SANDBOX: {
        subDomain += "ssl.";
        break;
      }
      default: {
      }
    }

    // The scheme is always https, and the path is fixed at /social/api/jsonrpc/v2.03.
    return "https://" + subDomain + endpoint + "/social/api/jsonrpc/v2.03";
  }
}
