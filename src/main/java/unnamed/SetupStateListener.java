/*
 * Passes the billing client's setup result straight to the caller's BillingResultCallback; a later
 * service disconnection is ignored and reaches no callback.
 */
package unnamed;

public final class SetupStateListener
  implements com.android.billingclient.api.BillingClientStateListener
{
  final BillingManager manager;
  final BillingManager.BillingResultCallback callback;

  public SetupStateListener(BillingManager manager, BillingManager.BillingResultCallback callback)
  {
    this.manager = manager;
    this.callback = callback;
  }

  @Override
  public final void onBillingSetupFinished(com.android.billingclient.api.BillingResult result)
  {
    callback.onResult(result);
  }

  @Override
  public final void onBillingServiceDisconnected()
  {
  }
}
