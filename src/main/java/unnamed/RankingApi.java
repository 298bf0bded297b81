/*
 * Sends ranking requests: list and single-ranking reads, rank windows around the player or from
 * the top, score posting, reward and master lookups, and a multi-ranking self rank. Rankings are
 * addressed by an int id placed directly in the path. Methods that take string keys validate them
 * and URL-encode them through UrlParams. Integer parameters such as from, to, page and ipp are
 * inserted as given with no range checks, and every response or local error reaches the caller
 * through the callback.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class RankingApi
{
    /**
     * Private constructor, because every member is static.
     */
    private RankingApi() {
    }
    
    public static void getRankings(final ResponseCallback responseCallback) {
        final SakashoRequest sakashoRequest = new SakashoRequest();
        sakashoRequest.url = "/v1/rankings";
        sakashoRequest.send(new CookedResponseDelegate(responseCallback));
    }
    
    public static void getRanking(final int rankingId, final ResponseCallback responseCallback) {
        final SakashoRequest sakashoRequest = new SakashoRequest();
        // There is no validation: any int, including zero or a negative, becomes the path segment,
        // so 5 gives /v1/rankings/5.
        sakashoRequest.url = "/v1/rankings/" + rankingId;
        sakashoRequest.send(new CookedResponseDelegate(responseCallback));
    }
    
    public static void getRankAround(final int rankingId, final int type, final int from, final int to, final ResponseCallback responseCallback) {
        final StringBuilder path = new StringBuilder().append("/v1/rankings/").append(rankingId).append("/rank");
        // type 0 selects the global window and type 1 the friends window. Any other value is
        // reported with respondWithMessage, and nothing is sent.
        if (type == 0) {
            path.append("/around");
        }
        else {
            if (type != 1) {
                ErrorReporter.respondWithMessage(responseCallback, "Type is not allowed: " + type);
                return;
            }
            path.append("/friend_around");
        }
        // For rankingId 5, type 0, from 1 and to 10, the URL is
        // /v1/rankings/5/rank/around?from=1&to=10.
        final String url = path.append("?from=").append(from).append("&to=").append(to).toString();
        final SakashoRequest sakashoRequest = new SakashoRequest();
        sakashoRequest.url = url;
        sakashoRequest.send(new CookedResponseDelegate(responseCallback));
    }
    
    public static void getRankTop(final int rankingId, final int type, final int page, final int ipp, final ResponseCallback responseCallback) {
        final StringBuilder path = new StringBuilder().append("/v1/rankings/").append(rankingId).append("/rank");
        if (type == 0) {
            path.append("/top");
        }
        else {
            if (type != 1) {
                ErrorReporter.respondWithMessage(responseCallback, "Type is not allowed: " + type);
                return;
            }
            path.append("/friend_top");
        }
        // For rankingId 5, type 1, page 2 and ipp 20, the URL is
        // /v1/rankings/5/rank/friend_top?page=2&ipp=20.
        final String url = path.append("?page=").append(page).append("&ipp=").append(ipp).toString();
        final SakashoRequest sakashoRequest = new SakashoRequest();
        sakashoRequest.url = url;
        sakashoRequest.send(new CookedResponseDelegate(responseCallback));
    }
    
    public static void postScore(final int rankingId, final double score, final String extra, final ResponseCallback responseCallback) {
        final String url = "/v1/rankings/" + rankingId;
        final JSONObject jsonObject = new JSONObject();
        try {
            // org.json rejects NaN and infinite doubles with a JSONException, which ends up here
            // as the System error message. When extra is null it is left out of the body, not sent
            // as null.
            jsonObject.put("score", score);
            if (extra != null) {
                jsonObject.put("extra", extra);
            }
        }
        catch (JSONException ex) {
            ErrorReporter.respondWithMessage(responseCallback, "System error");
            return;
        }
        final SakashoRequest sakashoRequest = new SakashoRequest();
        sakashoRequest.url = url;
        sakashoRequest.httpMethod = 1;
        sakashoRequest.requestBody = new CookedRequestBody(jsonObject.toString());
        sakashoRequest.send(new CookedResponseDelegate(responseCallback));
    }
    
    public static void getRankingRewards(final int rankingId, final ResponseCallback responseCallback) {
        final SakashoRequest sakashoRequest = new SakashoRequest();
        sakashoRequest.url = "/v1/rankings/" + rankingId + "/rewards";
        // Unlike the other plain reads in this class, this request sets httpMethod 2.
        sakashoRequest.httpMethod = 2;
        sakashoRequest.send(new CookedResponseDelegate(responseCallback));
    }
    
    public static void getRankingMasters(final String[] masterKeys, final ResponseCallback responseCallback) {
        try {
            ArgumentValidator.requireNonEmptyStrings(masterKeys);
        }
        catch (IllegalArgumentException e) {
            ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        final String encodedKeys = UrlParams.joinUrlEncoded(masterKeys, ",");
        final SakashoRequest sakashoRequest = new SakashoRequest();
        // The master keys form one comma-joined, URL-encoded path segment.
        sakashoRequest.url = "/v1/ranking_masters/" + encodedKeys;
        sakashoRequest.send(new CookedResponseDelegate(responseCallback));
    }
    
    public static void getMultiRankingsSelf(final String[] uniqueKeys, final ResponseCallback responseCallback) {
        try {
            ArgumentValidator.requireNonEmptyStrings(uniqueKeys);
        }
        catch (IllegalArgumentException ex) {
            ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        final String encodedKeys = UrlParams.joinUrlEncoded(uniqueKeys, ",");
        final SakashoRequest sakashoRequest = new SakashoRequest();
        // Here the keys travel in the unique_keys query parameter rather than in the path, and
        // httpMethod is set to 0 explicitly.
        sakashoRequest.url = "/v1/multi_rankings/rank/self?unique_keys=" + encodedKeys;
        sakashoRequest.httpMethod = 0;
        sakashoRequest.send(new CookedResponseDelegate(responseCallback));
    }
}
