package jp.obtarel.sakasho.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import unnamed.PurchaseFlow;

/**
 * Hosts the store's buy screen for the current in-app purchase: it claims the launch (the purchase
 * times out when nothing claims it within 5 s), launches the buy, and hands the result back. Left
 * without a result, the purchase ends as failed.
 */
public class SakashoIabPurchasingActivity extends Activity {
    private boolean resultReceived;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PurchaseFlow.tryClaimLaunch()) {
            PurchaseFlow.launchPurchaseFlow(this);
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        resultReceived = true;
        PurchaseFlow.handlePurchasingResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!resultReceived) {
            PurchaseFlow.deliverErrorResult();
        }
    }
}
