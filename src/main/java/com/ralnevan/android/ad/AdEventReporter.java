/*
 * Reports ad and analytics events to a server and keeps a disk-backed queue for events that could
 * not be sent. Custom, launch, resume and click events go as JSON-RPC calls through an
 * OAuthClient, while billing and plain analytics events are posted through an AdRequest aimed at
 * the analytics host. Each send first obtains an AdSdk configuration, and all but the custom send
 * wait for AdInitializer before building the request. Failed events are stored by
 * enqueueUnsentEvent as a JSON array in SharedPreferences, capped by trimResendQueue, and replayed
 * by tryToResendQueuedEvents on a background task whose per-event callbacks either record a result
 * or put the event back. The static methods that read or rewrite the stored array are synchronized
 * on the class, so each of them runs its read-modify-write alone.
 */
package com.ralnevan.android.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import com.ralnevan.android.ad.core.AdInitializer;
import com.ralnevan.android.ad.core.BillingProductStore;
import com.ralnevan.android.ad.util.AdLog;
import com.ralnevan.android.ad.util.ProductMapSerializer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.obtarel.sakasho.core.http2.JsonResponseHandler;
import jp.obtarel.sakasho.core.http2.OAuthClient;

import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AdRequest;
import unnamed.AdSdk;
import unnamed.ApiException;
import unnamed.ApiRequestFactory;

/**
 * Instance methods send events for the Context given at construction; static methods manage the
 * resend queue and take the Context as a parameter on each call.
 */
public class AdEventReporter {
    /**
     * Cap on stored queue entries; trimResendQueue acts only once the count exceeds it, so the
     * queue may hold exactly this many but no more after a trim.
     */
    private static int MAX_QUEUE_SIZE = 100;

    /**
     * Held weakly so the reporter does not keep the Context alive; get() can therefore return null
     * once that Context has been collected.
     */
    private WeakReference<Context> contextRef;

