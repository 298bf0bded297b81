/*
 * Collects one banner entry through chained setters. applyTo then loads the icon on a new thread
 * and hands it to the main thread through the activity. There the icon is scaled to the set size,
 * the bitmap named by the entry's first markup is drawn over its top-left third, and the result
 * cross-fades in over what the view showed. The click listener put on the view reads the builder's
 * fields at click time, so setters called after applyTo change what a click reports.
 */
package com.ralnevan.android.ad.internal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;

import com.ralnevan.android.ad.AdIconBannerView;
import com.ralnevan.android.ad.AdUi;
import com.ralnevan.android.ad.util.AdLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.json.JSONArray;

/**
 * One banner entry as the ad server sends it, put into an icon banner view: the icon fetched off
 * the main thread, the entry's markup drawn over its corner, faded in; a click (unless the view
 * blocks clicks) goes to the listener.
 */
public class AdDataBuilder {

    /** Hears a click on the ad, with the entry in AdData's order. */
    public interface AdDataListener {
        /**
         * The arguments come from the builder's fields. Ids are given as decimal strings, the
         * frame id is read from the view at click time, and width and height are passed as set,
         * which may be 0.
         */
        void onAdClicked(String adId, String adType, String campaignId, String description, AdUi.FrameId frameId,
                String iconUrl, int width, int height, int index, String title);
    }

    private final Activity activity;
    /**
     * Overlay bitmaps keyed by markup name; the map is read each time an ad is shown.
     */
    private final Map<String, Bitmap> markupBitmaps;
    private int priority;
    private String status;
    private String finish;
    private String iconUrl;
    private String description;
    private String published;
    private int campaignId;
    private JSONArray supportedDevices;
    private int appId;
    private JSONArray markups;
    private String updated;
    private String adType;
    private String title;
    private int id;
    private int index;
    private String start;
    private AdDataListener clickListener;
    /**
     * Length of the fade in milliseconds, passed to startTransition.
     */
    private int fadeDuration;
    /**
     * Width and height of the shown image; 0 or less keeps the icon's own size on that axis.
     */
    private int width;
    private int height;

    public AdDataBuilder(Activity activity, Map<String, Bitmap> markupBitmaps) {
        this.activity = activity;
        this.markupBitmaps = markupBitmaps;
    }

    public AdDataBuilder setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public AdDataBuilder setStatus(String status) {
        this.status = status;
        return this;
    }

    public AdDataBuilder setFinish(String finish) {
        this.finish = finish;
        return this;
    }

    public AdDataBuilder setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
        return this;
    }

    public AdDataBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public AdDataBuilder setPublished(String published) {
        this.published = published;
        return this;
    }

    public AdDataBuilder setCampaignId(int campaignId) {
        this.campaignId = campaignId;
        return this;
    }

    public AdDataBuilder setSupportedDevices(JSONArray supportedDevices) {
        this.supportedDevices = supportedDevices;
        return this;
    }

    public AdDataBuilder setAppId(int appId) {
        this.appId = appId;
        return this;
    }

    public AdDataBuilder setMarkups(JSONArray markups) {
        this.markups = markups;
        return this;
    }

    public AdDataBuilder setUpdated(String updated) {
        this.updated = updated;
        return this;
    }

    public AdDataBuilder setAdType(String adType) {
        this.adType = adType;
        return this;
    }

    public AdDataBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public AdDataBuilder setId(int id) {
        this.id = id;
        return this;
    }

    public AdDataBuilder setIndex(int index) {
        this.index = index;
        return this;
    }

    public AdDataBuilder setStart(String start) {
        this.start = start;
        return this;
    }

    public AdDataBuilder setClickListener(AdDataListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public AdDataBuilder setFadeDuration(int fadeDuration) {
        this.fadeDuration = fadeDuration;
        return this;
    }

    public AdDataBuilder setWidth(int width) {
        this.width = width;
        return this;
    }

    public AdDataBuilder setHeight(int height) {
        this.height = height;
        return this;
    }

    /** Fetches the icon on its own thread, then shows the ad in view on the main thread. */
    public void applyTo(final AdIconBannerView view) {
        // Each call starts its own thread, so the network read never runs on the main thread. With
        // two calls on one view, the one that finishes later is shown last.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap icon = null;
                // try-with-resources closes the stream. A malformed URL is an IOException too, so
                // it is only logged.
                try (InputStream in = new URL(iconUrl).openStream()) {
                    icon = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    AdLog.error("AdDataBuilder", "Could not load icon " + iconUrl + ": " + e);
                }
                final Bitmap loaded = icon;
                // decodeStream gives null for data it cannot decode. Then, as after a failed read,
                // the view is left as it was and no listener is told.
                if (loaded != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            show(view, loaded);
                        }
                    });
                }
            }
        }, "AdDataBuilder").start();
    }

    private void show(final AdIconBannerView view, Bitmap icon) {
        // An icon of 120x90 with width 200 and height 0 gives a 200x90 image, with the icon
        // stretched to fill it.
        int w = width > 0 ? width : icon.getWidth();
        int h = height > 0 ? height : icon.getHeight();
        Bitmap composed = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(composed);
        canvas.drawBitmap(icon, null, new Rect(0, 0, w, h), null);
        // Only the first entry of markups picks the overlay; when no bitmap matches, no overlay is
        // drawn.
        Bitmap markup = markupBitmaps.get(markups == null ? "" : markups.optString(0, ""));
        if (markup != null) {
            // The overlay takes the top-left third on each axis, by integer division: 40x30 on a
            // 120x90 image.
            canvas.drawBitmap(markup, null, new Rect(0, 0, w / 3, h / 3), null);
        }
        Drawable old = view.getDrawable();
        // Taking the last layer of a running or finished fade keeps transitions from nesting, so
        // the new fade starts from the image last shown.
        if (old instanceof TransitionDrawable) {
            old = ((TransitionDrawable) old).getDrawable(1);
        }
        TransitionDrawable fade = new TransitionDrawable(new Drawable[] {
                old != null ? old : new ColorDrawable(0), new BitmapDrawable(activity.getResources(), composed)});
        fade.setCrossFadeEnabled(true);
        view.setImageDrawable(fade);
        fade.startTransition(fadeDuration);
        view.setContentDescription(title);
        // Setting the listener again on each show replaces the one from the previous ad.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocking is checked on each click, so the view can block and unblock clicks
                // without a new listener.
                if (!view.getClickBlocked() && clickListener != null) {
                    clickListener.onAdClicked(String.valueOf(id), adType, String.valueOf(campaignId), description,
                            view.getFrameId(), iconUrl, width, height, index, title);
                }
            }
        });
    }
}
