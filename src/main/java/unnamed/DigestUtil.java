package unnamed;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digest util class.
 *
 */
public final class DigestUtil {

    /**
     * Creates the sha1 message digest.
     * @param stringToDigest string for digest.
     * @return sha1 message digest for string passed as parameter.
     */
    public static String sha1(final String stringToDigest) {
        // Returns the Base64 text of the 20-byte SHA-1 digest without line breaks, so the result
        // is always 28 characters ending in a single '='. The input is encoded with the platform
        // default charset.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.reset();
            digest.update(stringToDigest.getBytes());
            byte[] digestBytes = digest.digest();
            byte[] base64BytesSha1 = Base64.encode(digestBytes, Base64.NO_WRAP);
            return new String(base64BytesSha1).trim();
        } catch (NoSuchAlgorithmException e) {
            // Can't happen but compiler does not get it
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates the hmacSha1 message digest (HmacSHA1).
     * @param consumerSecret consumer secret.
     * @param stringToDigest string for digest.
     * @return HmacSHA1 digest
     */
    public static String hmacSha1(final String consumerSecret, final String stringToDigest) {
        try {
            // The key is the secret's bytes in the platform default charset. An empty secret makes
            // SecretKeySpec throw IllegalArgumentException, which is not caught here.
            SecretKeySpec signingKey = new SecretKeySpec(consumerSecret.getBytes(), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            // The HMAC-SHA1 output is also 20 bytes, so the Base64 string is 28 characters, as in
            // sha1.
            byte[] digestBytes = mac.doFinal(stringToDigest.getBytes());
            byte[] base64BytesHmacSha1 = Base64.encode(digestBytes, Base64.NO_WRAP);
            return new String(base64BytesHmacSha1).trim();
        } catch (NoSuchAlgorithmException e) {
            // Can't happen but compiler does not get it
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            // Can't happen but compiler does not get it
            throw new RuntimeException(e);
        }
    }
}
