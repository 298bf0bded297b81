/*
 * Holds the ad SDK state shared by the whole process. initialize reads sakasho_ad_config.xml from
 * the app assets into a map of name to text, checks that appId, serverType and verifier are
 * present, maps serverType to a ServerMode, decrypts the verifier into the consumer secret, then
 * fills device, carrier and app version data, credentials, SDK info and host configuration. The
 * one instance lives in a static field guarded by the class lock, which isInitialized also takes.
 * A developer JSON file on external storage may override host settings in any mode but production.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Xml;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.ralnevan.android.ad.core.AdInitializer;

import jp.obtarel.sakasho.core.SakashoSystem;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The public fields are filled in on the shared instance by initialize; the private region and
 * serverMode are set there too.
 */
public final class AdSdk {

    AdSdk() {
    };

    /**
     * アプリID
     */
    public String appId;

    public AuthConfig authConfig;

    /**
     * デバイスID
     */
    public String deviceId;

    /**
     * 通信キャリア
     */
    public String carrierName;

    /**
     * アプリVersionCode
     */
    public int versionCode;

    /**
     * アプリVersionName
     */
    public String versionName;

    public HostConfig hostConfig;

    /**
     * Written before the secret is decrypted, so the failure handler knows whether it may show a
     * toast; null while serverType is still unparsed.
     */
    private AdConstants.ServerMode serverMode;

    private AdConstants.Region region;

    /**
     * True only once initialize has finished every step; isInitialized reports this flag.
     */
    private boolean initialized;

    private boolean initStarted = false;

    /** The context of the screen showing ads now (the ad screens set it). */
    private WeakReference<Context> currentContext;

    /**
     * Null until a successful initialize, and reset to null by any failed one.
     */
    private static AdSdk instance;

