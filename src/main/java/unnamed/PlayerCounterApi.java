/*
 * Sends requests for player counters: reading one counter master for several players, listing
 * masters page by page, and changing counts one at a time or in batches. Every method is static
 * and follows the same path: check the arguments, build the URL (plus a JSON body for the update
 * and multi-get calls), then send a new SakashoRequest whose result goes to the caller's callback
 * through a CookedResponseDelegate. Bad arguments are reported to the callback as
 * INVALID_ARGUMENT, and a JSONException as "System error"; in both cases nothing is sent. No state
 * is shared between calls.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerCounterApi
{
    /**
     * Private so the class is never instantiated; it is used only through its static methods.
     */
    private PlayerCounterApi()
    {
    }
    
    /**
     * Both the master name and the user id array must be non-empty, or the callback gets
     * INVALID_ARGUMENT and no request is made.
     */
    public static void getCounters(String masterName, int[] users, ResponseCallback callback) {
        try {
            unnamed.ArgumentValidator.requireNonEmptyString(masterName);
            unnamed.ArgumentValidator.requireNonEmptyInts(users);
        } catch (IllegalArgumentException e) {
            unnamed.ErrorReporter.respondWithCode(callback, unnamed.ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        // The ids are joined by ByteUtils.join with a comma separator into a single query value.
        final String userList = unnamed.ByteUtils.join(users, ",");
        SakashoRequest request = new SakashoRequest();
        // Only the master name goes through urlEncode; the joined id list is appended to the query
        // as it is.
        request.url = "/v1/player_counter/masters/" + unnamed.UrlParams.urlEncode(masterName) + "?player_ids=" + userList;
        request.send(new CookedResponseDelegate(callback));
    }
    
    /**
     * No argument is checked here, so page and itemsPerPage go out unchanged. For example, label
     * null, page 2 and itemsPerPage 20 give "/v1/player_counter/masters?page=2&ipp=20".
     */
    public static void listMasters(Integer label, int page, int itemsPerPage, ResponseCallback callback) {
        final StringBuilder url = new StringBuilder()
            .append("/v1/player_counter/masters")
            .append("?page=").append(page)
            .append("&ipp=").append(itemsPerPage);
        // The label filter is optional and is left out of the query entirely when null.
        if (label != null) {
            url.append("&label=").append(label);
        }
        SakashoRequest request = new SakashoRequest();
        request.url = url.toString();
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * Only the master name is validated, so any userId or delta, including zero or negative
     * values, goes into the body unchanged.
     */
    public static void updateCount(String masterName, int userId, int delta, ResponseCallback callback) {
        final StringBuilder url;
        final JSONObject json;
        try {
            unnamed.ArgumentValidator.requireNonEmptyString(masterName);
            url = new StringBuilder()
                .append("/v1/player_counter/masters")
                .append("/").append(unnamed.UrlParams.urlEncode(masterName));
            json = new JSONObject();
            json.put("player_id", userId);
            json.put("count_delta", delta);
        } catch (IllegalArgumentException e) {
            unnamed.ErrorReporter.respondWithCode(callback, unnamed.ErrorCode.INVALID_ARGUMENT, null);
            return;
        } catch (JSONException e) {
            unnamed.ErrorReporter.respondWithMessage(callback, "System error");
            return;
        }
        SakashoRequest request = new SakashoRequest();
        request.url = url.toString();
        // The same httpMethod value is used by every method here that sends a JSON body.
        request.httpMethod = 2;
        request.requestBody = new CookedRequestBody(json.toString());
        request.send(new CookedResponseDelegate(callback));
    }
    
    /**
     * Each Triple becomes one entry: type is the player_id, name is the master name and value is
     * the count_delta. Entries keep the array's order.
     */
    public static void multiUpdate(final Triple[] infos, ResponseCallback callback) {
        final StringBuilder url;
        final JSONObject json;
        try {
            unnamed.ArgumentValidator.requireNonEmptyObjects(infos);
            url = new StringBuilder()
                .append("/v1/player_counter")
                .append("/multi_update");
            json = new JSONObject();
            
            final JSONArray updateInfo = new JSONArray();
            for (int i = 0; i < infos.length; ++i) {
                final JSONObject info = new JSONObject();
                final Triple param = infos[i];
                info.put("player_id", param.type);
                info.put("player_counter_master_name", param.name);
                info.put("count_delta", param.value);
                updateInfo.put(info);
            }
            json.put("counter_update_info", updateInfo);
        } catch (IllegalArgumentException e) {
            unnamed.ErrorReporter.respondWithCode(callback, unnamed.ErrorCode.INVALID_ARGUMENT, null);
            return;
        } catch (JSONException e) {
            unnamed.ErrorReporter.respondWithMessage(callback, "System error");
            return;
        }
        SakashoRequest request = new SakashoRequest();
        request.url = url.toString();
        request.httpMethod = 2;
        request.requestBody = new CookedRequestBody(json.toString());
        request.send(new CookedResponseDelegate(callback));
    }
    
    /**
     * All targets and their master-name arrays are checked before anything is built, so one target
     * with an empty name list rejects the whole batch.
     */
    public static void multiGet(final PlayerCounterTarget[] targets, ResponseCallback callback) {
        final StringBuilder url;
        final JSONObject json;
        try {
            unnamed.ArgumentValidator.requireNonEmptyObjects(targets);
            for (int i = 0; i < targets.length; ++i) {
                unnamed.ArgumentValidator.requireNonEmptyStrings(targets[i].playerCounterMasterNames);
            }
            url = new StringBuilder()
                .append("/v1/player_counter")
                .append("/multi_get");
            json = new JSONObject();
            
            final JSONArray target_counters = new JSONArray();
            for (int i = 0; i < targets.length; ++i) {
                final JSONObject target = new JSONObject();
                final PlayerCounterTarget param = targets[i];
                // Each target becomes an object holding its player id and a JSON array of its
                // master names.
                target.put("player_id", param.playerId);
                final JSONArray player_counter_master_names = new JSONArray();
                for (int j = 0; j < param.playerCounterMasterNames.length; ++j) {
                    player_counter_master_names.put(param.playerCounterMasterNames[j]);
                }
                target.put("player_counter_master_names", player_counter_master_names);
                target_counters.put(target);
            }
            json.put("target_counters", target_counters);
        } catch (IllegalArgumentException e) {
            unnamed.ErrorReporter.respondWithCode(callback, unnamed.ErrorCode.INVALID_ARGUMENT, null);
            return;
        } catch (JSONException e) {
            unnamed.ErrorReporter.respondWithMessage(callback, "System error");
            return;
        }
        SakashoRequest request = new SakashoRequest();
        request.url = url.toString();
        request.httpMethod = 2;
        request.requestBody = new CookedRequestBody(json.toString());
        request.send(new CookedResponseDelegate(callback));
    }
}
