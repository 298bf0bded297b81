/*
 * Reports the end of a guild-versus-guild battle. It checks the guild id, the guest id array and
 * both unique keys, then builds the path from the encoded guild id and the numeric mode. The
 * outcome and keys go into a JSON body, which is sent with httpMethod 2 through a
 * CookedResponseDelegate. Invalid input or a JSON build failure is answered on the delegate, and
 * nothing is sent.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GvG戦闘終了API 
 */
public final class GvgBattleApi {

    /**
     * GvG戦闘終了
     */
    public static void postGvgBattleEvent(final String guildId, final int mode, final boolean win, final int[] guestPlayerIds, final String bossUniqueKey, final String matchingUniqueKey, final int defenceBonusRatio, final ResponseCallback delegate) {
        // All four checks share one catch, so any failing argument gives the same INVALID_ARGUMENT
        // code, with no sign of which one failed.
        try {
            ArgumentValidator.requireNonEmptyString(guildId);
            ArgumentValidator.requireNonNullInts(guestPlayerIds);
            ArgumentValidator.requireNonEmptyString(bossUniqueKey);
            ArgumentValidator.requireNonEmptyString(matchingUniqueKey);
        } catch (final IllegalArgumentException e) {
            ErrorReporter.respondWithCode(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        final String encodedGuildId = UrlParams.urlEncode(guildId);
        
        final StringBuilder url = new StringBuilder();
        // mode is appended as a number. For an id that encodes as g1 and mode 3, the path is
        // /v1/straw/gvg/battle/event/g1/enemy_guild/3.
        url.append("/v1/straw/gvg/battle/event").append('/').append(encodedGuildId)
           .append("/enemy_guild").append("/").append(mode);

        final JSONObject params = new JSONObject();
        try {
            params.put("win", win);
            {
                // Guest ids keep their array order in the JSON array.
                final JSONArray guestPlayerIdsJson = new JSONArray();
                for (int i = 0; i < guestPlayerIds.length; i++) {
                    guestPlayerIdsJson.put(guestPlayerIds[i]);
                }
                params.put("guest_player_ids", guestPlayerIdsJson);
            }
            params.put("boss_unique_key", bossUniqueKey);
            params.put("matching_unique_key", matchingUniqueKey);
            params.put("defence_bonus_ratio", defenceBonusRatio);
        } catch (final JSONException e) {
            ErrorReporter.respondWithMessage(delegate, "Can't make JSON.");
            return;
        }
        
        final SakashoRequest request = new SakashoRequest();
        request.url = url.toString();
        request.httpMethod = 2;
        request.requestBody = new CookedRequestBody(params.toString());
        request.send(new CookedResponseDelegate(delegate));
    }
}
