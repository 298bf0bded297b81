/*
 * Enumerations used by the ad SDK: Region, whose toString returns each constant's own name, and
 * ServerMode, which AdSdk.initialize picks from the configured serverType text; that mapping never
 * yields INVALID.
 */
package unnamed;

public final class AdConstants {

  public static enum Region {
    US,
    JP,
    CN,
    KR;

    @Override
    public String toString() {
      switch(this) {
        case US:
          return "US";
        case JP:
          return "JP";
        case CN:
          return "CN";
        case KR:
          return "KR";
        default:
          break;
      }
      return "JP";
    }
  }

  public static enum ServerMode {
    PRODUCTION_SERVICE,
    PRODUCTION_SANDBOX,
    PRODUCTION_SERVICE_NO_SSL,
    TESTING_SERVICE,
    TESTING_SANDBOX,
    STAGING_SERVICE,
    STAGING_SANDBOX,
    DEVELOPMENT_SERVICE,
    DEVELOPMENT_SANDBOX,
    INVALID;

    private ServerMode() {
    }

  }


}
