/*
 * Builds the OAuth client the ad SDK uses for its API calls, taking credentials, carrier name and
 * base URL from the initialized SDK. It also checks whether the device has a connected network.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import jp.obtarel.sakasho.core.error.SakashoException;
import jp.obtarel.sakasho.core.http2.OAuthClient;

/**
 * Makes the ad SDK's JSON-RPC client from its configuration.
 */
public final class ApiRequestFactory {

    private ApiRequestFactory() {
    }

    public static OAuthClient create(final Context context) throws ApiException {
        final AdSdk sdk = AdSdk.initialize(context);
        // A null SDK means there is no configuration, so this is reported as BAD_REQUEST (400).
        if (sdk == null) {
            throw new ApiException(AdErrorType.BAD_REQUEST.code, "ad SDK is not configured");
        }
        try {
            final OAuthClient client = new OAuthClient(sdk.authConfig.credentials, sdk.carrierName);
            client.baseUrl = sdk.hostConfig.getBaseUrl();
            client.context = context;
            return client;
        } catch (SakashoException e) {
            throw new ApiException(AdErrorType.UNAUTHORIZED.code, "invalid consumer credentials", e);
        }
    }

    public static boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Either a missing connectivity service or no active network counts as offline.
        final NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
