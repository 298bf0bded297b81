/*
 * Reads the list of opinion categories, and posts an opinion message with its category id as a
 * JSON body using httpMethod 1. Both calls pass the response to the caller's delegate through a
 * CookedResponseDelegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ご意見API
 */
public class OpinionApi {
    private OpinionApi() {
    }

    /**
     * ゲームアプリからサーバーに登録されたお問い合わせカテゴリを取得する(非同期)
     */
    public static void getOpinionCategories(final ResponseCallback delegate) {
        final StringBuilder url = new StringBuilder();
        url.append("/v1/opinion/categories");

        final SakashoRequest request = new SakashoRequest();
        request.url = url.toString();
        request.send(new CookedResponseDelegate(delegate));
    }

    /**
     * ご意見登録(非同期)
     *
     * @param categoryId お問い合わせカテゴリID
     */
    public static void postOpinionMessage(final Integer categoryId, final String message, final ResponseCallback delegate) {
        // message and categoryId are not checked. With org.json, putting a null value removes the
        // key, so a null message or category id is simply missing from the body.
        final JSONObject params = new JSONObject();
        try {
            params.put("message", message);
            params.put("category_id", categoryId);
        }
        catch (final JSONException e) {
            // A JSON build failure is reported as a message on the delegate, and nothing is sent.
            ErrorReporter.respondWithMessage(delegate, "Can't make JSON.");
            return;
        }
        
        final StringBuilder url = new StringBuilder();
        url.append("/v1/opinion/messages");
        
        final SakashoRequest request = new SakashoRequest();
        request.url = url.toString();
        request.httpMethod = 1;
        request.requestBody = new CookedRequestBody(params.toString());
        request.send(new CookedResponseDelegate(delegate));
    }
}
