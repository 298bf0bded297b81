package com.ralnevan.android.ad;

/**
 * A screen that shows ads: its frame (sent to the ad server as the ordinal) and its listeners.
 */
public interface AdUi {

    enum FrameId {
        A,
        INVALID
    }

    /** Hears the result of loading an ad. */
    interface OnReceiveAdListener {
        void onReceiveAd(AdUi ad);

        void onFailedToReceiveAd(AdUi ad, AdError error);
    }

    /** Hears that the user leaves the application from an ad. */
    interface OnLeaveApplicationListener {
        void onLeaveApplication(AdUi ad);
    }

    void setFrameId(FrameId frameId);

    FrameId getFrameId();
}
