/*
 * Stand-in for the cocos2d-x engine's Cocos2dxTypefaces (the engine is not part of this project):
 * only the members this project calls, doing the plain work.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class Cocos2dxTypefaces {

    private static final HashMap<String, Typeface> sTypefaces = new HashMap<String, Typeface>();

    /** The font file of that name among the assets, loaded once; throws when there is none. */
    public static synchronized Typeface get(final Context context, final String assetName) {
        Typeface typeface = sTypefaces.get(assetName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetName);
            sTypefaces.put(assetName, typeface);
        }
        return typeface;
    }
}
