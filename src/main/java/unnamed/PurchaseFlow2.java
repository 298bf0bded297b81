/*
 * Drives Google Play billing purchases against a Sakasho server. PurchaseTask resolves a SKU as an
 * in-app product or a subscription, opens a purchasing activity, runs launchPurchaseFlow, posts
 * the receipt to the inventories endpoint and consumes in-app items. recoverPurchases sends
 * already owned purchases through the same post-and-consume steps. Each asynchronous step is
 * bracketed by startWaiting, awaitResponse and markReady; the nested callbacks end that wait with
 * finish(true) or finish(false), and the outcome is then checked through state.getResult().
 * Results move through shared fields, and the caller hears back through listener, either as an
 * HTTP 200 JSON body or through ErrorReporter.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.obtarel.sakasho.app.SakashoIabPurchasingActivityV2;
import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one purchase or one recovery pass and blocks the calling thread at each step until a
 * callback calls finish(). PurchaseTask claims the static instance field before buying and
 * clears it in its finally block.
 */
public class PurchaseFlow2 extends StatefulTask {
	
	static final String TAG = "ck";
	
	/**
	 * Never assigned in this file. ActivityWaiter polls it until it is non-null, and PurchaseTask
	 * copies it into launchedActivity.
	 */
	public Activity activity;
	
	BillingManager billing;
	ResponseCallback listener;
	private String baseUrl;
	String inventoriesUrl;
	
	/**
	 * Filled by createPurchaseListener's callback. When the purchase wait fails,
	 * launchPurchaseFlow maps its response code to an error, and it reports a null value as a
	 * cancellation.
	 */
	private com.android.billingclient.api.BillingResult iabResult;
	/**
	 * Purchases from the last billing callback. launchPurchaseFlow searches this list for the
	 * requested SKU and throws if the list is null.
	 */
	private List<com.android.billingclient.api.Purchase> purchases;
	
	SkuDetailsFetcher skuFetcher;
	
	/**
	 * Activity handed to the billing flow; PurchaseTask's finally block finishes it and resets it
	 * to null.
	 */
	Activity launchedActivity;
	
	ResponseData lastResponse;
	/**
	 * Both are cleared before each server request and filled by ReceiptResponseCallback or
	 * SubscriptionTierCallback. lastResponse is read only after a successful wait, and
	 * sakashoErrorCode only after a failed one.
	 */
	String sakashoErrorCode;
	
