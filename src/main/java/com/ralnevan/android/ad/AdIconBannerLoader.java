/*
 * Drives a set of AdIconBannerView instances as one banner that refreshes itself on a timer. The
 * start/stop pair and the pause/resume pair flip two independent flags, and ads are requested and
 * refreshes armed only while started is true and paused is false. Each request waits for
 * AdInitializer, then sends one promotion.get JSON-RPC call that lists every view's frame id.
 * PromotionResponseHandler applies entry i of the reply to view i on the main thread. The success
 * path and reportFailure both end in scheduleRefresh, so each finished request arms the next one,
 * while startIndex carries the paging position from one reply to the next request.
 */
package com.ralnevan.android.ad;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.ad.internal.AdDataBuilder;
import com.ralnevan.android.ad.core.AdInitializer;
import com.ralnevan.android.ad.util.AdLog;
import com.ralnevan.android.ad.util.AdResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.obtarel.sakasho.core.http2.JsonResponseHandler;
import jp.obtarel.sakasho.core.http2.OAuthClient;
import unnamed.AdSdk;
import unnamed.ApiException;
import unnamed.ApiRequestFactory;

/**
 * AdIconBannerLoader can automatically load ad images to
 * AdIconBannerViews.  It automatically retrieves ad images from the
 * server according to specified refresh intervals, and can have any
 * number of ad views that collectively act as an ad banner.
 * 
 * <p class="note"><strong>Note:</strong> Currently, only fading effects
 * and auto-refreshing are supported.
 * </p>
 * 
 */
public class AdIconBannerLoader {

    /**
     * Views in insertion order. A view's position here is the position of the response entry it
     * receives, and the list size is the count requested.
     */
    private List<AdIconBannerView> views;
    /**
     * Seconds to wait after a request finishes before the next one; starts at 30 and
     * setRefreshInterval keeps it within 5 to 300.
     */
    private int refreshInterval;
    private int fadeDuration;
    /**
     * Sent as startIndex. It starts at 1, and after each non-empty reply it becomes the last
     * entry's index plus one, so entries with indices 4, 5 and 6 make the next request start at 7.
     */
    private int startIndex;
    private OnReceiveAdsListener receiveAdsListener;
    /**
     * Read from the click callbacks built inside PromotionResponseHandler, along with activity
     * below.
     */
    OnLeaveApplicationListener leaveApplicationListener;
    Activity activity;
    /**
     * Independent of paused: the loader fetches and arms the timer only when started is true and
     * paused is false.
     */
    private boolean started;
    private boolean paused;
    /**
     * The one-shot timer for the next refresh, or null when none is armed; swapped only under the
     * object lock in scheduleRefresh and cancelRefresh.
     */
    private Timer refreshTimer;
    
    /**
     * Markup images keyed by "", "new" and "featured", built once in the constructor and handed to
     * every AdDataBuilder.
     */
    private Map<String, Bitmap> markupBitmaps;
    
    /**
     * Interface for AdIconBannerLoader events other than clicks
     * 
     */
    public interface OnReceiveAdsListener {

      /**
       * Handler when the banner receives ads
       * 
       * @param loader AdIconBannerLoader that called this method
       */
      public void onReceiveAds(AdIconBannerLoader loader);
      
      /**
       * Handler when the banner fails to receive ads
       * 
       * @param loader AdIconBannerLoader that called this method
       * @param error Specifies the error that occurred
       */
      public void onFailToReceiveAds(AdIconBannerLoader loader, AdError error);
    }
    
    /**
     * Interface to listen to events when launching an external
     * Activity on an Intent.
     * 
     */
    public interface OnLeaveApplicationListener {
      public void onLeaveApplication(AdIconBannerLoader loader);
    }
    
    /**
     * Constructor
     * 
     * @param activity      Activity that hosts the ad views
     */
    public AdIconBannerLoader(Activity activity) {
        // activity must be assigned before loadMarkupBitmaps runs, because that method uses it for
        // the resource lookups.
        this.activity = activity;
        this.startIndex = 1;
        this.views = new ArrayList<AdIconBannerView>();
        this.refreshInterval = 30;
        this.fadeDuration = 700;
        
        loadMarkupBitmaps();
    }
    
