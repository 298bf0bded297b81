package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.http2.JsonResponseHandler;
import jp.obtarel.sakasho.core.http2.OAuthClient;
import jp.obtarel.sakasho.core.http2.RequestParams;
import jp.obtarel.sakasho.core.endpoint.JsonStringEntity;

import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdEventReporter {
  /**
   * This is the upper bound on stored resend records. trimResendQueue enforces it after each
   * enqueueUnsentEvent.
   */
  private static int MAX_RESEND_EVENTS = 100;
  /**
   * WeakReference to the context used for the preferences and the app info.
   */
  private WeakReference<Context> contextRef;

  /**
   * Get a count of the size of the resend queue.
   *
   * @param context the application or activity context
   * @return the number of records in the resend queue
   */
  private static synchronized int getResendQueueSize(Context context) {
    // Get the shared preferences (where the resend queue is stored)
    SharedPreferences preferences = context.getSharedPreferences("jp.obtarel.sakasho.core.ad.AdEventReporter.v6ResendEventQueue", 0);

    // Corrupt stored JSON counts as an empty queue. resendQueuedEvents then returns early, and
    // trimResendQueue leaves the store alone.
    String eventsJson = preferences.getString("jp.obtarel.sakasho.core.ad.AdEventReporter.resendEventQueue.events", "[]");

    int eventCount;
    try {
      eventCount = new JSONArray(eventsJson).length();
    } catch (JSONException e) {
      e.printStackTrace();
      eventCount = 0;
    }

    return eventCount;
  }

  /**
   * Stows the given {@link AdEvent} in the {@link android.content.SharedPreferences}.
   *
   * @param context the application or activity context
   * @param event   the event object to serialize to json and enqueue
   */
  private static synchronized void enqueueEvent(Context context, AdEvent event) {
    // Validate the parameters
    if ((context == null) || (event == null)) {
      return;
    }

    // The underlying object
    JSONObject hollow = new JSONObject();

    // Create the struct for the enqueued event
    JSONObject eventJson = null;

    try {
      // Add the event to the enqueued event
      JSONObject jsonThis = new JSONObject();

      event.toJson(jsonThis);

      hollow.put("event", jsonThis);

      // Each stored record has the shape {"type": tag, "event": fields}, and the tag must match
      // the strings resendAll switches on. Where event types overlap, the first matching branch
      // picks the tag. CUSTOM records are stored, but resendAll only replays RESUME and ANALYTICS,
      // so a CUSTOM record is logged and dropped at the next resend.
      if (event instanceof CustomEvent) {
        hollow.put("type", "CUSTOM");
        eventJson = hollow;

      } else if (event instanceof ResumeToken) {
        hollow.put("type", "RESUME");
        eventJson = hollow;

      } else if (event instanceof LaunchMarker) {
        // Log a warning and return without saving the unsupported event
        new StringBuilder("enqueueEvent: The event, ").append(event.toString()).append(", of type, ").append(LaunchMarker.class.getCanonicalName()).append(", cannot be enqueued.");
        // LaunchMarker is never stored. enqueueUnsentEvent also rejects it before calling this
        // method.

      } else if (event instanceof AnalyticsEvent) {
        hollow.put("type", "ANALYTICS");
        eventJson = hollow;

      } else {
        SakashoSystem.isDebugLogEnabled();
      }
    } catch (JSONException e) {
      // Return without saving the invalid-json event
    }

    // eventJson is null for LaunchMarker, for unknown types and when serialization fails. Nothing
    // is written in those cases.
    if (eventJson == null) {
      return;
    }

    // Get the shared preferences (where we stow the resend queue).
    SharedPreferences preferences = context.getSharedPreferences("jp.obtarel.sakasho.core.ad.AdEventReporter.v6ResendEventQueue", 0);

    try {
      // Get the current resend queue, if any.
      String eventsJson = preferences.getString("jp.obtarel.sakasho.core.ad.AdEventReporter.resendEventQueue.events", "[]");

      // Create the resend queue with the new event
      JSONArray events = new JSONArray(eventsJson);
      events.put(eventJson);

      // Update the resend queue
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString("jp.obtarel.sakasho.core.ad.AdEventReporter.resendEventQueue.events", events.toString());

      // commit() writes synchronously and reports failure. On failure the event is lost, with only
      // a log line.
      if (!editor.commit()) {
        return;
      }

    } catch (JSONException e) {
    }
  }

  /**
   * Stows the given {@link AdEvent} in the {@link android.content.SharedPreferences}
   * and trims the resend queue.
   *
   * @param context the application or activity context
   * @param event   the event object to serialize to json and enqueue
   */
  public static void enqueueUnsentEvent(Context context, AdEvent event) {
    if ((context == null) || (event == null)) {
      return;
    }

    if (event instanceof LaunchMarker) {
      // Log a warning and return without saving the unsupported event
      new StringBuilder("enqueueUnsentEvent: The event, ").append(event.toString()).append(", of type, ").append(LaunchMarker.class.getCanonicalName()).append(", cannot be re-sent");
      return;
    }

    // Enqueue the event
    enqueueEvent(context, event);

    // Trim the resend queue to the max size.
    trimResendQueue(context);
  }

  /**
   * Trims the resend queue to the max size supported by the system.
   *
   * @param context the application or activity context
   */
  private static synchronized void trimResendQueue(Context context) {
    // Trimming only rewrites the store once the queue holds more than MAX_RESEND_EVENTS records.
    // At exactly the cap, nothing changes.
    if (context == null) {
      return;
    }

    // Get the number of record in the resend queue
    int count = getResendQueueSize(context);

    // Bail if the resend queue does not execeed the max size.
    if (count <= MAX_RESEND_EVENTS) {
      return;
    }

    // Get the shared preferences (where the resend queue is stowed).
    SharedPreferences preferences = context.getSharedPreferences("jp.obtarel.sakasho.core.ad.AdEventReporter.v6ResendEventQueue", 0);

    // Get the current resend queue, if any.
    String eventsJson = preferences.getString("jp.obtarel.sakasho.core.ad.AdEventReporter.resendEventQueue.events", "[]");

    // The JSON array of events
    JSONArray eventsArr = null;

    try {
      // Parse the JSON from the persistent store.
      eventsArr = new JSONArray(eventsJson);
    } catch (JSONException e) {
    }

    // The enqueued events as json objects
    List<JSONObject> events = new ArrayList<JSONObject>();

    // Entries that are not JSON objects are skipped here, so they vanish when the trimmed list is
    // saved.
    if (eventsArr != null) {
      // Convert into an unordered list
      for (int ii = 0; ii < eventsArr.length(); ii++) {
        try {
          events.add(eventsArr.getJSONObject(ii));
        } catch (JSONException e) {
        }
      }

      // Sort the list by event timestamp
      Collections.sort(events, new Comparator<JSONObject>() {
        @Override
        public int compare(JSONObject one, JSONObject two) {
          // A record whose "event" cannot be read compares equal to everything, so its position is
          // left to the sort.
          int compare = 0;

          try {
            // Deserialize the ad events from the given json objects
            AdEvent eventOne = new AdEvent(one.getJSONObject("event"));
            AdEvent eventTwo = new AdEvent(two.getJSONObject("event"));

            compare = eventOne.timestamp.compareTo(eventTwo.timestamp);
          } catch (JSONException e) {
          }

          return compare;
        }
      });
    }

    // Get an editor with which to update the resend queue
    SharedPreferences.Editor editor = preferences.edit();

    // Grab the most recent events from the list
    if (events.size() > 0) {
      // The list is sorted oldest first, so walking back from the end keeps the newest
      // MAX_RESEND_EVENTS records, saved newest first. With 103 records, the three oldest are
      // dropped.
      int index = events.size() - 1;
      JSONArray trimmed = new JSONArray();

      for (int ii = 0; ii < MAX_RESEND_EVENTS; ii++) {
        trimmed.put(events.get(index--));
      }

      // Put the trimmed list in the persistent storage
      editor.putString("jp.obtarel.sakasho.core.ad.AdEventReporter.resendEventQueue.events", trimmed.toString());

      // Commit
      if (editor.commit()) {
        new StringBuilder("trimResendQueue: Saved the trimmed list: ").append(trimmed.toString());
      } else {
        SakashoSystem.isDebugLogEnabled();
      }
    } else {
      // Clear the persistent storage
      editor.putString("jp.obtarel.sakasho.core.ad.AdEventReporter.resendEventQueue.events", "[]");

      // Commit
      if (editor.commit()) {
        SakashoSystem.isDebugLogEnabled();
      } else {
        SakashoSystem.isDebugLogEnabled();
      }
    }
  }

  static boolean isFirstLaunch(Context context) {
    SharedPreferences preferences = context.getSharedPreferences("jp.obtarel.sakasho.core.ad.AdEventReporter.sentLaunchEvents", Context.MODE_PRIVATE);
    // This stays true until a launch response parses. LaunchResponseHandler then stores false in
    // the same file and key, and later launches report isFirstLaunch false.
    return preferences.getBoolean("isFirstLaunch", true);
  }

  public AdEventReporter(Context context) {
    // Only a weak reference is held, so any contextRef.get() may return null once the caller's
    // context is gone.
    this.contextRef = new WeakReference<>(context);
  }

  public interface LaunchListener {
    void onLaunchSuccess(boolean isLaunchBrowser, String trackingUrl);

    void onLaunchFailure();
  }

  public void sendLaunchEvent(final LaunchMarker marker, final LaunchListener listener) {
    AppInfo appInfo = AppInfo.from(contextRef.get());

    if (appInfo == null) {
      AdError error = new AdError(AdError.ErrorType.INTERNAL_ERROR);
      listener.onLaunchFailure();
      return;
    }

    AdTaskRunner.execute(new AdTaskRunner.Task() {
      @Override
      public void run() {
        // The check is repeated inside the task because the weakly held context may have gone
        // between scheduling and running.
        AppInfo appInfo = AppInfo.from(contextRef.get());

        if (appInfo == null) {
          AdError error = new AdError(AdError.ErrorType.INTERNAL_ERROR);
          listener.onLaunchFailure();
          return;
        }

        try {
          sendFireInstall(isFirstLaunch(contextRef.get()), marker.toJson(contextRef.get(), null), new LaunchResponseHandler(contextRef.get(), listener));
        } catch (JSONException e) {
          AdError error = new AdError(AdError.ErrorType.INVALID_REQUEST, e);
          listener.onLaunchFailure();
        } catch (ApiException e) {
          AdError error = new AdError(AdError.ErrorType.INTERNAL_ERROR, e);

          listener.onLaunchFailure();
        }
      }
    });
  }

  static final class LaunchResponseHandler extends JsonResponseHandler {
    protected Context context;
    protected LaunchListener callback;

    public LaunchResponseHandler(Context context, LaunchListener callback) {
      this.context = context;
      this.callback = callback;
    }

    /**
     * A JSON object response arriving here is treated as a successful launch.
     */
    @Override
    public final void onUnexpectedObject(JSONObject jsonObject) {
      try {
        // Both fields are required. A missing one throws JSONException and takes the failure path,
        // leaving the first-launch flag unchanged.
        String trackingUrl = jsonObject.getString("trackingUrl");
        boolean isLaunchBrowser = jsonObject.getBoolean("isLaunchBrowser");

        SharedPreferences.Editor editor = context.getSharedPreferences("jp.obtarel.sakasho.core.ad.AdEventReporter.sentLaunchEvents", Context.MODE_PRIVATE).edit();
        editor.putBoolean("isFirstLaunch", false);

        // A failed save is only logged and success is still reported, so the next launch will
        // again send isFirstLaunch true.
        if (!editor.commit()) {
          SakashoSystem.isDebugLogEnabled();
        }

        callback.onLaunchSuccess(isLaunchBrowser, trackingUrl);
      } catch (JSONException e) {
        new StringBuilder("sendLaunchEvent - failed to parse response json: ").append(e.getMessage());

        AdError error = new AdError(AdError.ErrorType.INTERNAL_ERROR, e);
        callback.onLaunchFailure();
      }
    }

    @Override
    public final void onFailure(Throwable responseException, String responseBody) {
      new StringBuilder("sendLaunchEvent - request failure due to not connecting to the server: ").append(responseException.getMessage());

      if (responseException instanceof HttpResponseException) {
        AdError error = new AdError(AdError.ErrorType.SERVER_ERROR, ((HttpResponseException) responseException).getStatusCode(), responseException.getMessage());
        callback.onLaunchFailure();
      } else {
        AdError error = new AdError(AdError.ErrorType.NETWORK_ERROR, responseException);
        callback.onLaunchFailure();
      }
    }

    /**
     * An RPC error result is always reported as a launch failure, and the response body is not
     * read.
     */
    @Override
    public final void onResult(ResponseError rpcError, JSONObject response) {
      AdError error = new AdError(rpcError);
      callback.onLaunchFailure();
    }
  }

  public interface ResumeListener {
    void onResumeSuccess();

    void onResumeFailure(AdError error);
  }

  public void sendResumeEvent(final ResumeToken token, final ResumeListener listener) {
    AppInfo appInfo = AppInfo.from(contextRef.get());

    if (appInfo == null) {
      AdError error = new AdError(AdError.ErrorType.INTERNAL_ERROR);
      listener.onResumeFailure(error);
      return;
    }

    AdTaskRunner.execute(new AdTaskRunner.Task() {
      @Override
      public void run() {
        AppInfo appInfo = AppInfo.from(contextRef.get());
        if (appInfo == null) {
          AdError error = new AdError(AdError.ErrorType.INTERNAL_ERROR);
          listener.onResumeFailure(error);
          return;
        }

        try {
          // The timestamp is set once and written back into the token, so a token that is queued
          // and resent later keeps its first send time.
          if (token.timestamp == null) {
            token.timestamp = System.currentTimeMillis();
          }

          // Resume events always go out with isFirstLaunch false.
          sendFireInstall(false, token.toJson(contextRef.get(), token.timestamp), new ResumeResponseHandler(listener));
        } catch (JSONException e) {
          AdError error = new AdError(AdError.ErrorType.INVALID_REQUEST, e);
          listener.onResumeFailure(error);
        } catch (ApiException e) {
          AdError error = new AdError(AdError.ErrorType.INTERNAL_ERROR, e);
          listener.onResumeFailure(error);
        }
      }
    });
  }


  static final class ResumeResponseHandler extends JsonResponseHandler {
    protected ResumeListener callback;

    public ResumeResponseHandler(ResumeListener callback) {
      this.callback = callback;
    }

    @Override
    public final void onUnexpectedObject(JSONObject jsonObject) {
      callback.onResumeSuccess();
    }

    @Override
    public final void onFailure(Throwable responseException, String responseBody) {
      if (responseException instanceof HttpResponseException) {
        AdError error = new AdError(AdError.ErrorType.SERVER_ERROR, ((HttpResponseException) responseException).getStatusCode(), responseException.getMessage());
        callback.onResumeFailure(error);
      } else {
        AdError error = new AdError(AdError.ErrorType.NETWORK_ERROR, responseException);
        callback.onResumeFailure(error);
      }
    }

    @Override
    public final void onResult(ResponseError rpcError, JSONObject response) {
      callback.onResumeFailure(new AdError(rpcError));
    }
  }

  /**
   * Launch and resume both use this JSON-RPC method and differ only in the analytics payload and
   * the flag. AppInfo.from is called again here, so the context must still be reachable.
   */
  private void sendFireInstall(boolean isFirstLaunch, JSONObject analytics, JsonResponseHandler handler) throws ApiException, JSONException {
    String appId = AppInfo.from(contextRef.get()).appId;
    String duid = AppInfo.from(contextRef.get()).deviceId;

    OAuthClient client = ApiRequestFactory.create(contextRef.get());

    JSONObject params = new JSONObject();
    params.put("appId", appId);
    params.put("duid", duid);
    params.put("deviceType", "androidNative");
    params.put("isFirstLaunch", isFirstLaunch);
    params.put("analytics", analytics);

    client.sendJsonRpc("app.fireInstall", params, handler);
  }

  /*===============================================================================================
   * AN ANALYTICS EVENT
   *=============================================================================================*/

  public void sendAnalyticsEvent(final AnalyticsEvent event, final ResumeListener listener) {
    // Only the exact AnalyticsEvent class reaches the send path. isAssignableFrom is true only
    // when the event's class is AnalyticsEvent or a supertype of it, so any other subclass besides
    // ResumeToken throws.
    if (event instanceof ResumeToken) {
      sendResumeEvent((ResumeToken) event, listener);
    } else if (!event.getClass().isAssignableFrom(AnalyticsEvent.class)) {
      throw new IllegalArgumentException("please call proper method: " + event.getClass().getCanonicalName());
    } else {
      AppInfo appInfo = AppInfo.from(contextRef.get());

      if (appInfo == null) {
        AdError error = new AdError(AdError.ErrorType.INTERNAL_ERROR);
        listener.onResumeFailure(error);
        return;
      }

      AdTaskRunner.execute(new AdTaskRunner.Task() {
        @Override
        public void run() {
          AppInfo appInfo = AppInfo.from(contextRef.get());
          if (appInfo == null) {
            AdError error = new AdError(AdError.ErrorType.INTERNAL_ERROR);
            listener.onResumeFailure(error);
            return;
          }

          // As with resume tokens, the first send time is kept on the event for later resends.
          if (event.timestamp == null) {
            event.timestamp = System.currentTimeMillis();
          }

          final Context context = contextRef.get();
          ApiClient client = new ApiClient();
          // Plain analytics events are POSTed as a JSON body to the host URL from AppInfo, not
          // through app.fireInstall.
          client.baseUrl = AppInfo.from(context).hostConfig.getUrl() + "/";

          try {
            JSONObject request = event.toJson(contextRef.get(), event.timestamp);

            ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
              @Override
              public void onSuccess() {
                listener.onResumeSuccess();
              }

              @Override
              public void onFailure(ResponseError rpcError) {
                listener.onResumeFailure(new AdError(rpcError));
              }

              @Override
              public void onException(Throwable responseException) {
                if (responseException instanceof HttpResponseException) {

                  listener.onResumeFailure(new AdError(AdError.ErrorType.SERVER_ERROR, ((HttpResponseException) responseException).getStatusCode(), responseException.getMessage()));
                } else {
                  listener.onResumeFailure(new AdError(AdError.ErrorType.NETWORK_ERROR, responseException));
                }
              }

            };

            try {
              RequestParams parms = new RequestParams();
              parms.entity = new JsonStringEntity(request.toString());
              parms.method = "POST";
              client.send(parms, new ApiClientCallback(client, callback));

            } catch (UnsupportedEncodingException e) {
              // An encoding failure is reported through the RPC-error path as BAD_REQUEST.
              callback.onFailure(new ResponseError(AdErrorType.BAD_REQUEST));
            }


          } catch (JSONException e) {
            AdError error = new AdError(AdError.ErrorType.INVALID_REQUEST, e);
            listener.onResumeFailure(error);
          }
        }
      });
    }
  }

  /*===============================================================================================
   * RE-SENDING QUEUED EVENTS
   *=============================================================================================*/

  public interface ResendCompletion {
    void onResendComplete(List<ResendResult> results);
  }

  /**
   * Tries to re-send all events in the persistent storage queue.
   * <p>
   * Events are pulled from the persistent storage queue, converted into event objects, and sent.
   * Success and failure are checked for, and the event is added to the queue if it failed with a
   * {@link AdError.ErrorType#NETWORK_ERROR}.  Otherwise, the event is dropped from the queue.
   * <p>
   * The callback is invoked when event resending is complete.
   *
   * @param context  the application or activity context
   * @param callback the completion callback
   */
  public static synchronized void resendQueuedEvents(final Context context, final ResendCompletion callback) {
    // These early returns call back synchronously on the caller's thread with an empty list. The
    // later paths post to the main looper instead.
    if (context == null || getResendQueueSize(context) <= 0 || !ApiRequestFactory.isOnline(context)) {
      callback.onResendComplete(new ArrayList<ResendResult>());
      return;
    }

    // Clear out the events from the old storage location.
    SharedPreferences oldStorage = context.getSharedPreferences("jp.obtarel.sakasho.core.ad.AdEventReporter.resendEventQueue", 0);
    SharedPreferences.Editor oldStorageEditor = oldStorage.edit();
    // Anything under the old preferences file and key is discarded unsent on every call.
    oldStorageEditor.remove("RESEND_EVENTS_KEY");
    oldStorageEditor.commit();

    // Get the shared preferences (where the resend queue is stored)
    SharedPreferences preferences = context.getSharedPreferences("jp.obtarel.sakasho.core.ad.AdEventReporter.v6ResendEventQueue", 0);

    // Get an editor to clear out the old resend queue
    SharedPreferences.Editor editor = preferences.edit();

    // The results of the resend effort
    final List<ResendResult> results = new ArrayList<ResendResult>();

    // Get the current resend queue, if any, and wipe it
    String eventsJson = preferences.getString("jp.obtarel.sakasho.core.ad.AdEventReporter.resendEventQueue.events", "[]");

    // The JSON array of events
    JSONArray eventsArr = null;

    try {
      eventsArr = new JSONArray(eventsJson);
    } catch (JSONException e) {
    }

    // Wipe the store
    editor.putString("jp.obtarel.sakasho.core.ad.AdEventReporter.resendEventQueue.events", "[]");

    // The queue is wiped and saved before anything is sent, because a resend that fails with
    // NETWORK_ERROR is put back through enqueueEvent. If the wipe cannot be saved, the method
    // stops here and nothing is resent, so no record ends up stored twice.
    if (!editor.commit()) {
      return;
    }

    if (eventsArr == null || eventsArr.length() <= 0) {
      new Handler(context.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          callback.onResendComplete(results);
        }
      });
      return;
    }

    final JSONArray queuedEvents = eventsArr;

    // Do the resend in a background task
    new AsyncTask() {
      @Override
      protected Object doInBackground(Object[] objects) {
        return resendAll();
      }

      private Void resendAll() {
        // A fresh reporter is created for each run. It holds the context only weakly, while this
        // task keeps it through the captured parameter.
        AdEventReporter reporter = new AdEventReporter(context);

        // This latch will not release the waiting thread until we call countDown() once for each queued event.
        CountDownLatch latch = new CountDownLatch(queuedEvents.length());

        // The re-sending proper
        for (int ii = 0; ii < queuedEvents.length(); ii++) {
          try {
            // Parse the current event object from the serialized structure
            JSONObject eventRec = queuedEvents.getJSONObject(ii);

            // The type of object the event was persisted from
            String recType = eventRec.optString("type", null);

            // The actual event in its JSON form
            JSONObject eventJson = eventRec.optJSONObject("event");

            // Malformed records, unknown types and parse failures count the latch down themselves,
            // because no listener will be created for them.
            if (recType == null || eventJson == null) {
              // Tick down so we don't hang forever
              latch.countDown();
              continue;
            }

            try {
              // Try to send the event and let the response determine if it should be enqueued or not.
              if (recType.equals("RESUME")) {
                // A record that is sent is counted down by its ResumeResendTask when the response
                // or failure arrives.
                ResumeToken resume = new ResumeToken(eventJson);
                reporter.sendResumeEvent(resume, new ResumeResendTask(resume, context, latch, results));

              } else if (recType.equals("ANALYTICS")) {
                AnalyticsEvent analytics = new AnalyticsEvent(eventJson);
                reporter.sendAnalyticsEvent(analytics, new ResumeResendTask(analytics, context, latch, results));
              } else {
                // Tick down so we don't hang forever
                latch.countDown();
              }
            } catch (JSONException e) {
              // Tick down so we don't hang forever
              latch.countDown();
            }
          } catch (JSONException e) {
            // Tick down so we don't hang forever
            latch.countDown();
          }
        }

        // If the thread is interrupted, the wait ends early and the callback can run with only
        // part of the results.
        try {
          // Wait for all events to be re-sent before invoking the completion callback.
          latch.await();
        } catch (InterruptedException e) {
        }

        // Completion is delivered on the main thread.
        if (callback != null) {
          new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              callback.onResendComplete(results);
            }
          });
        }

        return null;
      }
    }.execute();
  }

  /**
   * Contains the result of an attempt to re-send a queued event.
   */
  public static final class ResendResult {
    /**
     * error is null for a successful resend.
     */
    AdError error;
    private String eventId;

    protected ResendResult(AdError error, String eventId, AdEvent event) {
      this.error = error;
      this.eventId = eventId;
      this.event = event;
    }

    AdEvent event;
  }

  static class EventResendTask {
    protected AdEvent event = null;
    protected Context context = null;
    protected CountDownLatch latch = null;
    protected List<ResendResult> results = null;

    public EventResendTask(AdEvent event, Context context, CountDownLatch latch, List<ResendResult> results) {
      this.event = event;
      this.context = context;
      this.latch = latch;
      this.results = results;
    }

    /**
     * Each task must count the latch down exactly once, whatever the outcome. resendAll blocks its
     * background thread on that latch until every record has been counted.
     */
    public final void recordSuccess() {
      ResendResult result = new ResendResult(null, event.eventId, event);
      results.add(result);
      latch.countDown();
    }

    /**
     * A NETWORK_ERROR puts the event back on the stored queue and adds no result. The results list
     * therefore holds only successes and other failures, and those other failures are dropped for
     * good. enqueueEvent is called here rather than enqueueUnsentEvent, so no trim happens.
     */
    public final void recordFailure(AdError error) {
      if (error.type == AdError.ErrorType.NETWORK_ERROR) {
        enqueueEvent(context, event);
      } else {
        ResendResult result = new ResendResult(error, event.eventId, event);
        results.add(result);
      }
      latch.countDown();
    }
  }

  static final class ResumeResendTask extends EventResendTask implements ResumeListener {

    public ResumeResendTask(AdEvent event, Context context, CountDownLatch latch, List<ResendResult> results) {
      super(event, context, latch, results);
    }

    @Override
    public final void onResumeSuccess() {
      recordSuccess();
    }

    @Override
    public final void onResumeFailure(AdError error) {
      recordFailure(error);
    }
  }
}