    public static String getCpuAbi() {
        return Build.CPU_ABI;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Synchronized, so only one thread builds the instance. After a success, later calls return
     * the same instance without reading the config again. After a ConfigException the instance is
     * cleared and null is returned, so the next call starts over; an unchecked exception also
     * clears it before it reaches the caller.
     */
    public synchronized static AdSdk initialize(Context context) {
        if (instance == null) {
            final Date start = new Date();
            // Assigned before parsing so that the catch block below can read serverMode, which
            // stays null until the server type has been parsed.
            instance = new AdSdk();
            try {
                final Map<String, String> config;

                try {
                    // A missing context, resources or assets yields no config map, which fails
                    // like a config that cannot be read.
                    if (context == null || context.getResources() == null
                            || context.getResources().getAssets() == null) {
                        throw new ConfigException(
                                "No context to read sakasho_ad_config.xml");
                    } else {
                        AssetManager as = context.getResources()
                                .getAssets();
                        try (InputStream assetXmlStream = as
                                .open("sakasho_ad_config.xml")) {
                            // sakasho_ad_config.xmlのパーサー実装
                            config = parseConfigXml(assetXmlStream);
                        }
                    }
                } catch (IOException e) {
                    throw new ConfigException(
                            "Failed to read sakasho_ad_config.xml", e);
                } catch (XmlPullParserException e) {
                    throw new ConfigException(
                            "Failed to parse sakasho_ad_config.xml", e);
                }

                // The region is fixed to JP, so each later switch or comparison on region takes
                // its JP case.
                final AdConstants.Region region = AdConstants.Region.JP; //region固定

                final String appId = config.get("appId");
                final String serverType = config.get("serverType");

                // Built before appId is checked; a null appId is rejected just below, before
                // clientId is used. Example: appId 123 gives sdk_app_id:123.
                final String clientId = "sdk_app_id:" + appId;
                final String urlEncryptedSecret = config.get("verifier");
                // Checked in this order, so with several keys missing the message names the first
                // one: appId, then serverType, then verifier.
                if (appId == null) {
                    throw new ConfigException(
                            "appId is not found");
                }

                if (serverType == null) {
                    throw new ConfigException(
                            "serverType is not found");
                }

                if (urlEncryptedSecret == null) {
                    throw new ConfigException(
                            "verifier is not found");
                }

                final AdConstants.ServerMode mode;

                // JP以外実装なし
                switch (region) {
                    case JP:
                        break;
                    default:
                        throw new RuntimeException("only JP region available");
                }

                // Matching is exact and case-sensitive: "prod_sandbox" gives PRODUCTION_SANDBOX,
                // while "Production" matches nothing and falls through to null.
                if (serverType.equals("production")
                        || serverType.equals("prod_service")) {
                    mode = AdConstants.ServerMode.PRODUCTION_SERVICE;
                } else if (serverType.equals("sandbox")
                        || serverType.equals("prod_sandbox")) {
                    mode = AdConstants.ServerMode.PRODUCTION_SANDBOX;
                } else if (serverType.equals("prod_service_nossl")) {
                    mode = AdConstants.ServerMode.PRODUCTION_SERVICE_NO_SSL;
                } else if (serverType.equals("stg_service")) {
                    mode = AdConstants.ServerMode.STAGING_SERVICE;
                } else if (serverType.equals("stg_sandbox")) {
                    mode = AdConstants.ServerMode.STAGING_SANDBOX;
                } else if (serverType.equals("test_service")) {
                    mode = AdConstants.ServerMode.TESTING_SERVICE;
                } else if (serverType.equals("test_sandbox")) {
                    mode = AdConstants.ServerMode.TESTING_SANDBOX;
                } else if (serverType.equals("dev_service")) {
                    mode = AdConstants.ServerMode.DEVELOPMENT_SERVICE;
                } else if (serverType.equals("dev_sandbox")) {
                    mode = AdConstants.ServerMode.DEVELOPMENT_SANDBOX;
                } else {
                    mode = null;
                }

                // Thrown before serverMode is stored, so an unknown server type never shows a
                // toast.
                if (mode == null) {
                    throw new ConfigException(
                            "Unable to parse severType: " + serverType);
                }
                // From here on, a ConfigException in any non-production mode is shown to the user
                // as a toast.
                instance.serverMode = mode;

                String consumerSecret;
                try {
                    // A GeneralSecurityException from Crypto.decrypt becomes a config error and
                    // clears the instance like the other failures.
                    consumerSecret = Crypto.decrypt(urlEncryptedSecret);
                } catch (GeneralSecurityException e) {
                    throw new ConfigException(
                            "Failed to decrypt verifier", e);
                }

                // An empty secret is rejected here, before any instance field but serverMode is
                // written.
                if (consumerSecret.length() == 0) {
                    throw new ConfigException(
                            "Consumer secret length is zero");
                }

                // These are written only after all checks pass; a later failure still discards the
                // whole instance.
                instance.appId = appId;
                instance.region = region;
                instance.initialized = false;
                instance.initStarted = true;

                // Load developer's config
                final JSONObject developmentConfig = DebugConfig.readDebugConfig();
                if ("release".equals("debug")) {
                    if (developmentConfig == null) {
                        DebugConfig.debugFileExists();
                    } else {
                        developmentConfig.optBoolean("DebugLogEnabled", false);
                        developmentConfig.optBoolean("VerboseLogEnabled", false);
                    }
                } else {
                    DebugConfig.debugFileExists();
                }

                if (region != AdConstants.Region.JP) {
                    SakashoSystem.isDebugLogEnabled();
                } else {
                    // for jp
                    CookieSyncManager.createInstance(context);

                    final Resources resources = context.getResources();
                    // A RalnevanSDKType string resource in the host app sets both type fields to the
                    // same value. Without it they become "sakasho-ad" and "sakasho-ad-android".
                    final int typeIdentifier = resources.getIdentifier("RalnevanSDKType", "string",
                            context.getPackageName());
                    if (typeIdentifier > 0) {
                        SdkInfo.platformSdkType = SdkInfo.sdkType = resources.getString(typeIdentifier);
                    } else {
                        SdkInfo.sdkType = "sakasho-ad";
                        SdkInfo.platformSdkType = SdkInfo.sdkType + "-android";
                    }

                    final int versionIdentifier = resources.getIdentifier("RalnevanSDKVersion", "string",
                            context.getPackageName());
                    // Without a RalnevanSDKVersion resource the version falls back to 1.88.1, the
                    // same value AdRequest sends.
                    if (versionIdentifier > 0) {
                        SdkInfo.sdkVersion = resources.getString(versionIdentifier);
                    } else {
                        SdkInfo.sdkVersion = "1.88.1";
                    }

                    switch (region) {
                        case JP:
                            break;
                    }
                    /** Prepare common data */
                    instance.deviceId = new ClientInfo(context).installId;

                    final TelephonyManager telephonyManager = (TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    final String carrierName = telephonyManager
                            .getNetworkOperatorName();
                    // A null or empty operator name is stored as unknown.
                    if (!(carrierName == null || carrierName.length() <= 0)) {
                        instance.carrierName = carrierName;
                    } else {
                        instance.carrierName = "unknown";
                    }

                    final String packageName = context.getPackageName();
                    // When the package is not found the exception is swallowed, leaving
                    // versionCode at 0 and versionName null.
                    try {
                        // Only versionCode and versionName are read from the result.
                        final PackageInfo packageInfo = context
                                .getPackageManager().getPackageInfo(
                                        packageName, PackageManager.GET_META_DATA);

                        instance.versionCode = packageInfo.versionCode;
                        instance.versionName = packageInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                    }

                    // The key is the sdk_app_id-prefixed client id and the secret is the decrypted
                    // verifier.
                    instance.authConfig = new AuthConfig();
                    instance.authConfig.setCredentials(clientId,
                            consumerSecret);

                    switch (region) {
                        case JP:
                            // For JP the host config is a ServerHostConfig told the chosen mode;
                            // it is the object the developer overrides below are applied to.
                            final ServerHostConfig serverHostConfig = new ServerHostConfig();
                            serverHostConfig.setServerMode(mode);
                            instance.hostConfig = serverHostConfig;
                            break;
                        default:
                            new StringBuilder().append(region.name()).append(" is not implemented yet.");
                            break;
                    }

                    if (region != AdConstants.Region.JP && region != AdConstants.Region.KR) {
                        new StringBuilder("Region:").append(region.name()).append(" is not implemented yet.");
                    } else {
                        instance.authConfig.setCredentials(clientId,
                                consumerSecret);
                    }
                    //サーバーモード
                    new StringBuilder("Server Mode:\t")
                            .append(mode)
                            .append("(")
                            .append(mode.ordinal())
                            .append(")");

                    //for Development option
                    final HostConfig hostConfig = instance.hostConfig;

                    // The override is read at regions, then the region name JP from
                    // Region.toString, then hostConfig, e.g.
                    // {"regions":{"JP":{"hostConfig":{...}}}}; any missing level throws
                    // JSONException before applyHostConfig runs, leaving the host config as set
                    // above.
                    if (mode == AdConstants.ServerMode.PRODUCTION_SERVICE) {
                        "loadHostConfigForDevelopment skiped.  servermode is mismatch:"
                                .concat(String.valueOf(mode));
                        // モードが本番モードの場合は、無視します。
                    } else if (developmentConfig == null) {
                        SakashoSystem.isDebugLogEnabled();
                    } else {
                        try {
                            JSONObject regions = developmentConfig.getJSONObject("regions");

                            JSONObject regionSection = null;
                            regionSection = regions.getJSONObject(region.toString());

                            JSONObject hostConfigSection = regionSection.getJSONObject("hostConfig");

                            hostConfig.applyHostConfig(hostConfigSection);
                        } catch (JSONException e) {
                        }
                    }
                    // Initialization completed.
                    instance.initialized = true;
                }
            } catch (ConfigException e) {
                // 本番以外ではエラーを表示する: only once the server type is known and is not production.
                if (instance.serverMode != null
                        && instance.serverMode != AdConstants.ServerMode.PRODUCTION_SERVICE) {
                    Toast.makeText(context,
                            "Failed to initialize AdSDK: " + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                }
                // Returning null lets callers such as AdEvents.sendDuid report the failure, and
                // the next call retries from scratch.
                instance = null;
            } catch (RuntimeException e) {
                instance = null;
                throw e;
            }

            final long elapsed = new Date().getTime() - start.getTime();
            final StringBuilder log = new StringBuilder();
            log.append("Initialize complete. Elapsed time: ").append(elapsed)
                    .append(" ms");
        }
        // Null here means the latest attempt failed.
        return instance;
    }

    /**
     * Collects the trimmed text of each element named string, keyed by its name attribute; other
     * elements are ignored. depth records the level of the last named string tag, and only text at
     * that same level is kept. Example: <resources><string name="appId"> abc </string></resources>
     * yields appId mapped to abc. A later element with the same name overwrites the earlier value.
     */
    private static Map<String, String> parseConfigXml(InputStream inputStream)
            throws IOException, XmlPullParserException {
        // Starts empty, so text seen before any named string tag fails the length check and is
        // dropped.
        String name = "";
        Map parsedXmlData = new HashMap<String, String>();
        final XmlPullParser xmlPullParser = Xml.newPullParser();
        xmlPullParser.setInput(new InputStreamReader(inputStream));
        int eventType = xmlPullParser.getEventType();

        int depth = 0;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (xmlPullParser.getName().equals("string")) {
                        name = xmlPullParser.getAttributeValue(null, "name");
                        // A string tag with no name attribute sets name to null, so its text is
                        // skipped even though depth still matches.
                        if (name != null) {
                            depth = xmlPullParser.getDepth();
                        }
                    }
                    break;
                case XmlPullParser.TEXT:
                    if (xmlPullParser.getDepth() == depth) {
                        String val = xmlPullParser.getText().trim();
                        if (name != null && name.trim().length() != 0) {
                            parsedXmlData.put(name, val);
                        }
                    }
                    break;
            }
            eventType = xmlPullParser.next();
        }
        return parsedXmlData;
    }

    /**
     * Synchronized on the class like initialize, so it never sees a half-built instance.
     */
    public static synchronized boolean isInitialized() {
        return instance != null && instance.initialized;
    }

    /**
     * A new AdInitializer on each call; nothing is cached.
     */
    public AdInitializer getInitializer() {
        return new AdInitializer();
    }

    /**
     * Held weakly so the screen's context can still be garbage collected; setting it again
     * replaces the previous reference.
     */
    public void setCurrentContext(Context context) {
        currentContext = new WeakReference<>(context);
    }

    /**
     * After initialize, this is the RalnevanSDKVersion resource or 1.88.1.
     */
    public static String getSdkVersion() {
        return SdkInfo.sdkVersion;
    }
}
