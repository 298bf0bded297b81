/*
 * Builds one Apache HttpClient with http on port 80 and https on port 443 through an inner TLS
 * socket factory. Each RequestParams is turned into a request against baseUrl, given the
 * User-Agent if one is set, and run on a shared thread pool inside an AsyncHttpRequest. For https,
 * the factory takes the default trust managers, runs the handshake itself and rejects any socket
 * whose certificate does not match the host.
 */
package jp.obtarel.sakasho.core.http2;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Sends a RequestParams to baseUrl on a background thread and hands the response to its
 * AsyncResponseHandler. https goes through the JVM's TLS with its current trust store and host name check
 * (a scheme socket factory of its own: the host's org.apache.http.conn.ssl.SSLSocketFactory may be
 * the platform's older class, which the client's scheme registry cannot use).
 */
public class BaseHttpClient {
    /**
     * Static, so every client shares it; the cached pool adds threads as needed, so concurrent
     * requests do not queue behind each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final DefaultHttpClient client;
    /**
     * One context is reused for every request this client sends, across executor threads.
     */
    private final HttpContext httpContext = new BasicHttpContext();
    /**
     * Stays null until setUserAgent is called, and then no User-Agent header is added here.
     */
    private String userAgent;

    public String baseUrl;
    public Context context;

    public BaseHttpClient() {
        SchemeRegistry schemes = new SchemeRegistry();
        schemes.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        schemes.register(new Scheme("https", 443, new TlsSocketFactory()));
        // The pooling manager lets several executor threads use this single client at the same
        // time.
        client = new DefaultHttpClient(new PoolingClientConnectionManager(schemes));
    }

    public final void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * setHeader replaces any User-Agent the request already carries.
     */
    void addSessionHeaders(HttpUriRequest request) {
        if (userAgent != null) {
            request.setHeader("User-Agent", userAgent);
        }
    }

    /**
     * baseUrl must be set first. The request is built on the caller's thread and sent on the
     * executor, so this returns at once.
     */
    public void prepareRequest(RequestParams params, AsyncResponseHandler responseHandler) {
        HttpUriRequest request = params.toHttpRequest(baseUrl);
        addSessionHeaders(request);
        executor.execute(new AsyncHttpRequest(client, httpContext, request, responseHandler, params));
    }

    private static final class TlsSocketFactory implements SchemeLayeredSocketFactory {
        private final DefaultHostnameVerifier verifier = new DefaultHostnameVerifier();

        /**
         * A new SSLContext is built on each call, so a trust store change is seen by the next
         * connection.
         */
        private static javax.net.ssl.SSLSocketFactory tls() throws IOException {
            try {
                TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory load the platform's default trusted
                // certificates.
                trust.init((KeyStore) null);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, trust.getTrustManagers(), null);
                return context.getSocketFactory();
            } catch (Exception e) {
                throw new IOException("TLS unavailable", e);
            }
        }

        /**
         * The handshake is forced here so the peer certificate is available to check before any
         * request bytes are written.
         */
        private Socket verified(Socket socket, String host) throws IOException {
            SSLSocket ssl = (SSLSocket) socket;
            ssl.startHandshake();
            if (!verifier.verify(host, ssl.getSession())) {
                // Closed before throwing, so a mismatched connection is never returned to the
                // pool.
                ssl.close();
                throw new SSLException("certificate does not match " + host);
            }
            return ssl;
        }

        @Override
        public Socket createSocket(HttpParams params) throws IOException {
            // Unconnected; connectSocket then connects it and runs the handshake.
            return tls().createSocket();
        }

        @Override
        public Socket connectSocket(Socket sock, InetSocketAddress remote, InetSocketAddress local, HttpParams params)
                throws IOException {
            Socket socket = sock != null ? sock : createSocket(params);
            if (local != null) {
                socket.bind(local);
            }
            // Both timeouts come from HttpParams; a value of 0 means wait without limit.
            socket.connect(remote, HttpConnectionParams.getConnectionTimeout(params));
            socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
            // The certificate is checked against the remote address's host name.
            return verified(socket, remote.getHostName());
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params) throws IOException {
            // Layers TLS over an already connected socket, as when tunnelling through a proxy;
            // autoClose true closes the inner socket together with the TLS one.
            return verified(tls().createSocket(socket, target, port, true), target);
        }

        @Override
        public boolean isSecure(Socket sock) {
            // Every socket this factory creates is TLS, so the answer is true for all of them.
            return true;
        }
    }
}