    public AdEventReporter(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    /**
     * A new client is built on every call from the current Context; callers turn an ApiException
     * from the factory into INTERNAL_ERROR.
     */
    private OAuthClient getClient() throws ApiException {
        return ApiRequestFactory.create(contextRef.get());
    }

    /**
     * Returns the number of events stored in the resend queue.
     */
    private static synchronized int getQueuedEventCount(Context context) {
        // The queue lives in its own preferences file under a single key that holds a JSON array
        // string; the same file and key names are repeated in enqueueEvent, trimResendQueue and
        // tryToResendQueuedEvents, so they must change together.
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.ralnevan.android.ad.AdEventReporter.v6ResendEventQueue",
                Context.MODE_PRIVATE);

        String queuedEventsJson = sharedPrefs.getString("com.ralnevan.android.ad.AdEventReporter.resendEventQueue.events", "[]");
        // A missing key reads as "[]" and gives 0; stored text that fails to parse also gives 0,
        // so callers then treat the queue as empty.
        int queuedEventsCount = 0;
        try {
            JSONArray queuedEventsArray = new JSONArray(queuedEventsJson);
            queuedEventsCount = queuedEventsArray.length();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return queuedEventsCount;
    }

    /**
     * Appends one event as a wrapper object with an "event" member holding the event's own JSON
     * and a "type" tag. The tag is what tryToResendQueuedEvents uses to choose the class to
     * rebuild and the send method to call, so tags added here need a matching branch there.
     */
    private static synchronized void enqueueEvent(Context context, AdEvent eventToQueue) {
        if (context == null || eventToQueue == null) {
            AdLog.error("AdEventReporter", "enqueueEvent: The Context or the AdEvent is null.");
            return;
        }
        // we are going to create a JSONObject with 2 objects
        // 1 is AdEvent JSONObject and the other is a string describing the type of AdEvent
        JSONObject event = new JSONObject();
        try {
            JSONObject eventAsJsonObject = new JSONObject();
            // The event writes itself into the empty object; a JSONException from this or from any
            // put below is caught further down and the event is dropped.
            eventToQueue.toJson(eventAsJsonObject);
            event.put("event", eventAsJsonObject);
            // Branch order matters: RESUME is tested before ANALYTICS, so an event matching both
            // instanceof tests is tagged RESUME and is later resent through the ResumeEvent
            // overload.
            if (eventToQueue instanceof BillingEvent) {
                event.put("type", "BILLING");
            } else if (eventToQueue instanceof CustomEvent) {
                event.put("type", "CUSTOM");
            } else if (eventToQueue instanceof ResumeEvent) {
                event.put("type", "RESUME");
            } else if (eventToQueue instanceof LaunchEvent) {
                // launch events cannot be queued, just log the error
                AdLog.error(
                        "AdEventReporter",
                        "enqueueEvent: The event, " + eventToQueue.toString() + ", of type, " + LaunchEvent.class.getCanonicalName() + ", cannot be enqueued.");
                // Setting the wrapper to null is the signal that skips the write below; unknown
                // types and JSON failures use the same signal.
                event = null;
            } else if (eventToQueue instanceof AnalyticsEvent) {
                event.put("type", "ANALYTICS");
            } else {
                AdLog.error("AdEventReporter", "enqueueEvent: Unknown AdEvent.");
                event = null;
            }
        } catch (JSONException e) {
            // couldn't add event to JSONObject - log the error
            AdLog.debug(
                    "AdEventReporter",
                    "enqueueEvent: Could not enqueue the AdEvent with the eventId[" + eventToQueue.getEventId() + "].",
                    e);
            event = null;
        }
        if (event != null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("com.ralnevan.android.ad.AdEventReporter.v6ResendEventQueue",
                    Context.MODE_PRIVATE);

            // Reads the whole array, appends, and writes it back as one string. No cap applies
            // here; the size is bounded by the trimResendQueue call that follows in
            // enqueueUnsentEvent.
            String queuedEventsJSON = sharedPrefs.getString("com.ralnevan.android.ad.AdEventReporter.resendEventQueue.events", "[]");
            try {
                JSONArray queuedEvents = new JSONArray(queuedEventsJSON);
                queuedEvents.put(event);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("com.ralnevan.android.ad.AdEventReporter.resendEventQueue.events", queuedEvents.toString());
                // commit writes synchronously and returns whether it succeeded; on false only a
                // log line is written and the event is not in the stored queue.
                if (!editor.commit()) {
                    AdLog.info("AdEventReporter", "enqueueEvent: unable to save eventId[" + eventToQueue.getEventId() + "]");
                } else {
                    AdLog.info("AdEventReporter", "enqueueEvent: saved eventId[" + eventToQueue.getEventId() + "]");
                }
            } catch (JSONException e) {
                AdLog.error("AdEventReporter", "enqueueEvent: unable to jsonify eventId[" + eventToQueue.getEventId() + "]");
            }
        }
    }

    /**
     * Queues a failed send for later. Null input, click events and launch events are refused with
     * only a log line; every other event is appended and the queue is then trimmed. The append and
     * the trim are two separate synchronized calls.
     */
    public static void enqueueUnsentEvent(Context context, AdEvent unsentEvent) {
        if (context == null || unsentEvent == null) {
            AdLog.error("AdEventReporter", "enqueueUnsentEvent: Invalid parameters");
        } else if (unsentEvent instanceof AdClickEvent) {
            AdLog.error(
                    "AdEventReporter",
                    "enqueueUnsentEvent: The event, " + unsentEvent.toString() + ", of type, " + AdClickEvent.class.getCanonicalName() + ", cannot be re-sent");
        } else if (unsentEvent instanceof LaunchEvent) {
            AdLog.error(
                    "AdEventReporter",
                    "enqueueUnsentEvent: The event, " + unsentEvent.toString() + ", of type, " + LaunchEvent.class.getCanonicalName() + ", cannot be re-sent");
        } else {
            enqueueEvent(context, unsentEvent);
            trimResendQueue(context);
        }
    }

    /**
     * Trims the queued events down to the newest MAX_QUEUE_SIZE events.
     */
    private static synchronized void trimResendQueue(Context context) {
        // The cheap count check comes first, so the full parse and sort below run only when the
        // queue has grown past the cap. Example: with 100 stored entries nothing happens; the
        // enqueue of the 101st triggers a trim.
        if (context == null || getQueuedEventCount(context) <= MAX_QUEUE_SIZE) {
            return;
        }
        // get the queued events
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.ralnevan.android.ad.AdEventReporter.v6ResendEventQueue",
                Context.MODE_PRIVATE);

        String queuedJsonEvents = sharedPrefs.getString("com.ralnevan.android.ad.AdEventReporter.resendEventQueue.events", "[]");
        // Stays null if the stored text cannot be parsed, which leads to the empty-list branch at
        // the end.
        JSONArray queuedEventsArray = null;
        try {
            queuedEventsArray = new JSONArray(queuedJsonEvents);
        } catch (JSONException e) {
            AdLog.debug("AdEventReporter", "trimResendQueue: There was an error getting queued events", e);
        }
        // Entries that are not JSON objects are logged and left out of the rebuilt list.
        List<JSONObject> sortableQueuedEvents = new ArrayList<JSONObject>();
        if (queuedEventsArray != null) {
            for (int i = 0; i < queuedEventsArray.length(); i++) {
                try {
                    sortableQueuedEvents.add(queuedEventsArray.getJSONObject(i));
                } catch (JSONException e) {
                    AdLog.debug("AdEventReporter", "trimResendQueue: Unexpected JSON exception", e);
                }
            }

            // Sorts ascending by original client timestamp, rebuilding an AdEvent from each stored
            // "event" object just for the comparison; if either side fails to parse, that pair
            // compares as equal.
            Collections.sort(sortableQueuedEvents, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {
                    int compareResult = 0;
                    try {
                        JSONObject lhsEvent = lhs.getJSONObject("event");
                        JSONObject rhsEvent = rhs.getJSONObject("event");
                        AdEvent lhsAdEvent = new AdEvent(lhsEvent);
                        AdEvent rhsAdEvent = new AdEvent(rhsEvent);
                        compareResult = lhsAdEvent.getOriginalClientTS().compareTo(rhsAdEvent.getOriginalClientTS());
                    } catch (JSONException e) {
                        AdLog.debug("AdEventReporter", "trimResendQueue: Unexpected JSON exception.", e);
                    }
                    return compareResult;
                }
            });
        }
        SharedPreferences.Editor editor = sharedPrefs.edit();
        if (sortableQueuedEvents.size() > 0) {
            // Starts at the newest entry (last after the sort) and walks backwards MAX_QUEUE_SIZE
            // times. Example: 101 entries sorted oldest to newest at indices 0 to 100; indices 100
            // down to 1 are kept and index 0, the oldest, is dropped. The saved array is therefore
            // ordered newest first.
            int eventToRetrieveIndex = sortableQueuedEvents.size() - 1;
            JSONArray trimmedQueuedEvents = new JSONArray();
            for (int i = 0; i < MAX_QUEUE_SIZE; i++) {
                trimmedQueuedEvents.put(sortableQueuedEvents.get(eventToRetrieveIndex));
                eventToRetrieveIndex--;
            }
            editor.putString("com.ralnevan.android.ad.AdEventReporter.resendEventQueue.events", trimmedQueuedEvents.toString());
            if (editor.commit()) {
                AdLog.info(
                        "AdEventReporter",
                        "trimResendQueue: Saved the trimmed list: " + trimmedQueuedEvents.toString());
            } else {
                AdLog.error("AdEventReporter", "trimResendQueue: Could not save the trimmed list!");
            }

        } else {
            // When no entries could be read at all, the stored queue is replaced with an empty
            // array.
            editor.putString("com.ralnevan.android.ad.AdEventReporter.resendEventQueue.events", "[]");
            if (editor.commit()) {
                AdLog.info("AdEventReporter", "trimResendQueue: Saved the empty list!");
            } else {
                AdLog.error("AdEventReporter", "trimResendQueue: Could not save the empty list!");
            }

        }
    }

    /**
     * Drains the queue: reads all stored entries, empties the stored array at once, then resends
     * each entry on an AsyncTask. Entries whose send fails with NETWORK_ERROR are put back through
     * enqueueEvent by their callback, so after a drain the queue holds only those. The complete
     * listener receives one ResentEventResult for each event that succeeded or failed with another
     * error type.
     */
    public static synchronized void tryToResendQueuedEvents(final Context context, final OnResendQueuedEventsComplete complete) {
        // Proceeds only with a Context, at least one queued entry and an available network; if any
        // of these fails, the last branch calls complete with an empty list.
        if (context != null && getQueuedEventCount(context) > 0 && ApiRequestFactory.isNetworkAvailable(context)) {
            // remove all the old V5 events
            SharedPreferences leavingV5ResendEventQueue = context.getSharedPreferences("com.ralnevan.android.ad.AdEventReporter.resendEventQueue",
                    Context.MODE_PRIVATE);

            SharedPreferences.Editor leavingV5ResendEventQueueEditor = leavingV5ResendEventQueue.edit();

            leavingV5ResendEventQueueEditor.remove("RESEND_EVENTS_KEY");
            leavingV5ResendEventQueueEditor.commit();

            final SharedPreferences v6ResendEventQueue = context.getSharedPreferences("com.ralnevan.android.ad.AdEventReporter.v6ResendEventQueue",
                    Context.MODE_PRIVATE);

            final SharedPreferences.Editor v6ResendEventQueueEditor = v6ResendEventQueue.edit();

            final List<ResentEventResult> resendEventResults = new ArrayList<ResentEventResult>();
            // The stored text is read before the array is cleared, so the entries to send are
            // already held in memory when the stored copy is emptied.
            final String queuedEventsJSON = v6ResendEventQueue.getString("com.ralnevan.android.ad.AdEventReporter.resendEventQueue.events", "[]");
            JSONArray queuedEventsJSONArray = null;
            try {
                queuedEventsJSONArray = new JSONArray(queuedEventsJSON);
            } catch (JSONException e) {
                AdLog.debug("AdEventReporter", "deleteV5ResendQueueEventsThenTryToResendQueuedEvents: There was an error getting queued events", e);
            }
            // clear out the old events
            v6ResendEventQueueEditor.putString("com.ralnevan.android.ad.AdEventReporter.resendEventQueue.events", "[]");
            // If the empty array cannot be committed, nothing is sent, so the same entries are not
            // both sent now and still left on disk for the next drain.
            if (!v6ResendEventQueueEditor.commit()) {
                AdLog.error(
                        "AdEventReporter",
                        "deleteV5ResendQueueEventsThenTryToResendQueuedEvents: Could not delete disk stored data. This is a very bad state, we will NOT try to migrate and send.");
            } else if (queuedEventsJSONArray != null && queuedEventsJSONArray.length() > 0) {
                final JSONArray eventsToResend = queuedEventsJSONArray;
                (new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // A separate reporter instance for the same Context performs the sends,
                        // since the send methods are instance methods.
                        AdEventReporter eventReporter = new AdEventReporter(context);
                        // One count per stored entry. Each entry must count down exactly once:
                        // through recordSuccess or recordError in its callback, or directly in the
                        // branches below for unknown tags, missing members and bad JSON. An entry
                        // that never counts down leaves latch.await waiting.
                        CountDownLatch latch = new CountDownLatch(eventsToResend.length());

                        for (int i = 0; i < eventsToResend.length(); i++) {
                            try {
                                JSONObject storedEvent = eventsToResend.getJSONObject(i);
                                // optString with a null fallback gives null when "type" is absent,
                                // so an untagged entry falls to the else branch below instead of
                                // matching a tag.
                                String queueEventType = storedEvent.optString("type", null);
                                JSONObject jsonAdEvent = storedEvent.optJSONObject("event");
                                // Both members are required; an entry missing either one is logged
                                // and counted down without being sent.
                                if (queueEventType != null && jsonAdEvent != null) {
                                    try {
                                        if (queueEventType.equals("BILLING")) {
                                            BillingEvent billingEvent = new BillingEvent(jsonAdEvent);
                                            eventReporter.sendBillingEvent(billingEvent,
                                                    new BillingCallback(billingEvent, context, latch, resendEventResults));
                                        } else if (queueEventType.equals("CUSTOM")) {
                                            CustomEvent customEvent = new CustomEvent(jsonAdEvent);
                                            eventReporter.sendCustomEvent(customEvent,
                                                    new CustomCallback(customEvent, context, latch, resendEventResults));
                                        } else if (queueEventType.equals("RESUME")) {
                                            ResumeEvent resumeEvent = new ResumeEvent(jsonAdEvent);
                                            // RESUME entries use the ResumeEvent overload, which
                                            // sends JSON-RPC app.fireInstall with isFirstLaunch
                                            // false rather than going through AdRequest.
                                            eventReporter.sendAnalyticsEvent(resumeEvent,
                                                    new ResumeCallback(resumeEvent, context, latch, resendEventResults));
                                        } else if (queueEventType.equals("ANALYTICS")) {
                                            AnalyticsEvent analyticsEvent = new AnalyticsEvent(jsonAdEvent);
                                            // The static type AnalyticsEvent selects the
                                            // AnalyticsEvent overload, which sends through
                                            // AdRequest. An event rebuilt this way has
                                            // the exact class AnalyticsEvent, so it passes that
                                            // overload's class check. ResumeCallback serves both
                                            // overloads because they share
                                            // OnSendAnalyticsEventComplete.
                                            eventReporter.sendAnalyticsEvent(analyticsEvent,
                                                    new ResumeCallback(analyticsEvent, context, latch, resendEventResults));
                                        } else {
                                            // An unrecognised tag is not re-enqueued; the entry is
                                            // dropped because the stored array was already
                                            // emptied.
                                            AdLog.error("AdEventReporter", "tryToResendEvent: Could not send unknown event type [" + queueEventType + "]");
                                            latch.countDown();
                                        }
                                    } catch (JSONException e) {
                                        AdLog.debug(
                                                "AdEventReporter",
                                                "tryToResendEvent: There was a problem with the AdEvent JSON.",
                                                e);
                                        latch.countDown();
                                    }
                                } else {
                                    AdLog.error("AdEventReporter", "tryToResendEvent: There is no event to try to resend.");
                                    latch.countDown();
                                }
                            } catch (JSONException e) {
                                AdLog.debug(
                                        "AdEventReporter",
                                        "deleteV5ResendQueueEventsThenTryToResendQueuedEvents: There was problem getting the queued event.",
                                        e);
                                latch.countDown();
                            }
                        }
                        try {
                            // Blocks this background thread until every entry has been accounted
                            // for. If the wait is interrupted it ends early, and complete still
                            // runs with whatever results are in the list at that moment.
                            latch.await();
                        } catch (InterruptedException e) {
                            AdLog.debug(
                                    "AdEventReporter",
                                    "deleteV5ResendQueueEventsThenTryToResendQueuedEvents: We were interrupted while waiting for resend to complete.",
                                    e);
                        }
                        if (complete != null) {
                            // Posting to the main looper puts onComplete on the UI thread
                            // regardless of which thread finished the sends.
                            Handler handler = new Handler(context.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    complete.onComplete(resendEventResults);
                                }
                            });
                        }
                        return null;
                    };
                }).execute();
            } else {
                // there were no queued events, nothing was sent
                if(complete != null ) {
                    // When the stored array was empty or unreadable, complete is still posted to
                    // the main thread, with the empty results list.
                    Handler handler = new Handler(context.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            complete.onComplete(resendEventResults);
                        }
                    });
                }
            }
        } else {
            // no context, no queued events or no network connection -- return an empty list
            if(complete != null) {
                // In this branch onComplete runs directly on the calling thread instead of being
                // posted, with a new empty list.
                complete.onComplete(new ArrayList<AdEventReporter.ResentEventResult>());
            }
        }
    }

    /**
     * Sends a custom event as JSON-RPC app.fireCustomEvent with appId, device id, event id and an
     * analytics block built from the event's timestamps. Unlike the other senders it does not wait
     * for AdInitializer. The reply goes to CustomEventHandler, which also marks the event id as
     * sent.
     */
    public void sendCustomEvent(CustomEvent event, final OnSendCustomEventComplete callback) {
        AdSdk configuration = AdSdk.initialize(contextRef.get());
        if (configuration == null) {
            // No configuration is available, internal error
            callback.onError(new AdError(AdError.ErrorType.INTERNAL_ERROR));
        } else if (event == null) {
            // The event is null
            callback.onError(new AdError(AdError.ErrorType.INTERNAL_ERROR));
        } else {
            // The first send stamps the original client time; an event rebuilt from the queue
            // keeps the stamp it carries, so a resend reports when the event first happened.
            if (event.getOriginalClientTS() == null) {
                event.setOriginalClientTS(System.currentTimeMillis());
            }
            String eventId = event.getEventId();
            String duid = configuration.deviceId;
            try {
                OAuthClient client = getClient();
                JSONObject params = new JSONObject();
                params.put("appId", configuration.appId);
                params.put("duid", duid);
                params.put("eventId", eventId);
                // The analytics block carries both the original client time and the event's
                // creation time.
                params.put("analytics", AnalyticsEvent.createBaseJsonWithTimes(contextRef.get(), event.getOriginalClientTS(), event.getCreatedTS()));
                client.sendJsonRpc("app.fireCustomEvent", params, new CustomEventHandler(contextRef.get(), eventId, callback));
            } catch (JSONException e) {
                callback.onError(new AdError(AdError.ErrorType.INVALID_REQUEST, e));
            } catch (ApiException e) {
                callback.onError(new AdError(AdError.ErrorType.INTERNAL_ERROR, e));
            }
        }

    }

    /**
     * Reads the flag that CustomEventHandler writes after a successful reply; an id never sent, or
     * whose send failed, reads false.
     */
    public boolean isCustomEventSent(CustomEvent event) {
        SharedPreferences sharedPrefs = contextRef.get().getSharedPreferences("com.ralnevan.android.ad.AdEventReporter.sentCustomEvents",
                Context.MODE_PRIVATE);
        return sharedPrefs.getBoolean(event.getEventId(), false);
    }

    /**
     * Defaults to true until a launch reply has been parsed successfully; only LaunchEventHandler
     * writes false.
     */
    static boolean readFirstLaunch(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.ralnevan.android.ad.AdEventReporter.sentLaunchEvents",
                Context.MODE_PRIVATE);
        return sharedPrefs.getBoolean("isFirstLaunch", true);
    }

    protected boolean isFirstLaunch() {
        return readFirstLaunch(contextRef.get());
    }

    /**
     * Waits for AdInitializer, then sends app.fireInstall with the stored first-launch flag and
     * the event's default JSON. A successful reply turns the flag off, so later launches report
     * isFirstLaunch false.
     */
    public void sendLaunchEvent(LaunchEvent event, final OnSendLaunchEventComplete callback) {
        AdSdk configuration = AdSdk.initialize(contextRef.get());
        if (configuration == null) {
            // No configuration is available, internal error
            callback.onError(new AdError(AdError.ErrorType.INTERNAL_ERROR));
        } else {
            // Copied into a final local so the anonymous callback can use it.
            final LaunchEvent e = event;
            AdInitializer.initialize(contextRef.get(), new AdInitializer.AdInitCallback() {
                @Override
                public void onInitialized() {
                    // Configuration is checked again inside the callback, because sendInstallEvent
                    // reads AdSdk without a null check.
                    if (AdSdk.initialize(contextRef.get()) == null) {
                        callback.onError(new AdError(AdError.ErrorType.INTERNAL_ERROR));
                    } else {
                        try {
                            JSONObject analytics = e.buildDefaultEventJson(contextRef.get());
                            // The first-launch flag is read when the callback runs, not when
                            // sendLaunchEvent was called.
                            sendInstallEvent(isFirstLaunch(), analytics, new LaunchEventHandler(contextRef.get(), callback));
                        } catch (JSONException exception) {
                            callback.onError(new AdError(AdError.ErrorType.INVALID_REQUEST, exception));
                        } catch (ApiException exception) {
                            callback.onError(new AdError(AdError.ErrorType.INTERNAL_ERROR, exception));
                        }
                    }
                }
            });
        }
    }

    /**
     * Resume events share the app.fireInstall endpoint with launch events but always send
     * isFirstLaunch false, with analytics built from the event's original client time.
     */
    public void sendAnalyticsEvent(ResumeEvent event, final OnSendAnalyticsEventComplete callback) {
        final AdSdk configuration = AdSdk.initialize(contextRef.get());
        if (configuration == null) {
            // No configuration is available, internal error
            callback.onError(new AdError(AdError.ErrorType.INTERNAL_ERROR));
        } else {
            final ResumeEvent e = event;
            AdInitializer.initialize(contextRef.get(), new AdInitializer.AdInitCallback() {
                @Override
                public void onInitialized() {
                    if (AdSdk.initialize(contextRef.get()) == null) {
                        callback.onError(new AdError(AdError.ErrorType.INTERNAL_ERROR));
                    } else {
                        try {
                            // Stamped inside the callback, so the time recorded is when
                            // initialization finished rather than when the send was requested.
                            if (e.getOriginalClientTS() == null) {
                                e.setOriginalClientTS(System.currentTimeMillis());
                            }
                            JSONObject analytics = e.buildEventJson(contextRef.get(), e.getOriginalClientTS());
                            sendInstallEvent(false, analytics, new ResumeEventHandler(callback));
                        } catch (JSONException exception) {
                            callback.onError(new AdError(AdError.ErrorType.INVALID_REQUEST, exception));
                        } catch (ApiException exception) {
                            callback.onError(new AdError(AdError.ErrorType.INTERNAL_ERROR, exception));
                        }
                    }
                }
            });
        }

    }

    /**
     * Builds the shared JSON-RPC params for app.fireInstall; deviceType is a fixed string and
     * analytics carries the event-specific block. Failures are thrown, leaving each caller to map
     * JSONException to INVALID_REQUEST and ApiException to INTERNAL_ERROR.
     */
    private void sendInstallEvent(boolean isFirstLaunch, JSONObject analytics, JsonResponseHandler handler) throws ApiException, JSONException {
        // Callers check AdSdk for null in onInitialized before this runs.
        String appId = AdSdk.initialize(contextRef.get()).appId;
        String duid = AdSdk.initialize(contextRef.get()).deviceId;
        OAuthClient client = getClient();
        JSONObject params = new JSONObject();
        params.put("appId", appId);
        params.put("duid", duid);
        params.put("deviceType", "androidNative");
        params.put("isFirstLaunch", isFirstLaunch);
        params.put("analytics", analytics);
        client.sendJsonRpc("app.fireInstall", params, handler);
    }

    /**
     * Handles the custom-event reply. A JSON object result counts as success: the event id is
     * recorded as sent, and onSuccess runs even when that record could not be saved.
     */
    private static final class CustomEventHandler extends JsonResponseHandler {

        protected OnSendCustomEventComplete callback;

        protected Context context;

        protected String eventId;

        CustomEventHandler(Context context, String eventId, OnSendCustomEventComplete callback) {
            super();
            this.callback = callback;
            this.context = context;
            this.eventId = eventId;
        }

        @Override
        public void onUnexpectedObject(JSONObject result) {
            AdLog.info("RalnevanJsonHttpResponseHandler", "sendCustomEvent - response from server:" + result);
            // everything worked -- write to shared preferences that we have sent this event
            SharedPreferences sharedPrefs = context.getSharedPreferences("com.ralnevan.android.ad.AdEventReporter.sentCustomEvents",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(eventId, true);
            if (!editor.commit()) {
                AdLog.error("RalnevanJsonHttpResponseHandler", "sendCustomEvent - couldn't write result to SharedPreferences");
            }
            callback.onSuccess();
        }

        @Override
        public void onFailure(Throwable e, String result) {
            AdLog.error(
                    "RalnevanJsonHttpResponseHandler",
                    "sendCustomEvent - request failure due to not connecting to the server: " + e.getMessage());
            callback.onError(new AdError(AdError.ErrorType.NETWORK_ERROR, e));
        }

        @Override
        public void onResult(unnamed.AdError error, JSONObject result) {
            // The server's error object is wrapped into an AdError for the caller.
            AdLog.error("RalnevanJsonHttpResponseHandler", "sendCustomEvent - request failure" + error.code + " - " + error.message);
            callback.onError(new AdError(error));
        }

    }

    public static interface OnSendCustomEventComplete {

        void onSuccess();

        void onError(AdError error);

    }

    /**
     * Parses the launch reply. Both trackingUrl and isLaunchBrowser must be present; otherwise the
     * reply is reported as INTERNAL_ERROR and the first-launch flag stays true, so the next launch
     * is reported as first again.
     */
    private static final class LaunchEventHandler extends JsonResponseHandler {

        protected OnSendLaunchEventComplete callback;

        protected Context context;

        public LaunchEventHandler(Context context, OnSendLaunchEventComplete callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void onUnexpectedObject(JSONObject result) {
            AdLog.info("RalnevanJsonHttpResponseHandler", "sendLaunchEvent - response from server:" + result);

            String trackingUrl;
            boolean launchBrowser;
            try {
                trackingUrl = result.getString("trackingUrl");
                launchBrowser = result.getBoolean("isLaunchBrowser");

                // everything worked -- write to shared preferences that the first launch has been reported
                SharedPreferences sharedPrefs = context.getSharedPreferences("com.ralnevan.android.ad.AdEventReporter.sentLaunchEvents",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                // Cleared only after both members were parsed, so a malformed reply leaves the
                // flag set.
                editor.putBoolean("isFirstLaunch", false);
                if (!editor.commit()) {
                    AdLog.error("RalnevanJsonHttpResponseHandler", "sendCustomEvent - couldn't write result to SharedPreferences");
                }
                callback.onSuccess(launchBrowser, trackingUrl);
            } catch (JSONException e) {
                AdLog.error(
                        "RalnevanJsonHttpResponseHandler",
                        "sendLaunchEvent - failed to parse response json: " + e.getMessage());
                callback.onError(new AdError(AdError.ErrorType.INTERNAL_ERROR, e));
            }
        }

        @Override
        public void onFailure(Throwable e, String result) {
            AdLog.error(
                    "RalnevanJsonHttpResponseHandler",
                    "sendLaunchEvent - request failure due to not connecting to the server: " + e.getMessage());
            // An HTTP status failure becomes SERVER_ERROR carrying its status code; any other
            // throwable becomes NETWORK_ERROR.
            if (e instanceof HttpResponseException) {
                callback.onError(new AdError(AdError.ErrorType.SERVER_ERROR, ((HttpResponseException) e).getStatusCode(),
                        e.getMessage()));
            } else {
                callback.onError(new AdError(AdError.ErrorType.NETWORK_ERROR, e));
            }
        }

        @Override
        public void onResult(unnamed.AdError error, JSONObject result) {
            AdLog.error("RalnevanJsonHttpResponseHandler", "sendLaunchEvent - request failure" + error.code + " - " + error.message);
            callback.onError(new AdError(error));
        }

    }

    public static interface OnSendLaunchEventComplete {

        void onSuccess(boolean launchBrowser, String url);

        void onError(AdError error);

    }

    /**
     * The resume reply carries nothing that is read; any JSON object result counts as success.
     */
    private static final class ResumeEventHandler extends JsonResponseHandler {

        protected OnSendAnalyticsEventComplete callback;

        public ResumeEventHandler(OnSendAnalyticsEventComplete callback) {
            this.callback = callback;
        }

        @Override
        public void onUnexpectedObject(JSONObject result) {
            AdLog.info("RalnevanJsonHttpResponseHandler", "sendResumeEvent - response from server:" + result);
            callback.onSuccess();
        }

        @Override
        public void onFailure(Throwable e, String result) {
            // During a resend this split decides the outcome: SERVER_ERROR is recorded as a
            // result, while only NETWORK_ERROR puts the resume event back on the queue.
            if (e instanceof HttpResponseException) {
                callback.onError(new AdError(AdError.ErrorType.SERVER_ERROR, ((HttpResponseException) e).getStatusCode(),
                        e.getMessage()));
            } else {
                callback.onError(new AdError(AdError.ErrorType.NETWORK_ERROR, e));
            }
        }

        @Override
        public void onResult(unnamed.AdError error, JSONObject result) {
            AdLog.error("RalnevanJsonHttpResponseHandler", "sendResumeEvent - request failure" + error.code + " - " + error.message);
            callback.onError(new AdError(error));
        }

    }

    /**
     * Makes a requester aimed at the analytics host from the current configuration, appending a
     * slash to the base URL. Callers check AdSdk for null before calling this.
     */
    private AdRequest createRequester() {
        Context context = contextRef.get();
        AdRequest requester = new AdRequest();
        requester.baseUrl = AdSdk.initialize(context).hostConfig.getAnalyticsUrl() + "/";
        return requester;
    }

    /**
     * Dispatcher: a ResumeEvent goes to its own overload; an event whose class is exactly
     * AnalyticsEvent, or null, is sent through AdRequest; any other subclass is rejected with
     * IllegalArgumentException.
     */
    public void sendAnalyticsEvent(AnalyticsEvent event, final OnSendAnalyticsEventComplete callback) {
        if (event instanceof ResumeEvent) {
            sendAnalyticsEvent((ResumeEvent) event, callback);
        } else if(event == null || event.getClass().isAssignableFrom(AnalyticsEvent.class)){
            AdSdk configuration = AdSdk.initialize(contextRef.get());
            if (configuration == null) {
                // No configuration is available, internal error
                callback.onError(new AdError(AdError.ErrorType.INTERNAL_ERROR));
            } else {
                final AnalyticsEvent e = event;
                AdInitializer.initialize(contextRef.get(), new AdInitializer.AdInitCallback() {
                    @Override
                    public void onInitialized() {
                        if (AdSdk.initialize(contextRef.get()) == null) {
                            callback.onError(new AdError(AdError.ErrorType.INTERNAL_ERROR));
                            // Returns early so createRequester, which dereferences the
                            // configuration, is not reached without one.
                            return;
                        }
                        if (e.getOriginalClientTS() == null) {
                            e.setOriginalClientTS(System.currentTimeMillis());
                        }
                        AdRequest requester = createRequester();
                        try {
                            JSONObject data = e.buildEventJson(contextRef.get(), e.getOriginalClientTS());
                            // AdRequest reports three outcomes: success, a server error object,
                            // and a thrown exception, which is split by HttpResponseException the
                            // same way as in the JSON-RPC handlers.
                            requester.send(data, new AdRequest.Callback() {

                                @Override
                                public void onSuccess() {
                                    callback.onSuccess();
                                }

                                @Override
                                public void onFailure(unnamed.AdError error) {
                                    callback.onError(new AdError(error));
                                }

                                @Override
                                public void onException(Throwable e) {
                                    if (e instanceof HttpResponseException) {
                                        callback.onError(new AdError(AdError.ErrorType.SERVER_ERROR, ((HttpResponseException) e).getStatusCode(),
                                                e.getMessage()));
                                    } else {
                                        callback.onError(new AdError(AdError.ErrorType.NETWORK_ERROR, e));
                                    }
                                }
                            });
                        } catch (JSONException exception) {
                            callback.onError(new AdError(AdError.ErrorType.INVALID_REQUEST, exception));
                        }

                    }
                });
            }
        } else{
            throw new IllegalArgumentException("please call proper method: " + event.getClass().getCanonicalName());
        }
    }

    public static interface OnSendAnalyticsEventComplete {

        void onSuccess();

        void onError(AdError error);

    }

    /**
     * Sends a click as JSON-RPC promotion.fireClick with params built by the event; the reply's
     * "url" is handed back as the tracking URL. A JSON failure while building params maps to
     * INTERNAL_ERROR, not INVALID_REQUEST.
     */
    public void sendClickEvent(AdClickEvent event, final OnSendClickEventComplete callback) {
        AdSdk configuration = AdSdk.initialize(contextRef.get());
        if (configuration == null) {
            // No configuration is available, internal error
            callback.onError(new AdError(AdError.ErrorType.INTERNAL_ERROR));
        } else {
            final AdClickEvent e = event;
            AdInitializer.initialize(contextRef.get(), new AdInitializer.AdInitCallback() {

                @Override
                public void onInitialized() {
                    try {
                        JSONObject params = e.getParams(contextRef.get());
                        OAuthClient requester = getClient();
                        requester.sendJsonRpc("promotion.fireClick", params, new JsonResponseHandler() {

                            @Override
                            public void onUnexpectedObject(JSONObject result) {
                                try {
                                    // A reply without a "url" string is logged in full and
                                    // reported as SERVER_ERROR.
                                    String trackingUrl = result.getString("url");
                                    callback.onSuccess(trackingUrl);
                                } catch (JSONException e) {
                                    AdLog.error("RalnevanJsonHttpResponseHandler", "Error parsing data from server: " + result);
                                    callback.onError(new AdError(AdError.ErrorType.SERVER_ERROR));
                                }
                            }

                            @Override
                            public void onResult(unnamed.AdError failure, JSONObject details) {
                                callback.onError(new AdError(failure));
                            }

                        });
                    } catch (JSONException exception) {
                        callback.onError(new AdError(AdError.ErrorType.INTERNAL_ERROR));
                    } catch (ApiException exception) {
                        callback.onError(new AdError(AdError.ErrorType.INTERNAL_ERROR));
                    }
                }
            });
        }
    }

    public static interface OnSendClickEventComplete {

        void onSuccess(String trackingUrl);

        void onError(AdError error);

    }

    /**
     * Stores product details in local preferences; nothing is sent to the server. Without a
     * configuration, or when the product or any of its id, price locale, price or formatted price
     * is null, the call returns without doing anything.
     */
    public void registerBillingProduct(BillingProduct product) {
        AdSdk configuration = AdSdk.initialize(contextRef.get());
        if (configuration == null) {
            // No configuration is available, nothing is registered
        } else {
            Context context = contextRef.get();
            if (product == null || product.getProductId() == null
                    || product.getPriceLocale() == null || product.getPrice() == null || product.getFormattedPrice() == null) {
                // Invalid product
            } else {
                HashMap<String, BillingProduct> products = BillingProductStore.loadProducts(context);
                // Keyed by product id, so registering the same id again replaces the earlier
                // entry.
                products.put(product.getProductId(), product);
                // write changes
                SharedPreferences myPrefs = BillingProductStore.getPreferences(context);
                if (myPrefs != null) {
                    SharedPreferences.Editor prefsEditor = myPrefs.edit();
                    // The whole map is serialized and rewritten on every registration; a null
                    // serialization leaves the stored data untouched.
                    String productsJson = ProductMapSerializer.serialize(products);
                    if (productsJson != null) {
                        prefsEditor.putString("BillingProducts", productsJson);
                        prefsEditor.commit();
                    }
                }
            }
        }
    }

    /**
     * Billing events take the AdRequest path to the analytics host like plain analytics events,
     * waiting for AdInitializer and stamping the original client time if it is missing.
     */
    public void sendBillingEvent(BillingEvent event, final OnSendBillingEventComplete callback) {
        AdSdk configuration = AdSdk.initialize(contextRef.get());
        if (configuration == null) {
            // No configuration is available, internal error
            callback.onError(new AdError(AdError.ErrorType.INTERNAL_ERROR));
        } else {
            final BillingEvent e = event;
            AdInitializer.initialize(contextRef.get(), new AdInitializer.AdInitCallback() {
                @Override
                public void onInitialized() {
                    if (AdSdk.initialize(contextRef.get()) == null) {
                        callback.onError(new AdError(AdError.ErrorType.INTERNAL_ERROR));
                        // Returns early so createRequester is not reached without a configuration.
                        return;
                    }
                    if (e.getOriginalClientTS() == null) {
                        e.setOriginalClientTS(System.currentTimeMillis());
                    }
                    AdRequest requester = createRequester();
                    try {
                        JSONObject data = e.buildEventJson(contextRef.get(), e.getOriginalClientTS());
                        requester.send(data, new AdRequest.Callback() {
                            
                            @Override
                            public void onSuccess() {
                                callback.onSuccess();
                            }
                            
                            @Override
                            public void onFailure(unnamed.AdError error) {
                                callback.onError(new AdError(error));
                            }
                            
                            @Override
                            public void onException(Throwable e) {
                                if (e instanceof HttpResponseException) {
                                    callback.onError(new AdError(AdError.ErrorType.SERVER_ERROR, ((HttpResponseException) e).getStatusCode(),
                                            e.getMessage()));
                                } else {
                                    callback.onError(new AdError(AdError.ErrorType.NETWORK_ERROR, e));
                                }
                            }
                        });
                    } catch (JSONException exception) {
                        callback.onError(new AdError(AdError.ErrorType.INVALID_REQUEST, exception));
                    }
                }
            });
        }
    }

    public static interface OnSendBillingEventComplete {

        void onSuccess();

        void onError(AdError error);

    }

    /**
     * Receives the resend outcomes; events put back on the queue after a network failure have no
     * entry in the list.
     */
    public static interface OnResendQueuedEventsComplete {

        void onComplete(List<ResentEventResult> results);

    }
    
    /**
     * Shared base of the resend callbacks. Each instance belongs to one queued event and holds the
     * drain's latch and result list, so every outcome both records and counts down exactly once.
     */
    private static class ResendCallback {
        protected AdEvent event = null;
        protected Context context = null;
        protected CountDownLatch latch = null;
        protected List<ResentEventResult> results = null;
        
        public ResendCallback(AdEvent event, Context context, CountDownLatch latch, List<ResentEventResult> results) {
            this.event = event;
            this.context = context;
            this.latch = latch;
            this.results = results;
        }
        
        public final void recordSuccess() {
            // A null error marks success in the result.
            ResentEventResult result = new ResentEventResult(null, event.getEventId(), event);
            results.add(result);
            latch.countDown();
        }
        
        public final void recordError(AdError error) {
            ResentEventResult result = null;
            // NETWORK_ERROR puts the event back on the queue for a later drain and adds no result;
            // any other error type is reported in the results and the event leaves the queue for
            // good.
            if (error.getErrorType() == AdError.ErrorType.NETWORK_ERROR) {
                enqueueEvent(context, event);
            } else {
                result = new ResentEventResult(error, event.getEventId(), event);
                results.add(result);
            }
            // Counted down on both paths so the drain's await can finish.
            latch.countDown();
        }
    }
    
    /**
     * Adapts the billing listener to the shared recording methods.
     */
    private static final class BillingCallback extends ResendCallback implements OnSendBillingEventComplete {
        public BillingCallback(AdEvent event, Context context, CountDownLatch latch, List<ResentEventResult> results) {
            super(event, context, latch, results);
        }

        @Override
        public void onSuccess() {
            super.recordSuccess();
        }

        @Override
        public void onError(AdError error) {
            super.recordError(error);
        }
    }
    
    /**
     * Adapts the custom-event listener to the shared recording methods.
     */
    private static final class CustomCallback extends ResendCallback implements OnSendCustomEventComplete {
        public CustomCallback(AdEvent event, Context context, CountDownLatch latch, List<ResentEventResult> results) {
            super(event, context, latch, results);
        }

        @Override
        public void onSuccess() {
            super.recordSuccess();
        }

        @Override
        public void onError(AdError error) {
            super.recordError(error);
        }
    }
    
    private static final class ResumeCallback extends ResendCallback implements OnSendAnalyticsEventComplete {
        public ResumeCallback(AdEvent event, Context context, CountDownLatch latch, List<ResentEventResult> results) {
            super(event, context, latch, results);
        }

        @Override
        public void onSuccess() {
            super.recordSuccess();
        }

        @Override
        public void onError(AdError error) {
            super.recordError(error);
        }
    }

    /**
     * One resend outcome: error is null on success and holds the failure otherwise; event is the
     * instance rebuilt from the queue.
     */
    public static class ResentEventResult {
        private AdError error;
        private String eventId;
        private AdEvent event;

        protected ResentEventResult(AdError error, String eventId, AdEvent event) {
            this.error = error;
            this.eventId = eventId;
            this.event = event;
        }

        public AdError getError() {
            return this.error;
        }

        public String getEventId() {
            return this.eventId;
        }

        public AdEvent getEvent() {
            return this.event;
        }
    }

}
