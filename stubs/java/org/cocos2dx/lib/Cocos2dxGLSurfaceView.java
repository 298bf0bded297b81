/*
 * Stand-in for the cocos2d-x engine's Cocos2dxGLSurfaceView (the engine is not part of this
 * project): only the members this project calls, doing the plain work.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

    private static Cocos2dxGLSurfaceView sInstance = null;

    public Cocos2dxGLSurfaceView(final Context context) {
        super(context);
        sInstance = this;
    }

    /** The engine's GL view (the last one made). */
    public static Cocos2dxGLSurfaceView getInstance() {
        return sInstance;
    }

    /** Key events of the GL view go to this listener first; null removes it. */
    public static void setOnKeyCustomListener(final View.OnKeyListener listener) {
        if (sInstance != null) {
            sInstance.setOnKeyListener(listener);
        }
    }
}
