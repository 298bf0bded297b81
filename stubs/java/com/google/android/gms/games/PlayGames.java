/*
 * Stand-in for Google Play Games services (play-services-games is not served): the player signed in
 * to the Play Games app, its sign-in and achievements screens as intents, and the achievements'
 * steps kept in memory. Only the members this project calls; nothing leaves the machine.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PlayGames {

    /** The Play Games app's package, where its screens live. */
    public static final String PACKAGE = "com.google.android.play.games";

    private static volatile String signedInPlayer;
    private static final Map<String, Integer> steps = new ConcurrentHashMap<String, Integer>();
    private static final Map<String, Boolean> unlocked = new ConcurrentHashMap<String, Boolean>();

    private PlayGames() {
    }

    /** Set by the Play Games sign-in screen when a player signs in (tests play that screen). */
    public static void setSignedInPlayer(String playerId) {
        signedInPlayer = playerId;
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }

    public static final class GamesSignInClient {

        public boolean isAuthenticated() {
            return signedInPlayer != null;
        }

        /** The Play Games app's sign-in screen. */
        public Intent getSignInIntent() {
            return new Intent("com.google.android.gms.games.SIGN_IN").setPackage(PACKAGE);
        }
    }

    public static final class AchievementsClient {

        /** The Play Games app's achievements screen. */
        public Intent getAchievementsIntent() {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS").setPackage(PACKAGE);
        }

        /** Sets an incremental achievement's steps (never lowers them); false when nobody is signed in. */
        public boolean setStepsImmediate(String achievementId, int newSteps) {
            if (signedInPlayer == null) {
                return false;
            }
            steps.merge(achievementId, newSteps, Math::max);
            return true;
        }

        /** Unlocks an achievement; false when nobody is signed in. */
        public boolean unlockImmediate(String achievementId) {
            if (signedInPlayer == null) {
                return false;
            }
            unlocked.put(achievementId, Boolean.TRUE);
            return true;
        }

        public int getSteps(String achievementId) {
            Integer n = steps.get(achievementId);
            return n == null ? 0 : n;
        }

        public boolean isUnlocked(String achievementId) {
            return unlocked.containsKey(achievementId);
        }
    }
}
