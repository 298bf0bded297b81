package unnamed;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Map;

import android.app.Activity;
import android.content.Intent;

import jp.obtarel.sakasho.app.SakashoIabPurchasingActivityV2;
import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一つのプロダクトを購入する処理をします.
 */
public final class PurchaseFlow2$1 implements Runnable {
	final PurchaseFlow2 purchaseFlow;
	final String sku;
	
	public PurchaseFlow2$1(PurchaseFlow2 purchaseFlow, String sku) {
		this.purchaseFlow = purchaseFlow;
		this.sku = sku;
	}

	/**
	 * Runs the whole single-SKU purchase on the calling thread, which blocks at every wait. The
	 * finally block clears the instance field and finishes the purchase activity.
	 */
	public final void run() {
		PurchaseFlow2 p = this.purchaseFlow;
		SakashoSystem.debugLog();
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
				// Looks the SKU up as in-app first, then as a subscription; skuType records which
				// lookup found it.
				skuDetailsMap = p.inventoryHelper.fetchSkuDetails(skuList, SkuDetailsFetcher.SkuType.IN_APP);
			} catch (SkuQueryException e) {
				SakashoSystem.debugLog();
				// Returns without a listener call here; finally still runs.
				return;
			}
			// In-App Purchaseの取得に失敗した場合、SubscriptionをGoogle Playサーバーから問い合わせます.
			if (!skuDetailsMap.containsKey(this.sku)) {
				SakashoSystem.debugLog();
				skuType = SkuDetailsFetcher.SkuType.SUBS;
				try {
					ArrayList<String> skuList = new ArrayList<String>();
					skuList.add(this.sku);
					skuDetailsMap.putAll(p.inventoryHelper.fetchSkuDetails(skuList, SkuDetailsFetcher.SkuType.SUBS));
				} catch (SkuQueryException e) {
					SakashoSystem.debugLog();
					return;
				}
				// それでもなければPurchase Request Error という扱いにします.
				if (!skuDetailsMap.containsKey(this.sku)) {
					SakashoSystem.debugLog();
					ErrorReporter.respondWithCode(p.listener, ErrorCode.PURCHASE_FAILED, "Target sku product not found");
					return;
				}
			}
			SakashoSystem.debugLog();
			
			
			// 購入処理用のActivityを起動します.
			SakashoSystem.debugLog();
			p.startWaiting();
			Activity currentActivity = SakashoSystem.getActivity();
			Intent intent = new Intent(currentActivity.getApplicationContext(), SakashoIabPurchasingActivityV2.class);
			currentActivity.startActivity(intent);
			p.awaitResponse();
			p.markReady();

			SakashoSystem.debugLog();
			
			p.launchedActivity = p.activity;
			
			// 購入処理用のActivityが起動するまで待機します.
			SakashoSystem.debugLog();
			p.startWaiting();
			// PurchaseFlow2$3 polls for p.activity for up to 5 seconds. A timeout is already
			// reported there, so the check below returns without another report.
			new Thread(new PurchaseFlow2$3(p, p.listener)).start();
			p.awaitResponse();
			p.markReady();
			
			SakashoSystem.debugLog();
			
			if (!p.state.getResult()) {
				SakashoSystem.debugLog();
				return;
			}
			
			
			com.android.billingclient.api.SkuDetails skuDetails = skuDetailsMap.get(this.sku);
			com.android.billingclient.api.Purchase purchase;
			try {
				purchase = p.launchPurchaseFlow(p.launchedActivity, skuDetails, skuType);
			} catch (PurchaseFlowException e) {
				// 購入処理失敗
				SakashoSystem.debugLog();
				ErrorReporter.respondWithCode(p.listener, ErrorCode.PURCHASE_FAILED, null);
				return;
			}
			
			// Only a purchase state of 1 goes on to the server.
			switch (purchase.getPurchaseState()) {
				// PURCHASED
				case 1:
					break;
				
				default:
					SakashoSystem.debugLog();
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
				request.send(new CookedResponseDelegate(new PurchaseFlow2$5(p, p.listener)));
				// URL Accessが完了するまで待機する
				p.awaitResponse();
				p.markReady();

				if (!p.state.getResult()) {
					SakashoSystem.debugLog();
					throw new BillingException("Sakasho onError called", p.sakashoErrorCode);
				}

				String responseString = ByteUtils.bytesToString(p.lastResponse.body);
				SakashoSystem.debugLog();
				JSONObject combinedResponse = new JSONObject(responseString);

				// Set to false once the server has accepted the receipt. Only a failed in-app
				// consume sets it back to true; subscriptions are never consumed.
				exist_uncompleted_transactions = false;
				if (skuType == SkuDetailsFetcher.SkuType.IN_APP) {
					// 購入済み商品を利用済みにします.
					p.startWaiting();
					SakashoSystem.runOnBillingThread(new PurchaseFlow2$4(p, purchase));
					p.awaitResponse();
					p.markReady();

					exist_uncompleted_transactions = !p.state.getResult();
				}

				combinedResponse.put("exist_uncompleted_transactions", exist_uncompleted_transactions);
				String responseString2 = combinedResponse.toString();
				SakashoSystem.debugLog();
				p.listener.onResponse(HttpURLConnection.HTTP_OK, new HttpHeader[0], ByteUtils.stringToBytes(responseString2));
			} catch (BillingException e) {
				SakashoSystem.debugLog();
				return;
			} catch (JSONException e) {
				SakashoSystem.debugLog();
				ErrorReporter.respondWithCode(p.listener, ErrorCode.INTERNAL_ERROR, null);
				return;
			}
			
		} finally {
			PurchaseFlow2.instance = null;
			if (p.launchedActivity != null) {
				p.launchedActivity.finish();
				p.launchedActivity = null;
			}
		}
	}
}
