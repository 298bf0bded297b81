/*
 * Stand-in for the cocos2d-x engine's Cocos2dxRenderer (the engine is not part of this project):
 * only the members this project calls, doing the plain work.
 */
package org.cocos2dx.lib;

public class Cocos2dxRenderer {

    /** Whether key presses reach the game. */
    static volatile boolean sKeyDownEnable = true;

    public static void setKeyDownEnable(final boolean enable) {
        sKeyDownEnable = enable;
    }
}
