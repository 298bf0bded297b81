package unnamed;

import com.ralnevan.android.ad.AdEventReporterHelper;

/**
 * Sends the F.O.X launch event once the user id has been loaded.
 */
public final class FoxLaunchEventSender implements UserIdLoader.LoadCallback {

    final AdEventReporterHelper sender;

    public FoxLaunchEventSender(final AdEventReporterHelper sender) {
        this.sender = sender;
    }

    @Override
    public void onLoaded() {
        sender.sendLaunchEventWithFOX();
    }
}
