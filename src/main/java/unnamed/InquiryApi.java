/*
 * Wraps the inquiry endpoints: listing a page, reading one inquiry, setting its flag, posting a
 * new one and counting replies for a search query. Each method builds a path or query string under
 * /v1/inquiry, adds a JSON body only for writes, and passes the response to the caller's delegate
 * through a CookedResponseDelegate. Both public flag setters go through sendInquiryFlag, which is
 * the one place that builds the flag body. Argument problems are reported on the delegate, but
 * JSON build errors in the write methods are rethrown as RuntimeException.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * お問い合わせAPI
 */
public class InquiryApi {
    private InquiryApi() {
    }

    /**
     * page and ipp go into the query unchecked, so page 2 with ipp 20 gives
     * /v1/inquiry?page=2&ipp=20. Zero or negative values are passed through unchanged.
     */
    public static void getInquiriesPage(final int page, final int ipp, final ResponseCallback delegate) {
        final StringBuilder url = new StringBuilder();
        url.append("/v1/inquiry").append("?")
           .append("page")
           .append("=")
           .append(page)
           .append("&")
           .append("ipp")
           .append("=")
           .append(ipp);

        final SakashoRequest request = new SakashoRequest();
        request.url = url.toString();
        request.send(new CookedResponseDelegate(delegate));
    }

    /**
     * The id is appended as a number, so id 42 requests /v1/inquiry/42 with httpMethod left unset.
     */
    public static void getInquiry(final int id, final ResponseCallback delegate) {
        final SakashoRequest request = new SakashoRequest();
        request.url = new StringBuilder().append("/v1/inquiry").append("/").append(id).toString();
        request.send(new CookedResponseDelegate(delegate));
    }

    /**
     * Only flags 0 and 1 are accepted here. Any other value, including 2, is rejected with
     * INVALID_ARGUMENT and no request is sent.
     */
    public static void setInquiryFlag(final int id, final int flag, final ResponseCallback delegate) {
        switch (flag) {
        case 0:
        case 1:
            sendInquiryFlag(id, flag, delegate);
            return;
        default:
            ErrorReporter.respondWithCode(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
    }

    /**
     * Sends flag 2, the value setInquiryFlag refuses, so this method is the only way to send it.
     */
    public static void setInquiryFlagDefault(final int id, final ResponseCallback delegate) {
        sendInquiryFlag(id, 2, delegate);
    }

    /**
     * Shared by both flag setters and does not check flag itself, so each caller must have chosen
     * a valid value. The body is sent to /v1/inquiry/{id} with httpMethod 2.
     */
    private static void sendInquiryFlag(final int id, final int flag, final ResponseCallback delegate) {
        final StringBuilder url = new StringBuilder();
        url.append("/v1/inquiry").append('/').append(id);

        final JSONObject params = new JSONObject();
        try {
            params.put("flag", flag);
        }
        catch (final JSONException e) {
            // A JSONException here is thrown to the caller as an unchecked exception, not reported
            // on the delegate.
            throw new RuntimeException("System error", e);
        }

        final SakashoRequest request = new SakashoRequest();
        request.url = url.toString();
        request.httpMethod = 2;
        request.requestBody = new CookedRequestBody(params.toString());
        request.send(new CookedResponseDelegate(delegate));
    }

    /**
     * Only subject and body are required. A null uid leaves the "uid" key out of the body
     * entirely.
     */
    public static void postInquiry(final String subject, final String body, final Integer uid, final ResponseCallback delegate) {
        if (subject == null || body == null) {
            ErrorReporter.respondWithCode(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        final JSONObject params = new JSONObject();
        try {
            if (uid != null) {
                params.put("uid", uid.intValue());
            }
            params.put("subject", subject);
            params.put("body", body);
        }
        catch (final JSONException e) {
            throw new RuntimeException("System error", e);
        }

        final SakashoRequest request = new SakashoRequest();
        request.url = new StringBuilder().append("/v1/inquiry").toString();
        request.httpMethod = 1;
        request.requestBody = new CookedRequestBody(params.toString());
        request.send(new CookedResponseDelegate(delegate));
    }

    /**
     * q must be non-empty and is URL-encoded as the search_query value for the num_replies path.
     */
    public static void getInquiryRepliesCount(final String q, final ResponseCallback delegate) {
        try {
            ArgumentValidator.requireNonEmptyString(q);
        }
        catch (final IllegalArgumentException e) {
            ErrorReporter.respondWithCode(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        final String encodedQ = UrlParams.urlEncode(q);

        final StringBuilder url = new StringBuilder();
        url.append("/v1/inquiry").append("/").append("num_replies")
           .append("?")
           .append("search_query")
           .append("=")
           .append(encodedQ);

        final SakashoRequest request = new SakashoRequest();
        request.url = url.toString();
        request.send(new CookedResponseDelegate(delegate));
    }
}
