package com.ralnevan.android.ad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralnevan.android.ad.core.AdInitializer;
import com.ralnevan.android.ad.util.AdLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps AdEventReporter, stamping user id, payload and launch URL onto events; failed resume,
 * custom and analytics events are queued for a later resend.
 */
public class AdEventReporterHelper {
	private AdEventReporter reporter = null;
	
	Context context = null;
		
	/**
	 * User ID applied to events.
	 */
	private String userId = null;
	/**
	 * Payload applied to events.
	 */
	private Map<String,String> payload = null;

	/**
	 * Constructor
	 * @param context 
	 * @param userId User ID 
	 */
	public AdEventReporterHelper(Context context,String userId) {
		this.context = context;
		this.reporter = new AdEventReporter(this.context);
		if( userId != null ) {
			this.userId = userId;
		} else {
			// Stored as "" so applyCommonFields always sets a non-null user id.
			this.userId = "";
		}
	}

	/**
	 * userId acquisition
	 * @return userId
	 */
	public String getUserId() {
		return this.userId;
	}

	/**
	 * Payload information setting
	 *
	 * @param payload Payload settings to be used/set to null in order to delete the payload.
	 * @throws NullPointerException If the payload includes null keys or values.
	 */
	public synchronized void setPayload(HashMap<String,String> payload) throws NullPointerException {
		if(payload != null) {
			// If null values are included in the payload, throw an exception.
            boolean hasInvalidData = false;
            // Every entry is checked before anything is assigned, so a rejected payload leaves the
            // previous one in place.
            for( String key : payload.keySet() ) {
                if( key == null ) {
                    hasInvalidData = true;
                    break;
                }
                if( payload.get(key) == null ) {
                    hasInvalidData = true;
                    break;
                }
            }
            if( hasInvalidData ) {
                throw new NullPointerException("Payload cannot contain null!");
            }

			this.payload = new HashMap<String,String>();
			// Kept as a copy, so later changes to the caller's map do not reach events.
			this.payload.putAll(payload); // Copy all key-value pairs.
		} else {
			this.payload = null;
		}
	}

	/**
	 * Transmits a launch event to the ad server.
	 * When the server asks for it, the returned landing URL is opened in the browser.
	 */
	public void sendLaunchEvent() {
		sendLaunchEventInternal(true);
	}
	
	public void sendLaunchEventWithoutBrowserTracking() {
		sendLaunchEventInternal(false);
	}
	
	/**
	 * Transmits a launch event and reports the conversion to the F.O.X library.
	 */
	public void sendLaunchEventWithFOX() {
		// Created first so a missing F.O.X library throws RuntimeException here, before any event
		// is sent.
		newFoxAdManager();
		
		AdInitializer.initialize(context, new AdInitializer.AdInitCallback() {
			@Override
			public final void onInitialized() {
				final String clid = AdInitializer.getClientId();
				LaunchEvent event = new LaunchEvent();
				applyCommonFields(event);
				reporter.sendLaunchEvent(event, new AdEventReporter.OnSendLaunchEventComplete() {
					@Override public void onSuccess(boolean shouldOpenBreadcrumbUrl, String landingUrl) {
						try {
							// A fresh AdManager is made for the conversion; landingUrl is passed
							// as given and a null client id is sent as "".
							Object foxAdManager = newFoxAdManager();
							if(foxAdManager != null){
								Class<?> adManagerClass = Class.forName("jp.appAdForce.android.AdManager");
								adManagerClass.getMethod("sendConversion", String.class, String.class).invoke(foxAdManager, landingUrl, (clid != null) ? clid : "");
							}
						} catch (Exception e) {
							AdLog.warn("AdEventReporterHelper", "Unexpected exception with F.O.X lib.", e);
							// Reflection failures are rethrown as RuntimeException from inside the
							// success callback.
							throw new RuntimeException(e);
						}
					}
						
					@Override public void onError(AdError error) {
						AdLog.error("AdEventReporterHelper", error.getDescription());
					}
				});
			}
		});
	}
	
