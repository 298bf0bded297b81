package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;

/**
 * Stores the server reply on the flow and ends its wait. Errors also go to callback when one was
 * given; the recovery pass passes null.
 */
final class PurchaseFlow2$5 implements ResponseCallback {
	final PurchaseFlow2 purchaseFlow;
	final ResponseCallback callback;

	PurchaseFlow2$5(PurchaseFlow2 purchaseFlow, ResponseCallback callback) {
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
		if (callback != null) {
			return callback.getResponseCode();
		}
		return 0;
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
}
