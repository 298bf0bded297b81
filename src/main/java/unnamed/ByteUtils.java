package unnamed;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * UTF-8 conversions between text and bytes, the SDK's fixed bodies, and number joins.
 */
public final class ByteUtils {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static final byte[] EMPTY = new byte[0];
    /** The body of a reply made locally with status 200. */
    public static final byte[] DEFAULT_BODY = toUtf8Bytes("{}");
    /** The body of a network error; it starts with '{' so the error path passes it on as it is. */
    public static final byte[] ERROR_BODY = toUtf8Bytes("{}");

    private ByteUtils() {
    }

    public static byte[] toUtf8Bytes(final String text) {
        return text == null ? null : text.getBytes(UTF_8);
    }

    public static String toUtf8String(final byte[] bytes) {
        return bytes == null ? null : new String(bytes, UTF_8);
    }

    public static String join(final int[] values, final String separator) {
        return Arrays.stream(values).mapToObj(String::valueOf).collect(Collectors.joining(separator));
    }

    public static String joinLongs(final long[] values, final String separator) {
        return Arrays.stream(values).mapToObj(String::valueOf).collect(Collectors.joining(separator));
    }
}
