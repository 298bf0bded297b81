package com.ralnevan.android.ad;

/**
 * An ad screen that shows an ad page in a web view.
 */
public interface AdWebViewUi extends AdUi {

    /** Reloads the ad page. */
    void refreshAd();
}
