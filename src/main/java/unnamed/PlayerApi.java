/*
 * Sends player requests: fetch players, delete inventories, look players up by numeric id plus
 * name, and request player details. Each method validates its arrays and reports a rejection as
 * INVALID_ARGUMENT without sending. It then builds a /v1/player/ path from comma-joined ids and
 * sends the request through a CookedResponseDelegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public final class PlayerApi {
	public static void getPlayers(String[] playerIds, boolean withToken, ResponseCallback callback)
	{
		try
		{
			ArgumentValidator.requireNonEmptyStrings(playerIds);
		}
		catch(IllegalArgumentException e)
		{
			ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		StringBuilder builder = new StringBuilder();
		builder.append("/v1/player/");
		builder.append(UrlParams.joinUrlEncoded(playerIds, ","));
		// with_token=1 is the only query parameter this method can add. Without it the URL has no
		// query string.
		if(withToken)
			builder.append("?with_token=1");
		SakashoRequest request = new SakashoRequest();
		request.url = builder.toString();
		request.send(new CookedResponseDelegate(callback));
	}

	public static void deleteInventories(String[] playerIds, String body, boolean overwrite, long[] inventoryIds, String token, ResponseCallback callback)
	{
		try
		{
			ArgumentValidator.requireNonEmptyStrings(playerIds);
		}
		catch(IllegalArgumentException e)
		{
			ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		StringBuilder builder = new StringBuilder();
		builder.append("/v1/player/");
		builder.append(UrlParams.joinUrlEncoded(playerIds, ","));
		// A null or empty inventoryIds array leaves out the inventories segment. The path then
		// ends at the player ids, followed by ?dont_delete=true, which is always appended.
		if(inventoryIds != null && inventoryIds.length > 0)
		{
			builder.append('/');
			builder.append("inventories/");
			builder.append(ByteUtils.joinLongs(inventoryIds, ","));
		}
		builder.append("?dont_delete=true");
		SakashoRequest request = new SakashoRequest();
		request.url = builder.toString();
		request.httpMethod = overwrite ? 2 : 4;
		// The token is attached through withCdrfToken, and the body and the send go to the request
		// it returns. Neither body nor token is validated here.
		SakashoRequest tokenRequest = request.withCdrfToken(token);
		tokenRequest.requestBody = new CookedRequestBody(body);
		tokenRequest.send(new CookedResponseDelegate(callback));
	}

	public static void getPlayersByIds(int[] ids, String[] names, ResponseCallback callback)
	{
		StringBuilder builder = new StringBuilder();
		try
		{
			ArgumentValidator.requireNonEmptyInts(ids);
			ArgumentValidator.requireNonEmptyStrings(names);
		}
		catch(IllegalArgumentException e)
		{
			ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		builder.append("/v1/player/");
		// The ids are joined by hand with commas, so {3, 5} gives /v1/player/3,5/ before the
		// encoded names.
		for(int i = 0; i < ids.length; i++)
		{
			if(i > 0)
				builder.append(',');
			builder.append(ids[i]);
		}
		builder.append('/').append(UrlParams.joinUrlEncoded(names, ","));
		SakashoRequest request = new SakashoRequest();
		request.url = builder.toString();
		request.send(new CookedResponseDelegate(callback));
	}

	public static void getPlayerDetails(String[] playerIds, ResponseCallback callback)
	{
		try
		{
			ArgumentValidator.requireNonEmptyStrings(playerIds);
		}
		catch(IllegalArgumentException e)
		{
			ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		String encodedIds = UrlParams.joinUrlEncoded(playerIds, ",");
		SakashoRequest request = new SakashoRequest();
		request.url = "/v1/player/"+encodedIds;
		// This uses the same path as getPlayers, with no query, and is sent with httpMethod 3.
		request.httpMethod = 3;
		request.send(new CookedResponseDelegate(callback));
	}
}