    /**
     * Begin automatically loading ads
     * 
     * If start is called, and loader was not paused before,
     * an immediate request will be made for ads.
     * If pause was called before calling start, the loader will
     * not actively request ads.
     */
    public void start() {
        // A second start() does nothing. If the loader is paused, no request is sent now, and
        // resume() sends it later because started is already true.
        if (!started) {
            if (!paused) {
                requestAds();
            }
            started = true;
        }
    }

    /**
     * Stop automatically loading ads
     */
    public void stop() {
        // Only the unpaused case can have an armed timer, since pause() already cancelled it. A
        // request still in flight may complete, but its scheduleRefresh sees started false and
        // arms nothing.
        if (started) {
            if (!paused) {
                cancelRefresh();
            }
            started = false;
        }
    }
    
    /**
     * Pause automatically loading ads. The pause state
     * remains until resume() is called, regardless of whether
     * start() or stop() is called in the meantime.
     */
    public void pause() {
        // Cancels the timer only if running. Setting the flag also keeps a request already in
        // flight from arming a new timer when it finishes.
        if (!paused) {
            if (started) {
                cancelRefresh();
            }
            paused = true;
        }
    }
    
    /**
     * Stop pausing the loader.  If pause state was active,
     * and start() was previously called,
     * an immediate request will be made for ads.
     */
    public void resume() {
        if (paused) {
            if (started) {
                // Requests at once instead of waiting a full interval. requestAds finishes
                // asynchronously, so paused is false by the time its result reaches
                // scheduleRefresh.
                requestAds();
            }
            paused = false;
        }
    }
    
    /**
     * Returns whether the AdIconBannerLoader is in the paused state.
     * 
     * @return whether the pause state is active
     */
    public boolean isPaused() {
        return paused;
    }
    
    /**
     * Returns whether the loader is automatically loading ads.
     * 
     * @return whether the loader is automatically loading ads
     */
    public boolean isStarted() {
        return started;
    }
    
    /**
     * Add an additional AdIconBannerView to load.
     *  
     * @param view view that receives ad images from this loader
     */
    public void add(AdIconBannerView view) {
        // There is no duplicate check: a view added twice takes two slots in frameIds and in
        // count. A view added while a request is in flight is not part of that request.
        views.add(view);
    }
    
    /**
     * Get list of associated views.
     * 
     * @return  list of associated AdIconBannerView
     */
    public final List<AdIconBannerView> getViews() {
        // Returns the live list, so changes made through it alter the frame ids and count of the
        // next request.
        return views;
    }
    
    /**
     * Get intervals at which ads are refreshed (in seconds)
     */
    public int getRefreshInterval() {
        return this.refreshInterval;
    }

    /**
     * Set intervals at which ads are refreshed (in seconds)
     * 
     * @param interval      The number of seconds between refreshes of ad images
     */
    public void setRefreshInterval(int interval) {
        // Clamps the interval to 5 to 300 seconds, so 2 becomes 5 and 600 becomes 300. The new
        // value applies from the next scheduleRefresh, not to a timer already armed.
        if (interval > 300) {
            interval = 300;
        }
        else if (interval < 5) {
            interval = 5;
        }
        this.refreshInterval = interval;
    }
    
    /**
     * Get duration of fade application between selected ad images, 
     * measured in milliseconds
     * 
     * @return ad image fade duration
     */
    public int getFadeDuration() {
        return this.fadeDuration;
    }
    
    /**
     * Set duration of fade application between selected ad images,
     * measured in milliseconds
     * 
     * @param duration      number of milliseconds required to transition from one
     *                      ad image to another
     */
    public void setFadeDuration(int duration) {
        // Clamps to 0 to 10000 ms, so -50 becomes 0 and 12000 becomes 10000. The value is passed
        // to each AdDataBuilder when a reply is applied.
        if (duration > 10000) {
            this.fadeDuration = 10000;
        }
        else if (duration < 0) {
            this.fadeDuration = 0;
        }
        else {
            this.fadeDuration = duration;
        }
    }
    
