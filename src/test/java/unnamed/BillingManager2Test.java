/*
 * Drives the billing entry points the way the native game calls them, through the recording game
 * server and the in-process store service that setUp installs fresh for each test. Every call
 * hands in a Reply, and NativeGame.await blocks until the asynchronous answer lands, so assertions
 * read the finished status and JSON. Store purchases need a purchasing activity: the test calls
 * purchaseCurrency, builds the activity that the call started, then lets the store answer the buy.
 * The tests check more than the answer. They also check what reached the server, what the store
 * consumed or still owns, and the local transaction journal read back through
 * PaymentClient.loadTransactions.
 */
package unnamed;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import java.security.KeyPairGenerator;

import java.util.Collections;

import jp.obtarel.sakasho.app.SakashoIabPurchasingActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.GameServer;
import stubs.server.PlayStoreService;
import testsupport.NativeGame;
import testsupport.NativeGame.Reply;

/** The in-app billing v3 stack as the native game calls it, against the stand-in store and server. */
@RunWith(RobolectricTestRunner.class)
public class BillingManager2Test {
    /**
     * Both fields are replaced in setUp before each test, so recorded requests and owned or
     * consumed items never leak between tests.
     */
    private GameServer server;
    private PlayStoreService store;

    @Before
    public void setUp() throws Exception {
        // The native side has to be started before its server can be fetched on the next line.
        NativeGame.start();
        server = NativeGame.server();
        store = PlayStoreService.install();
        // Prices are in micros: 120000000 micros divided by 1,000,000 is the 120 JPY that the
        // product test expects.
        store.sku("sku_1", "Gem pack", "100 gems", 120000000L, "JPY");
        store.sku("sku_12", "Big gem pack", "1000 gems", 1200000000L, "JPY");
        // Billing is set up with the store's own key, so purchases the store signs pass
        // verification; the other-key test swaps this key to make them fail.
        startBilling(store.publicKey());
    }

    /**
     * Reused by restart and the other-key test. init must run before the key arrives, and the key
     * is delivered as the JSON result a server call would hand the listener.
     */
    private static void startBilling(String publicKey) throws Exception {
        BillingManager2.init(RuntimeEnvironment.getApplication());
        BillingManager2.createPublicKeyListener()
                .onJsonResult(new JSONObject().put("android_game_base64_encoded_public_key", publicKey));
    }

