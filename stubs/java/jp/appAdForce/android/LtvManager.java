/*
 * Stand-in for the F.O.X tracking SDK's LtvManager (the SDK is not part of this project): it sends
 * nothing and records each conversion with its parameters in AdManager.CALLS.
 */
package jp.appAdForce.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class LtvManager {

    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public LtvManager(AdManager manager) {
    }

    public void addParam(String key, String value) {
        params.put(key, value);
    }

    public void sendLtvConversion(int conversionId) {
        AdManager.CALLS.add("sendLtvConversion(" + conversionId + "," + params + ")");
    }
}
