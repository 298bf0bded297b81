package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.obtarel.g2.G2;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import testsupport.NativeGame;
import unnamed.AdEventsTest;

/**
 * The README's start command: runs the stand-in server, starts G2 under Robolectric and plays the
 * native game's part; prints the app's log and the native stand-ins' lines. An argument is a URI
 * delivered to the running G2 as a VIEW intent.
 */
@RunWith(RobolectricTestRunner.class)
public class G2Start {

    public static void main(String[] args) {
        if (args.length > 0 && !args[0].isEmpty()) {
            System.setProperty("g2.uri", args[0]);
        }
        Result result = JUnitCore.runClasses(G2Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs the main thread's work for a while (replies, posted flows). */
    private static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        System.out.println("== stand-in server and Sakasho (the native game's part)");
        NativeGame.start();
        AdEventsTest.pointAdSdkAtStandIn(NativeGame.server());
        System.out.println("== G2: create, start, resume");
        ActivityController<G2> g2 = Robolectric.buildActivity(G2.class).setup();
        System.out.println("== the native game: G2.sendLaunchEvent(1001)");
        G2.sendLaunchEvent(1001);
        runFor(1000);
        String uri = System.getProperty("g2.uri");
        if (uri != null) {
            System.out.println("== the browser opens VIEW " + uri + " (G2 in the background)");
            g2.pause().stop().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).restart().resume();
            runFor(2000);
        }
        System.out.println("== G2: pause, stop, destroy");
        g2.pause().stop().destroy();
        System.out.println("== stand-in server received " + NativeGame.server().requests().size() + " requests");
    }
}
