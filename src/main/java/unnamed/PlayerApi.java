package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public final class PlayerApi {
	/**
	 * Fetches players by ids joined with commas into the path. withToken only adds the
	 * with_token=1 query.
	 */
	public static void getPlayers(String[] array, boolean withToken, ResponseCallback callback)
	{
		try
		{
			// Invalid input is reported through the callback as INVALID_ARGUMENT, and no request
			// is sent.
			ArgumentValidator.requireNonEmptyStrings(array);
		}
		catch(IllegalArgumentException e)
		{
			ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		StringBuilder builder = new StringBuilder();
		builder.append("/v1/player/");
		builder.append(UrlParams.joinUrlEncoded(array, ","));
		if(withToken)
			builder.append("?with_token=1");
		SakashoRequest request = new SakashoRequest();
		request.url = builder.toString();
		request.send(new CookedResponseDelegate(callback));
	}

	public static void deleteInventories(String[] array, String body, boolean flag, long[] inventoryIds, String token, ResponseCallback callback)
	{
		try
		{
			ArgumentValidator.requireNonEmptyStrings(array);
		}
		catch(IllegalArgumentException e)
		{
			ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		StringBuilder builder = new StringBuilder();
		builder.append("/v1/player/");
		builder.append(UrlParams.joinUrlEncoded(array, ","));
		// Inventory ids are optional. With none, the path ends at the player list, and
		// dont_delete=true is appended either way.
		if(inventoryIds != null && inventoryIds.length > 0)
		{
			builder.append('/');
			builder.append("inventories/");
			builder.append(ByteUtils.joinLongs(inventoryIds, ","));
		}
		builder.append("?dont_delete=true");
		SakashoRequest request = new SakashoRequest();
		request.url = builder.toString();
		request.httpMethod = flag ? 2 : 4;
		// The token is attached through withCdrfToken. The body and send must go to the request it
		// returns, not the original.
		SakashoRequest tokenRequest = request.withCdrfToken(token);
		tokenRequest.requestBody = new CookedRequestBody(body);
		tokenRequest.send(new CookedResponseDelegate(callback));
	}

	/**
	 * Numeric ids come first in the path, then the joined names: ids {1,2} and names {"x"} give
	 * "/v1/player/1,2/x".
	 */
	public static void getPlayersByIds(int[] ids, String[] array, ResponseCallback callback)
	{
		StringBuilder builder = new StringBuilder();
		try
		{
			ArgumentValidator.requireNonEmptyInts(ids);
			ArgumentValidator.requireNonEmptyStrings(array);
		}
		catch(IllegalArgumentException e)
		{
			ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		builder.append("/v1/player/");
		for(int i = 0; i < ids.length; i++)
		{
			if(i > 0)
				builder.append(',');
			builder.append(ids[i]);
		}
		builder.append('/').append(UrlParams.joinUrlEncoded(array, ","));
		SakashoRequest request = new SakashoRequest();
		request.url = builder.toString();
		request.send(new CookedResponseDelegate(callback));
	}

	public static void getPlayerDetails(String[] array, ResponseCallback callback)
	{
		try
		{
			ArgumentValidator.requireNonEmptyStrings(array);
		}
		catch(IllegalArgumentException e)
		{
			ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		String s = UrlParams.joinUrlEncoded(array, ",");
		SakashoRequest request = new SakashoRequest();
		request.url = "/v1/player/"+s;
		// Same path as getPlayers without the token query; only httpMethod differs.
		request.httpMethod = 3;
		request.send(new CookedResponseDelegate(callback));
	}
}
