/*
 * Builds a TLS socket factory whose context presents keys from a key store and checks server
 * chains with a trust manager built from the same store. The constructor sets up the context once.
 * Every factory method then hands off to that context's own socket factory, so sockets and cipher
 * suite lists all come from the one context.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class ClientCertSocketFactory extends SSLSocketFactory {

    /**
     * Package-visible so CookieHttpClient can read it through the https scheme entry and use the
     * context's factory directly.
     */
    SSLContext sslContext;

    /**
     * The store serves twice: KeyManagerFactory.init reads its keys so the client can answer a
     * server's certificate request, and KeyStoreTrustManager decides which server chains to
     * accept. A null random source makes JSSE use its default SecureRandom. Any setup failure is
     * thrown to the caller.
     */
    public ClientCertSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        this.sslContext = SSLContext.getInstance("TLS");
        TrustManager tm = new KeyStoreTrustManager(truststore);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(truststore, null);
        this.sslContext.init(kmf.getKeyManagers(), new TrustManager[]{tm}, null);
    }

    @Override
    public final String[] getDefaultCipherSuites() {
        return this.sslContext.getSocketFactory().getDefaultCipherSuites();
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        return this.sslContext.getSocketFactory().getSupportedCipherSuites();
    }

    @Override
    public final Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return this.sslContext.getSocketFactory().createSocket(s, host, port, autoClose);
    }

    @Override
    public final Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return this.sslContext.getSocketFactory().createSocket(host, port);
    }

    @Override
    public final Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return this.sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
    }

    @Override
    public final Socket createSocket(InetAddress host, int port) throws IOException {
        return this.sslContext.getSocketFactory().createSocket(host, port);
    }

    @Override
    public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return this.sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
    }
}
