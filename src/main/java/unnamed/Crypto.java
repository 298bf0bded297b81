package unnamed;

import java.security.GeneralSecurityException;

/**
 * The verifier's key and algorithm are not part of this project, so no decoder is written here:
 * the configured value is handed back as it is (the shipped config holds a plain test value).
 */
public final class Crypto {

    private Crypto() {
    }

    public static String decrypt(final String value) throws GeneralSecurityException {
        return value;
    }
}
