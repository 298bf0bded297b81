/*
 * Builds the scheme-based transport. It loads the BKS store from bytes and registers https on port
 * 443 through TrustedSocketFactory. Plain http on port 80 is added only in debug builds, and the
 * registry's client is wrapped in HttpTransportImpl.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.http.client.SchemeHttpClient;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;

public class LegacyHttpClientFactory extends HttpClientFactory {
    /**
     * Holds the last client built; each createClient call makes a new one and replaces it.
     */
    private HttpTransport client;

    @Override
    public final HttpTransport createClient(byte[] keyStoreBytes)
            throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
        ByteArrayInputStream stream = new ByteArrayInputStream(keyStoreBytes);
        KeyStore clientKeystore = KeyStore.getInstance("BKS");
        // A wrong password or damaged bytes make load throw, and the exception reaches the caller.
        clientKeystore.load(stream, keyStorePassword);
        SchemeRegistry schemeRegistry = new SchemeRegistry();

        TrustedSocketFactory secSocket = new TrustedSocketFactory(clientKeystore);
        Scheme secScheme = new Scheme("https", secSocket, 443);
        schemeRegistry.register(secScheme);

        if (SakashoSystem.isDebugBuild()) {
            PlainSocketFactory socket = PlainSocketFactory.getSocketFactory();
            schemeRegistry.register(new Scheme("http", socket, 80));
        }

        SchemeHttpClient generatedClient = new SchemeHttpClient(schemeRegistry);
        this.client = new HttpTransportImpl(generatedClient);
        return this.client;
    }
}
