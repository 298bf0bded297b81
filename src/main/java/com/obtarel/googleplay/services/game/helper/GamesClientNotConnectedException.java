package com.obtarel.googleplay.services.game.helper;

/** Thrown when a Play Games call needs a connection that is not there. */
public class GamesClientNotConnectedException extends Exception {

    public GamesClientNotConnectedException() {
        super("Not connected to Google Play Games services");
    }
}
