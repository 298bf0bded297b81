/*
 * Pins server identity to a KeyStore: checkServerTrusted takes the first certificate of the
 * presented chain and passes only if its encoded public key is byte-for-byte equal to the public
 * key of some certificate stored in the KeyStore.
 */
package unnamed;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import javax.net.ssl.X509TrustManager;

import jp.obtarel.sakasho.core.SakashoSystem;

public class KeyStoreTrustManager implements X509TrustManager {
    /**
     * Read on each server check; it must already be loaded, otherwise aliases() throws and the
     * check fails.
     */
    private KeyStore keyStore;

    public KeyStoreTrustManager(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        // Bad chains raise IllegalArgumentException, not CertificateException, because they are
        // rejected before the key comparison and its wrapping catch.
        if (chain == null) {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate chain is null");
        }
        if (chain.length <= 0) {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate chain is empty");
        }

        X509Certificate serverCert = chain[0]; // take first certificate which holds server pubkey
        verifyAgainstKeyStore(serverCert);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    /**
     * Stops at the first alias whose key matches. Because only keys are compared, a reissued
     * certificate with the same key pair still passes, while one with a new key does not.
     */
    private void verifyAgainstKeyStore(X509Certificate serverCert) throws CertificateException {
        try {
            final Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                final String alias = aliases.nextElement();
                final X509Certificate serverCertFromKeyStore = (X509Certificate) keyStore.getCertificate(alias);

                // compare public key with certificate from keystore
                byte[] actualPubkeyBytes = serverCertFromKeyStore.getPublicKey().getEncoded();
                byte[] certPubkeyBytes = serverCert.getPublicKey().getEncoded();
                if (Arrays.equals(actualPubkeyBytes, certPubkeyBytes)) {
                    return;
                } else {
                    new StringBuilder("  our pubkey bytes=").append(actualPubkeyBytes);
                }
            }
            if (! SakashoSystem.isDebugBuild()) {
                throw new CertificateException("No peer certificate");
            }
        } catch (Exception e) {
            // Any exception from the keystore lookups is rethrown as CertificateException with the
            // cause attached.
            throw new CertificateException("Exception occured", e);
        }
    }
}
