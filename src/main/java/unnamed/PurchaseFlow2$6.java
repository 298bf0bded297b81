package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;

/**
 * Works like PurchaseFlow2$5 but serves the subscription tier query. The resolved error code is
 * stored before the wait ends.
 */
final class PurchaseFlow2$6 implements ResponseCallback {
	final PurchaseFlow2 purchaseFlow;
	final ResponseCallback callback;

	PurchaseFlow2$6(PurchaseFlow2 purchaseFlow, ResponseCallback callback) {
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
		SakashoSystem.debugLog();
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
