/*
 * Builds the HttpURLConnection transport. It loads the BKS store and wraps it in
 * ClientCertSocketFactory for https on port 443. An http entry on port 80 is added only in debug
 * builds, and the map goes to CookieHttpClient.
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
import java.util.HashMap;
import java.util.Map;

import jp.obtarel.sakasho.core.SakashoSystem;

public class ModernHttpClientFactory extends HttpClientFactory {
    private HttpTransport client;

    @Override
    public final HttpTransport createClient(byte[] keyStoreBytes)
            throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
        ByteArrayInputStream stream = new ByteArrayInputStream(keyStoreBytes);
        KeyStore clientKeystore = KeyStore.getInstance("BKS");
        clientKeystore.load(stream, keyStorePassword);
        Map<String, SchemeSpec> schemes = new HashMap<>();

        SchemeSpec ssl = new SchemeSpec(new ClientCertSocketFactory(clientKeystore), 443);
        schemes.put("https", ssl);

        if (SakashoSystem.isDebugBuild()) {
            SchemeSpec plainSocket = new SchemeSpec(null, 80);
            schemes.put("http", plainSocket);
        }

        // The returned client still needs init with a Context before its cookie methods work.
        this.client = new CookieHttpClient(schemes);
        return this.client;
    }
}
