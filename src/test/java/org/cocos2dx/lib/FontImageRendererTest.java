package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Plays the native caller: styled runs rendered into a bitmap, checked by their pixels. Pixels need
 * Robolectric's native graphics (its own sandbox); this class loads none of the native stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontImageRendererTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static StringAttributeInfo attr(int size, int tint) {
        StringAttributeInfo a = new StringAttributeInfo();
        a.fontName = "fonts/DejaVuSans.ttf";
        a.size = size;
        a.tintColor = tint;
        a.shadowOffset = new PointF();
        return a;
    }

    private static AttributedString run(String text, StringAttributeInfo attr) {
        AttributedString s = new AttributedString();
        s.text = text;
        s.attr = attr;
        return s;
    }

    private Bitmap render(int alignment, int width, AttributedString... runs) {
        FontImageRenderer renderer = new FontImageRenderer(context, alignment, width, 0);
        assertTrue(renderer.registerAttributedStrings(runs));
        return renderer.createBitmap();
    }

    /** Pixels near the colour within rows [top, bottom) and from column left on. */
    private static int count(Bitmap b, int color, int left, int top, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < b.getWidth(); x++) {
                int p = b.getPixel(x, y);
                if (Color.alpha(p) > 100 && Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
                        + Math.abs(Color.blue(p) - Color.blue(color)) < 90) {
                    n++;
                }
            }
        }
        return n;
    }

    private static int firstColumn(Bitmap b) {
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                if (Color.alpha(b.getPixel(x, y)) > 0) {
                    return x;
                }
            }
        }
        return -1;
    }

    @Test
    public void styledRunsWrapAlignAndHangTheEndMark() {
        StringAttributeInfo big = attr(30, Color.RED);
        big.hasStroke = true;
        big.strokeSize = 3;
        big.strokeColor = Color.BLUE;
        big.hasShadow = true;
        big.shadowBlur = 2;
        big.shadowOffset = new PointF(4, -4);
        big.shadowColor = Color.GREEN;
        Bitmap bitmap = render(0x11, 200, run("Wide words wrap here", big), run(" and a small tail", attr(14, Color.MAGENTA)));
        // 200 wide plus the shadow (4 + 2) and the stroke (4); three lines
        assertEquals(210, bitmap.getWidth());
        assertEquals(Bitmap.Config.ARGB_8888, bitmap.getConfig());
        int h = bitmap.getHeight();
        for (int color : new int[] {Color.RED, Color.BLUE, Color.GREEN}) {
            assertTrue(count(bitmap, color, 0, 0, 40) > 100);
            assertTrue("wrapped line in " + Integer.toHexString(color), count(bitmap, color, 0, 40, 80) > 100);
        }
        assertEquals(0, count(bitmap, Color.MAGENTA, 0, 0, 40));
        assertTrue(count(bitmap, Color.MAGENTA, 0, 40, 80) > 0 && count(bitmap, Color.MAGENTA, 0, 80, h) > 0);

        int left = firstColumn(render(0x11, 200, run("Hi", attr(20, Color.BLACK))));
        int center = firstColumn(render(0x13, 200, run("Hi", attr(20, Color.BLACK))));
        int right = firstColumn(render(0x12, 200, run("Hi", attr(20, Color.BLACK))));
        assertTrue(left < 5 && center > 70 && right > 150);

        // the full stop hangs past the 80 px width instead of starting the second line
        Bitmap ja = render(0x11, 80, run("\u3042\u3044\u3046\u3048\u3002\u304b", attr(20, Color.BLACK)));
        assertTrue(ja.getWidth() > 90);
        assertTrue(count(ja, Color.BLACK, 80, 0, ja.getHeight() / 2) > 0);
        // a string after the hanging mark starts on the next line
        int oneLine = render(0x11, 80, run("\u3042\u3044\u3046\u3048\u3002", attr(20, Color.BLACK))).getHeight();
        assertTrue(render(0x11, 80, run("\u3042\u3044\u3046\u3048\u3002", attr(20, Color.BLACK)), run("\u304b", attr(20, Color.BLACK))).getHeight() > oneLine);

        // each trailing newline moves the next string one line down
        int second = render(0x11, 0, run("Hi\n", attr(20, Color.BLACK)), run("x", attr(20, Color.BLACK))).getHeight();
        assertTrue(render(0x11, 0, run("Hi\n\n", attr(20, Color.BLACK)), run("x", attr(20, Color.BLACK))).getHeight() > second);

        // two runs sharing one style: the shadow (8 px below) still fits in the bitmap
        StringAttributeInfo shared = attr(30, Color.RED);
        shared.hasShadow = true;
        shared.shadowBlur = 1;
        shared.shadowOffset = new PointF(0, -8);
        shared.shadowColor = Color.GREEN;
        Bitmap two = render(0x11, 0, run("H", shared), run("g", shared));
        assertTrue(count(two, Color.GREEN, 0, 0, two.getHeight()) > 0);
        assertEquals(0, count(two, Color.GREEN, 0, two.getHeight() - 1, two.getHeight()));
    }

    /** A label narrower than one glyph: rendered on a thread of its own, so a hang fails the test. */
    @Test
    public void glyphsWiderThanTheLabelTakeALineEach() throws Exception {
        FutureTask<Bitmap> narrow = new FutureTask<>(() -> render(0x11, 5, run("WW", attr(30, Color.BLACK))));
        Thread thread = new Thread(narrow);
        thread.setDaemon(true);
        thread.start();
        Bitmap two = narrow.get(30, TimeUnit.SECONDS);
        assertTrue(two.getHeight() > render(0x11, 5, run("W", attr(30, Color.BLACK))).getHeight());
        assertTrue(count(two, Color.BLACK, 0, 0, two.getHeight()) > 0);
    }
}
