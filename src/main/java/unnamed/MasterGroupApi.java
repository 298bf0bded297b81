/*
 * Reads master groups: either the full list, or only the groups whose ids are given, with the ids
 * encoded and comma-joined into the path. Both calls pass the response to the caller's delegate
 * through a CookedResponseDelegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

/**
 * マスターグループAPI
 */
public class MasterGroupApi {
    private MasterGroupApi() {
    }

    /**
     * マスターグループ一覧
     */
    public static void getMasterGroups(final ResponseCallback delegate) {
        final SakashoRequest request = new SakashoRequest();
        request.url = new StringBuilder().append("/v1/master_groups").toString();
        request.send(new CookedResponseDelegate(delegate));
    }

    /**
     * マスターグループ1以上指定
     */
    public static void getMasterGroupsByIds(final String[] masterGroupIds, final ResponseCallback delegate) {
        try {
            // A failed check ends the call with INVALID_ARGUMENT, and no request is sent.
            ArgumentValidator.requireNonEmptyStrings(masterGroupIds);
        }
        catch (final IllegalArgumentException e) {
            ErrorReporter.respondWithCode(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        // Ids "1" and "2" become the segment 1,2 after /v1/master_groups/.
        final String encodedMasterGroupIds = UrlParams.joinUrlEncoded(masterGroupIds, ",");

        final SakashoRequest request = new SakashoRequest();
        request.url = new StringBuilder().append("/v1/master_groups").append("/").append(encodedMasterGroupIds).toString();
        request.send(new CookedResponseDelegate(delegate));
    }
}
