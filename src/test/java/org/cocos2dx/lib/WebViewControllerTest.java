/*
 * Drives WebViewController over a game view placed first in a FrameLayout, so a shown page is the
 * parent's second child. The native library is loaded and standard output is captured, so each
 * native callback the controller makes is counted by the line the library prints. The tests cover
 * a page with a text header, one with an image-button footer that closes on Back, and one placed
 * in a rectangle. They check the child views, the buttons' state, the web view's recorded loads
 * and history calls, and the renderer's key-down flag.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Plays the native game driving the in-game web view; the stand-in libG2CppLib prints what it is told. */
@RunWith(RobolectricTestRunner.class)
public class WebViewControllerTest {
    /**
     * The shadow web view only records loaded URLs, so this address is compared, never fetched.
     */
    private static final String URL = "https://127.0.0.1/notice";
    /**
     * Kept so tearDown can restore it.
     */
    private final PrintStream stdout = System.out;
    /**
     * Receives everything printed during a test; times counts native callback lines in it.
     */
    private final ByteArrayOutputStream told = new ByteArrayOutputStream();
    private Activity activity;
    private FrameLayout parent;
    private Cocos2dxGLSurfaceView glView;
    private WebViewController controller;

    @Before
    public void setUp() {
        // Loaded before the controller is built, so the native methods its callbacks call have an
        // implementation.
        System.loadLibrary("G2CppLib");
        // Autoflush puts each printed line into told at once, before the next assertion reads it.
        System.setOut(new PrintStream(told, true));
        activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        parent = new FrameLayout(activity);
        glView = new Cocos2dxGLSurfaceView(activity);
        parent.addView(glView);
        activity.setContentView(parent);
        controller = new WebViewController(activity, parent, glView);
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts occurrences of line: Pattern.quote makes brackets and parentheses literal, and limit
     * -1 keeps trailing empty pieces so a match at the very end still counts; for example
     * splitting "aXbX" on "X" gives three pieces, so 2.
     */
    private int times(String line) {
        return told.toString().split(java.util.regex.Pattern.quote(line), -1).length - 1;
    }

    /**
     * A layout page holds its WebView under R.id.webView, while a page shown in a rectangle is the
     * WebView itself.
     */
    private WebView webView() {
        View view = parent.getChildAt(1);
        return view instanceof WebView ? (WebView) view : (WebView) view.findViewById(R.id.webView);
    }

    /**
     * Sends a Back key-up to the game view; true means the view consumed it.
     */
    private boolean backKeyOnGame() {
        return glView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void headerLinksErrorsHistoryVisibilityAndClose() {
        assertTrue(controller.showWebView(URL, "News", true, "Back", "", true, "Reload", "", "Close", ""));
        // While a header page is open the renderer's key-down flag is off.
        assertFalse(Cocos2dxRenderer.sKeyDownEnable);
        idle();
        // A second show while a page is open returns false and leaves the first page, whose title
        // stays News.
        assertFalse(controller.showWebView(URL, "again", false, "", "", false, "", "", "x", ""));
        View view = parent.getChildAt(1);
        assertEquals("News", ((TextView) view.findViewById(R.id.titleText)).getText().toString());
        ViewGroup header = view.findViewById(R.id.WebViewHeader);
        // Four header children with a text close button, so no close image button exists.
        assertEquals(4, header.getChildCount());
        assertNull(view.findViewById(R.id.closeImgButton));
        WebView web = webView();
        ShadowWebView shadow = shadowOf(web);
        assertEquals(URL, shadow.getLastLoadedUrl());

        WebViewClient client = shadow.getWebViewClient();
        // the stand-in permits the link: the web view loads it
        assertFalse(client.shouldOverrideUrlLoading(web, "https://127.0.0.1/next"));
        assertEquals(1, times("[libG2CppLib] nativeCallLinkClickCallback(https, https://127.0.0.1/next)"));
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", URL);
        // ERROR_HOST_LOOKUP is -2 and reaches the native error callback unchanged.
        assertEquals(1, times("[libG2CppLib] nativeCallErrorCallback(-2)"));

        Button back = view.findViewById(R.id.backButton);
        assertFalse(controller.canGoBack());
        // Each finished page sets the back button's enabled state from the web view's history.
        client.onPageFinished(web, URL);
        assertFalse(back.isEnabled());
        shadow.setCanGoBack(true);
        client.onPageFinished(web, URL);
        assertTrue(back.isEnabled());
        assertTrue(controller.canGoBack());
        controller.goBack();
        controller.reload();
        idle();
        view.findViewById(R.id.reloadButton).performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        // Two reloads: one through the controller and one from the header's reload button.
        assertEquals(2, shadow.getReloadInvocations());

        controller.setVisible(false);
        idle();
        // Hiding detaches the page view; showing it again reattaches the same instance at index 1.
        assertEquals(1, parent.getChildCount());
        controller.setVisible(true);
        idle();
        assertEquals(view, parent.getChildAt(1));
        // Back goes to the page while it has history
        assertFalse(backKeyOnGame());

        controller.closeWebView();
        // Closing detaches the page without idling, sends the native close callback once and turns
        // the key-down flag back on; afterwards Back is no longer consumed by the game view.
        assertEquals(1, parent.getChildCount());
        assertEquals(1, times("[libG2CppLib] nativeCallCloseCallback()"));
        assertTrue(Cocos2dxRenderer.sKeyDownEnable);
        assertFalse(backKeyOnGame());
        assertFalse(controller.canGoBack());
    }

    @Test
    public void footerWithImageButtonsClosesOnBack() {
        // Resolved against the working directory, so the test must run from the module root.
        String image = new File("src/main/res/drawable/icon.png").getAbsolutePath();
        assertTrue(controller.showWebViewWithFooter(URL, true, "", image, false, "", "", "", image));
        idle();
        View view = parent.getChildAt(1);
        // The footer is found under the same id as the header.
        ViewGroup footer = view.findViewById(R.id.WebViewHeader);
        assertEquals(2, footer.getChildCount());
        ImageButton back = view.findViewById(R.id.backImgButton);
        assertTrue(back.getBackground() instanceof BitmapDrawable);
        assertTrue(view.findViewById(R.id.closeImgButton).getBackground() instanceof BitmapDrawable);
        assertNull(view.findViewById(R.id.reloadButton));
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), URL);
        assertFalse(back.isEnabled());
        // A disabled image back button is drawn at half opacity.
        assertEquals(0.5f, back.getAlpha(), 0f);

        // no history: Back on the game's view closes the page and tells the game once
        assertTrue(backKeyOnGame());
        assertEquals(1, parent.getChildCount());
        assertEquals(1, times("[libG2CppLib] nativeCallCloseCallback()"));
        assertTrue(Cocos2dxRenderer.sKeyDownEnable);
    }

