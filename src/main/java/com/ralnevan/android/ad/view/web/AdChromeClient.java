package com.ralnevan.android.ad.view.web;

import android.webkit.WebChromeClient;

/**
 * The ad web views' chrome client; the framework's default behaviour.
 */
public class AdChromeClient extends WebChromeClient {
}
