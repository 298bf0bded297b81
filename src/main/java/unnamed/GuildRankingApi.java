/*
 * Posts one guild's ranking score to the server. It checks the guild id and the names array, puts
 * the id into the request path, and parses the caller's saved-data text as a JSON object. That
 * object is nested in a JSON body next to the score fields, and the body is sent with the delegate
 * wrapped in a CookedResponseDelegate. Any failure before sending is reported on the same delegate
 * as an error code or message, and no request is made.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ギルドランキング登録/再登録API
 */
public final class GuildRankingApi {

    /**
     * ギルドランキング登録/再登録
     */
    public static void postGuildScore(final String guildId, final int score, final String uniqueKey, final int myScore, final String[] names, final String playerSavedData, final boolean replace, final ResponseCallback delegate) {
        // Checks run before any URL or JSON is built, so an empty guild id or a null entry in
        // names ends the call with INVALID_ARGUMENT.
        try {
            ArgumentValidator.requireNonEmptyString(guildId);
            ArgumentValidator.requireNonNullStrings(names);
        } catch (final IllegalArgumentException e) {
            ErrorReporter.respondWithCode(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        // The encoded id becomes the only path segment between guild_ranking and score.
        final String encodedGuildId = UrlParams.urlEncode(guildId);

        final StringBuilder url = new StringBuilder();
        url.append("/v1/straw/guild_ranking").append('/').append(encodedGuildId)
           .append("/score");

        final JSONObject params = new JSONObject();
        JSONObject playerSavedDataJson;
        // playerSavedData must parse as a JSON object. Text that does not parse as one is reported
        // as INVALID_PLAYER_SAVED_DATA instead of being sent as a plain string.
        try {
            playerSavedDataJson = new JSONObject(playerSavedData);
        } catch (final JSONException e) {
            ErrorReporter.respondWithCode(delegate, ErrorCode.INVALID_PLAYER_SAVED_DATA, null);
            return;
        }
        try {
            params.put("score", score);
            params.put("my_guild_score_unique_key", uniqueKey);
            params.put("my_guild_score", myScore);
            {
                final JSONArray nameJson = new JSONArray();
                for (int i = 0; i < names.length; i++) {
                    nameJson.put(names[i]);
                }
                params.put("names", nameJson);
            }
            params.put("player_saved_data", playerSavedDataJson);
            params.put("replace", replace);
        } catch (final JSONException e) {
            ErrorReporter.respondWithMessage(delegate, "Can't make JSON.");
            return;
        }

        final SakashoRequest request = new SakashoRequest();
        request.url = url.toString();
        request.httpMethod = 1;
        request.requestBody = new CookedRequestBody(params.toString());
        request.send(new CookedResponseDelegate(delegate));
    }
}
