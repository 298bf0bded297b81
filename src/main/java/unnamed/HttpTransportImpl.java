/*
 * Carries out HttpTransport calls on a SakashoHttpClient with Apache HTTP requests. Each verb
 * turns the header map into Header objects, wraps the listener in a HeaderConvertingHandler and
 * hands the request to client.sendRequest with the client's shared httpClient and httpContext.
 * init must run first: it creates the static cookie store and binds it to that context.
 * getSessionId, clearSession and getCookieStore use the same store, which all instances share, and
 * the session lives in the player_session_id cookie.
 */
package unnamed;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.obtarel.sakasho.core.aoitsuru.SakashoLogin;
import jp.obtarel.sakasho.core.network.SakashoRequest;
import jp.obtarel.sakasho.net.http.SakashoCookieStore;
import jp.obtarel.sakasho.net.http.SakashoHttpClient;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpProtocolParams;

public class HttpTransportImpl implements HttpTransport {
	private SakashoHttpClient client;
	/**
	 * Static, so it is shared by all instances; it stays null until init runs, and getSessionId or
	 * clearSession before then throws NullPointerException.
	 */
	private static CookieStore cookieStore;

	public HttpTransportImpl(SakashoHttpClient client) {
		this.client = client;
	}

	/**
	 * Returns null for an empty map so callers skip setHeaders, e.g. {"A":"1"} gives one
	 * BasicHeader.
	 */
	private static Header[] toHeaders(Map<String, String> map) {
		if (map.size() > 0) {
			List<Header> headers = new ArrayList<Header>();
			for (Map.Entry<String, String> entry : map.entrySet()) {
				headers.add(new BasicHeader(entry.getKey(), entry.getValue()));
			}
			return headers.toArray(new Header[0]);
		}

		return null;
	}

	@Override
	public final void init(Context context) {
		cookieStore = new SakashoCookieStore(context);
		// Attach the cookie store to the shared HTTP context
		client.httpContext.setAttribute("http.cookie-store", cookieStore);
	}

	@Override
	public final void addHeader(String name, String value) {
		// Goes into the client's own header map, not onto any single request.
		client.headers.put(name, value);
	}
	
	@Override
	public final void get(String url, Map<String, String> headers, ResponseListener listener) {
		Header[] headerArray = toHeaders(headers);
		HeaderConvertingHandler handler = new HeaderConvertingHandler(listener);
		// Only GET rewrites spaces when urlEncodingEnabled, e.g. "/a b" becomes "/a%20b"; the
		// other verbs pass the URL unchanged.
		HttpUriRequest request = new HttpGet(client.urlEncodingEnabled ? url.replace(" ", "%20") : url);
		if (headerArray != null) {
			// setHeaders replaces whatever headers the request already carries.
			request.setHeaders(headerArray);
		}
		client.sendRequest(client.httpClient, client.httpContext, request, null, handler);
	}
	
	@Override
	public final void post(String url, Map<String, String> headers, RequestBody body, ResponseListener listener) {
		Header[] headerArray = toHeaders(headers);
		// The content type travels to sendRequest as its own argument rather than being set on the
		// entity.
		ByteArrayEntity entity = new ByteArrayEntity(body.getBody());
		String contentType = body.getContentType();
		HeaderConvertingHandler handler = new HeaderConvertingHandler(listener);
		HttpEntityEnclosingRequestBase request = new HttpPost(url);
		request.setEntity(entity);
		if (headerArray != null) {
			request.setHeaders(headerArray);
		}
		client.sendRequest(client.httpClient, client.httpContext, request, contentType, handler);
	}
	
	@Override
	public final void put(String url, Map<String, String> headers, RequestBody body, ResponseListener listener) {
		Header[] headerArray = toHeaders(headers);
		ByteArrayEntity entity = new ByteArrayEntity(body.getBody());
		String contentType = body.getContentType();
		HeaderConvertingHandler handler = new HeaderConvertingHandler(listener);
		HttpEntityEnclosingRequestBase request = new HttpPut(url);
		request.setEntity(entity);
		if (headerArray != null) {
			request.setHeaders(headerArray);
		}
		client.sendRequest(client.httpClient, client.httpContext, request, contentType, handler);
	}
	
	@Override
	public final void delete(String url, Map<String, String> headers, ResponseListener listener) {
		Header[] headerArray = toHeaders(headers);
		HeaderConvertingHandler handler = new HeaderConvertingHandler(listener);
		HttpDelete request = new HttpDelete(url);
		if (headerArray != null) {
			request.setHeaders(headerArray);
		}
		client.sendRequest(client.httpClient, client.httpContext, request, null, handler);
	}
	@Override
	public final String getSessionId() {
		// Returns the first player_session_id cookie, URL-decoded (e.g. "ab%3D" gives "ab="), or
		// null when there is none.
		List<Cookie> cookies = cookieStore.getCookies();
		for (int i = 0, nCookies = cookies.size(); i < nCookies; i++) {
			Cookie c = cookies.get(i);
			if ("player_session_id".equals(c.getName())) {
				try {
					return URLDecoder.decode(c.getValue(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					// UTF-8 support is required of every Java runtime, so this branch is not
					// expected to run.
					throw new RuntimeException("Can't happen!", e);
				}
			}
		}
		return null;
	}

	@Override
	public final void clearSession() {
		List<Cookie> cookies = cookieStore.getCookies();
		for (int i = 0, nCookies = cookies.size(); i < nCookies; i++) {
			Cookie c = cookies.get(i);
			if ("player_session_id".equals(c.getName())) {
				// Copies domain and path from the found cookie so the expired blank cookie matches
				// it; only the first match is handled because of the break.
				final BasicClientCookie playerSessionIdCookie = new BasicClientCookie("player_session_id", "");
				playerSessionIdCookie.setDomain(c.getDomain());
				playerSessionIdCookie.setPath(c.getPath());
				playerSessionIdCookie.setExpiryDate(new Date(0)); // Expired at the epoch so the session cookie is removed immediately
				cookieStore.addCookie(playerSessionIdCookie);
				break;
			}
		}
		// The session ID and player ID are reset even when no cookie was found.
		SakashoLogin.updateSessionId("");
		SakashoRequest.setPlayerId(0);
	}

	@Override
	public final Object getCookieStore() {
		return cookieStore;
	}

	@Override
	public final void setUserAgent(String name) {
        // Applies to the shared client's parameters, so it affects every later request.
        HttpProtocolParams.setUserAgent(client.httpClient.getParams(), name);
	}
}
