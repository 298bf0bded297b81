package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;

final class PurchaseFlow2$3 implements Runnable {
	final PurchaseFlow2 purchaseFlow;
	final ResponseCallback listener;
	
	final class Runnable2 implements Runnable {
		public final void run() {
			ErrorReporter.respondWithCode(PurchaseFlow2$3.this.listener, ErrorCode.INTERNAL_ERROR, "Launching purchase activity timeout");
		}
	}
	
	PurchaseFlow2$3(PurchaseFlow2 purchaseFlow, ResponseCallback listener) {
		this.purchaseFlow = purchaseFlow;
		this.listener = listener;
	}
	
	/**
	 * Polls every 100 ms for up to 5000 ms, which is about 50 checks. An interrupt only cuts one
	 * sleep short. On timeout it reports INTERNAL_ERROR on the main thread and ends the wait as
	 * failed.
	 */
	public final void run() {
		// 購入フローActivityが開くまで、あるいは、タイムアウトするまで待ちます.
		SakashoSystem.debugLog();
		long startedAt = System.currentTimeMillis();
		while (purchaseFlow.activity == null && (System.currentTimeMillis() - startedAt < 5000L)) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				SakashoSystem.debugLog();
			}
		}

		if (purchaseFlow.activity == null) {
			SakashoSystem.debugLog();
			SakashoSystem.runOnMainThread(new Runnable2());
			purchaseFlow.finish(false);
		} else {
			SakashoSystem.debugLog();
			purchaseFlow.finish(true);
		}
	}
}
