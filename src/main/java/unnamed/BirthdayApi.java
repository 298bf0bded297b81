/*
 * Static calls for the birthday endpoints: each validates its arguments, builds a SakashoRequest
 * with path, method code and optional JSON body, and sends it with a CookedResponseDelegate
 * wrapping the caller's callback. Invalid arguments are reported through ErrorReporter as
 * INVALID_ARGUMENT, and no request is sent.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class BirthdayApi
{
  private BirthdayApi()
  {
  }

  public static void setBirthday(int year, int month, ResponseCallback callback)
  {
    // Year must be positive and month 1 to 12, e.g. month 0 or 13 is rejected; no day is sent.
    if ((year <= 0) || (month <= 0) || (month > 12))
    {
      ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
      return;
    }
    JSONObject body = new JSONObject();
    try
    {
      body.put("year", year);
      body.put("month", month);
    }
    catch (JSONException e)
    {
      ErrorReporter.respondWithMessage(callback, e.getMessage());
      return;
    }
    SakashoRequest request = new SakashoRequest();
    request.url = "/v1/birthday";
    request.httpMethod = 1;
    request.requestBody = new CookedRequestBody(body.toString());
    request.send(new CookedResponseDelegate(callback));
  }

  public static void getAgeZone(ResponseCallback callback)
  {
    String path = "" + "/v1/birthday" + "/age_zone";
    SakashoRequest request = new SakashoRequest();
    request.url = path;
    request.httpMethod = 0;
    request.send(new CookedResponseDelegate(callback));
  }

  public static void getAgeMatching(int[] ages, ResponseCallback callback)
  {
    try
    {
      ArgumentValidator.requireNonEmptyInts(ages);
    }
    catch (IllegalArgumentException e)
    {
      ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
      return;
    }
    // The comma-joined ages form the final path segment, so the list travels in the URL rather
    // than a body.
    String joined = ByteUtils.join(ages, ",");
    SakashoRequest request = new SakashoRequest();
    request.url = ("/v1/birthday/age_matching/" + joined);
    request.httpMethod = 0;
    request.send(new CookedResponseDelegate(callback));
  }
}
