package unnamed;

/**
 * The ad SDK's type and version, set by AdSdk.initialize.
 */
public final class SdkInfo {
    public static String sdkType;
    public static String platformSdkType;
    public static String sdkVersion;
    /** The product name the ad clients' User-Agent starts with. */
    public static String userAgentPrefix = "sakasho-ad";

    private SdkInfo() {
    }
}
