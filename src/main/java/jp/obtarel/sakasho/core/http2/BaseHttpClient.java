package jp.obtarel.sakasho.core.http2;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Sends a RequestParams to baseUrl on a background thread and hands the response to its
 * AsyncResponseHandler.
 */
public class BaseHttpClient {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final DefaultHttpClient client = new DefaultHttpClient();
    private final HttpContext httpContext = new BasicHttpContext();
    private String userAgent;

    public String baseUrl;
    public Context context;

    public BaseHttpClient() {
    }

    public final void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    void addSessionHeaders(HttpUriRequest request) {
        if (userAgent != null) {
            request.setHeader("User-Agent", userAgent);
        }
    }

    public void prepareRequest(RequestParams params, AsyncResponseHandler responseHandler) {
        HttpUriRequest request = params.toHttpRequest(baseUrl);
        addSessionHeaders(request);
        executor.execute(new AsyncHttpRequest(client, httpContext, request, responseHandler, params));
    }
}
