/*
 * Static guards that throw IllegalArgumentException when a required argument is null or empty.
 * Callers such as GuildRequests and SharedResourceRequests catch it and answer with
 * INVALID_ARGUMENT instead of sending a request. Only requireNonEmptyStrings also checks elements,
 * failing at the first null or empty one. The int, long and Object versions accept any element
 * values, and the requireNonNull pair accepts empty arrays.
 */
package unnamed;

// 引数のチェックを行うクラス.
public final class ArgumentValidator {

    //空文字または未設定の時.
    public static void requireNonEmptyString(String value) {
        if (null == value || value.length() == 0) {
            throw new IllegalArgumentException("string validate error");
        }
    }

    //String配列未設定の時.
    public static void requireNonNullStrings(String []values) {
        if (null == values) {
            throw new IllegalArgumentException("string array validate error, String[] is null");
        }
    }

    //int配列は未設定の時.
    public static void requireNonNullInts(int []values) {
        if (null == values) {
            throw new IllegalArgumentException("int array validate error, int[] is null");
        }
    }

    //String配列が空または未設定、もしくは要素が空文字または未設定の時.
    public static void requireNonEmptyStrings(String []values) {
        if (null == values || values.length == 0) {
            throw new IllegalArgumentException("string array validate error");
        }
        // An array like {"a", ""} passes the outer check and then fails here on index 1.
        for (int i = 0 ; i < values.length ; i++) {
            requireNonEmptyString(values[i]);
        }
    }

    //int配列が空または未設定の時.
    public static void requireNonEmptyInts(int []values) {
        if (null == values || values.length == 0) {
            throw new IllegalArgumentException("int array validate error");
        }
    }

    public static void requireNonEmptyLongs(long []values) {
        if (null == values || values.length == 0) {
            throw new IllegalArgumentException("long array validate error");
        }
    }

    public static void requireNonEmptyObjects(Object []values) {
        if (null == values || values.length == 0) {
            throw new IllegalArgumentException("object array validate error");
        }
    }

}
