/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity (the engine is not part of this project):
 * only the members this project calls, doing the plain work.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

public class Cocos2dxActivity extends Activity {

    private static Context sContext = null;

    /** The engine's current activity. */
    public static Context getContext() {
        return sContext;
    }

    /** Keeps the current activity's screen on (a movie plays) or lets it turn off. */
    public static void setKeepScreenOn(final boolean on) {
        if (sContext instanceof Activity) {
            final Activity activity = (Activity) sContext;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (on) {
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        // The engine's frame: the GL view from onCreateView fills it and is the content.
        mFrameLayout = new android.widget.FrameLayout(this);
        mGLSurfaceView = onCreateView();
        mFrameLayout.addView(mGLSurfaceView);
        setContentView(mFrameLayout);
    }

    private static int sIconId;
    private static int sAppNameId;
    private android.widget.FrameLayout mFrameLayout;
    private Cocos2dxGLSurfaceView mGLSurfaceView;

    /** The app's icon and name resources (the engine shows them in its own notices). */
    public static void setResourceID(final int drawableId, final int stringId) {
        sIconId = drawableId;
        sAppNameId = stringId;
    }

    /** The GL view of the frame; subclasses give their own. */
    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    /** Single-touch mode: a touch goes to one view only, never split across the frame's views. */
    public void setSingleTouchMode(final boolean single) {
        mFrameLayout.setMotionEventSplittingEnabled(!single);
    }
}
