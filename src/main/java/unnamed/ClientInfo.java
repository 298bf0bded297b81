/*
 * Collects details of the running app and device in its constructor: the package name, the version
 * code, a per-install UUID kept in private SharedPreferences, and the network operator name.
 * appVersion and carrierName fall back to empty strings when they can't be read.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.util.UUID;

public final class ClientInfo {
    String appVersion;
    String bundleId;
    String carrierName;

    String installId;

    public ClientInfo(Context context) {
        this.bundleId = "";
        this.appVersion = "";
        this.installId = "";
        this.carrierName = "";
        this.bundleId = context.getPackageName();
        this.appVersion = "";

        try {
            // appVersion holds the integer versionCode as text, not the version name. It stays
            // empty if the package lookup fails.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(this.bundleId, PackageManager.GET_ACTIVITIES);
            this.appVersion = String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.ralnevan.shared", Context.MODE_PRIVATE);
        String storedUuid = "";
        try {
            // A value stored under this key with a non-string type throws ClassCastException,
            // which is handled as if nothing were stored.
            storedUuid = sharedPreferences.getString("com.ralnevan.shared.uuid", "");
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        UUID uuid;
        // When no UUID is stored, a new one is generated and committed synchronously, so later
        // instances read the same id.
        if (storedUuid.length() == 0) {
            uuid = UUID.randomUUID();
            sharedPreferences.edit().putString("com.ralnevan.shared.uuid", uuid.toString()).commit();
        } else {
            try {
                uuid = UUID.fromString(storedUuid);
                if (uuid == null) {
                    uuid = UUID.randomUUID();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                uuid = UUID.randomUUID();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                uuid = UUID.randomUUID();
            }
        }
        this.installId = uuid.toString();

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperatorName = telephonyManager.getNetworkOperatorName();
        if (networkOperatorName != null && networkOperatorName.length() > 0) {
            this.carrierName = networkOperatorName;
        } else {
            this.carrierName = "";
        }
    }
}
