/*
 * Holds one player id and the counter master names to read for it, as used by the batch read.
 * fromJson overwrites both fields from a JSON object.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlayerCounterTarget
{
    public int playerId;
    public String[] playerCounterMasterNames;
    
    public final void fromJson(final JSONObject json) throws JSONException {
        // getInt throws JSONException when playerId is absent.
        this.playerId = json.getInt("playerId");
        final JSONArray jsonArray = json.optJSONArray("playerCounterMasterNames");
        String[] playerCounterMasterNames = null;
        // If the names key is missing or not an array, the field ends up null.
        if (jsonArray != null) {
            playerCounterMasterNames = new String[jsonArray.length()];
            for (int i = 0; i < playerCounterMasterNames.length; ++i) {
                playerCounterMasterNames[i] = jsonArray.getString(i);
            }
        }
        this.playerCounterMasterNames = playerCounterMasterNames;
    }
}
