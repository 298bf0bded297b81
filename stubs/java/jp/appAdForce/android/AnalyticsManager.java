/*
 * Stand-in for the F.O.X tracking SDK's AnalyticsManager (the SDK is not part of this project): it
 * sends nothing and records each call in AdManager.CALLS.
 */
package jp.appAdForce.android;

import android.content.Context;

public class AnalyticsManager {

    private AnalyticsManager() {
    }

    public static void sendStartSession(Context context) {
        AdManager.CALLS.add("sendStartSession()");
    }

    public static void sendEvent(Context context, String action, String category, String label,
            String productId, String productCategoryId, String productCategoryName, double price,
            int quantity, String currency) {
        AdManager.CALLS.add("sendEvent(" + action + "," + category + "," + label + "," + productId + ","
                + productCategoryId + "," + productCategoryName + "," + price + "," + quantity + "," + currency + ")");
    }
}
