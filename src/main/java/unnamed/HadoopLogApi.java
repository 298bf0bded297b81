/*
 * Sends a batch of at most 10 event log entries to "/v1/hadoop_log/multi" in one request, together
 * with device data from SakashoSystem. Each entry carries an event id and a payload that must
 * parse as a JSON object. Entries are checked in order. The first bad one ends the call with an
 * error code on the callback, before anything is sent.
 */
package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HadoopLogApi {
    private HadoopLogApi() {
    }

    public static void sendLogs(HadoopLogEntry[] logEntries, ResponseCallback responseCallback) {
        boolean jsonDataInvalid;
        // A null array is treated as empty, so it passes the size check and sends an empty "logs"
        // list.
        if (logEntries == null) {
            logEntries = new HadoopLogEntry[0];
        }
        JSONArray logsArray = new JSONArray();
        // More than 10 entries fail with TOO_MANY_ENTRIES; exactly 10 is allowed.
        if (logEntries.length > 10) {
            ErrorReporter.respondWithCode(responseCallback, ErrorCode.TOO_MANY_ENTRIES, null);
            return;
        }
        int length = logEntries.length;
        int i = 0;
        while (i < length) {
            HadoopLogEntry logEntry = logEntries[i];
            String eventName = logEntry.eventId;
            String jsonData = logEntry.jsonData;
            // Event ids must be non-empty and must not start with an underscore. For example,
            // "_boot" fails with INVALID_EVENT_ID while "boot" passes.
            if (eventName == null || eventName.length() == 0 || eventName.startsWith("_")) {
                ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_EVENT_ID, null);
                return;
            }
            // The payload must parse as a JSON object. A null payload or a non-object string such
            // as "[1]" is reported as INVALID_JSON_DATA.
            if (jsonData == null) {
                jsonDataInvalid = true;
            } else {
                try {
                    new JSONObject(jsonData);
                    jsonDataInvalid = false;
                } catch (JSONException e) {
                    jsonDataInvalid = true;
                }
            }
            if (jsonDataInvalid) {
                ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_JSON_DATA, null);
                return;
            }
            try {
                JSONObject entryObject = new JSONObject();
                // The payload is parsed again here so it is embedded as a nested object rather
                // than as a string.
                JSONObject eventData = new JSONObject(logEntry.jsonData);
                entryObject.put("event_id", logEntry.eventId);
                entryObject.put("json_data", eventData);
                logsArray.put(entryObject);
            } catch (JSONException e2) {
            }
            i++;
        }
        JSONObject requestBody = new JSONObject();
        JSONObject deviceData = SakashoSystem.getDeviceData();
        try {
            requestBody.put("logs", logsArray);
            requestBody.put("device_data", deviceData);
        } catch (JSONException e3) {
            ErrorReporter.respondWithMessage(responseCallback, e3.getMessage());
            return;
        }
        SakashoRequest request = new SakashoRequest();
        request.url = "/v1/hadoop_log/multi";
        request.httpMethod = 1;
        request.requestBody = new CookedRequestBody(requestBody.toString());
        request.send(new CookedResponseDelegate(responseCallback, (byte) 0));
    }
}
