package jp.obtarel.sakasho.app;

import android.app.Activity;
import android.os.Bundle;

import unnamed.PurchaseFlow2;

/**
 * The activity a Play Billing purchase is launched from. It hands itself to the running purchase
 * flow and ends the flow's wait; the flow finishes it when the purchase is done.
 */
public class SakashoIabPurchasingActivityV2 extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PurchaseFlow2 flow = PurchaseFlow2.getInstance();
        flow.activity = this;
        flow.finish(true);
    }
}
