/*
 * Tracks the Play Games sign-in state for one activity with two flags and turns the game's calls
 * into Play Games requests. connect() sets connected at once when the sign-in client reports the
 * player authenticated; otherwise it sets connecting and launches the sign-in screen. disconnect()
 * only clears both flags. Both achievement calls need connected to be set and throw
 * GamesClientNotConnectedException otherwise.
 */
package com.obtarel.googleplay.services.game.helper.impl;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.PlayGames;
import com.obtarel.googleplay.services.game.helper.GamesClientHelper;
import com.obtarel.googleplay.services.game.helper.GamesClientNotConnectedException;

/**
 * Play Games through its sign-in client: connect() is done at once for a signed-in player, else
 * it opens the sign-in screen (result to the activity as request 10001, after which the activity
 * connects again). The achievements screen answers as request 10003. The listener is answered
 * after connect() returns, on the main looper, as a Play Games client answers.
 */
public class GamesClientHelperImpl implements GamesClientHelper {

    public static final int REQUEST_SIGN_IN = 10001;
    public static final int REQUEST_ACHIEVEMENTS = 10003;

    private final Activity activity;
    private final GamesClientHelperListener listener;
    /**
     * Listener calls are posted through this handler, so they reach the listener on the main
     * looper and never run inside connect() itself.
     */
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private boolean connected;
    private boolean connecting;

    public GamesClientHelperImpl(Activity activity, GamesClientHelperListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isConnecting() {
        return connecting;
    }

    @Override
    public void connect() {
        PlayGames.GamesSignInClient signIn = PlayGames.getGamesSignInClient(activity);
        if (signIn.isAuthenticated()) {
            connecting = false;
            connected = true;
            mainThread.post(() -> listener.onConnected(null));
            return;
        }
        // This class clears it only in connect() and disconnect(); it stays true while the sign-in
        // screen is up and after it returns.
        connecting = true;
        try {
            activity.startActivityForResult(signIn.getSignInIntent(), REQUEST_SIGN_IN);
        } catch (ActivityNotFoundException e) {
            connecting = false;
            mainThread.post(() -> listener.onError(new ConnectionResult(ConnectionResult.SERVICE_MISSING)));
        }
    }

    @Override
    public void disconnect() {
        connected = false;
        connecting = false;
    }

    @Override
    public void openAchievementUI() throws GamesClientNotConnectedException {
        if (!connected) {
            throw new GamesClientNotConnectedException();
        }
        activity.startActivityForResult(PlayGames.getAchievementsClient(activity).getAchievementsIntent(),
                REQUEST_ACHIEVEMENTS);
    }

    @Override
    public boolean updateAchievementProgressImmediately(AchievementProgress[] progress)
            throws GamesClientNotConnectedException {
        if (!connected) {
            throw new GamesClientNotConnectedException();
        }
        PlayGames.AchievementsClient achievements = PlayGames.getAchievementsClient(activity);
        boolean done = true;
        for (AchievementProgress p : progress) {
            // The non-short-circuit &= sends every entry even after one fails. Steps 5 sets the
            // achievement to 5 steps, while steps 0 or -1 unlocks it. An empty array gives true.
            done &= p.steps > 0 ? achievements.setStepsImmediate(p.achievementId, p.steps)
                    : achievements.unlockImmediate(p.achievementId);
        }
        return done;
    }
}
