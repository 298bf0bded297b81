package unnamed;

import android.os.Build;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

public abstract class HttpClientFactory {
    private static HttpClientFactory instance;
    // Password of the bundled BKS key store
    protected static final char[] keyStorePassword = "KEYSTORE_PASSWORD".toCharArray();

    /**
     * Lazily creates one shared factory; API level 21 itself still takes the legacy branch.
     */
    public static HttpClientFactory getInstance() {
        if (instance == null) {
            if (21 < android.os.Build.VERSION.SDK_INT) {
                instance = new ModernHttpClientFactory();
            } else {
                instance = new LegacyHttpClientFactory();
            }
        }
        return instance;
    }

    /**
     * keyStoreBytes holds the raw bytes of a BKS key store, which is opened with keyStorePassword.
     */
    public abstract HttpTransport createClient(byte[] keyStoreBytes)
            throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException;
}