    /**
     * Null clears the listener, and successes and failures then only reschedule. A non-null
     * listener is wrapped in a delegate that forwards both callbacks unchanged.
     */
    public void setOnReceiveAdsListener(OnReceiveAdsListener listener) {
        if (listener == null) {
            this.receiveAdsListener = null;
            return;
        }
        this.receiveAdsListener = new OnReceiveAdsListener() {
           OnReceiveAdsListener delegate = listener;
            
            @Override
            public final void onReceiveAds(AdIconBannerLoader loader) {
                delegate.onReceiveAds(loader);
            }

            @Override
            public final void onFailToReceiveAds(AdIconBannerLoader loader,
                    AdError error) {
                delegate.onFailToReceiveAds(loader, error);
            }
        };
    }
    
    
    /**
     * Uses the same null handling and forwarding wrapper as setOnReceiveAdsListener. The listener
     * is called on a successful click report, just before the browser Intent starts.
     */
    public void setOnLeaveApplicationListener(
            OnLeaveApplicationListener listener) {
        if (listener == null) {
            this.leaveApplicationListener = null;
            return;
        }
        this.leaveApplicationListener = new OnLeaveApplicationListener() {
            OnLeaveApplicationListener delegate = listener;
            
            public final void onLeaveApplication(AdIconBannerLoader loader) {
                delegate.onLeaveApplication(loader);
            }
        };
    }
    
    /**
     * The empty name gets a 1x1 ARGB_8888 bitmap with no resource lookup. Every other name is
     * decoded from the drawable named ralnevan_ad_markup_ plus that name.
     */
    private void loadMarkupBitmaps() {
        String markupsToLoad[] = { "", "new", "featured" };
        this.markupBitmaps = new HashMap<String, Bitmap>();
        for (String markupName: markupsToLoad) {
            Bitmap bitmap;
            if (markupName.isEmpty()) { // no image
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            } else {
                int resId = activity.getResources().getIdentifier(
                        "ralnevan_ad_markup_" + markupName,
                        "drawable",
                        activity.getPackageName());
                bitmap = BitmapFactory.decodeResource(
                        activity.getResources(),
                        resId,
                        null);
            }
            
            markupBitmaps.put(markupName, bitmap);
        }
    }
    