    @Test
    public void setupBindsTheStoreAndDisposeUnbindsIt() {
        Reply reply = NativeGame.await(setupBilling());
        assertEquals(200, reply.status);
        assertFalse(reply.error);
        // After a successful setup, dispose must release exactly the one service connection that
        // setup bound.
        BillingManager2.dispose();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void setupWithoutAStoreAnswersBillingSetupFailed() {
        // Removing the resolve info for the billing bind intent leaves nothing to bind to, so
        // setup has to report failure instead of waiting.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeResolveInfosForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                "com.android.vending");
        Reply reply = NativeGame.await(setupBilling());
        assertEquals("BILLING_SETUP_FAILED", reply.json().optString("error_code"));
    }

    @Test
    public void storeProductsCarryTheStoreTextAndPriceAndUnknownOnesAreDropped() throws Exception {
        Reply reply = new Reply();
        // Two SKUs are registered with the store, but the answer must hold a single product, the
        // one for product id 1.
        BillingManager2.getProducts(2, null, 1, null, 1, 2, reply);
        JSONArray products = NativeGame.await(reply).json().getJSONArray("products");

        // The products request must carry currency_id "3".
        assertEquals("3", server.last("/v2/payment/products").param("currency_id"));
        assertEquals(1, products.length());
        JSONObject product = products.getJSONObject(0);
        assertEquals(1, product.getInt("product_id"));
        assertEquals("Gem pack", product.getString("name"));
        assertEquals("100 gems", product.getString("description"));
        // The integer price comes from the micros: 120000000 / 1,000,000 = 120, formatted with the
        // currency code as "JPY 120".
        assertEquals(120, product.getInt("price"));
        assertEquals("JPY 120", product.getString("formatted_price"));
        assertEquals("JPY", product.getString("currency_code"));
        assertEquals(120000000L, product.getLong("price_amount_micros"));
    }

    @Test
    public void anUnpaidBuyIsCanceledAndTheServerTransactionCanceled() throws Exception {
        Reply reply = new Reply();
        // sku_12 was never marked paid, so when answerBuy replies, the store reports no payment.
        BillingManager2.purchaseCurrency(12, 1, 2, reply);
        Activity purchasing = purchasingActivity();
        // The journal entry is read before the buy is answered, because a cancel removes it, as
        // the later isEmpty check shows.
        String transactionId = PaymentClient.loadTransactions().get(0).transactionId;
        store.answerBuy(purchasing);
        NativeGame.await(reply);

        assertEquals("PURCHASE_CANCELED", reply.json().getString("error_code"));
        // The opening POST prices the buy from the SKU: 1200000000 micros / 1,000,000 = 1200.
        JSONObject posted = (JSONObject) server.requests().stream()
                .filter(r -> r.path.equals("/v2/payment/transaction")).findFirst().get().json();
        assertEquals(1200, posted.getInt("price"));
        assertEquals("JPY", posted.getString("currency_code"));
        // The cancel goes to the transaction's own path as a PUT whose action is 0.
        GameServer.Recorded update = server.last("/v2/payment/transaction/" + transactionId);
        assertEquals("PUT", update.method);
        assertEquals(0, ((JSONObject) update.json()).getInt("action"));
        assertTrue(PaymentClient.loadTransactions().isEmpty());
        assertFalse(store.owns("sku_12"));
        // The purchasing activity has to finish itself after the cancel.
        assertTrue(purchasing.isFinishing());
    }

    @Test
    public void aPaidBuyClosesTheTransactionConsumesTheItemAndCounts() throws Exception {
        // sku_13 is not among the setUp SKUs, so it is added here and marked paid before the buy
        // starts.
        store.sku("sku_13", "Gem crate", "1300 gems", 1300000000L, "JPY");
        store.pay("sku_13");
        Reply reply = new Reply();
        BillingManager2.purchaseCurrency(13, 1, 2, reply);
        store.answerBuy(purchasingActivity());
        NativeGame.await(reply);

        assertEquals(200, reply.status);
        assertEquals("closed", reply.json().getString("status"));
        JSONObject iab = ((JSONObject) server.last("/v2/payment/transaction/").json()).getJSONObject("iab");
        // The developer payload in the receipt chains product id, transaction id, price, micros
        // and currency: "13:<id>:1300:1300000000:JPY".
        assertTrue(iab.getString("receipt").contains("\"developerPayload\":\"13:" + reply.json().getString("transaction_id")
                + ":1300:1300000000:JPY\""));
        // Closing must consume the item exactly once, leaving no open journal entry.
        assertEquals(Collections.singletonList("sku_13"), store.consumed());
        assertTrue(PaymentClient.loadTransactions().isEmpty());

        Reply quantities = new Reply();
        BillingManager2.getBoughtQuantities(new int[] {13}, quantities);
        // The finished buy counts: product 13 now reports a bought quantity of 1.
        assertEquals(1, NativeGame.await(quantities).json().getJSONArray("bought_quantities").getJSONObject(0).getInt("bought_quantity"));
    }

    @Test
    public void aPurchaseSignedWithAnotherKeyIsRefusedAndTheTransactionStaysOpen() throws Exception {
        KeyPairGenerator otherKeys = KeyPairGenerator.getInstance("RSA");
        otherKeys.initialize(1024);
        // Calling startBilling again swaps in a fresh 1024-bit RSA public key, so the store's
        // signatures no longer verify.
        startBilling(Base64.encodeToString(otherKeys.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP));
        store.pay("sku_12");
        Reply reply = new Reply();
        BillingManager2.purchaseCurrency(12, 1, 2, reply);
        store.answerBuy(purchasingActivity());
        NativeGame.await(reply);

        assertEquals("IAB_FAILURE", reply.json().getString("error_code"));
        // A failed signature check must stop before any closing request, so none is recorded.
        assertTrue(server.last("/v2/payment/transaction/") == null);
        // The transaction stays journaled and the item unconsumed, which leaves it for later
        // recovery.
        assertEquals(1, PaymentClient.loadTransactions().size());
        assertTrue(store.consumed().isEmpty());
    }

    @Test
    public void aSecondPurchaseWhileOneRunsAnswersPurchaseInProgress() throws Exception {
        // The first buy is never answered; its activity is only created, so the flow stays busy.
        BillingManager2.purchaseCurrency(12, 1, 2, new Reply());
        purchasingActivity();
        Reply second = new Reply();
        BillingManager2.purchaseCurrency(1, 1, 2, second);
        assertEquals("PURCHASE_IN_PROGRESS", NativeGame.await(second).json().getString("error_code"));
    }

    @Test
    public void aVirtualCurrencyPurchasePostsToTheServer() throws Exception {
        Reply reply = new Reply();
        // With 100 as the third argument, the call posts to the virtual-currency endpoint instead
        // of opening a store buy, and the body echoes product, quantity and currency id.
        BillingManager2.purchaseCurrency(5, 2, 100, reply);
        NativeGame.await(reply);
        GameServer.Recorded posted = server.last("/v2/virtual_currency");
        assertEquals("POST", posted.method);
        JSONObject body = (JSONObject) posted.json();
        assertEquals(5, body.getInt("product_id"));
        assertEquals(2, body.getInt("quantity"));
        assertEquals(100, body.getInt("client_virtual_currency_id"));
    }

    @Test
    public void lotBoxesBalancesAndPayments() throws Exception {
        Reply master = new Reply();
        BillingManager2.getBoxMaster(5, 2, master);
        assertEquals(2, NativeGame.await(master).json().getInt("round"));
        Reply upgraded = new Reply();
        // Upgrading the player box is expected to go out as a PUT.
        BillingManager2.upgradePlayerBox(5, upgraded);
        assertEquals(2, NativeGame.await(upgraded).json().getInt("round"));
        assertEquals("PUT", server.last().method);
        Reply box = new Reply();
        BillingManager2.getPlayerBox(5, box);
        assertEquals(2, NativeGame.await(box).json().getInt("round"));

        Reply balances = new Reply();
        BillingManager2.getVirtualCurrencyBalances(new int[] {100, 101}, balances);
        assertEquals(2, NativeGame.await(balances).json().getJSONArray("balances").length());
        // The currency ids are joined with commas into the request path.
        assertEquals("/v2/virtual_currency/balances/100,101", server.last().path);
        Reply expiring = new Reply();
        BillingManager2.getVirtualCurrencyBalancesWithExpiredAt(new int[] {100}, expiring);
        assertTrue(NativeGame.await(expiring).json().getJSONArray("balances").getJSONObject(0).has("expired_at"));

        Reply payments = new Reply();
        BillingManager2.getPayments("next page", payments);
        // The paging cursor passed in must come back in the answer unchanged.
        assertEquals("next page", NativeGame.await(payments).json().getString("cursor"));
    }

    @Test
    public void recoveryFindsNothingWithNothingOwned() throws Exception {
        Reply reply = new Reply();
        BillingManager2.recoverPurchases(reply);
        JSONObject answer = NativeGame.await(reply).json();
        assertFalse(answer.getBoolean("aborted_transaction_exists"));
        assertEquals(0, answer.getJSONArray("recoverable_products").length());
    }

    @Test
    public void aPaidPurchaseLeftOpenIsRecoverableAfterARestart() throws Exception {
        // The journal written before the restart is still there afterward, so recovery works from
        // persisted state rather than from memory.
        paidPurchaseLeftOpen();
        restart();
        Reply recoverable = new Reply();
        BillingManager2.recoverPurchases(recoverable);
        JSONObject answer = NativeGame.await(recoverable).json();
        assertTrue(answer.getBoolean("aborted_transaction_exists"));
        // recoverPurchases only reports the open buy for product 12; the journal still holds one
        // entry afterward.
        assertEquals(12, answer.getJSONArray("recoverable_products").getJSONObject(0).getInt("product_id"));
        assertEquals(1, PaymentClient.loadTransactions().size());
    }

    @Test
    public void aPaidPurchaseLeftOpenIsClosedAndConsumedByRestoreAfterARestart() throws Exception {
        String transactionId = paidPurchaseLeftOpen();
        restart();
        Reply restored = new Reply();
        BillingManager2.restorePurchases(restored);
        JSONObject success = NativeGame.await(restored).json().getJSONArray("success").getJSONObject(0);
        assertEquals(12, success.getInt("product_id"));
        assertEquals(transactionId, success.getJSONObject("response").getString("transaction_id"));
        // A close done by restore is flagged in the PUT body with recovery true.
        assertTrue(((JSONObject) server.last("/v2/payment/transaction/" + transactionId).json()).getBoolean("recovery"));
        assertEquals(Collections.singletonList("sku_12"), store.consumed());
        assertTrue(PaymentClient.loadTransactions().isEmpty());
    }

    @Test
    public void anOwnedPurchaseWithoutATransactionOfAPaymentV1ProductIsConsumedOnce() throws Exception {
        // The item is owned with an empty payload and has no journal entry. Restore asks the v1
        // payment-version endpoint about the SKU, consumes the item, and reports no success.
        store.own("sku_1", "");
        Reply reply = new Reply();
        BillingManager2.restorePurchases(reply);
        JSONObject answer = NativeGame.await(reply).json();
        assertEquals(0, answer.getJSONArray("success").length());
        assertEquals("/v1/platform_payment/product_payment_version/sku_1",
                server.last("/v1/platform_payment/").path);
        assertEquals(Collections.singletonList("sku_1"), store.consumed());
    }

    @Test
    public void verifyPurchaseDataFindsOnlyStoredTransactions() throws Exception {
        String transactionId = paidPurchaseLeftOpen();
        // Only a transaction id present in the journal verifies; unknown input returns false.
        assertTrue(BillingManager2.verifyPurchaseData(transactionId));
        assertFalse(BillingManager2.verifyPurchaseData("not-a-stored-receipt"));
        assertFalse(BillingManager2.verifyPurchaseData(""));
    }

    /** A paid buy whose closing the server refused: the journal and the store still hold it. */
    private String paidPurchaseLeftOpen() throws Exception {
        store.pay("sku_12");
        Reply reply = new Reply();
        BillingManager2.purchaseCurrency(12, 1, 2, reply);
        Activity purchasing = purchasingActivity();
        String transactionId = PaymentClient.loadTransactions().get(0).transactionId;
        // The closing PUT is made to fail once with a 500, so the purchase stays paid but open.
        server.failNext("/v2/payment/transaction/" + transactionId, 500, "SERVER_ERROR", "down");
        store.answerBuy(purchasing);
        assertEquals("SERVER_ERROR", NativeGame.await(reply).json().getString("error_code"));
        // Because the close failed, the item must not have been consumed.
        assertTrue(store.owns("sku_12"));
        return transactionId;
    }

    /** The game starting again: billing set up anew. */
    private void restart() throws Exception {
        // dispose comes before startBilling so the new setup does not run alongside the old
        // binding.
        BillingManager2.dispose();
        startBilling(store.publicKey());
    }

    private static Reply setupBilling() {
        Reply reply = new Reply();
        BillingManager2.setupBilling(reply);
        return reply;
    }

    /** The purchasing activity the flow started, created as Android would. */
    private static Activity purchasingActivity() throws InterruptedException {
        // The activity starts from asynchronous work, so this polls for up to 10 seconds. Each
        // pass runs the main looper's pending tasks, then checks the next started intent.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && SakashoIabPurchasingActivity.class.getName().equals(started.getComponent().getClassName())) {
                // Matching by class name skips other started activities. setup() runs the activity
                // through create, start and resume, as the platform would.
                return Robolectric.buildActivity(SakashoIabPurchasingActivity.class, started).setup().get();
            }
            Thread.sleep(10);
        }
        // Reached only when the deadline passes without the purchasing activity being started.
        throw new AssertionError("the purchasing activity was not started");
    }
}
