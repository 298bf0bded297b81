/*
 * Holds the attributes used to draw a string: font name and size, tint, optional stroke and
 * shadow, and line height as a value or a scale.
 */
package org.cocos2dx.lib;

import android.graphics.PointF;

public class StringAttributeInfo {
    public String  fontName;
    public int     size;
    public int     tintColor;
    public boolean hasStroke;
    public float   strokeSize;
    public int     strokeColor;
    public boolean hasShadow;
    public float   shadowBlur;
    public PointF  shadowOffset;
    public int     shadowColor;
    public int     lineHeight;
    public float   lineHeightScale;
    public boolean isLineHeightScale;

    public StringAttributeInfo() {
    }

    /**
     * Copies every field; shadowOffset gets a new PointF so the two objects don't share it, and
     * this requires that rhs.shadowOffset is not null.
     */
    public StringAttributeInfo(StringAttributeInfo rhs) {
        fontName = rhs.fontName;
        size = rhs.size;
        tintColor = rhs.tintColor;
        hasStroke = rhs.hasStroke;
        strokeSize = rhs.strokeSize;
        strokeColor = rhs.strokeColor;
        hasShadow = rhs.hasShadow;
        shadowBlur = rhs.shadowBlur;
        shadowOffset = new PointF(rhs.shadowOffset.x, rhs.shadowOffset.y);
        shadowColor = rhs.shadowColor;
        lineHeight = rhs.lineHeight;
        lineHeightScale = rhs.lineHeightScale;
        isLineHeightScale = rhs.isLineHeightScale;
    }
}
