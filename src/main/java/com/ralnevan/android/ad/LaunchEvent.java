/*
 * A fixed "_LAUNCH" event that reports src_type "PC" and cannot have its event id changed.
 */
package com.ralnevan.android.ad;

public class LaunchEvent extends AnalyticsEvent {
    
    public LaunchEvent() {
        super("dummy");
        // Sets the field directly because setEventId is overridden to throw.
        eventId = "_LAUNCH";
    }

    @Override
    public void setEventId(String eventId) {
        throw new UnsupportedOperationException("Cannot change Event ID");
    }
    
    @Override
    protected boolean isPlatformSourced() {
        return (true);
    }
}
