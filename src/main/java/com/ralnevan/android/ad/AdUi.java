package com.ralnevan.android.ad;

/**
 * Ad frame ids; a frame is sent to the ad server as its ordinal.
 */
public final class AdUi {

    private AdUi() {
    }

    public enum FrameId {
        A,
        INVALID
    }
}
