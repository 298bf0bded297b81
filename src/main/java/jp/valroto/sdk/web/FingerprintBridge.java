/*
 * Object handed to a WebView's JavaScript; page script calls setFingerprintId, which stores the id
 * and time and copies them into the session settings.
 */
package jp.valroto.sdk.web;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import jp.jalnelin.tracking.core.TrackingSettings;

public final class FingerprintBridge {

    public String name = "";

    public Context context;
    public WebView webView;

    public TrackingSettings session;

    private String fingerprintId = "";
    private String fingerprintTime = "";

    /**
     * A time of zero or below keeps the previous time, which starts as an empty string; session
     * must be assigned before any script calls this.
     */
    @JavascriptInterface
    public final void setFingerprintId(String id, long time){
        this.fingerprintId = id;
        if (time > 0) this.fingerprintTime = Long.toString(time);
        session.fingerprintId = fingerprintId;
        session.fingerprintTime = fingerprintTime;
    }

}
