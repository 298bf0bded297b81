/*
 * Plays the native game's side for tests. start loads the sakasho native library, resets the
 * shared GameServer and builds an activity through its whole setup. It then initialises
 * SakashoRequest and SakashoEndpoints against that server's URL and certificate. until and await
 * pump the main looper with short real sleeps so replies posted from background threads are
 * delivered, failing after 10 s. Reply records whichever ResponseCallback overload fires and
 * offers the body as text, JSON or a header lookup.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import stubs.server.GameServer;
import unnamed.ByteUtils;
import unnamed.DeviceInfoJson;
import unnamed.HttpHeader;
import unnamed.ResponseCallback;
import unnamed.SakashoEndpoints;

/**
 * Plays the native game's part for tests: loads the native stand-ins, starts the engine activity,
 * initialises Sakasho against the stand-in server, and waits for replies.
 */
public final class NativeGame {
    public static final String GAME_ID = "g2-test";
    /** The password HttpClientFactory opens the key store with. */
    public static final String KEY_STORE_PASSWORD = "KEYSTORE_PASSWORD";

    private NativeGame() {
    }

    public static GameServer server() {
        return GameServer.shared();
    }

    /** The engine activity, Sakasho initialised against a reset stand-in server. */
    public static Activity start() {
        return start(Cocos2dxActivity.class);
    }

    /**
     * Order matters: the server is reset before the activity exists, and request setup is given
     * the built activity and the device info read from it.
     */
    public static <T extends Activity> T start(Class<T> activityClass) {
        System.loadLibrary("sakasho");
        GameServer server = server();
        server.reset();
        T activity = Robolectric.buildActivity(activityClass).setup().get();
        JSONObject deviceData = DeviceInfoJson.buildDeviceInfo(activity);
        // Requests go to the reset server's base URL, trusting its certificate through a key store
        // protected by KEY_STORE_PASSWORD.
        SakashoRequest.initialize2(activity, GAME_ID, "G2-test/1.0", deviceData, server.baseUrl(),
                server.certificateBks(KEY_STORE_PASSWORD));
        SakashoEndpoints.initialize(activity);
        return activity;
    }

    /** Runs main-thread work until the reply has arrived (10 s at most). */
    public static Reply await(Reply reply) {
        // The latch reaches zero once either onResponse overload has run finish.
        until(() -> reply.done.getCount() == 0);
        return reply;
    }

    /** Runs main-thread work until done holds (10 s at most). */
    public static void until(BooleanSupplier done) {
        // The deadline is checked after each idle, so a reply that never comes fails with
        // AssertionError instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not done within 10 s");
            }
            try {
                // The short real sleep gives background threads time to post their replies between
                // idles.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // An interrupt also fails the test.
                throw new AssertionError(e);
            }
        }
    }

    /** A ResponseCallback that keeps what it was given. */
    public static final class Reply implements ResponseCallback {
        /**
         * Count one: the first reply releases waiters and any later one leaves it at zero.
         */
        public final CountDownLatch done = new CountDownLatch(1);
        /**
         * Volatile because a callback thread writes these fields and the test thread reads them.
         */
        public volatile int status;
        public volatile HttpHeader[] headers;
        public volatile String message;
        public volatile byte[] body;
        public volatile boolean onMainThread;
        public volatile boolean error;

        @Override
        public void onResponse(int status, HttpHeader[] headers, byte[] body) {
            this.status = status;
            this.headers = headers;
            this.body = body;
            finish();
        }

        /**
         * The error overload sets message and error but no headers.
         */
        @Override
        public void onResponse(int status, String message, byte[] body) {
            this.status = status;
            this.message = message;
            this.body = body;
            this.error = true;
            finish();
        }

        @Override
        public int getResponseCode() {
            return 0;
        }

        private void finish() {
            // Tells tests whether the reply was delivered on the main thread.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            done.countDown();
        }

        public String text() {
            return ByteUtils.toUtf8String(body);
        }

        public JSONObject json() {
            try {
                return new JSONObject(text());
            } catch (JSONException e) {
                throw new AssertionError("not JSON: " + text(), e);
            }
        }

        /**
         * First header with exactly this name, case-sensitive; null when none matches or when no
         * headers were given, as on an error reply.
         */
        public String header(String name) {
            if (headers != null) {
                for (HttpHeader h : headers) {
                    if (name.equals(h.name)) {
                        return h.value;
                    }
                }
            }
            return null;
        }
    }
}
