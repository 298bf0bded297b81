/*
 * Fetches the device's Google Play advertising ID and caches it once in static state, passing it
 * on to SakashoSystem. getAdvertisingInfo is the entry point. From the main thread it runs
 * getAndCacheAdvertisingInfo in a background AsyncTask; from any other thread it runs it inline,
 * and in both cases it then invokes the completion callback. getAndCacheAdvertisingInfo obtains
 * the singleton, whose constructor checks the manifest for the Play Services version meta-data and
 * then makes the blocking AdvertisingIdClient query. The ID is cached only when one was returned
 * and limit-ad-tracking is off, and the static cache fields are accessed only through synchronized
 * static methods.
 */
package com.obtarel.g2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import jp.obtarel.sakasho.core.SakashoSystem;

public class AdIdHelper 
{
    public final static String TAG = "AdIdHelper";
    
    /**
     * Singleton built by getInstance; it is replaced on the next getInstance call whenever its
     * Play Services query produced no info.
     */
    private static AdIdHelper sInstance;
    /**
     * Result of the Play Services query in init; stays null if any of the caught exceptions
     * occurred there.
     */
    private AdvertisingIdClient.Info mAdvertisingIdClientInfo = null;
    /**
     * Set by setCachedIDFA and never cleared, so after the first successful cache every later
     * lookup is skipped for the life of the process.
     */
    private static boolean sIDFAIsCached = false;
    private static String sIDFA = null;

    /**
     * Invoked after the lookup attempt, whether or not an ID ended up cached.
     */
    public interface GetAdvertisingInfoComplete {
        void onComplete();
    }
    private AdIdHelper(Context context) {
        init(context);
    }

    public static synchronized AdIdHelper getInstance(Context context) {
        // A null info object means the previous query failed, so a new instance is built and the
        // blocking query is retried; any RuntimeException thrown by init reaches the caller from
        // here.
        if(sInstance == null || sInstance.mAdvertisingIdClientInfo == null) {
            sInstance = new AdIdHelper(context);
        }
        return sInstance;
    }


    private static void getAndCacheAdvertisingInfo(final Context context) {
        // Once an ID has been cached, no further Play Services query is made.
        if(!AdIdHelper.isIDFACached()) {
            AdIdHelper adIdHelper = AdIdHelper.getInstance(context);
            String advertisingInfo = adIdHelper.getAdvertisingId();
            boolean isLimitAdTrackingEnabled = adIdHelper
                    .getIsLimitAdTrackingEnabled();
            // A null ID, or limit-ad-tracking on (which getIsLimitAdTrackingEnabled also reports
            // when there is no info), leaves the cache unset so a later call tries again.
            if ((advertisingInfo != null) && (!isLimitAdTrackingEnabled)) {
                AdIdHelper.setCachedIDFA(advertisingInfo);
            } else {
                Log.e(TAG, "AnalyticsEvent: Did not cache advertising id.");
            }
        }
    }
    public static void getAdvertisingInfo(final Context context,final GetAdvertisingInfoComplete onComplete) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            // getAdvertisingIdInfo must not run on the main thread, so use a background task
            // when called from there.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected final Void doInBackground(Void... params)
                {
                    AdIdHelper.getAndCacheAdvertisingInfo(context);
                    return null;
                }

                @Override
                protected final void onPostExecute(Void result)
                {
                    super.onPostExecute(result);
                    // onPostExecute runs on the main thread, so a caller on the main thread also
                    // receives the callback there.
                    onComplete.onComplete();
                }
                
            }.execute();
        }
        else {
            // Off the main thread the blocking query runs directly and the callback fires on the
            // calling thread.
            AdIdHelper.getAndCacheAdvertisingInfo(context);
            onComplete.onComplete();
        }
    }

    public String getAdvertisingId() {
        return mAdvertisingIdClientInfo != null ? mAdvertisingIdClientInfo.getId() : null;
    }

    public boolean getIsLimitAdTrackingEnabled() {
        // Defaults to true when there is no info, which makes getAndCacheAdvertisingInfo skip
        // caching.
        return mAdvertisingIdClientInfo != null ? mAdvertisingIdClientInfo.isLimitAdTrackingEnabled() : true;
    }

    private void init(Context context) {

        PackageManager packageManager = context.getPackageManager();
        // These manifest checks throw unchecked exceptions out of the constructor and getInstance
        // rather than leaving the info null.
        if (packageManager == null) {
            throw new RuntimeException(
                "Could not access Google Play Services. Does your AndroidManifest.xml allow it?");
        }

        //check app meta data
        String packageName = context.getPackageName();
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if(appInfo==null) {
                throw new RuntimeException("Invalid ApplicationInfo");
            }
            else if(appInfo.metaData == null) {
                throw new RuntimeException("Could not find meta data for Google Play Services");
            }
            
            Object obj = appInfo.metaData.get("com.google.android.gms.version");
            if(obj==null) {
                throw new RuntimeException("Could not find meta data for Google Play Services");
            }
            Log.v(TAG, "Found meta data for Google Play Services");
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Exception while searching for Google Play Services meta data: " + e.getMessage());
        }

        try {
            // Blocking call; each failure caught below is only logged, leaving
            // mAdvertisingIdClientInfo null so getInstance rebuilds the helper on next use.
            mAdvertisingIdClientInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IllegalStateException e) {
            // Called when AdvertisingIdClient method is called on the main thread.
            Log.e(TAG, "indicating this method was called on the main thread: ", e);
        } catch (GooglePlayServicesRepairableException e) {
            // Called when a recoverable error was encountered while connecting to Google Play
            // Services.
            Log.e(TAG, "there was a recoverable error connecting to Google Play Services: ", e);
        } catch (IOException e) {
            // Called when Google Play Services returns a failure signal to indicate the
            // connection failed.
            Log.e(TAG, "signaling connection to Google Play Services failed: ", e);            
        } catch (GooglePlayServicesNotAvailableException e) {
            // This device does not have Google Play installed.
            Log.e(TAG, "Google Play is not installed on this device: ", e);
        }
    }
    
    public synchronized static boolean isIDFACached() {
        return sIDFAIsCached;
    }

    /**
     * Marks the cache as filled even for a null idfa and forwards the value to SakashoSystem; the
     * caller in this class passes only non-null IDs.
     */
    public synchronized static void setCachedIDFA(String idfa) {
        sIDFAIsCached=true;
        sIDFA = idfa;
        SakashoSystem.setAdvertisingId(idfa);
    }

    public synchronized static String getCachedIDFA() {
        return sIDFA;
    }
    
}
