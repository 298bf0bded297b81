/*
 * Drives PlatformPaymentApi against TestPlayStore, a store with registered SKUs and paid or owned
 * flags, and against the game server's PlayBillingRoutes. setUp resets both sides and registers
 * the same catalogue on each; prices go to the store in micros and to the server as its own
 * figures. The await helper runs the main looper and builds SakashoIabPurchasingActivityV2 for
 * each intent the flow starts, which is how a purchase moves on in Robolectric. Answers keeps each
 * JSON body in the order it arrived, so tests can check both the first answer and how many
 * arrived. Restore is called from a separate thread, as the native game does.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.TestPlayStore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.obtarel.sakasho.app.SakashoIabPurchasingActivityV2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.GameServer;
import stubs.server.PlayBillingRoutes;
import testsupport.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class PlayBillingTest {
    /**
     * Every server route these tests inspect hangs under this prefix.
     */
    private static final String BASE = "/v1/platform_payment/google";
    private Activity game;
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        game = NativeGame.start();
        server = NativeGame.server();
        // Resetting here closes any store connection, so the connection count checked in
        // theConnectionIsSetUpOnceAndEndedByReset starts from zero.
        PlatformPaymentApi.reset();
        TestPlayStore.clear();
        // Store prices are in micros: 1990000 micros is 1.99 USD, which later shows up as
        // formatted_price "$1.99" and price 199.
        TestPlayStore.register("gem100", "inapp", 1990000, "USD", "100 gems");
        TestPlayStore.register("vip1", "subs", 4990000, "USD", "VIP");
        TestPlayStore.register("vip2", "subs", 9990000, "USD", "VIP gold");
        PlayBillingRoutes.clear();
        PlayBillingRoutes.product("gem100", 120, "gem", 100);
        // gem500 is known only to the server, with no store SKU, so the product list must drop it:
        // four server entries yield three products.
        PlayBillingRoutes.product("gem500", 500, "gem", 500);
        PlayBillingRoutes.subscription("vip1", 500);
        PlayBillingRoutes.subscription("vip2", 1000);
    }

    @Test
    public void productListMergesStoreDetailsAndDropsSkusTheStoreLacks() throws Exception {
        Answers answers = new Answers();
        // With a null argument, verifyPurchase answers the merged platform_products list instead
        // of checking a purchase.
        PlatformPaymentApi.verifyPurchase(null, answers);
        JSONArray products = await(answers).getJSONArray("platform_products");

        assertEquals(3, products.length());
        JSONObject gem = products.getJSONObject(0);
        assertEquals("gem100", gem.getJSONObject("platform_product_sku").getString("platform_sku"));
        // The asserted price 199 matches the store's 1990000 micros, not the 120 given to the
        // server route.
        assertEquals(199, gem.getInt("price"));
        assertEquals("100 gems", gem.getString("description"));
        assertEquals("$1.99", gem.getString("formatted_price"));
        assertEquals("USD", gem.getString("currency_code"));
        assertEquals(1990000, gem.getLong("price_amount_micros"));
        assertEquals("vip1", products.getJSONObject(1).getJSONObject("platform_product_sku").getString("platform_sku"));
    }

    @Test
    public void anUnpaidPurchaseIsCancelledAndNothingIsPosted() throws Exception {
        Answers answers = new Answers();
        // gem100 is never marked paid, so the store cancels the flow and nothing reaches
        // /inventories.
        PlatformPaymentApi.purchaseSku("gem100", answers);

        assertEquals("PURCHASE_CANCELED", await(answers).getString("error_code"));
        assertNull(server.last(BASE + "/inventories"));
    }

    @Test
    public void aPaidPurchaseIsPostedConsumedAndAnswered() throws Exception {
        TestPlayStore.setPaid("gem100");
        Answers answers = new Answers();
        PlatformPaymentApi.purchaseSku("gem100", answers);
        JSONObject answer = await(answers);

        JSONObject posted = (JSONObject) server.last(BASE + "/inventories").json();
        // The receipt is a JSON string in its own right, so it is parsed again to read productId.
        assertEquals("gem100", new JSONObject(posted.getString("receipt")).getString("productId"));
        assertFalse(posted.getString("signature").isEmpty());
        assertEquals(1990000, posted.getLong("price_amount_micros"));
        assertEquals("USD", posted.getString("price_currency_code"));
        assertEquals(100, answer.getJSONArray("balances").getJSONObject(0).getInt("balance"));
        assertFalse(answer.getBoolean("exist_uncompleted_transactions"));
        // The consumable has been consumed, so the store no longer lists it as owned; size 1 shows
        // that the flow answered exactly once.
        assertFalse(TestPlayStore.owns("gem100"));
        assertEquals(1, answers.all.size());
    }

    @Test
    public void aSecondPurchaseWhileOneRunsIsRefusedAndTheFirstKeepsItsClaim() throws Exception {
        Answers first = new Answers();
        PlatformPaymentApi.purchaseSku("gem100", first);
        // The first flow's activity is taken but not built yet, so that flow stays in progress
        // while the second call runs.
        Intent purchasing = awaitStartedActivity();

        Answers second = new Answers();
        PlatformPaymentApi.purchaseSku("gem100", second);
        // flowEnds is false because the first flow is still running; waiting for it to end would
        // only hit the 15 s timeout.
        assertEquals("PURCHASE_IN_PROGRESS", await(second, false).getString("error_code"));
        // The refusal must not clear the flow that is already running.
        assertNotNull(PurchaseFlow2.getInstance());

        // Building the held activity now lets the first flow finish; it was never paid, so it ends
        // as cancelled.
        Robolectric.buildActivity(SakashoIabPurchasingActivityV2.class, purchasing).setup();
        assertEquals("PURCHASE_CANCELED", await(first).getString("error_code"));
    }

    @Test
    public void anOwnedItemIsNotBoughtAgain() throws Exception {
        // The item is owned and also paid, so the refusal comes from ownership and not from a
        // failed payment.
        TestPlayStore.own("gem100");
        TestPlayStore.setPaid("gem100");
        Answers answers = new Answers();
        PlatformPaymentApi.purchaseSku("gem100", answers);

        assertEquals("ITEM_ALREADY_OWNED", await(answers).getString("error_code"));
        assertNull(server.last(BASE + "/inventories"));
    }

    @Test
    public void aSubscriptionUpgradeAsksTheTierAndReplacesTheOldOneWithProration() throws Exception {
        TestPlayStore.setPaid("vip1");
        TestPlayStore.setPaid("vip2");
        Answers bought = new Answers();
        PlatformPaymentApi.purchaseSku("vip1", bought);
        // vip1 has to be fully bought first, so that vip2 is an upgrade from an owned
        // subscription.
        await(bought);
        Answers upgraded = new Answers();
        PlatformPaymentApi.purchaseSku("vip2", upgraded);
        JSONObject answer = await(upgraded);

        // Before buying, the flow asks the server about the tier and passes the target SKU as
        // sku_to_buy.
        assertEquals("vip2", server.last(BASE + "/subscription_tier").param("sku_to_buy"));
        assertEquals("vip1", TestPlayStore.lastOldSku());
        // The store records the old SKU and the proration mode given with the replacement; the
        // replacement must use mode 2.
        assertEquals(2, TestPlayStore.lastProrationMode());
        assertEquals("vip2", answer.getJSONArray("inventories").getJSONObject(0).getString("platform_sku"));
        assertTrue(TestPlayStore.owns("vip2"));
        assertFalse(TestPlayStore.owns("vip1"));
    }

    @Test
    public void restorePostsAndConsumesOwnedPurchases() throws Exception {
        TestPlayStore.own("gem100");
        JSONObject answer = restore();

        assertEquals(100, answer.getJSONArray("balances").getJSONObject(0).getInt("balance"));
        JSONObject recovered = answer.getJSONArray("recovered_inventories").getJSONObject(0);
        assertFalse(recovered.getBoolean("already_given_inventory"));
        assertEquals("gem100", recovered.getJSONArray("inventories").getJSONObject(0).getString("platform_sku"));
        assertFalse(answer.getBoolean("exist_uncompleted_transactions"));
        assertFalse(TestPlayStore.owns("gem100"));
    }

    @Test
    public void restoreConsumesAPurchaseWhoseReceiptWasAlreadyUsed() throws Exception {
        TestPlayStore.own("gem100");
        // The next post to /inventories fails with 409 RECEIPT_ALREADY_USED; the purchase is still
        // consumed, but it is not reported as recovered.
        server.failNext(BASE + "/inventories", 409, "RECEIPT_ALREADY_USED", "used");
        JSONObject answer = restore();

        assertEquals(0, answer.getJSONArray("recovered_inventories").length());
        assertFalse(answer.getBoolean("exist_uncompleted_transactions"));
        assertFalse(TestPlayStore.owns("gem100"));
    }

    @Test
    public void restoreWithNothingPaidRecoversNothing() throws Exception {
        JSONObject answer = restore();

        assertEquals(0, answer.getJSONArray("recovered_inventories").length());
        // Nothing was owned, so no balances key is added and no receipt is posted.
        assertFalse(answer.has("balances"));
        assertNull(server.last(BASE + "/inventories"));
    }

    @Test
    public void subscriptionStatusIsAskedAndAnswered() throws Exception {
        Answers answers = new Answers();
        PlatformPaymentApi.fetchSubscriptionStatus(answers);
        JSONObject answer = await(answers);

        assertEquals("POST", server.last(BASE + "/subscription_statuses").method);
        assertEquals(0, answer.getJSONArray("subscription_statuses").length());
    }

    @Test
    public void theConnectionIsSetUpOnceAndEndedByReset() throws Exception {
        Answers one = new Answers();
        PlatformPaymentApi.verifyPurchase(null, one);
        await(one);
        Answers two = new Answers();
        PlatformPaymentApi.verifyPurchase(null, two);
        await(two);
        // Two calls start only one connection, so the connection is kept open between calls.
        assertEquals(1, TestPlayStore.connectionsStarted());

        PlatformPaymentApi.reset();
        assertEquals(0, TestPlayStore.connectionsOpen());
    }

    /** Restore as the native game calls it: from its own thread. */
    private JSONObject restore() {
        Answers answers = new Answers();
        // The restore call runs off the main thread, while the test thread stays in await to run
        // main-looper work.
        new Thread(() -> PlatformPaymentApi.restorePurchases(answers)).start();
        return await(answers);
    }

    private JSONObject await(Answers answers) {
        return await(answers, true);
    }

    /**
     * Runs main-thread work and starts the activities asked for, until the first answer has come
     * (and, with flowEnds, no purchase flow runs); answers the first answer.
     */
    private JSONObject await(Answers answers, boolean flowEnds) {
        // A 15 s deadline bounds the loop; the assertTrue inside it fails the test once that time
        // is past.
        long end = System.currentTimeMillis() + 15000;
        // && binds tighter than ||, so the loop keeps going while there is no answer, or while
        // flowEnds is set and a flow instance still exists.
        while (answers.all.isEmpty() || flowEnds && PurchaseFlow2.getInstance() != null) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(game).getNextStartedActivity();
            if (started != null) {
                // Robolectric records the intent but does not start the activity, so the loop
                // builds it here and the flow can go on.
                Robolectric.buildActivity(SakashoIabPurchasingActivityV2.class, started).setup();
            }
            assertTrue("no answer in time", System.currentTimeMillis() < end);
            // Yielding gives the restore thread a chance to run between idles.
            Thread.yield();
        }
        // Only the first answer is returned; tests that care about duplicates read all directly.
        return answers.all.get(0);
    }

    private Intent awaitStartedActivity() {
        long end = System.currentTimeMillis() + 15000;
        Intent started;
        // The intent is returned without building its activity, so the caller decides when the
        // flow may go on.
        while ((started = shadowOf(game).getNextStartedActivity()) == null) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("no activity started in time", System.currentTimeMillis() < end);
        }
        return started;
    }

    /** Every answer in order (an error's body holds its error_code). */
    static final class Answers implements ResponseCallback {
        /**
         * Copy-on-write, since callbacks may add answers from another thread while await reads the
         * list.
         */
        final List<JSONObject> all = new CopyOnWriteArrayList<>();

        @Override
        public void onResponse(int status, HttpHeader[] headers, byte[] body) {
            add(body);
        }

        @Override
        public void onResponse(int status, String message, byte[] body) {
            add(body);
        }

        @Override
        public int getResponseCode() {
            return 0;
        }

        private void add(byte[] body) {
            try {
                // Every body is expected to be JSON; anything else fails the test through the
                // AssertionError.
                all.add(new JSONObject(ByteUtils.toUtf8String(body)));
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
    }
}
