package com.obtarel.g2;

import android.graphics.PixelFormat;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * Surface settings of the game's GL view.
 */
public final class GL2JNIViewUtils {

    private GL2JNIViewUtils() {
    }

    /**
     * An EGL config of 8 bits per colour (and 8 of alpha when translucent) with the given depth and
     * stencil bits, and the holder's pixel format to match.
     */
    public static void setSurfaceFormat(Cocos2dxGLSurfaceView view, boolean translucent, int depthBits,
            int stencilBits) {
        if (translucent) {
            view.setEGLConfigChooser(8, 8, 8, 8, depthBits, stencilBits);
            view.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        } else {
            view.setEGLConfigChooser(8, 8, 8, 0, depthBits, stencilBits);
            view.getHolder().setFormat(PixelFormat.OPAQUE);
        }
    }
}