    @Test
    public void inRectKeepsItsPlace() {
        // Set on beforehand so the check below shows that a rectangle page leaves it on.
        Cocos2dxRenderer.setKeyDownEnable(true);
        assertTrue(controller.showWebViewInRect(URL, 20, 100, 600, 400));
        idle();
        assertTrue(Cocos2dxRenderer.sKeyDownEnable);
        controller.setVisible(false);
        idle();
        controller.setVisible(true);
        idle();
        WebView web = (WebView) parent.getChildAt(1);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        // The rectangle 20, 100, 600, 400 becomes left margin, top margin, width and height, kept
        // through the hide and show above.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) web.getLayoutParams();
        assertEquals(600, params.width);
        assertEquals(400, params.height);
        assertEquals(20, params.leftMargin);
        assertEquals(100, params.topMargin);
        controller.closeWebView();
        assertEquals(1, parent.getChildCount());
        assertEquals(1, times("[libG2CppLib] nativeCallCloseCallback()"));

        // a layout page opened next comes back over the whole parent, not in the old rectangle
        assertTrue(controller.showWebView(URL, "News", false, "", "", false, "", "", "Close", ""));
        idle();
        controller.setVisible(false);
        idle();
        controller.setVisible(true);
        idle();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, parent.getChildAt(1).getLayoutParams().width);
    }
}