    /**
     * Returns without arming when the loader is stopped or paused, which is how stop() and pause()
     * stop the refresh cycle. Any armed timer is cancelled first, so at most one refresh is
     * pending.
     */
    private synchronized void scheduleRefresh() {
        if ((!started) || paused) {
            return;
        }
        
        if (this.refreshTimer != null) {
            cancelRefresh();
        }
        
        // A non-daemon Timer whose task fires once after refreshInterval * 1000 ms (30 s by
        // default, so 30000 ms). requestAds then runs on the timer's thread, not the main thread.
        this.refreshTimer = new Timer(false);
        this.refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestAds();
            }
        }, refreshInterval * 1000);
    }
    
    private synchronized void cancelRefresh() {
        if (this.refreshTimer != null) {
            // cancel() drops the pending task and ends the timer thread. Nulling the field is how
            // scheduleRefresh and later calls tell that nothing is armed.
            this.refreshTimer.cancel();
            this.refreshTimer.purge();
            this.refreshTimer = null;
        }
    }
        
    /**
     * Initialization is asynchronous, so AdSdk.initialize and ApiRequestFactory only run once
     * AdInitializer calls back. Each path then either sends the request, whose handler
     * reschedules, or goes through reportFailure, which also reschedules.
     */
    private void requestAds() {
        AdInitializer.initialize(this.activity, new AdInitializer.AdInitCallback() {
            @Override
            public void onInitialized() {
                try {
                    AdSdk config = AdSdk.initialize(activity);
                    // With no configuration nothing is sent. The failure still goes through
                    // reportFailure, so another attempt is made after refreshInterval.
                    if (config == null) {
                        reportFailure(new AdError(AdError.ErrorType.INTERNAL_ERROR));
                        return;
                    }
                    JSONObject params = new JSONObject();
                    
                    JSONArray frameIds = new JSONArray();
                    // Frame ids are sent as enum ordinals in list order, and count below is the
                    // size of the same list, so the reply's entries line up with views by
                    // position.
                    for (AdIconBannerView view: views) {
                        frameIds.put(view.getFrameId().ordinal());
                    }
                    
                    // send request to the server
                    OAuthClient api = ApiRequestFactory.create(activity);
                    params.put("appId", config.appId);
                    params.put("duid", config.deviceId);
                    params.put("deviceType", "androidNative");
                    params.put("frameId", frameIds);
                    params.put("startIndex", startIndex);
                    params.put("adType", "iconBanner");
                    params.put("count", views.size());
                    params.put("analytics", AnalyticsEvent.createBaseJson(activity));

                    // The handler posts each outcome to the main looper, where it updates views
                    // and listeners and arms the next refresh.
                    api.sendJsonRpc("promotion.get",
                            params,
                            new PromotionResponseHandler());
                }
                catch(JSONException e) {
                    // Errors while building the parameters or creating the client are both
                    // reported as INTERNAL_ERROR, and a retry is scheduled.
                    AdLog.error("AdIconBannerLoader", "loadAds(): " + e.getMessage());
                    reportFailure(new AdError(AdError.ErrorType.INTERNAL_ERROR));
                }
                catch(ApiException e) {
                    AdLog.error("AdIconBannerLoader", "loadAds(): " + e.getMessage());
                    reportFailure(new AdError(AdError.ErrorType.INTERNAL_ERROR));
                }
            }
        });
    }

    /**
     * Notifies the listener first and then arms the next refresh, so a failed request is retried
     * after refreshInterval, subject to the started and paused check.
     */
    private void reportFailure(AdError error) {
        if (this.receiveAdsListener != null) {
            this.receiveAdsListener.onFailToReceiveAds(this, error);
        }
        scheduleRefresh();
    }

    /**
     * Receives the promotion.get outcome. Each callback posts its work to the main looper, so view
     * updates, listener calls and scheduleRefresh run on the UI thread.
     */
    final class PromotionResponseHandler extends JsonResponseHandler {
        protected PromotionResponseHandler() {
            super();
        }

        @Override
        public final void onUnexpectedObject(final JSONObject response) {
            new Handler(Looper.getMainLooper()).post( new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONArray jsonArray = response.getJSONArray("entry");
                        // An empty "entry" array is reported as NO_FILL and leaves startIndex
                        // unchanged, so the retry asks from the same position.
                        if (jsonArray.length() == 0) {
                            AdLog.error("RalnevanJsonHttpResponseHandler",
                                    "No ads received.");
                            getLoader().reportFailure(new AdError(AdError.ErrorType.NO_FILL));
                        }
                        else {
                            JSONObject lastObj = jsonArray.getJSONObject(jsonArray.length() - 1);
                            // Only the last entry's index is read, so the next request continues
                            // past the highest position received.
                            getLoader().startIndex = lastObj.getInt("index") + 1;
                            
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject adObj = jsonArray.getJSONObject(i);
                                // Entry i goes to view i. A reply with more entries than views
                                // makes get(i) throw IndexOutOfBoundsException, which the generic
                                // catch reports as INTERNAL_ERROR; views already filled keep their
                                // new ads.
                                AdIconBannerView view = getLoader().getViews().get(i);
                                
                                // A fresh listener is made for each entry. On a click it packs the
                                // received fields into AdData, with a null last argument, and
                                // reports the click before leaving the app.
                                AdDataBuilder.AdDataListener dataListener = new AdDataBuilder.AdDataListener() {

                                    @Override
                                    public void onAdClicked(String adId,
                                            String adType,
                                            String campaignId,
                                            String description,
                                            AdUi.FrameId frameId,
                                            String iconUrl,
                                            int width,
                                            int height,
                                            int index,
                                            String title) {
                                        AdData ad = new AdData(adId,
                                                adType,
                                                campaignId,
                                                description,
                                                frameId,
                                                iconUrl,
                                                width,
                                                height,
                                                index,
                                                title,
                                                null);

                                        AdClickEvent clickEvent = new AdClickEvent(ad);
                                        new AdEventReporter(getLoader().activity).sendClickEvent(clickEvent, 
                                                new AdEventReporter.OnSendClickEventComplete() {

                                                    @Override
                                                    public void onSuccess(String trackingUrl) {
                                                        // The leave listener is told before startActivity,
                                                        // so the host can react before the browser covers
                                                        // it.
                                                        if (getLoader().leaveApplicationListener != null) {
                                                            getLoader().leaveApplicationListener.onLeaveApplication(getLoader());
                                                        }
                                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(trackingUrl));
                                                        getLoader().activity.startActivity(browserIntent);
                                                    }

                                                    @Override
                                                    public void onError(AdError error) {
                                                        // On a failed click report no Intent is started; the
                                                        // error is shown to the user instead.
                                                        AdResources.showError(getLoader().activity, error);
                                                    }
                                                });
                                    }
                                };
                                
                                // A missing key or wrong type in any entry throws JSONException,
                                // reported as INTERNAL_ERROR. Entries before it have already been
                                // applied to their views.
                                JSONObject imageSize = adObj.getJSONObject("iconSize");
                                AdDataBuilder adDataBuilder = 
                                        new AdDataBuilder(getLoader().activity, 
                                                          getLoader().markupBitmaps)
                                        .setPriority(adObj.getInt("priority"))
                                        .setStatus(adObj.getString("status"))
                                        .setFinish(adObj.getString("finish"))
                                        .setIconUrl(adObj.getString("iconUrl"))
                                        .setDescription(adObj.getString("description"))
                                        .setPublished(adObj.getString("published"))
                                        .setCampaignId(adObj.getInt("campaignId"))
                                        .setSupportedDevices(adObj.getJSONArray("supportedDevices"))
                                        .setAppId(adObj.getInt("appId"))
                                        .setMarkups(adObj.getJSONArray("markups"))
                                        .setUpdated(adObj.getString("updated"))
                                        .setAdType(adObj.getString("adType"))
                                        .setTitle(adObj.getString("title"))
                                        .setId(adObj.getInt("id"))
                                        .setIndex(adObj.getInt("index"))
                                        .setStart(adObj.getString("start"))
                                        .setClickListener(dataListener)
                                        .setFadeDuration(getLoader().getFadeDuration())
                                        .setWidth(imageSize.getInt("width"))
                                        .setHeight(imageSize.getInt("height"));
                                // Applied only after every setter has run, so the view gets the
                                // complete ad, the click listener and the fade duration together.
                                adDataBuilder.applyTo(view);
                            }

                            // The listener hears about success only after every view is updated,
                            // and then the next refresh is armed.
                            AdIconBannerLoader loader = getLoader();
                            if (loader.receiveAdsListener != null) {
                                loader.receiveAdsListener.onReceiveAds(loader);
                            }
                            loader.scheduleRefresh();
                        }
                    }
                    catch(JSONException e) {
                        // The whole response is logged at debug level, so a malformed reply can be
                        // inspected.
                        String errstr = "Invalid server response: " + response;
                        AdLog.debug("RalnevanJsonHttpResponseHandler", errstr, e);
                        getLoader().reportFailure(new AdError(AdError.ErrorType.INTERNAL_ERROR));
                    }
                    catch(Exception e) {
                        AdLog.error("RalnevanJsonHttpResponseHandler", "Unknown exception: " + e.getMessage());
                        getLoader().reportFailure(new AdError(AdError.ErrorType.INTERNAL_ERROR));
                    }
                }
            });
        }
        
        @Override
        public final void onFailure(final Throwable e,
                final String content) {
            // Logged on the calling thread; the NETWORK_ERROR report and the reschedule run on the
            // main thread.
            AdLog.error("RalnevanJsonHttpResponseHandler", "Network error: " + e.getMessage());
            new Handler(Looper.getMainLooper()).post( new Runnable() {
                @Override
                public void run() {
                    reportFailure(new AdError(AdError.ErrorType.NETWORK_ERROR));
                }
            });
        }

        @Override
        public final void onResult(final unnamed.AdError failure,
                final JSONObject errObject) {
            // The server's error object is converted into this package's AdError before it is
            // reported.
            AdLog.error("RalnevanJsonHttpResponseHandler", "Request failure: " + failure.message);
            new Handler(Looper.getMainLooper()).post( new Runnable() {
                @Override
                public void run() {
                    reportFailure(new AdError(failure));
                }
            });
        }
        
        final AdIconBannerLoader getLoader() {
            // Gives the posted Runnables and click callbacks access to the outer loader's fields
            // and methods.
            return AdIconBannerLoader.this;
        }
    }
}
