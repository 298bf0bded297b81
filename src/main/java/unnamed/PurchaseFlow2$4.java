package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;

final class PurchaseFlow2$4 implements Runnable {
	final PurchaseFlow2 purchaseFlow;
	final com.android.billingclient.api.Purchase purchase;
	
	final class ConsumeListener implements com.android.billingclient.api.ConsumeResponseListener {
		/**
		 * Code 8 counts as success, so a purchase that can no longer be consumed does not leave
		 * the transaction marked unfinished.
		 */
		@Override
		public final void onConsumeResponse(com.android.billingclient.api.BillingResult result, String purchaseToken) {
			// Purchaseをconsumeします.
			SakashoSystem.debugLog();
			// 0: OK
			if (result.getResponseCode() == 0) {
				// Consume successful.
				purchaseFlow.finish(true);
				return;
			}
			SakashoSystem.debugLog();
			// 8: ITEM_NOT_OWNED
			if (result.getResponseCode() == 8)
			{
				SakashoSystem.debugLog();
				purchaseFlow.finish(true);
				return;
			}
			purchaseFlow.finish(false);
		}
	}
	
	PurchaseFlow2$4(PurchaseFlow2 purchaseFlow, com.android.billingclient.api.Purchase purchase) {
		this.purchaseFlow = purchaseFlow;
		this.purchase = purchase;
	}
	
	public final void run() {
		// When consume() returns false, the wait is ended here, so the waiting thread is not left
		// waiting on ConsumeListener.
		if (!purchaseFlow.billing.consume(purchase.getPurchaseToken(), new ConsumeListener())) {
			purchaseFlow.finish(false);
		}
	}
}
