/*
 * Sends regular-ranking requests: list categories, list the rankings in a category, read one
 * ranking, and read the window around a player. String keys are validated first; a failure is
 * reported as INVALID_ARGUMENT and no request is sent. The keys are then URL-encoded one by one
 * with UrlParams.urlEncode. page, ipp, from, to and playerId are inserted as given, with no range
 * checks.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public class RegularRankingApi
{
    /**
     * Private constructor, because every member is static.
     */
    private RegularRankingApi() {
    }
    
    public static void getCategories(final int page, final int ipp, final ResponseCallback responseCallback) {
        final SakashoRequest sakashoRequest = new SakashoRequest();
        // There is no validation: page 1 and ipp 20 give
        // /v1/regular_ranking/categories?page=1&ipp=20.
        sakashoRequest.url = "/v1/regular_ranking/categories?page=" + page + "&ipp=" + ipp;
        sakashoRequest.send(new CookedResponseDelegate(responseCallback));
    }
    
    public static void getCategoryRankings(final String categoryKey, final int sortOrder, final int page, final int ipp, final ResponseCallback responseCallback) {
        try {
            ArgumentValidator.requireNonEmptyString(categoryKey);
        }
        catch (IllegalArgumentException ex) {
            ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        // categoryKey is checked before sortOrder, so an empty key is the error reported even when
        // the sort order is also invalid.
        final StringBuilder path = new StringBuilder().append("/v1/regular_ranking/categories/").append(UrlParams.urlEncode(categoryKey));
        String sortBy;
        // sortOrder maps 1 to asc, 2 to desc and 0 to default, and any other value is
        // INVALID_ARGUMENT. The word goes in sort_by_target_id, so order 2, page 1 and ipp 50 end
        // the URL with ?page=1&ipp=50&sort_by_target_id=desc.
        if (sortOrder == 1) {
            sortBy = "asc";
        }
        else if (sortOrder == 2) {
            sortBy = "desc";
        }
        else {
            if (sortOrder != 0) {
                ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
                return;
            }
            sortBy = "default";
        }
        final String url = path.append("?page=").append(page).append("&ipp=").append(ipp).append("&sort_by_target_id=").append(sortBy).toString();
        final SakashoRequest sakashoRequest = new SakashoRequest();
        sakashoRequest.url = url;
        sakashoRequest.send(new CookedResponseDelegate(responseCallback));
    }
    
    public static void getCategoryRanking(final String categoryKey, final String rankingKey, final int page, final int ipp, final ResponseCallback responseCallback) {
        try {
            ArgumentValidator.requireNonEmptyString(categoryKey);
            ArgumentValidator.requireNonEmptyString(rankingKey);
        }
        catch (IllegalArgumentException ex) {
            ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        final String encodedCategory = UrlParams.urlEncode(categoryKey);
        final String encodedRanking = UrlParams.urlEncode(rankingKey);
        // The category key and the ranking key become two separate encoded path segments, followed
        // by the paging query.
        final String url = "/v1/regular_ranking/categories/" + encodedCategory + "/" + encodedRanking + "?page=" + page + "&ipp=" + ipp;
        final SakashoRequest sakashoRequest = new SakashoRequest();
        sakashoRequest.url = url;
        sakashoRequest.send(new CookedResponseDelegate(responseCallback));
    }
    
    public static void getCategoryRankingAround(final String categoryKey, final String rankingKey, final int from, final int to, final Integer playerId, final ResponseCallback responseCallback) {
        try {
            ArgumentValidator.requireNonEmptyString(categoryKey);
            ArgumentValidator.requireNonEmptyString(rankingKey);
        }
        catch (IllegalArgumentException ex) {
            ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/v1/regular_ranking/categories/");
        stringBuilder.append(UrlParams.urlEncode(categoryKey));
        stringBuilder.append("/");
        stringBuilder.append(UrlParams.urlEncode(rankingKey));
        stringBuilder.append("/around");
        stringBuilder.append("?from=");
        stringBuilder.append(from);
        stringBuilder.append("&to=");
        stringBuilder.append(to);
        // playerId is a nullable Integer, and null leaves player_id out. For example, from 1, to 5
        // and playerId 42 end the URL with /around?from=1&to=5&player_id=42.
        if (playerId != null) {
            stringBuilder.append("&player_id=");
            stringBuilder.append(playerId);
        }
        final SakashoRequest sakashoRequest = new SakashoRequest();
        sakashoRequest.url = stringBuilder.toString();
        sakashoRequest.send(new CookedResponseDelegate(responseCallback));
    }
}
