/*
 * Issues a passphrase with a bodyless request using method code 1 to "/v2/passphrase".
 * reportPassphraseError only delivers PASSPHRASE_ERROR to the callback, with no request.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public class PassphraseApi {
    private PassphraseApi() {
    }

    public static void issuePassphrase(ResponseCallback responseCallback) {
        SakashoRequest request = new SakashoRequest();
        request.url = "/v2/passphrase";
        request.httpMethod = 1;
        request.send(new CookedResponseDelegate(responseCallback));
    }

    public static void reportPassphraseError(ResponseCallback responseCallback) {
        ErrorReporter.respondWithCode(responseCallback, ErrorCode.PASSPHRASE_ERROR, null);
    }
}
