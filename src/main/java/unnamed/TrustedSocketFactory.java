/*
 * Extends the library TLS socket factory and re-initialises its inherited context with a
 * KeyStoreTrustManager built from the given store. Null key managers leave key manager choice to
 * the installed providers.
 */
package unnamed;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.TrustManager;

import jp.obtarel.sakasho.http.TlsSocketFactory;

public class TrustedSocketFactory extends TlsSocketFactory {

    private static final String TAG = "as";

    public TrustedSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);
        TrustManager tm = new KeyStoreTrustManager(truststore);
        this.sslContext.init(null, new TrustManager[]{tm}, null);
    }
}
