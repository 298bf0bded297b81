package unnamed;

import android.app.Activity;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one purchase or one recovery pass and blocks the calling thread at each step until a
 * callback calls finish(). PurchaseFlow2$1 claims the static instance field before buying and
 * clears it in its finally block.
 */
public class PurchaseFlow2 extends StatefulTask {
	
	static final String TAG2 = "ck";
	
	public Activity activity;
	
	BillingManager billing;
	ResponseCallback listener;
	private String baseUrl;
	String inventoriesUrl;
	
	/**
	 * Set by the listener from createPurchaseListener. It is null until that callback runs, and
	 * launchPurchaseFlow then reports a cancel.
	 */
	private com.android.billingclient.api.BillingResult iabResult;
	private List<com.android.billingclient.api.Purchase> purchases;
	
	SkuDetailsFetcher inventoryHelper;
	
	Activity launchedActivity;
	
	ResponseData lastResponse;
	/**
	 * Both are cleared before each server request and filled by the PurchaseFlow2$5 or $6
	 * callback. lastResponse is read only after a successful wait, and sakashoErrorCode only after
	 * a failed one.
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
		this.inventoryHelper = new SkuDetailsFetcher(billingManager, listener);
		this.billing = billingManager;
		this.listener = listener;
		
		this.baseUrl = baseUrl;
		// Receipts from new purchases and from recovery are both posted here. For example, a base
		// of "/v1" gives "/v1/inventories".
		this.inventoriesUrl = this.baseUrl + "/inventories";
	}
	
	
	/**
	 * instance変数を設定する。既にinstance変数にインスタンスが設定済のときには設定を行わず、falseを返す。
	 */
	static public boolean trySetInstance(PurchaseFlow2 purchase) {
		// Returns false and keeps the existing flow in place; the caller clears the field when it
		// is done.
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
	public final void executeRecover2() {
		SakashoSystem.debugLog();
		SakashoSystem.runInBackground(new Runnable() {
			@Override
			public void run() {
				SakashoSystem.debugLog();
				try {
					// Google Playから購入済みのアイテムを取得する.
					SkuDetailsFetcher fetcher = inventoryHelper;
					SakashoSystem.debugLog();
					fetcher.ensureInitialized();
					ArrayList<com.android.billingclient.api.Purchase> ownedPurchases = new ArrayList<com.android.billingclient.api.Purchase>();
					// The failure is reported to listener once, here. The SkuQueryException only
					// unwinds to the outer catch, which reports nothing more.
					if (!fetcher.billingHelper.queryPurchases(ownedPurchases)) {
						SakashoSystem.debugLog();
						ErrorReporter.respondWithCode(fetcher.callback, ErrorCode.PURCHASE_FAILED, null);
						throw new SkuQueryException("Failed getting inventory from Google.");
					}
					SakashoSystem.debugLog();
					ProductDetailsMap inventory = new ProductDetailsMap(ownedPurchases);
					SakashoSystem.debugLog();

					// 商品情報の取得
					Map<String, com.android.billingclient.api.SkuDetails> skuDetailsMap = null;
					try {
						// A failed detail fetch returns here without a listener call from this
						// method.
						skuDetailsMap = inventoryHelper.fetchAllSkuDetails(inventory.getKeys());
					} catch (SkuQueryException e) {
						SakashoSystem.debugLog();
						return;
					}

					ArrayList<JSONObject> giveItemResponses = new ArrayList<JSONObject>();
					boolean unfinished = false;
					for (String sku : inventory.getKeys()) {
						// 購入済みの未処理アイテムをsku毎に処理する

						try {
							com.android.billingclient.api.Purchase purchase = inventory.productMap.get(sku);
							// A single purchase whose purchase state is not 1 ends the whole pass, and
							// responses already collected are dropped.
							if (purchase.getPurchaseState() != 1) {
								// 購入済み状態(1)以外のアイテムはエラーとする.
								SakashoSystem.debugLog();
								ErrorReporter.respondWithCode(listener, ErrorCode.PURCHASE_FAILED, null);
								return;
							}
							SakashoSystem.debugLog();

							com.android.billingclient.api.SkuDetails skuDetails = skuDetailsMap.get(sku);
							// Without details no price fields can be sent, so the purchase stays
							// unconsumed and is not counted as unfinished.
							if (skuDetails == null) {
								// 商品情報が取得できなかったプロダクトはスキップする.
								SakashoSystem.debugLog();
								continue;
							}

							try {
								// 購入済みの未処理プロダクトについて、Sakashoサーバーで処理する.
								JSONObject receiptInfo = new JSONObject();
								receiptInfo.put("receipt", purchase.getOriginalJson());
								receiptInfo.put("signature", purchase.getSignature());
								receiptInfo.put("price_amount_micros", skuDetails.getPriceAmountMicros());
								receiptInfo.put("price_currency_code", skuDetails.getPriceCurrencyCode());
								String url = inventoriesUrl;
								String data = receiptInfo.toString();

								// URL Accessを開始する
								startWaiting();
								// Cleared so a body or error code from the previous SKU is not
								// read by mistake.
								lastResponse = null;
								sakashoErrorCode = null;
								// Sakashoサーバーに送信する.
								SakashoRequest request = new SakashoRequest();
								request.url = url;
								request.httpMethod = 1;
								request.requestBody = new CookedRequestBody(data);
								// A null wrapped callback keeps per-SKU server errors away from
								// listener; only the merged response reaches it.
								request.send(new CookedResponseDelegate(new PurchaseFlow2$5(PurchaseFlow2.this, null)));
								// URL Accessが完了するまで待機する
								awaitResponse();
								markReady();

								if (!state.getResult()) {
									SakashoSystem.debugLog();
									throw new BillingException("Sakasho onError called", sakashoErrorCode);
								}

								String responseString = ByteUtils.bytesToString(lastResponse.body);
								SakashoSystem.debugLog();
								giveItemResponses.add(new JSONObject(responseString));
							} catch (BillingException e) {
								// RECEIPT_ALREADY_USED falls through to consumption, the same as a
								// success. INVALID_RECEIPT skips the SKU without marking it
								// unfinished. Any other error leaves the SKU for a later pass.
								if (ErrorCode.RECEIPT_ALREADY_USED.code.equals(e.detail)) {
									SakashoSystem.debugLog();
								} else if (ErrorCode.INVALID_RECEIPT.code.equals(e.detail)) {
									SakashoSystem.debugLog();
									continue;
								} else {
									SakashoSystem.debugLog();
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
								SakashoSystem.runOnBillingThread(new PurchaseFlow2$4(PurchaseFlow2.this, purchase));
								awaitResponse();
								markReady();

								consumed = state.getResult();
							}
							if (!consumed) {
								unfinished = true;
							}
						} catch (JSONException e) {
							SakashoSystem.debugLog();
							unfinished = true;
						}
					}

					try {
						// 各レスポンスを統合する.
						JSONObject combinedResponse = new JSONObject();
						JSONArray recoveredInventories = new JSONArray();
						Map<String, JSONObject> uniqueBalances = new HashMap<String, JSONObject>();
						// Later responses win per currency id. For example, if two responses both
						// list "gem", only the second balance is kept.
						for (JSONObject j : giveItemResponses) {
							JSONObject resp = new JSONObject();
							boolean aboutToGiveInventory = j.getBoolean("already_given_inventory");
							resp.put("already_given_inventory", aboutToGiveInventory);
							resp.put("inventories", j.getJSONArray("inventories"));
							recoveredInventories.put(resp);

							JSONArray balances = j.getJSONArray("balances");
							// uniqueBalancesから同一client_virtual_currency_idを持つオブジェクトを消す処理
							for (int i = 0; i < balances.length(); i++) {
								JSONObject balance = balances.getJSONObject(i);
								String clientVirtualCurrencyId = balance.getString("client_virtual_currency_id");
								if (uniqueBalances.containsKey(clientVirtualCurrencyId)) {
									SakashoSystem.debugLog();
									uniqueBalances.remove(clientVirtualCurrencyId);
								}
								uniqueBalances.put(clientVirtualCurrencyId, balance);
							}
						}
						// HashMap order, so balances come out in no fixed order. The key is left
						// out when no balances are present.
						JSONArray balances = new JSONArray(uniqueBalances.values());
						if (balances.length() > 0) {
							combinedResponse.put("balances", balances);
						}
						combinedResponse.put("recovered_inventories", recoveredInventories);
						// True when any SKU hit an unlisted server error, a failed consume, or a
						// JSON error.
						combinedResponse.put("exist_uncompleted_transactions", unfinished);

						String responseString = combinedResponse.toString();
						SakashoSystem.debugLog();
						listener.onResponse(HttpURLConnection.HTTP_OK, new HttpHeader[0], ByteUtils.stringToBytes(responseString));
						return;
					} catch (JSONException e) {
						SakashoSystem.debugLog();
						ErrorReporter.respondWithCode(listener, ErrorCode.INTERNAL_ERROR, null);
						return;
					}
				} catch (SkuQueryException e) {
					SakashoSystem.debugLog();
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
		SakashoSystem.debugLog();

		boolean result = false;
		startWaiting();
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
				String url = this.baseUrl + "/subscription_tier?sku_to_buy=" + sku;
				SakashoRequest request = new SakashoRequest();
				request.url = url;
				request.httpMethod = 0;
				// Unlike in recovery, server errors here are also forwarded to listener through
				// the wrapped callback.
				request.send(new CookedResponseDelegate(new PurchaseFlow2$6(this, callerListener)));

				awaitResponse();
				markReady();
				if (!state.getResult()) {
					SakashoSystem.debugLog();
					throw new BillingException("Sakasho onError called", sakashoErrorCode);
				}
				String response = ByteUtils.bytesToString(lastResponse.body);
				SakashoSystem.debugLog();
				JSONObject root = new JSONObject(response);
				JSONObject subscriptionTier = root.getJSONObject("subscription_tier");
				// Any failure in this block, including a missing field, becomes REQUEST_FAILED.
				prorationMode = BillingManager.ProrationMode.fromString(JsonFieldReader.getStringOrNull(subscriptionTier, "purchase_mode"));
				current_sku = JsonFieldReader.getStringOrNull(subscriptionTier, "current_sku");
			} catch (Exception e) {
				SakashoSystem.debugLog();
				ErrorReporter.respondWithCode(listener, ErrorCode.REQUEST_FAILED, "Failed to retrieve subscription tier information");
				throw new PurchaseFlowException("failed in fetching subscription tier information");
			}

			startWaiting();
			// A mode other than NEW or UPGRADE leaves result false, so the launch is reported as
			// failed below.
			switch (prorationMode) {
				case BillingManager.ProrationMode.NEW:
					// NEW passes no current sku; UPGRADE passes current_sku from the server reply.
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
			ErrorReporter.respondWithCode(this.listener, ErrorCode.PURCHASE_FAILED, "Failed to begin launching purchase flow");
			throw new PurchaseFlowException("launchPurchaseFlow Failed");
		}
		awaitResponse();
		markReady();

		SakashoSystem.debugLog();
		if (!state.getResult()) {
			if (iabResult != null) {
				SakashoSystem.debugLog();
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
						SakashoSystem.debugLog();
						ErrorReporter.respondWithCode(listener, ErrorCode.PURCHASE_FAILED, "unknown error occured");
						break;
				}
			} else {
				SakashoSystem.debugLog();
				ErrorReporter.respondWithCode(listener, ErrorCode.PURCHASE_CANCELED, null);
			}

			throw new PurchaseFlowException("onIabPurchaseFinished isFailure");
		}

		if (purchases == null) {
			SakashoSystem.debugLog();
			throw new PurchaseFlowException("onIabPurchaseFinished isFailure");
		}

		// 購入したアイテムを紐づける.
		com.android.billingclient.api.Purchase purchase = null;
		// The callback can hand back several purchases; only the one for the requested SKU is
		// used.
		for (com.android.billingclient.api.Purchase j : purchases) {
			if (j.getSku().equals(skuDetails.getSku())) {
				purchase = j;
				break;
			}
		}
		if (purchase == null) {
			SakashoSystem.debugLog();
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
			public void onPurchasesUpdated(com.android.billingclient.api.BillingResult responseCode, List<com.android.billingclient.api.Purchase> purchases) {
				if (purchases != null) {
					SakashoSystem.debugLog();
				}
				iabResult = responseCode;
				PurchaseFlow2.this.purchases = purchases;
				// 0: OK
				finish(iabResult.getResponseCode() == 0);
			}
		};
	}
	
}
