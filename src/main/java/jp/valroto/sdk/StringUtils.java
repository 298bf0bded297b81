/*
 * Static string helpers for null or empty checks, defaults, UTF-8 URL encoding and decoding, and
 * format checks. The encode and decode helpers return null or empty input unchanged, and they also
 * return their input unchanged if UTF-8 is unsupported.
 */
package jp.valroto.sdk;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.regex.Pattern;

import jp.valroto.sdk.log.Logger;

public final class StringUtils {

    public static String integerToString(Integer value, String def) {
        if (value == null) {
            return def;
        }
        return value.toString();
    }

    public static String defaultIfEmpty(String value, String defaultValue) {
        // Only null and "" count as empty, so " " is kept.
        if (isEmpty(value)) {
            return defaultValue;
        }
        return value;
    }

    public static boolean isEmpty(String value) {
        if (value == null || value.length() == 0) {
            return true;
        }

        return false;
    }

    public static String urlEncode(String str) {
        if (isEmpty(str)) {
            return str;
        }
        try {
            // Uses form encoding, so a space becomes "+".
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.onEnd();
        }
        return str;
    }

    public static String urlDecode(String str) {
        if (isEmpty(str)) {
            return str;
        }
        try {
            // A malformed escape such as "%zz" makes URLDecoder throw IllegalArgumentException,
            // which is not caught here.
            return URLDecoder.decode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.onEnd();
        }
        return str;
    }

    public static boolean isUuid(String input) {
        if (isEmpty(input)) {
            return false;
        }
        UUID u;
        try {
            u = UUID.fromString(input);
        } catch (Exception e) {
            return false;
        }
        if (u == null) {
            return false;
        }
        // UUID.fromString also accepts forms that print differently, such as uppercase hex. The
        // round-trip comparison therefore admits only the canonical lowercase 36-character form.
        return input.equals(u.toString());
    }

    /**
     * Check string is alphanumeric
     * 
     * @param value String
     */
    public static boolean isAlphanumeric(String value) {
        // Value must be non-null. The anchors and "+" require one or more ASCII letters or digits
        // across the whole string, so "" and "a-b" both fail.
        return Pattern.compile("^[a-zA-Z0-9]+$").matcher(value).find();
    }

}
