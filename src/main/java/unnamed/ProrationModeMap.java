/*
 * Maps each ProrationMode value, at index value minus one, to the case launchUpgradeFlow switches
 * on: UPGRADE 1, DOWNGRADE 2, CROSSGRADE 3, while UNKNOWN and NEW stay 0.
 */
package unnamed;

final class ProrationModeMap
{
  static final int[] prorationModeMap = new int[BillingManager.ProrationMode.values().length];

  static
  {
    try
    {
      prorationModeMap[(BillingManager.ProrationMode.UPGRADE - 1)] = 1;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      prorationModeMap[(BillingManager.ProrationMode.DOWNGRADE - 1)] = 2;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      prorationModeMap[(BillingManager.ProrationMode.CROSSGRADE - 1)] = 3;
    }
    catch (NoSuchFieldError e)
    {
    }
  }
}
