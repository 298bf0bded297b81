package jp.obtarel.sakasho.net.http;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.obtarel.sakasho.http.RequestRunner;
import jp.obtarel.sakasho.http.client.HttpResponseHandler;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Apache HTTP client over a scheme registry, with default headers added to every request and one
 * context shared by all requests. Each request runs on a pooled thread through RequestRunner.
 */
public class SakashoHttpClient {

    public final AbstractHttpClient httpClient;

    public final HttpContext httpContext = new BasicHttpContext();

    public final Map<String, String> headers = new HashMap<String, String>();

    /**
     * When set, GET requests send spaces in the URL as %20.
     */
    public boolean urlEncodingEnabled = true;

    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    public SakashoHttpClient(SchemeRegistry schemeRegistry) {
        httpClient = new DefaultHttpClient(new PoolingClientConnectionManager(schemeRegistry));
    }

    /**
     * Adds the default headers to those already on the request, sets Content-Type when one is
     * given, and runs the request in the background.
     */
    public void sendRequest(AbstractHttpClient client, HttpContext context, HttpUriRequest request,
            String contentType, HttpResponseHandler handler) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.addHeader(header.getKey(), header.getValue());
        }
        if (contentType != null) {
            request.setHeader("Content-Type", contentType);
        }
        threadPool.submit(new RequestRunner(client, context, request, handler));
    }
}
