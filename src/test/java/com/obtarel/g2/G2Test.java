package com.obtarel.g2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import jp.appAdForce.android.AdManager;
import jp.obtarel.sakasho.core.SakashoSystem;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import testsupport.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class G2Test {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream stdout;
    private ActivityController<G2> controller;

    @Before
    public void setUp() {
        stdout = System.out;
        System.setOut(new PrintStream(printed, true));
        NativeGame.start();
        AdManager.CALLS.clear();
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
        stdout.print(printed);
    }

    private G2 startG2(Intent intent) {
        controller = Robolectric.buildActivity(G2.class, intent).setup();
        return controller.get();
    }

    private String printed() {
        return printed.toString();
    }

    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not done within 10 s");
            }
            Thread.yield();
        }
    }

    private static boolean logged(String tag, String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(part)) {
                return true;
            }
        }
        return false;
    }

    private static boolean sakashoResumed() throws Exception {
        java.lang.reflect.Field resumed = SakashoSystem.class.getDeclaredField("resumed");
        resumed.setAccessible(true);
        return resumed.getBoolean(null);
    }

    @Test
    public void startShowsTheGlViewResumesSakashoAndDeliversNewIntents() throws Exception {
        G2 g2 = startG2(null);

        assertSame(g2, Cocos2dxActivity.getContext());
        assertSame(g2, G2.getActivity());
        ViewGroup content = g2.findViewById(android.R.id.content);
        ViewGroup frame = (ViewGroup) content.getChildAt(0);
        assertTrue(frame.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertTrue(sakashoResumed());
        until(() -> logged(AdIdHelper.TAG, "Did not cache advertising id"));
        assertFalse(AdIdHelper.isIDFACached());

        Intent again = new Intent(g2, G2.class);
        controller.newIntent(again);
        assertSame(again, g2.getIntent());

        controller.pause();
        assertFalse(sakashoResumed());
        controller.stop().destroy();
    }
}
