package com.obtarel.googleplay.services.game.helper;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

/**
 * The game's link to Google Play Games services: sign-in, the achievements screen and
 * achievement progress.
 */
public interface GamesClientHelper {

    /** Told when the connection is made or fails. */
    interface GamesClientHelperListener {
        void onConnected(Bundle connectionHint);

        void onError(ConnectionResult result);
    }

    /** One achievement's progress, filled by the game: its id and steps (0 or less: unlock it). */
    class AchievementProgress {
        public String achievementId;
        public int steps;
    }

    boolean isConnected();

    boolean isConnecting();

    void connect();

    void disconnect();

    void openAchievementUI() throws GamesClientNotConnectedException;

    boolean updateAchievementProgressImmediately(AchievementProgress[] progress)
            throws GamesClientNotConnectedException;
}
