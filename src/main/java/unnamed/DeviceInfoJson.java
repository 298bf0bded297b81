/*
 * Builds the device-description JSON object from ClientInfo, Build constants, the current locale
 * and the default time zone. A JSONException while filling the object is only printed, so the
 * caller may receive a partly filled object.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfoJson {
    public static JSONObject buildDeviceInfo(Context context) {
        JSONObject deviceInfo = new JSONObject();
        ClientInfo clientInfo = new ClientInfo(context);
        String bundleId = clientInfo.bundleId;
        String app_ver = clientInfo.appVersion;
        String uuid = clientInfo.installId;
        // duid and uiid both carry the same installId.
        String device_tag = clientInfo.installId;
        String carrier = clientInfo.carrierName;
        // device holds the primary CPU ABI, not a device name.
        String device = android.os.Build.CPU_ABI;
        String model = android.os.Build.MODEL;
        // accept_lang is the locale string lower-cased, with underscores turned to hyphens, so
        // en_US becomes en-us. locale keeps the raw form en_US.
        String accept_lang = context.getResources().getConfiguration().locale.toString().toLowerCase(Locale.ENGLISH).replace('_', '-');
        String locale = context.getResources().getConfiguration().locale.toString();
        String time_zone = TimeZone.getDefault().getID();
        String os_ver = android.os.Build.VERSION.RELEASE;
        String os = "A";
        try {
            deviceInfo.put("app_ver", app_ver);
            deviceInfo.put("duid", uuid);
            deviceInfo.put("uiid", device_tag);
            deviceInfo.put("bundle_id", bundleId);
            deviceInfo.put("carrier", carrier);
            deviceInfo.put("device", device);
            deviceInfo.put("model", model);
            deviceInfo.put("accept_lang", accept_lang);
            deviceInfo.put("locale", locale);
            deviceInfo.put("tz", time_zone);
            deviceInfo.put("os_ver", os_ver);
            deviceInfo.put("os", os);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceInfo;
    }
}
