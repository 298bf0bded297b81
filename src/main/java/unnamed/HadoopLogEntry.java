/*
 * Holds one event log entry; readFromJson fills the two strings from the "eventId" and "jsonData"
 * fields, falling back to null.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class HadoopLogEntry {
    public String eventId;
    public String jsonData;

    public final void readFromJson(JSONObject logEntry) throws JSONException {
        this.eventId = JsonFieldReader.optStringOr(logEntry, "eventId", null);
        this.jsonData = JsonFieldReader.optStringOr(logEntry, "jsonData", null);
    }
}