	/*
	 * on-memory二重起動チェック用変数
	 */
	static PurchaseFlow2 instance;
	
	
	/**
	 * コンストラクタ
	 */
	public PurchaseFlow2(BillingManager billingManager, ResponseCallback listener, String baseUrl) {
		this.skuFetcher = new SkuDetailsFetcher(billingManager, listener);
		this.billing = billingManager;
		this.listener = listener;
		
		this.baseUrl = baseUrl;
		// Plain concatenation: a baseUrl of "/api" yields "/api/inventories". Both flows post
		// receipts to this URL.
		this.inventoriesUrl = this.baseUrl + "/inventories";
	}
	
	
	/**
	 * instance変数を設定する。既にinstance変数にインスタンスが設定済のときには設定を行わず、falseを返す。
	 */
	static public boolean trySetInstance(PurchaseFlow2 purchase) {
		// Returns false while another flow holds the slot; PurchaseTask reports
		// PURCHASE_IN_PROGRESS in that case.
		if (PurchaseFlow2.instance != null) {
			return false;
		}
		
		PurchaseFlow2.instance = purchase;
		return true;
	}
	
	
	/**
	 * instance変数を返す
	 */
	static public PurchaseFlow2 getInstance() {
		return instance;
	}
	
	
	/**
	 * 購入処理が未完了のものを再処理する.
	 */
	public final void recoverPurchases() {
		// The whole recovery pass runs on a background thread, and every billing and server step
		// inside it still blocks that thread through the wait helpers.
		SakashoSystem.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					// Google Playから購入済みのアイテムを取得する.
					SkuDetailsFetcher fetcher = skuFetcher;
					fetcher.ensureInitialized();
					ArrayList<com.android.billingclient.api.Purchase> ownedPurchases = new ArrayList<com.android.billingclient.api.Purchase>();
					// A failed query is reported through the fetcher's own callback. The
					// SkuQueryException thrown next is swallowed by the outer catch, so the pass
					// ends without a combined response.
					if (!fetcher.billingHelper.queryPurchases(ownedPurchases)) {
						ErrorReporter.respondWithCode(fetcher.callback, ErrorCode.PURCHASE_FAILED, null);
						throw new SkuQueryException("Failed getting inventory from Google.");
					}
					// The keys of this map are the owned SKUs, and its purchaseMap gives the
					// Purchase for each one.
					ProductDetailsMap inventory = new ProductDetailsMap(ownedPurchases);

					// 商品情報の取得
					Map<String, com.android.billingclient.api.SkuDetails> skuDetailsMap = null;
					try {
						// Fetches details for every owned SKU in one call; on SkuQueryException
						// the pass returns without any further report here.
						skuDetailsMap = skuFetcher.fetchAllSkuDetails(inventory.getKeys());
					} catch (SkuQueryException e) {
						return;
					}

					ArrayList<JSONObject> giveItemResponses = new ArrayList<JSONObject>();
					// Set to true when a SKU could not be fully settled: a server error other than
					// the two handled codes, a failed consumption or a JSON failure. It is sent
					// back as exist_uncompleted_transactions.
					boolean unfinished = false;
					for (String sku : inventory.getKeys()) {
						// 購入済みの未処理アイテムをsku毎に処理する

						try {
							com.android.billingclient.api.Purchase purchase = inventory.purchaseMap.get(sku);
							// A single purchase whose purchase state is not 1 ends the whole pass, and
							// responses already collected are dropped.
							if (purchase.getPurchaseState() != 1) {
								// 購入済み状態(1)以外のアイテムはエラーとする.
								ErrorReporter.respondWithCode(listener, ErrorCode.PURCHASE_FAILED, null);
								return;
							}

							com.android.billingclient.api.SkuDetails skuDetails = skuDetailsMap.get(sku);
							if (skuDetails == null) {
								// 商品情報が取得できなかったプロダクトはスキップする.
								continue;
							}

							try {
								// 購入済みの未処理プロダクトについて、Sakashoサーバーで処理する.
								JSONObject receiptInfo = new JSONObject();
								// Same receipt payload as PurchaseTask sends: the raw purchase
								// JSON, its signature, and the price in micros with its currency
								// code.
								receiptInfo.put("receipt", purchase.getOriginalJson());
								receiptInfo.put("signature", purchase.getSignature());
								receiptInfo.put("price_amount_micros", skuDetails.getPriceAmountMicros());
								receiptInfo.put("price_currency_code", skuDetails.getPriceCurrencyCode());
								String url = inventoriesUrl;
								String data = receiptInfo.toString();

								// URL Accessを開始する
								startWaiting();
								lastResponse = null;
								sakashoErrorCode = null;
								// Sakashoサーバーに送信する.
								SakashoRequest request = new SakashoRequest();
								request.url = url;
								request.httpMethod = 1;
								request.requestBody = new CookedRequestBody(data);
								// No caller listener is passed, so a server error here only sets
								// sakashoErrorCode and is not forwarded; the pass decides per SKU
								// instead.
								request.send(new CookedResponseDelegate(new ReceiptResponseCallback(PurchaseFlow2.this, null)));
								// URL Accessが完了するまで待機する
								awaitResponse();
								markReady();

								if (!state.getResult()) {
									throw new BillingException("Sakasho onError called", sakashoErrorCode);
								}

								String responseString = ByteUtils.toUtf8String(lastResponse.body);
								giveItemResponses.add(new JSONObject(responseString));
							} catch (BillingException e) {
								// For RECEIPT_ALREADY_USED the catch falls through, so the item is
								// still consumed below. INVALID_RECEIPT skips the SKU without
								// marking the pass unfinished, and any other code skips it and
								// marks the pass unfinished.
								if (ErrorCode.RECEIPT_ALREADY_USED.code.equals(e.detail)) {
									SakashoSystem.isDebugLogEnabled();
								} else if (ErrorCode.INVALID_RECEIPT.code.equals(e.detail)) {
									continue;
								} else {
									unfinished = true;
									continue;
								}
							}

							// Googleの購入済み未消費プロダクトを消費する.
							boolean consumed = true;
							// Only products whose type is "inapp" are consumed; for the rest,
							// consumed stays true.
							if (skuDetails.getType().equals("inapp")) {
								startWaiting();
								// Consumption runs on the billing thread; PurchaseConsumer ends
								// the wait and treats ITEM_NOT_OWNED as success.
								SakashoSystem.runOnBillingThread(new PurchaseConsumer(PurchaseFlow2.this, purchase));
								awaitResponse();
								markReady();

								consumed = state.getResult();
							}
							if (!consumed) {
								unfinished = true;
							}
						} catch (JSONException e) {
							unfinished = true;
						}
					}

					try {
						// 各レスポンスを統合する.
						JSONObject combinedResponse = new JSONObject();
						JSONArray recoveredInventories = new JSONArray();
						Map<String, JSONObject> uniqueBalances = new HashMap<String, JSONObject>();
						// Each server response adds one entry with its already_given_inventory
						// flag and its inventories. A response missing any of these keys or
						// balances raises JSONException, and the whole result is replaced by
						// INTERNAL_ERROR.
						for (JSONObject j : giveItemResponses) {
							JSONObject resp = new JSONObject();
							boolean alreadyGivenInventory = j.getBoolean("already_given_inventory");
							resp.put("already_given_inventory", alreadyGivenInventory);
							resp.put("inventories", j.getJSONArray("inventories"));
							recoveredInventories.put(resp);

							JSONArray balances = j.getJSONArray("balances");
							// uniqueBalancesから同一client_virtual_currency_idを持つオブジェクトを消す処理
							for (int i = 0; i < balances.length(); i++) {
								JSONObject balance = balances.getJSONObject(i);
								String clientVirtualCurrencyId = balance.getString("client_virtual_currency_id");
								// Balances are keyed by client_virtual_currency_id and later
								// responses win. If the first response has currency c at 10 and
								// the second has c at 15, only the object with 15 is kept.
								if (uniqueBalances.containsKey(clientVirtualCurrencyId)) {
									uniqueBalances.remove(clientVirtualCurrencyId);
								}
								uniqueBalances.put(clientVirtualCurrencyId, balance);
							}
						}
						// Balances come out in HashMap iteration order, not response order. The
						// key is left out entirely when no response had balances.
						JSONArray balances = new JSONArray(uniqueBalances.values());
						if (balances.length() > 0) {
							combinedResponse.put("balances", balances);
						}
						combinedResponse.put("recovered_inventories", recoveredInventories);
						combinedResponse.put("exist_uncompleted_transactions", unfinished);

						String responseString = combinedResponse.toString();
						// Reported as HTTP 200 with no headers even when some SKUs were skipped;
						// the caller learns about leftovers only from
						// exist_uncompleted_transactions.
						listener.onResponse(HttpURLConnection.HTTP_OK, new HttpHeader[0], ByteUtils.toUtf8Bytes(responseString));
						return;
					} catch (JSONException e) {
						ErrorReporter.respondWithCode(listener, ErrorCode.INTERNAL_ERROR, null);
						return;
					}
				} catch (SkuQueryException e) {
				}
			}
		});
		
		awaitResponse();
		markReady();
	}
	
	
	/**
	 * 購入フローを実行する。
	 * 
	 * @param purchasingActivity
	 *            購入処理を実行するActivityを指定します。
	 * @param skuDetails
	 *            購入するプロダクトを購入フローのDetails情報を渡します。
	 * @param itemType
	 *            購入するプロダクトの種別を指定します。
	 */
	final com.android.billingclient.api.Purchase launchPurchaseFlow(Activity purchasingActivity, com.android.billingclient.api.SkuDetails skuDetails, SkuDetailsFetcher.SkuType itemType) throws PurchaseFlowException {
		boolean result = false;
		startWaiting();
		// IN_APP goes straight to the billing flow, while SUBS first asks the server which
		// purchase mode to use.
		if (itemType == SkuDetailsFetcher.SkuType.IN_APP) {
			/* In-App Billingの時 */

			result = this.billing.launchPurchaseFlow(purchasingActivity, skuDetails, createPurchaseListener());
		} else if (itemType == SkuDetailsFetcher.SkuType.SUBS) {
			/* Subscriptionの時 */

			// 購入前にSakashoサーバーへサブスクリプションの購入モードを問い合わせます.
			String current_sku = null;
			int prorationMode;
			try {
				String sku = skuDetails.getSku();
				ResponseCallback callerListener = listener;
				startWaiting();
				lastResponse = null;
				sakashoErrorCode = null;
				// The sku is appended unencoded as the sku_to_buy query parameter.
				String url = this.baseUrl + "/subscription_tier?sku_to_buy=" + sku;
				SakashoRequest request = new SakashoRequest();
				request.url = url;
				request.httpMethod = 0;
				// The caller's listener is passed, so a server error also reaches the caller
				// through SubscriptionTierCallback.
				request.send(new CookedResponseDelegate(new SubscriptionTierCallback(this, callerListener)));

				awaitResponse();
				markReady();
				if (!state.getResult()) {
					throw new BillingException("Sakasho onError called", sakashoErrorCode);
				}
				String response = ByteUtils.toUtf8String(lastResponse.body);
				JSONObject root = new JSONObject(response);
				JSONObject subscriptionTier = root.getJSONObject("subscription_tier");
				// purchase_mode selects the proration mode; current_sku is used only by the
				// UPGRADE branch.
				prorationMode = BillingManager.ProrationMode.fromString(JsonFieldReader.getStringOrNull(subscriptionTier, "purchase_mode"));
				current_sku = JsonFieldReader.getStringOrNull(subscriptionTier, "current_sku");
			} catch (Exception e) {
				// Any failure here, including a missing subscription_tier object or malformed
				// JSON, becomes REQUEST_FAILED and aborts the purchase.
				ErrorReporter.respondWithCode(listener, ErrorCode.REQUEST_FAILED, "Failed to retrieve subscription tier information");
				throw new PurchaseFlowException("failed in fetching subscription tier information");
			}

			startWaiting();
			// Only NEW and UPGRADE launch a flow, and NEW passes no current SKU. Any other mode
			// leaves result false, which the check below reports as PURCHASE_FAILED.
			switch (prorationMode) {
				case BillingManager.ProrationMode.NEW:
					result = this.billing.launchUpgradeFlow(purchasingActivity, skuDetails, BillingManager.ProrationMode.NEW, null, createPurchaseListener());
					break;
				case BillingManager.ProrationMode.UPGRADE:
					result = this.billing.launchUpgradeFlow(purchasingActivity, skuDetails, prorationMode, current_sku, createPurchaseListener());
					break;
				default:
					break;
			}
		}

		// Google Play Service側に購入依頼フローを渡した.
		if (!result) {
			// result is false when the billing call refused to start or the subscription mode was
			// not NEW or UPGRADE.
			ErrorReporter.respondWithCode(this.listener, ErrorCode.PURCHASE_FAILED, "Failed to begin launching purchase flow");
			throw new PurchaseFlowException("launchPurchaseFlow Failed");
		}
		awaitResponse();
		markReady();

		if (!state.getResult()) {
			// A failed wait with no stored billing result is reported as a cancellation. With a
			// stored result, codes 1 and 7 get their own errors and any other code gets
			// PURCHASE_FAILED.
			if (iabResult != null) {
				switch(iabResult.getResponseCode()) {
					// USER_CANCELED
					case 1:
						ErrorReporter.respondWithCode(listener, ErrorCode.PURCHASE_CANCELED, null);
						break;

					// ITEM_ALREADY_OWNED
					case 7:
						ErrorReporter.respondWithCode(listener, ErrorCode.ITEM_ALREADY_OWNED, null);
						break;

					default:
						ErrorReporter.respondWithCode(listener, ErrorCode.PURCHASE_FAILED, "unknown error occured");
						break;
				}
			} else {
				ErrorReporter.respondWithCode(listener, ErrorCode.PURCHASE_CANCELED, null);
			}

			throw new PurchaseFlowException("onIabPurchaseFinished isFailure");
		}

		if (purchases == null) {
			// A successful callback with a null list throws here without any report to the
			// listener.
			throw new PurchaseFlowException("onIabPurchaseFinished isFailure");
		}

		// 購入したアイテムを紐づける.
		com.android.billingclient.api.Purchase purchase = null;
		// Returns the first purchase whose SKU equals the requested one and ignores any others in
		// the list.
		for (com.android.billingclient.api.Purchase j : purchases) {
			if (j.getSku().equals(skuDetails.getSku())) {
				purchase = j;
				break;
			}
		}
		if (purchase == null) {
			ErrorReporter.respondWithCode(listener, ErrorCode.PURCHASE_FAILED, "unknown error occured");
			throw new PurchaseFlowException("Returned purchases do not contain the target sku");
		}
		return purchase;
	}
	
	
	/**
	 * Stores the callback's result and purchases, then ends the wait. It counts as success only
	 * when the response code is 0.
	 */
	private BillingManager.PurchasesUpdateListener createPurchaseListener() {
		return new BillingManager.PurchasesUpdateListener() {
			@Override
			public void onPurchasesUpdated(com.android.billingclient.api.BillingResult result, List<com.android.billingclient.api.Purchase> purchases) {
				if (purchases != null) {
					SakashoSystem.isDebugLogEnabled();
				}
				iabResult = result;
				PurchaseFlow2.this.purchases = purchases;
				// 0: OK
				finish(iabResult.getResponseCode() == 0);
			}
		};
	}
	
	
	/**
	 * 一つのプロダクトを購入する処理をします.
	 */
	public static final class PurchaseTask implements Runnable {
		final PurchaseFlow2 purchaseFlow;
		final String sku;

		public PurchaseTask(PurchaseFlow2 purchaseFlow, String sku) {
			this.purchaseFlow = purchaseFlow;
			this.sku = sku;
		}

		public final void run() {
			PurchaseFlow2 p = this.purchaseFlow;
			// A refused task returns before the try block, so it skips the finally block that
			// would otherwise clear the first task's claim on instance.
			if (!PurchaseFlow2.trySetInstance(p)) {
				ErrorReporter.respondWithCode(p.listener, ErrorCode.PURCHASE_IN_PROGRESS, null);
				return;
			}
			try {
				SkuDetailsFetcher.SkuType skuType = SkuDetailsFetcher.SkuType.IN_APP;
				Map<String, com.android.billingclient.api.SkuDetails> skuDetailsMap = null;
				try {
					ArrayList<String> skuList = new ArrayList<String>();
					skuList.add(this.sku);
					// Looks the SKU up as an in-app product first. A SkuQueryException ends the
					// task silently, and the finally block still releases instance.
					skuDetailsMap = p.skuFetcher.fetchSkuDetails(skuList, SkuDetailsFetcher.SkuType.IN_APP);
				} catch (SkuQueryException e) {
					return;
				}
				// In-App Purchaseの取得に失敗した場合、SubscriptionをGoogle Playサーバーから問い合わせます.
				if (!skuDetailsMap.containsKey(this.sku)) {
					skuType = SkuDetailsFetcher.SkuType.SUBS;
					try {
						ArrayList<String> skuList = new ArrayList<String>();
						skuList.add(this.sku);
						// Subscription details are merged into the same map so that the later get
						// works for either type.
						skuDetailsMap.putAll(p.skuFetcher.fetchSkuDetails(skuList, SkuDetailsFetcher.SkuType.SUBS));
					} catch (SkuQueryException e) {
						return;
					}
					// それでもなければPurchase Request Error という扱いにします.
					if (!skuDetailsMap.containsKey(this.sku)) {
						ErrorReporter.respondWithCode(p.listener, ErrorCode.PURCHASE_FAILED, "Target sku product not found");
						return;
					}
				}

				// 購入処理用のActivityを起動します.
				p.startWaiting();
				Activity currentActivity = SakashoSystem.getActivity();
				Intent intent = new Intent(currentActivity.getApplicationContext(), SakashoIabPurchasingActivityV2.class);
				currentActivity.startActivity(intent);
				p.awaitResponse();
				p.markReady();

				// Captures whatever activity is set after the first wait. This is the value
				// launchPurchaseFlow receives and the finally block finishes.
				p.launchedActivity = p.activity;

				// 購入処理用のActivityが起動するまで待機します.
				p.startWaiting();
				// ActivityWaiter polls for p.activity for up to 5 seconds. A timeout is already
				// reported there, so the check below returns without another report.
				new Thread(new ActivityWaiter(p, p.listener)).start();
				p.awaitResponse();
				p.markReady();

				if (!p.state.getResult()) {
					return;
				}


				com.android.billingclient.api.SkuDetails skuDetails = skuDetailsMap.get(this.sku);
				com.android.billingclient.api.Purchase purchase;
				try {
					// Except when the purchase list is null, launchPurchaseFlow has already
					// reported a specific error before throwing; this catch adds a PURCHASE_FAILED
					// report as well.
					purchase = p.launchPurchaseFlow(p.launchedActivity, skuDetails, skuType);
				} catch (PurchaseFlowException e) {
					// 購入処理失敗
					ErrorReporter.respondWithCode(p.listener, ErrorCode.PURCHASE_FAILED, null);
					return;
				}

				// Only a purchase state of 1 goes on to the server.
				switch (purchase.getPurchaseState()) {
					// PURCHASED
					case 1:
						break;

					default:
						ErrorReporter.respondWithCode(p.listener, ErrorCode.PURCHASE_FAILED, null);
						return;
				}

				// 購入情報をSakasho サーバーで提出します.
				boolean exist_uncompleted_transactions = true;
				try {
					JSONObject receiptInfo = new JSONObject();
					receiptInfo.put("receipt", purchase.getOriginalJson());
					receiptInfo.put("signature", purchase.getSignature());
					receiptInfo.put("price_amount_micros", skuDetails.getPriceAmountMicros());
					receiptInfo.put("price_currency_code", skuDetails.getPriceCurrencyCode());
					String url = p.inventoriesUrl;
					String data = receiptInfo.toString();

					p.startWaiting();
					p.lastResponse = null;
					p.sakashoErrorCode = null;
					SakashoRequest request = new SakashoRequest();
					request.url = url;
					request.httpMethod = 1;
					request.requestBody = new CookedRequestBody(data);
					// The caller's listener is passed, so a server error reaches the caller
					// directly, and the BillingException catch below returns without another
					// report.
					request.send(new CookedResponseDelegate(new ReceiptResponseCallback(p, p.listener)));
					// URL Accessが完了するまで待機する
					p.awaitResponse();
					p.markReady();

					if (!p.state.getResult()) {
						throw new BillingException("Sakasho onError called", p.sakashoErrorCode);
					}

					String responseString = ByteUtils.toUtf8String(p.lastResponse.body);
					// The server's JSON is passed on as it is, with exist_uncompleted_transactions
					// added.
					JSONObject combinedResponse = new JSONObject(responseString);

					exist_uncompleted_transactions = false;
					if (skuType == SkuDetailsFetcher.SkuType.IN_APP) {
						// 購入済み商品を利用済みにします.
						p.startWaiting();
						SakashoSystem.runOnBillingThread(new PurchaseConsumer(p, purchase));
						p.awaitResponse();
						p.markReady();

						// A failed consume leaves the item owned, and the flag tells the caller
						// that a later recoverPurchases pass still has something to settle.
						exist_uncompleted_transactions = !p.state.getResult();
					}

					combinedResponse.put("exist_uncompleted_transactions", exist_uncompleted_transactions);
					String responseString2 = combinedResponse.toString();
					p.listener.onResponse(HttpURLConnection.HTTP_OK, new HttpHeader[0], ByteUtils.toUtf8Bytes(responseString2));
				} catch (BillingException e) {
					return;
				} catch (JSONException e) {
					ErrorReporter.respondWithCode(p.listener, ErrorCode.INTERNAL_ERROR, null);
					return;
				}

			} finally {
				// Runs on every exit after the claim succeeded, early returns included, so another
				// PurchaseTask can start; it also closes the purchasing activity.
				PurchaseFlow2.instance = null;
				if (p.launchedActivity != null) {
					p.launchedActivity.finish();
					p.launchedActivity = null;
				}
			}
		}
	}
	
	
	/**
	 * Runs on its own thread, so the task thread can stay blocked in awaitResponse while this one
	 * polls.
	 */
	static final class ActivityWaiter implements Runnable {
		final PurchaseFlow2 purchaseFlow;
		final ResponseCallback listener;

		final class TimeoutReporter implements Runnable {
			public final void run() {
				ErrorReporter.respondWithCode(ActivityWaiter.this.listener, ErrorCode.INTERNAL_ERROR, "Launching purchase activity timeout");
			}
		}

		ActivityWaiter(PurchaseFlow2 purchaseFlow, ResponseCallback listener) {
			this.purchaseFlow = purchaseFlow;
			this.listener = listener;
		}

		public final void run() {
			// 購入フローActivityが開くまで、あるいは、タイムアウトするまで待ちます.
			long startedAt = System.currentTimeMillis();
			// Polls every 100 ms for up to 5000 ms, about 50 checks. An interrupt is ignored and
			// polling continues.
			while (purchaseFlow.activity == null && (System.currentTimeMillis() - startedAt < 5000L)) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
				}
			}

			if (purchaseFlow.activity == null) {
				// The timeout error is posted to the main thread, but finish(false) is called
				// directly so the waiting task resumes and returns.
				SakashoSystem.runOnMainThread(new TimeoutReporter());
				purchaseFlow.finish(false);
			} else {
				purchaseFlow.finish(true);
			}
		}
	}
	
	
	/**
	 * Consumes one purchase by its token on the billing thread and ends the caller's wait with the
	 * consume outcome.
	 */
	static final class PurchaseConsumer implements Runnable {
		final PurchaseFlow2 purchaseFlow;
		final com.android.billingclient.api.Purchase purchase;

		final class ConsumeListener implements com.android.billingclient.api.ConsumeResponseListener {
			@Override
			public final void onConsumeResponse(com.android.billingclient.api.BillingResult result, String purchaseToken) {
				// Purchaseをconsumeします.
				// 0: OK
				if (result.getResponseCode() == 0) {
					// Consume successful.
					purchaseFlow.finish(true);
					return;
				}
				// 8: ITEM_NOT_OWNED
				if (result.getResponseCode() == 8)
				{
					// ITEM_NOT_OWNED counts as success because the item is no longer owned and
					// nothing is left to consume.
					purchaseFlow.finish(true);
					return;
				}
				// Any other code leaves the item owned, which makes the caller treat the
				// transaction as unfinished.
				purchaseFlow.finish(false);
			}
		}

		PurchaseConsumer(PurchaseFlow2 purchaseFlow, com.android.billingclient.api.Purchase purchase) {
			this.purchaseFlow = purchaseFlow;
			this.purchase = purchase;
		}

		public final void run() {
			// If the consume call cannot be started, the wait ends at once with failure.
			if (!purchaseFlow.billing.consume(purchase.getPurchaseToken(), new ConsumeListener())) {
				purchaseFlow.finish(false);
			}
		}
	}
	
	
	/**
	 * Server callback for the receipt post. On success it stores the raw response and ends the
	 * wait with true. On error it resolves sakashoErrorCode, forwards the error to the optional
	 * caller callback and ends the wait with false.
	 */
	static final class ReceiptResponseCallback implements ResponseCallback {
		final PurchaseFlow2 purchaseFlow;
		final ResponseCallback callback;

		ReceiptResponseCallback(PurchaseFlow2 purchaseFlow, ResponseCallback callback) {
			this.purchaseFlow = purchaseFlow;
			this.callback = callback;
		}

		@Override
		public void onResponse(int responseCode, HttpHeader[] headers, byte[] body) {
			purchaseFlow.lastResponse = new ResponseData(responseCode, headers, body);
			purchaseFlow.finish(true);
		}

		@Override
		public int getResponseCode() {
			// With no caller callback, as in recovery, this returns 0.
			if (callback != null) {
				return callback.getResponseCode();
			}
			return 0;
		}

		@Override
		public void onResponse(int responseCode, String errorCode, byte[] body) {
			// The error code is stored before finish, so the waiting thread can read it when it
			// builds its BillingException.
			purchaseFlow.sakashoErrorCode = ErrorJsonBuilder.resolveErrorCode(errorCode, body);
			if (callback != null) {
				callback.onResponse(responseCode, errorCode, body);
			}
			purchaseFlow.finish(false);
		}
	}
	
	
	/**
	 * Works like ReceiptResponseCallback but serves the subscription tier query. The resolved error code is
	 * stored before the wait ends.
	 */
	static final class SubscriptionTierCallback implements ResponseCallback {
		final PurchaseFlow2 purchaseFlow;
		final ResponseCallback callback;

		SubscriptionTierCallback(PurchaseFlow2 purchaseFlow, ResponseCallback callback) {
			this.purchaseFlow = purchaseFlow;
			this.callback = callback;
		}

		@Override
		public void onResponse(int responseCode, HttpHeader[] headers, byte[] body) {
			purchaseFlow.lastResponse = new ResponseData(responseCode, headers, body);
			purchaseFlow.finish(true);
		}

		@Override
		public void onResponse(int responseCode, String errorCode, byte[] body) {
			purchaseFlow.sakashoErrorCode = ErrorJsonBuilder.resolveErrorCode(errorCode, body);
			if (callback != null) {
				callback.onResponse(responseCode, errorCode, body);
			}
			purchaseFlow.finish(false);
		}

		@Override
		public int getResponseCode() {
			if (callback != null) {
				return callback.getResponseCode();
			}
			return 0;
		}
	}
	
}
