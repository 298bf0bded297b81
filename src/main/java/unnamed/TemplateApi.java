/*
 * Requests the rendered form of a named template. The name must be non-empty and is URL-encoded
 * into /v1/template/{name}/rendered, and the response goes to the caller's delegate through a
 * CookedResponseDelegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

/**
 * テンプレートAPI
 */
public class TemplateApi {
    private TemplateApi() {
    }

    public static void renderTemplate(final String name, final ResponseCallback delegate) {
        try {
            // An invalid name is answered with INVALID_ARGUMENT, and no request is made.
            ArgumentValidator.requireNonEmptyString(name);
        }
        catch (final IllegalArgumentException e) {
            ErrorReporter.respondWithCode(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        final String encodedName = UrlParams.urlEncode(name);

        final SakashoRequest request = new SakashoRequest();
        request.url = new StringBuilder().append("/v1/template").append("/").append(encodedName).append("/").append("rendered").toString();
        request.send(new CookedResponseDelegate(delegate));
    }
}