	private void sendLaunchEventInternal(final boolean shouldOpenBreadcrumbUrl) {
		LaunchEvent event = new LaunchEvent();
		applyCommonFields(event);
		reporter.sendLaunchEvent(event, new AdEventReporter.OnSendLaunchEventComplete() {
			@Override
			public void onSuccess(boolean serverOpensBreadcrumbUrl, String landingUrl) {
				// The browser opens only when the caller and the server both allow it and a
				// landing URL came back.
				if (! serverOpensBreadcrumbUrl || ! shouldOpenBreadcrumbUrl || landingUrl == null) {
					AdLog.debug("AdEventReporterHelper", "Sent launch event, but NOT doing browser tracking.");
					return;
				}
				// Open the landing URL in the browser.
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(landingUrl));
				context.startActivity(intent);
			}

			@Override
			public void onError(AdError error) {
				// Unlike the other events, a failed launch event is only logged, never queued.
				AdLog.error("AdEventReporterHelper", error.getDescription());
			}
		});
	}

	/**
	 * Transmits a resume event to the ad server.
	 * On failure the event is queued for resending.
	 */
	public void sendResumeEvent() {

		final ResumeEvent event = new ResumeEvent();
		applyCommonFields(event);
		reporter.sendAnalyticsEvent(event, new AdEventReporter.OnSendAnalyticsEventComplete() {
			@Override public void onSuccess() {
				AdLog.debug("AdEventReporterHelper", "Successfully sent resume event.");
			}
			@Override public void onError(AdError error) {
				AdLog.debug("AdEventReporterHelper", "Failed to send resume event, adding to queue.");
				AdEventReporter.enqueueUnsentEvent(context, event);
			}
		});
		
	}

	/**
	 * Transmits a user-defined event.
	 *
	 * @param eventName Name of the event to be transmitted
	 * @throws IllegalArgumentException If the event name is empty or starts with "_"
	 */
	public void sendCustomEvent(final String eventName) throws IllegalArgumentException {

		// Custom events get no user id, payload or launch URL applied.
		final CustomEvent event = new CustomEvent(eventName);
		reporter.sendCustomEvent(event, new AdEventReporter.OnSendCustomEventComplete() {
			@Override public void onSuccess() {
				AdLog.debug("AdEventReporterHelper", "Successfully sent custom event: "+ eventName);
			}
			@Override public void onError(AdError error) {
				AdLog.debug("AdEventReporterHelper", "Failed to send custom event, "+ eventName +", adding to queue.");
				AdEventReporter.enqueueUnsentEvent(context, event);
			}
		});
		
	}

	/**
	 * Transmits an analytics event with the user ID and payload included.
	 *
	 * @param eventName Name of the event to be transmitted
	 * @throws IllegalArgumentException If the event name is empty or starts with "_"
	 */
	public void sendAnalyticsEvent(final String eventName) throws IllegalArgumentException {
		final AnalyticsEvent event = new AnalyticsEvent(eventName);
		applyCommonFields(event);
		reporter.sendAnalyticsEvent(event, new AdEventReporter.OnSendAnalyticsEventComplete() {
			@Override public void onSuccess() {
				AdLog.debug("AdEventReporterHelper", "Successfully sent analytics event: "+ eventName);
			}
			@Override public void onError(AdError error) {
				AdLog.debug("AdEventReporterHelper", "Failed to send analytics event, "+ eventName +", adding to queue.");
				AdEventReporter.enqueueUnsentEvent(context, event);
			}
		});
	}

	/**
	 * Sends unsent analytics and custom events of SDK.
	 * Events that fail again are put back into the queue.
	 */
	public void tryToResendQueuedEvents() {
		AdEventReporter.tryToResendQueuedEvents(
			context,
			new AdEventReporter.OnResendQueuedEventsComplete() {
				@Override
				public void onComplete(List<AdEventReporter.ResentEventResult> results) {
					// A null result list requeues nothing.
					if(results==null) return;

					for(AdEventReporter.ResentEventResult result : results) {
						AdError error = result.getError();
						// Only results holding both an error and an event go back to the queue;
						// the rest are dropped.
						if( (error != null) && (result.getEvent() != null) )
							AdEventReporter.enqueueUnsentEvent(context, result.getEvent());
					}
					
				}
			}
		);		
	}

	/**
	 * Applies field values that are valid for all events.
	 */
	private synchronized void applyCommonFields(AnalyticsEvent event) {
		// Synchronized with setPayload so the payload map cannot be swapped while it is copied
		// onto an event.
		if(event != null) {
			if(userId != null) event.setUserId(userId);
			if(payload != null) {
				for( String key : payload.keySet() ) {
					event.putPayload(key,payload.get(key));
				}
			}
			
			// Only launch and resume events carry the launch URL.
			if(event instanceof LaunchEvent || event instanceof ResumeEvent) {
	            event.setLaunchUrl(getLaunchUrl());
			}
		}
	}
	
	/**
	 * Launch URL attached to launch and resume events.
	 */
	private static String launchUrl = "";
	
	/**
	 * Launch URL setting
	 *
     * Sets a launch URL.
     * If there is a previously set URL, the new URL overwrites it.
     * 
     * @param url Launch URL (set to null in order to clear the URL)
	 */
	public static synchronized void setLaunchUrl(String url) {
	    // The URL is static, so it is shared by every helper; null is stored as "" so events
	    // always get a non-null URL.
	    if(url != null) {
	    	launchUrl = url;
	    }
	    else {
	    	launchUrl = "";
	    }
	    AdLog.debug("AdEventReporterHelper", "Setting the launch url to: " + launchUrl);
	}
	
	/**
	 * Launch URL acquisition
	 *
     * @return Launch URL (empty if not set)
	 */
	private static synchronized String getLaunchUrl() {
		return launchUrl;
	}
	
	/**
	 * Creates an F.O.X AdManager instance via reflection.
	 */
	public Object newFoxAdManager() {
		try {
			Class<?> adManagerClass = Class.forName("jp.appAdForce.android.AdManager");
			return adManagerClass.getConstructor(Context.class).newInstance(context);
		} catch (Exception e) {
			AdLog.warn("AdEventReporterHelper", "Unexpected exception with F.O.X lib.", e);
			throw new RuntimeException(e);
		}
	}
    
}
