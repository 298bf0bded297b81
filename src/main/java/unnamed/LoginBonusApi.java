/*
 * Reads the status of login bonuses and receives them, each with one request whose path lists the
 * bonus ids. Both methods validate the ids first. On failure they report INVALID_ARGUMENT to the
 * callback without sending anything.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public final class LoginBonusApi {
    /**
     * Ids are written in decimal and separated by commas, so ids {3, 7} give
     * "/v1/login_bonuses/3,7/status".
     */
    public static void getLoginBonusStatus(int[] bonusIds, ResponseCallback responseCallback) {
        try {
            ArgumentValidator.requireNonEmptyInts(bonusIds);
        } catch (IllegalArgumentException e) {
            ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        StringBuilder path = new StringBuilder();
        path.append("/v1/login_bonuses/");
        // A comma goes before every id except the first, so there is no trailing separator.
        for (int i = 0; i < bonusIds.length; i++) {
            if (i > 0) {
                path.append(',');
            }
            path.append(bonusIds[i]);
        }
        path.append("/status");
        SakashoRequest request = new SakashoRequest();
        request.url = path.toString();
        request.send(new CookedResponseDelegate(responseCallback));
    }

    /**
     * Uses the same id list, but without "/status" and with method code 1. Ids {3, 7} give
     * "/v1/login_bonuses/3,7".
     */
    public static void receiveLoginBonuses(int[] bonusIds, ResponseCallback responseCallback) {
        try {
            ArgumentValidator.requireNonEmptyInts(bonusIds);
        } catch (IllegalArgumentException e) {
            ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        StringBuilder path = new StringBuilder();
        path.append("/v1/login_bonuses/");
        for (int i = 0; i < bonusIds.length; i++) {
            if (i > 0) {
                path.append(',');
            }
            path.append(bonusIds[i]);
        }
        SakashoRequest request = new SakashoRequest();
        request.url = path.toString();
        request.httpMethod = 1;
        request.send(new CookedResponseDelegate(responseCallback));
    }
}
