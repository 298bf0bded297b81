/*
 * Lays out a list of attributed text runs as wrapped lines and paints them into an ARGB bitmap,
 * with horizontal and vertical alignment and room for shadows and strokes.
 * registerAttributedStrings must run first: it stores the runs and builds the Paint cache that
 * every layout and drawing step reads from mPaints. createBitmap then calls computeAllLayout,
 * which feeds each run to computeLayout in turn so that a run continues where the previous one
 * stopped, with searchLimitationIndex choosing each wrap point. computeLineLayout groups the flat
 * list of positioned pieces into lines, and each line is drawn left to right from its own aligned
 * offset.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class FontImageRenderer {
    /**
     * One positioned piece of text; mLayout is its box in layout space, and its top decides which
     * line it joins, while the two adjust heights are the extra leading its attribute adds above
     * the ascent and below the descent when the line height exceeds the font height.
     */
    class TextLayoutInfo {
        private AttributedString mAttrStr;
        private RectF mLayout;
        private float mAdjustHeight;
        private float mPostAdjustHeight;

        TextLayoutInfo(AttributedString attrStr, RectF layout, float adjustHeight, float postAdjustHeight) {
            mAttrStr = attrStr;
            mLayout = layout;
            mAdjustHeight = adjustHeight;
            mPostAdjustHeight = postAdjustHeight;
        }
    }

    /**
     * Result of a layout pass: the pieces in order, the union of their boxes, the pen position
     * where the next run should start, and the largest overhang past the width limit allowed for a
     * hanging end mark.
     */
    class TextLayoutProperty {
        private LinkedList<TextLayoutInfo> mLayouts;
        private RectF mTotalRect;
        private Point mNextStartPoint;
        private float mExpandWidth;

        TextLayoutProperty(LinkedList<TextLayoutInfo> layouts, RectF totalRect, Point nextPoint, float expandWidth) {
            mLayouts = layouts;
            mTotalRect = totalRect;
            mNextStartPoint = nextPoint;
            mExpandWidth = expandWidth;
        }
    }

    /**
     * Pieces that share one top, with the totals createBitmap needs to place them: summed width,
     * tallest piece, deepest baseline, and the adjust heights used to trim the bitmap's first and
     * last lines.
     */
    class LineTextLayoutInfo {
        private LinkedList<TextLayoutInfo> mLayouts;
        private float mMaxLineHeight;
        private float mLineWidth;
        private float mMaxBaselineOffset;
        private float mMaxAdjustHeight;
        private float mMaxPostAdjustHeight;

        LineTextLayoutInfo() {
            mLayouts = new LinkedList<TextLayoutInfo>();
            mMaxLineHeight = 0;
            mLineWidth = 0;
            mMaxBaselineOffset = 0;
            mMaxAdjustHeight = 0;
            mMaxPostAdjustHeight = 0;
        }
    }

    /**
     * End index (exclusive) of a fitting prefix, plus the overhang width a hanging end mark adds
     * beyond the limit.
     */
    class SearchIndexInfo {
        private int mIndex;
        private float mExpandWidth;

        SearchIndexInfo(int index, float expandWidth) {
            mIndex = index;
            mExpandWidth = expandWidth;
        }
    }

    /**
     * Codes as they appear in each nibble of the constructor's packed alignment; only right or
     * center, and bottom or center, shift anything, so any other value acts like left or top.
     */
    private static final int HORIZONTALALIGN_LEFT = 1;
    private static final int HORIZONTALALIGN_RIGHT = 2;
    private static final int HORIZONTALALIGN_CENTER = 3;
    private static final int VERTICALALIGN_TOP = 1;
    private static final int VERTICALALIGN_BOTTOM = 2;
    private static final int VERTICALALIGN_CENTER = 3;

    private Context mContext;
    private int mHorizontalAlignment;
    private int mVerticalAlignment;
    /**
     * A zero width or height means no fixed size: createBitmap then uses the measured text size,
     * and computeLayout wraps only at newlines when the width is not positive.
     */
    private int mMaxWidth;
    private int mMaxHeight;
    private AttributedString[] mStrLines;
    /**
     * One Paint per distinct attribute, shared by measuring and drawing; drawing changes the
     * style, colour and shadow of these Paints, so a Paint need not be in its created state
     * between draws.
     */
    private Map<StringAttributeInfo, Paint> mPaints;

    public FontImageRenderer(Context context, int aligment, int width, int height) {
        mContext = context;
        // The vertical code sits in bits 4 to 7 and the horizontal code in bits 0 to 3; for
        // example 0x32 gives vertical 3 (center) and horizontal 2 (right).
        mVerticalAlignment = (aligment >> 4) & 0x0F;
        mHorizontalAlignment = aligment & 0x0F;
        mMaxWidth = width;
        mMaxHeight = height;

        mPaints = new HashMap<StringAttributeInfo, Paint>();
    }

    public boolean registerAttributedStrings(AttributedString[] attrStrLines) {
        // The array is kept as given and read again by layout inside createBitmap.
        mStrLines = attrStrLines;

        for(AttributedString attrStr: mStrLines) {
            // The lookup uses the attribute's equals and hashCode; an attribute already cached, in
            // this or a later call, is skipped entirely.
            if (!mPaints.containsKey(attrStr.attr)) {
                // The shadow y offset is negated in place on the caller's attribute object, once
                // per attribute set, as its Paint is made.
                if (attrStr.attr.hasShadow) {
                    attrStr.attr.shadowOffset.y *= -1;
                }
                Paint paint = createPaint(attrStr.attr);
                mPaints.put(attrStr.attr, paint);
            }

        }
        return true;
    }

    private Paint createPaint(StringAttributeInfo attrInfo) {
        Paint paint = new Paint();
        paint.setColor(attrInfo.tintColor);
        paint.setTextSize(attrInfo.size);
        paint.setAntiAlias(true); 

        // The suffix test ignores case, so a name ending in .TTF is also loaded as a font file; if
        // that throws, the name is used as a family name, as it is for every other name.
        if (attrInfo.fontName.toLowerCase().endsWith(".ttf")) {
            try {
                Typeface tf = Cocos2dxTypefaces.get(mContext, attrInfo.fontName);
                paint.setTypeface(tf);
            } catch (Exception e) {
                Log.e("FontImageRenderer", "error to create ttf type face: " + attrInfo.fontName);
                
                paint.setTypeface(Typeface.create(attrInfo.fontName, Typeface.NORMAL));
            }
        } else {
            paint.setTypeface(Typeface.create(attrInfo.fontName, Typeface.NORMAL));
        }

        // A stroked attribute leaves the Paint in stroke mode with the stroke colour; createBitmap
        // switches it to fill with the tint colour for the second pass of each run.
        if (attrInfo.hasStroke) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(attrInfo.strokeSize);
            paint.setColor(attrInfo.strokeColor);
        }

        if (attrInfo.hasShadow) {
            paint.setShadowLayer(attrInfo.shadowBlur, attrInfo.shadowOffset.x, attrInfo.shadowOffset.y, attrInfo.shadowColor);
        }
        
        // Left alignment makes the x passed to drawText the left edge of the run, which the
        // running startPosition in createBitmap relies on.
        paint.setTextAlign(Paint.Align.LEFT);
        return paint;
    }

    public Bitmap createBitmap() {
        
        // The loop below finds the largest padding any run needs: a total expansion added to the
        // bitmap size and a leading offset that moves all text right and down. Example: a shadow
        // offset x of -4 with blur 6 gives offset 3 + 4 = 7 and expansion 4 + 6 = 10; a stroke of
        // 3 then adds ceil(1.5) * 2 = 4, giving offset 9 and expansion 14.
        TextLayoutProperty textLayoutProperty = computeAllLayout();

        float alignExpandWidth = 0;
        float alignExpandHeight = 0;
        float shadowExpandWidthOffset = 0;
        float shadowExpandHeightOffset = 0;

        Iterator<TextLayoutInfo> it = textLayoutProperty.mLayouts.iterator();
        while(it.hasNext()) {
            TextLayoutInfo textLayoutInfo = it.next();
            StringAttributeInfo attributeInfo = textLayoutInfo.mAttrStr.attr;
            float expandWidth = 0;
            float expandHeight = 0;
            float expandWidthOffset = 0;
            float expandHeightOffset = 0;
            if (attributeInfo.hasShadow) {
                float shadowX = Math.abs(attributeInfo.shadowOffset.x);
                float shadowY = Math.abs(attributeInfo.shadowOffset.y);
                // Half the blur spreads to each side; a negative offset also pushes the shadow
                // left or up, so the text must move right or down by that much as well.
                expandWidthOffset = attributeInfo.shadowBlur * 0.5f;
                expandHeightOffset = attributeInfo.shadowBlur * 0.5f;
                if (attributeInfo.shadowOffset.x < 0) {
                    expandWidthOffset += shadowX;
                }
                if (attributeInfo.shadowOffset.y < 0) {
                    expandHeightOffset += shadowY;
                }
                expandWidth = shadowX + attributeInfo.shadowBlur;
                expandHeight = shadowY + attributeInfo.shadowBlur;
            } 
            if (attributeInfo.hasStroke) {
                // Rounded up to an even whole number so each side gets a whole-pixel half.
                float strokeOffset = (float)Math.ceil(Math.abs(attributeInfo.strokeSize) * 0.5) * 2;
                expandWidth += strokeOffset;
                expandHeight += strokeOffset;
                expandWidthOffset += strokeOffset * 0.5f;
                expandHeightOffset += strokeOffset * 0.5f;
            }
            if (alignExpandWidth < expandWidth) {
                alignExpandWidth = expandWidth;
            }
            if (alignExpandHeight < expandHeight) {
                alignExpandHeight = expandHeight;
            }
            if (shadowExpandWidthOffset < expandWidthOffset) {
                shadowExpandWidthOffset = expandWidthOffset;
            }
            if (shadowExpandHeightOffset < expandHeightOffset) {
                shadowExpandHeightOffset = expandHeightOffset;
            }
        }

        LinkedList<LineTextLayoutInfo> lineTextLayoutInfoList = computeLineLayout(textLayoutProperty);
        float maxWidth = 0;
        float maxHeight = 0;

        // A zero limit takes the measured size; a set limit becomes the bitmap size even when the
        // text is wider or taller.
        if (mMaxWidth == 0) {
            maxWidth = textLayoutProperty.mTotalRect.width();
        } else {
            maxWidth = mMaxWidth;
        }
        if (mMaxHeight == 0) {
            maxHeight = textLayoutProperty.mTotalRect.height();
        } else {
            maxHeight = mMaxHeight;
        }

        if (lineTextLayoutInfoList.size() > 0) {
            // Only the first line's leading above and the last line's leading below are trimmed,
            // so a taller line height spaces lines apart without padding the outer edges. Example:
            // adjust 15 and post-adjust 4 on one 57-pixel line leave a height of 38 before
            // padding.
            maxHeight -= (lineTextLayoutInfoList.getFirst().mMaxAdjustHeight + lineTextLayoutInfoList.getLast().mMaxPostAdjustHeight);
        }

        // The width adds the largest end-mark overhang and the padding; ceil keeps a fractional
        // size from cutting off the last pixel.
        Bitmap bitmap = Bitmap.createBitmap((int)Math.ceil(maxWidth + textLayoutProperty.mExpandWidth + alignExpandWidth), (int)Math.ceil(maxHeight + alignExpandHeight), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        float verticalOffset = 0;

        // Vertical alignment only acts when a fixed height leaves spare room; top alignment or any
        // other code keeps the offset at 0.
        if (mMaxHeight > textLayoutProperty.mTotalRect.height()) {
            if (mVerticalAlignment == VERTICALALIGN_CENTER) {
                verticalOffset = (mMaxHeight - textLayoutProperty.mTotalRect.height()) * 0.5f;
            } else if (mVerticalAlignment == VERTICALALIGN_BOTTOM) {
                verticalOffset = mMaxHeight - textLayoutProperty.mTotalRect.height();
            }
        }
        float lineVerticalPosition = 0;
        Paint p;

        for(LineTextLayoutInfo lineTextLayoutInfo: lineTextLayoutInfoList) {
            float horizontalOffset = 0;
            // Without a width limit, lines align within the measured text width; left alignment
            // keeps the offset at 0.
            if (mHorizontalAlignment == HORIZONTALALIGN_CENTER) {
                if (mMaxWidth > 0) {
                    horizontalOffset = (mMaxWidth - lineTextLayoutInfo.mLineWidth) * 0.5f;
                } else {
                    horizontalOffset = (textLayoutProperty.mTotalRect.width() - lineTextLayoutInfo.mLineWidth) * 0.5f;
                }
            } else if (mHorizontalAlignment == HORIZONTALALIGN_RIGHT) {
                if (mMaxWidth > 0) {
                    horizontalOffset = mMaxWidth - lineTextLayoutInfo.mLineWidth;
                } else {
                    horizontalOffset = textLayoutProperty.mTotalRect.width() - lineTextLayoutInfo.mLineWidth;
                }
            }
            int lineTop = -1;
            // Only the first line has a nonzero mMaxAdjustHeight, so only it is pulled up by its
            // leading; useBaseline then drops by the deepest scaled ascent among the line's runs,
            // so mixed sizes share one baseline.
            float baseHeight = lineVerticalPosition - lineTextLayoutInfo.mMaxAdjustHeight;
            float useBaseline = baseHeight + lineTextLayoutInfo.mMaxBaselineOffset;
            useBaseline += verticalOffset;
            float startPosition = horizontalOffset;
            // Runs are placed one after another by their measured widths; the x stored in mLayout
            // is not used for drawing.
            for(TextLayoutInfo textLayoutInfo: lineTextLayoutInfo.mLayouts) {
                // All runs of a line share one top, so this resets startPosition only for the
                // first run, where lineTop is still -1.
                if ((int)textLayoutInfo.mLayout.top != lineTop) {
                    lineTop = (int)textLayoutInfo.mLayout.top;
                    startPosition = horizontalOffset;
                    
                }
                StringAttributeInfo attributeInfo = textLayoutInfo.mAttrStr.attr;
                // The cached Paint is changed below, so a stroked draw must set its stroke state,
                // colour and shadow again each time.
                p = mPaints.get(attributeInfo);
                if (attributeInfo.hasStroke) {
                    // The fill pass of an earlier run of this Paint cleared its shadow.
                    if (attributeInfo.hasShadow) {
                        p.setShadowLayer(attributeInfo.shadowBlur, attributeInfo.shadowOffset.x, attributeInfo.shadowOffset.y, attributeInfo.shadowColor);
                    }
                    // The stroke pass comes first and carries the shadow, so the fill drawn after
                    // it sits on top of the outline and casts no second shadow.
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(attributeInfo.strokeSize);
                    p.setColor(attributeInfo.strokeColor);
                    canvas.drawText(textLayoutInfo.mAttrStr.text, startPosition + shadowExpandWidthOffset, useBaseline + shadowExpandHeightOffset, p);
                    p.setStyle(Paint.Style.FILL);
                    p.setStrokeWidth(0);
                    p.setColor(attributeInfo.tintColor);
                    p.clearShadowLayer();
                }
                // For a run without a stroke this single draw uses the Paint as created, shadow
                // layer included.
                canvas.drawText(textLayoutInfo.mAttrStr.text, startPosition + shadowExpandWidthOffset, useBaseline + shadowExpandHeightOffset, p);
                
                startPosition += textLayoutInfo.mLayout.width();
            }
            // The next line starts below the tallest run, measured from this line's pulled-up top.
            lineVerticalPosition = baseHeight + lineTextLayoutInfo.mMaxLineHeight;
        }

        
        
        return bitmap;
    }

    /**
     * Starts a new line whenever a piece's top differs from the one before, so the pieces of one
     * line must be adjacent in the list, as computeAllLayout produces them.
     */
    private LinkedList<LineTextLayoutInfo> computeLineLayout(TextLayoutProperty textLayoutProperty) {

        LinkedList<LineTextLayoutInfo> lineTextLayoutInfoList = new LinkedList<LineTextLayoutInfo>();

        LineTextLayoutInfo lineTextLayout = null;
        float lineTop = -1;
        for(TextLayoutInfo textLayoutInfo: textLayoutProperty.mLayouts) {
            
            Paint paint = mPaints.get(textLayoutInfo.mAttrStr.attr);
            Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
            // The baseline offset is the rounded-up ascent, scaled when a taller line height is
            // set. Example: ascent -30 and descent 8 give height 38 and offset 30; a scale of 1.5
            // gives height 57 and offset 45, the same 15 of extra leading computeLayout puts above
            // the ascent.
            float baseHeight = (float)Math.ceil(metrics.descent - metrics.ascent);
            float useHeight = baseHeight;
            float adjustOffset = (float)Math.ceil(-metrics.ascent);
            if (textLayoutInfo.mAttrStr.attr.isLineHeightScale) {
                useHeight = baseHeight * textLayoutInfo.mAttrStr.attr.lineHeightScale;
            } else if (textLayoutInfo.mAttrStr.attr.lineHeight > 0) {
                useHeight = textLayoutInfo.mAttrStr.attr.lineHeight;
            }
            if (useHeight > 0 && useHeight > baseHeight) {
                adjustOffset *= useHeight / baseHeight;
            }
            
            if (textLayoutInfo.mLayout.top == lineTop) {
                float layoutHeight = textLayoutInfo.mLayout.height();
                float layoutWidth = textLayoutInfo.mLayout.width();
                if (lineTextLayout.mMaxLineHeight < layoutHeight) {
                    lineTextLayout.mMaxLineHeight = layoutHeight;
                }
                if (lineTextLayout.mMaxBaselineOffset < adjustOffset) {
                    lineTextLayout.mMaxBaselineOffset = adjustOffset;
                }
                // Only the first line gathers the adjust height, which matches the trim in
                // createBitmap; later lines keep 0.
                if (lineTextLayoutInfoList.size() == 1 && lineTextLayout.mMaxAdjustHeight < textLayoutInfo.mAdjustHeight) {
                    lineTextLayout.mMaxAdjustHeight = textLayoutInfo.mAdjustHeight;
                }
                if (lineTextLayout.mMaxPostAdjustHeight < textLayoutInfo.mPostAdjustHeight) {
                    lineTextLayout.mMaxPostAdjustHeight = textLayoutInfo.mPostAdjustHeight;
                }
                lineTextLayout.mLineWidth += layoutWidth;
                lineTextLayout.mLayouts.add(textLayoutInfo);
            } else {
                lineTop = textLayoutInfo.mLayout.top;
                lineTextLayout = new LineTextLayoutInfo();
                lineTextLayout.mLayouts.add(textLayoutInfo);
                lineTextLayout.mLineWidth = textLayoutInfo.mLayout.width();
                lineTextLayout.mMaxLineHeight = textLayoutInfo.mLayout.height();
                if (lineTextLayoutInfoList.size() == 0) {
                    lineTextLayout.mMaxAdjustHeight = textLayoutInfo.mAdjustHeight;
                } else {
                    lineTextLayout.mMaxAdjustHeight = 0;
                }
                lineTextLayout.mMaxPostAdjustHeight = textLayoutInfo.mPostAdjustHeight;
                lineTextLayout.mMaxBaselineOffset = adjustOffset;
                lineTextLayoutInfoList.add(lineTextLayout);
            }
        }
        return lineTextLayoutInfoList;
    }

    /**
     * Height handed to the next run as prevLineHeight: the font height, scaled when a scale is
     * set; a fixed lineHeight is not applied here.
     */
    private float computeLineHeight(StringAttributeInfo attr) {
        Paint paint = mPaints.get(attr);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        float baseHeight = (float)Math.ceil(metrics.descent - metrics.ascent);
        if (attr.isLineHeightScale) {
            baseHeight = baseHeight * attr.lineHeightScale;
        }
        return baseHeight;
    }

    private TextLayoutProperty computeAllLayout() {
        Point startPoint = new Point(0, 0);

        LinkedList<TextLayoutInfo> totalLayouts = new LinkedList<TextLayoutInfo>();
        
        float prevLineHeight = 0;
        float expandWidth = 0;
        RectF totalRect = new RectF(0, 0, 0, 0);

        // Each run starts at the pen position the previous run ended at, so runs without a newline
        // between them share a line; the union of all boxes becomes the text size.
        for(AttributedString attrStr: mStrLines) {
            
            TextLayoutProperty property = computeLayout(startPoint, attrStr, prevLineHeight);
            
            totalRect.union(property.mTotalRect);
            if (property.mExpandWidth > expandWidth) {
                expandWidth = property.mExpandWidth;
            }
            startPoint = property.mNextStartPoint;
            totalLayouts.addAll(property.mLayouts);
            // Taken from the run just laid out, so the next run's first piece can match its
            // height.
            prevLineHeight = computeLineHeight(attrStr.attr);
        }

        return new TextLayoutProperty(totalLayouts, totalRect, startPoint, expandWidth);        
    }

    /**
     * Splits one string at newlines and wraps each piece. Only the first chunk is limited to the
     * width left after start.x, which is 0 or less when the previous string ended at or past the
     * maximum width, so nothing fits there. Integer.MAX_VALUE stands for an unbounded width.
     */
    private TextLayoutProperty computeLayout(Point start, AttributedString attrStr, float prevLineHeight) {
        // The room left on the current line; for example, with width 200 and a previous run ending
        // at x 150, only 50 is allowed for the first chunk.
        int allowWidth = Integer.MAX_VALUE;
        if (mMaxWidth > 0) {
            allowWidth = mMaxWidth - start.x;
        }
        Paint paint = mPaints.get(attrStr.attr);
        Point layoutPoint = new Point(start);

        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        float baseHeight = (float)Math.ceil(metrics.descent - metrics.ascent);
        float lineHeight;
        if (attrStr.attr.isLineHeightScale) {
            lineHeight = baseHeight * attrStr.attr.lineHeightScale;
        } else {
            lineHeight = attrStr.attr.lineHeight;
        }
        // A line height of zero or less, including a scale that yields one, falls back to the font
        // height.
        float useHeight = lineHeight > 0 ? lineHeight : baseHeight;

        float adjustHeight = 0;
        float postAdjustHeight = 0;
        // The extra height is split so the text keeps its share of ascent: with ascent -30,
        // descent 8 (height 38) and line height 57, 15 goes above and 19 - 15 = 4 below.
        if (useHeight > baseHeight) {
            adjustHeight = -metrics.ascent * useHeight / baseHeight;
            adjustHeight += metrics.ascent;
            postAdjustHeight = useHeight - baseHeight;
            postAdjustHeight -= adjustHeight;
        }

        // The limit -1 keeps trailing empty pieces, so a trailing newline gives an empty last piece.
        String[] lines = attrStr.text.split("\\n", -1);
        // Each piece keeps the run's attribute object, so its Paint lookup finds the cached entry.
        LinkedList<AttributedString> lineStrList = new LinkedList<AttributedString>();
            
        for(String line: lines) {
            AttributedString lineStr = new AttributedString();
            lineStr.text = line;
            lineStr.attr = attrStr.attr;
            lineStrList.add(lineStr);
        }
        LinkedList<TextLayoutInfo> layoutList = new LinkedList<TextLayoutInfo>();
        RectF totalRect = new RectF(0, 0, 0, 0);

        // without an explicit line height the first line keeps the previous line's height
        boolean usePrevLineHeight = false;
        // Applies only when the previous run is taller; the flag is cleared after the first piece.
        if (lineHeight == 0 && prevLineHeight > useHeight) {
            usePrevLineHeight = true;
        }
        int cnt = lineStrList.size();
        float expandWidth = 0;
        for(AttributedString newStr: lineStrList) {
            int length = newStr.text.length();
            cnt -= 1;

            float currentUseHeight = useHeight;
            if (usePrevLineHeight) {
                currentUseHeight = prevLineHeight;
                usePrevLineHeight = false;
            }
            // An empty piece before a newline still gets a zero-width box, so the blank line has
            // height and a place in computeLineLayout; an empty last piece adds nothing, so a
            // trailing newline only ends the line.
            if (length == 0 && cnt != 0) {
                RectF lineRect = new RectF(layoutPoint.x, layoutPoint.y, layoutPoint.x, layoutPoint.y + currentUseHeight);
                layoutList.add(new TextLayoutInfo(newStr, lineRect, adjustHeight, postAdjustHeight));
                totalRect.union(lineRect);
                layoutPoint.x = 0;
                layoutPoint.y += currentUseHeight;
                if (mMaxWidth > 0) {
                    allowWidth = mMaxWidth;
                } else {
                    allowWidth = Integer.MAX_VALUE;
                }
                continue;
            }

            int index = 0;
            int nextIndex = 0;
            // Each pass takes one chunk from nextIndex: it either places a chunk, or, when nothing
            // fits in the room left on a continued line, wraps to a new line and tries again with
            // the full width.
            while(index < length) {
                if (nextIndex >= length) {
                    break;
                }
                SearchIndexInfo searchIndexInfo = searchLimitationIndex(paint, newStr.text, allowWidth, nextIndex, length);
                index = searchIndexInfo.mIndex;
                if (expandWidth < searchIndexInfo.mExpandWidth) {
                    expandWidth = searchIndexInfo.mExpandWidth;
                }
                // Not even one character fits a whole line: it takes the line alone, overflowing.
                if (index == nextIndex && layoutPoint.x == 0) {
                    // Steps one code point, so a surrogate pair is not split.
                    index = newStr.text.offsetByCodePoints(nextIndex, 1);
                }
                if (index == nextIndex) {
                    layoutPoint.x = 0;
                    layoutPoint.y += currentUseHeight;
                    // Leading spaces are skipped at the start of the new line.
                    for(; nextIndex < length && newStr.text.indexOf(" ", nextIndex) == nextIndex; nextIndex++);
                } else {
                    // Widths are rounded up so pen positions stay whole numbers in the integer
                    // Point.
                    float layoutWidth = (float)Math.ceil(paint.measureText(newStr.text, nextIndex, index));
                    RectF layout = createRect(layoutPoint, layoutWidth, currentUseHeight);
                    AttributedString layoutStr = new AttributedString();
                    layoutStr.text = newStr.text.substring(nextIndex, index);
                    layoutStr.attr = newStr.attr;
                    layoutList.add(new TextLayoutInfo(layoutStr, layout, adjustHeight, postAdjustHeight));
                    totalRect.union(layout);


                    // A chunk that stops short of the piece's end means a wrap; one that reaches
                    // the end leaves the pen after it, so the next piece or run continues on the
                    // same line.
                    if (index < length) {
                        layoutPoint.x = 0;
                        layoutPoint.y += currentUseHeight;
                        nextIndex = index;
                        for(; nextIndex < length && newStr.text.indexOf(" ", nextIndex) == nextIndex; nextIndex++);
                    } else {
                        // Point holds ints, so compound assignment narrows; here that is exact
                        // because layoutWidth is already rounded up, while a fractional height
                        // added to y drops its fraction.
                        layoutPoint.x += layoutWidth;
                        nextIndex = index;
                    }
                }
                // Only the first chunk after start is limited by the remaining room; every later
                // chunk starts a fresh line.
                if (mMaxWidth > 0) {
                    allowWidth = mMaxWidth;
                } else {
                    allowWidth = Integer.MAX_VALUE;
                }
            }

            // Each newline moves the pen to the start of the next line; the last piece does not,
            // so the next run can follow on.
            if (cnt != 0) {
                layoutPoint.x = 0;
                layoutPoint.y += currentUseHeight;
            }
        }

        return new TextLayoutProperty(layoutList, totalRect, layoutPoint, expandWidth);
    }

    private RectF createRect(Point position, float width, float height) {
        float x = position.x;
        float y = position.y;
        return new RectF(x, y, x + width, y + height);
    }

    /**
     * True when any char lies above 0x7e apart from the listed exceptions; searchLimitationIndex
     * uses it to cut pure single-byte text at the last space and other text at any character.
     */
    private boolean ContainsMultiByteChar(String line) {
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);

            if (c > 0x7e && c != 0xa5 && c != 0x203e && !(c >= 0xff61 && c <= 0xff9f)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Finds the end (exclusive) of the longest prefix from fromIndex that fits in max. Returns
     * fromIndex when not even one character fits.
     */
    private SearchIndexInfo searchLimitationIndex(Paint paint, String displayText, float max, int fromIndex, int toIndex) {
        // Measures the whole rest first, then narrows. Example with max 100 and a space-free rest
        // of 20 chars measuring 350: 350 - 100 exceeds 100, so range halves to 10; if that fits,
        // it grows one char at a time until, say, 14 overflows by less than max, then steps back
        // to 13, which fits and is returned.
        int beginIndex = fromIndex;
        int endIndex = toIndex;
        float expandWidth = 0;
        int range = endIndex - beginIndex;
        int index = endIndex;
        int resultIndex = fromIndex;
        boolean shrunk = false;
        boolean findSplitChar = false;
        boolean findEndMark = false;
        while(true) {
            float width = paint.measureText(displayText, fromIndex, index);
            if (width > max) {
                if (range > 1) {
                    String tmp = displayText.substring(fromIndex, index);
                    int lastIndex = tmp.lastIndexOf(" ");
                    if (lastIndex == -1) { // no split char
                        if (width - max > max) {
                            // calc new size
                            findSplitChar = false;
                            range /= 2;
                        } else {
                            findSplitChar = true;
                            range -= 1;
                            // The one-char step back removes this end mark; noting it lets the
                            // fitting prefix take it back as an overhang.
                            if (tmp.endsWith(".") || tmp.endsWith(".") || tmp.endsWith("\u3001") || tmp.endsWith("\u3002")) {
                                findEndMark = true;
                            } else {
                                findEndMark = false;
                            }
                        }
                    } else { // has split char
                        if (!ContainsMultiByteChar(tmp)) { // is single byte char, cut by words
                            // The cut falls just before the last space, so a rest of hello world
                            // foo tries hello world, then hello if that is still too wide; a space
                            // at the very start makes range 0, which returns fromIndex as if
                            // nothing fit.
                            range = lastIndex;
                        } else {
                            range -= 1;
                            if (tmp.endsWith(".") || tmp.endsWith(".") || tmp.endsWith("\u3001") || tmp.endsWith("\u3002")) {
                                findEndMark = true;
                            } else {
                                findEndMark = false;
                            }
                        }
                        findSplitChar = true;
                    }
                    index = fromIndex + range;
                    shrunk = true;
                } else {
                    // only one char, nothing fits on this line
                    break;
                }
            } else {
                // A prefix that fits after a halving or after growing has not yet met the limit,
                // so it keeps growing; after a one-char or word step back the fit is final.
                if (index != endIndex) {
                    if (!shrunk || !findSplitChar) {
                        // grow again one char at a time until the width is exceeded
                        range += 1;
                        index = fromIndex + range;
                        shrunk = false;
                        continue;
                    }
                    // A trailing end mark is taken back even if it overflows, and the overhang is
                    // reported so createBitmap can widen the bitmap for it.
                    if (findEndMark) {
                        index += 1;
                        float nextWidth = paint.measureText(displayText, fromIndex, index);
                        if (nextWidth > max) {
                            expandWidth = nextWidth - max;
                        }
                    }
                }
                // An index still equal to endIndex means the whole rest fits.
                resultIndex = index;
                break;
            }
        }
        return new SearchIndexInfo(resultIndex, expandWidth);
    }
}
