/*
 * Sends game log entries after filtering them against verbosity settings fetched from the server.
 * sendFilteredLogs validates the array and its size, then requests "/v1/log/settings" with caching
 * under the name "log". The real work happens in the anonymous callback once those settings
 * arrive. It keeps each entry whose label level the player's verbosity reaches. It then posts all
 * kept entries to "/v1/log/multi" or only the first to "/v1/log", depending on multiMode. Every
 * outcome, errors included, reaches the caller's ResponseCallback.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogApi {
    private LogApi() {
    }

    /**
     * The parameters are final because the anonymous callback reads them later, when the settings
     * response is handled.
     */
    public static void sendFilteredLogs(final LogEntry[] logEntries, final boolean multiMode, final ResponseCallback responseCallback) {
        try {
            ArgumentValidator.requireNonEmptyObjects(logEntries);
        } catch (IllegalArgumentException e) {
            ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        // 10 entries is the most allowed. An 11th fails with TOO_MANY_ENTRIES before any request
        // is made.
        if (logEntries.length > 10) {
            ErrorReporter.respondWithCode(responseCallback, ErrorCode.TOO_MANY_ENTRIES, null);
            return;
        }
        // The wrapper forwards the message-style onResponse and getResponseCode straight to the
        // caller. It treats the header-style onResponse as the settings result.
        ResponseCallback settingsCallback = new ResponseCallback() {
            @Override
            public final void onResponse(int state, String message, byte[] body) {
                responseCallback.onResponse(state, message, body);
            }

            @Override
            public final int getResponseCode() {
                return responseCallback.getResponseCode();
            }

            @Override
            public final void onResponse(int state, HttpHeader[] headers, byte[] responseBody) {
                // The settings must look like {"verbosity": int, "verbosity_map": {label: int}}. A
                // missing key or a non-integer value throws JSONException, which the outer catch
                // reports along with the raw response text.
                String settingsResponseJson = ByteUtils.toUtf8String(responseBody);
                try {
                    JSONObject settings = new JSONObject(settingsResponseJson);
                    int playerVerbosityLevel = settings.getInt("verbosity");
                    JSONObject labelSettings = settings.getJSONObject("verbosity_map");
                    ArrayList<LogEntry> keptEntries = new ArrayList<LogEntry>();
                    for (LogEntry logEntry : logEntries) {
                        String label = logEntry.label;
                        String jsonData = logEntry.jsonData;
                        try {
                            // Labels and payloads are checked here, after the settings fetch, so
                            // an empty label is reported only once settings have arrived.
                            ArgumentValidator.requireNonEmptyString(label);
                            ArgumentValidator.requireNonEmptyString(jsonData);
                        } catch (IllegalArgumentException e) {
                            ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
                            return;
                        }
                        // A label missing from verbosity_map fails the whole batch with
                        // UNKNOWN_LOG_LABEL. No entries are sent, even valid ones.
                        if (!labelSettings.has(label)) {
                            ErrorReporter.respondWithCode(responseCallback, ErrorCode.UNKNOWN_LOG_LABEL, null);
                            return;
                        }
                        int labelVerbosityLevel = labelSettings.getInt(label);
                        // a label level of 100 is always sent, whatever the player's verbosity
                        if (labelVerbosityLevel != 100 && playerVerbosityLevel < labelVerbosityLevel) {
                            new StringBuilder("Log skipped, player verbosity:").append(playerVerbosityLevel).append(", labelverbosity:").append(labelVerbosityLevel);
                        } else {
                            // With player verbosity 3, a label at level 2 or 3 is kept, one at 5
                            // is skipped, and one at 100 is kept.
                            keptEntries.add(logEntry);
                        }
                    }
                    if (keptEntries.size() > 0) {
                        // Multi mode sends every kept entry in one request. Otherwise only the
                        // first kept entry is sent.
                        if (multiMode) {
                            JSONArray logsArray = new JSONArray();
                            Iterator<LogEntry> it = keptEntries.iterator();
                            // The loop ends only through a return: either an error on a bad entry,
                            // or sending the batch once the iterator is exhausted.
                            while (true) {
                                if (it.hasNext()) {
                                    LogEntry filteredLogEntry = it.next();
                                    // The size limit applies per entry, to the bytes from
                                    // ByteUtils.toUtf8Bytes. Any entry over 65536 bytes fails the
                                    // whole batch with LOG_DATA_TOO_LARGE.
                                    if (ByteUtils.toUtf8Bytes(filteredLogEntry.jsonData).length > 65536) {
                                        ErrorReporter.respondWithCode(responseCallback, ErrorCode.LOG_DATA_TOO_LARGE, null);
                                        return;
                                    }
                                    // Each payload must parse as a JSON object. Any entry that
                                    // does not fails the batch with INVALID_LOG_DATA, and it is
                                    // embedded as a nested object.
                                    try {
                                        JSONObject entryObject = new JSONObject();
                                        JSONObject eventData = new JSONObject(filteredLogEntry.jsonData);
                                        entryObject.put("label", filteredLogEntry.label);
                                        entryObject.put("json_data", eventData);
                                        logsArray.put(entryObject);
                                    } catch (JSONException e2) {
                                        ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_LOG_DATA, null);
                                        return;
                                    }
                                } else {
                                    JSONObject requestBody = new JSONObject();
                                    try {
                                        requestBody.put("logs", logsArray);
                                    } catch (JSONException e3) {
                                        ErrorReporter.respondWithMessage(responseCallback, e3.getMessage());
                                        return;
                                    }
                                    SakashoRequest request = new SakashoRequest();
                                    request.url = "/v1/log/multi";
                                    request.httpMethod = 1;
                                    request.requestBody = new CookedRequestBody(requestBody.toString());
                                    request.send(new CookedResponseDelegate(responseCallback));
                                    return;
                                }
                            }
                        } else {
                            // Entries after the first kept one are not used in this branch.
                            LogEntry firstEntry = keptEntries.get(0);
                            JSONObject eventData;
                            try {
                                eventData = new JSONObject(firstEntry.jsonData);
                            } catch (JSONException e4) {
                                ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_LOG_DATA, null);
                                return;
                            }
                            JSONObject requestBody = new JSONObject();
                            try {
                                requestBody.put("label", firstEntry.label);
                                requestBody.put("json_data", eventData);
                            } catch (JSONException e5) {
                                ErrorReporter.respondWithMessage(responseCallback, "System error");
                                return;
                            }
                            SakashoRequest request = new SakashoRequest();
                            request.url = "/v1/log";
                            request.httpMethod = 1;
                            request.requestBody = new CookedRequestBody(requestBody.toString());
                            request.send(new CookedResponseDelegate(responseCallback));
                            return;
                        }
                    } else {
                        // When filtering leaves nothing, no log request is made. The caller
                        // receives the settings response's state and headers with an empty body.
                        responseCallback.onResponse(state, headers, ByteUtils.EMPTY);
                    }
                } catch (JSONException e6) {
                    ErrorReporter.respondWithMessage(responseCallback, "Can't parse response JSON or Label value not integer: " + settingsResponseJson);
                }
            }
        };
        StringBuilder pathBuilder = new StringBuilder().append("/v1/log/settings");
        SakashoRequest settingsRequest = new SakashoRequest();
        settingsRequest.url = pathBuilder.toString();
        // Caching is on under the name "log", and filtering uses whatever body this request
        // delivers.
        settingsRequest.useCache = true;
        settingsRequest.cacheName = "log";
        settingsRequest.send(new CookedResponseDelegate(settingsCallback, (byte) 0));
    }
}
