package jp.obtarel.sakasho.http;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory that creates its sockets from its own TLS context.
 */
public class TlsSocketFactory extends SSLSocketFactory {

    /**
     * Initialized after super(truststore) and before the constructor body; getInstance can throw
     * NoSuchAlgorithmException, which the constructor declares.
     */
    protected SSLContext sslContext = SSLContext.getInstance("TLS");

    /**
     * Creates a new SSLSocketFactory using the specified KeyStore.
     *
     * @param truststore the KeyStore passed to the parent factory
     *
     * @throws NoSuchAlgorithmException if the SSL algorithm is unknown
     * @throws KeyManagementException if there is an error managing the said KeyStore
     * @throws KeyStoreException if there is an error with the said KeyStore
     * @throws UnrecoverableKeyException if there is an error with the said KeyStore
     */
    public TlsSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        // Use the platform's default trust managers
        sslContext.init(null, null, null);
    }

    /**
     * Overrides SSLSocketFactory.createSocket
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        // Layers TLS over an already connected socket; with autoClose, closing the TLS socket also
        // closes the underlying one.
        Socket sslSocket = sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // The parent's hostname verifier checks the host right away; a mismatch throws here and
        // the socket is not returned.
        getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
        return sslSocket;
    }

    /**
     * Overrides SSLSocketFactory.createSocket
     */
    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket from the same context; no hostname check happens in this
        // method.
        return sslContext.getSocketFactory().createSocket();
    }
}
