package unnamed;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * SakashoのURLパラメーターを扱うためのヘルパー.
 */
public final class UrlParams {
    /**
     * ＵＲＬパラメータ用にエンコードする.
     *
     * null もしくは空文字列を与えると、同じ文字列(nullの場合はnull)を返す.
     *
     * @param s 文字列.
     *
     * @return 結果.
     */
    public static String urlEncode(final String s) {
        if (s == null)
            return null;

        try {
            // Uses form encoding: a space becomes "+" and "," becomes "%2C". An empty string stays
            // empty.
            return URLEncoder.encode(s, "UTF-8");

        } catch (UnsupportedEncodingException eUnsupportedEncoding) {
            // Can't happen!
            throw new RuntimeException("Can't happen!", eUnsupportedEncoding);
        }
    }

    /**
     * 文字列をUTF-8でＵＲＬエンコードしつつ分離符号で連結する.
     *
     * @param strings      複数の文字列.
     * @param separator    分離符号文字列.
     *
     * @return 結果.
     */
    public static String joinUrlEncoded(final String []strings,
            final String separator) {
        // strings must be non-null, and an empty array gives "". A null element would be appended
        // as the text "null", so callers validate elements first.
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < strings.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(urlEncode(strings[i]));
        }

        return builder.toString();
    }

    /**
     * Base-64 エンコードを行う.
     *
     * <code>data</code> がnullの場合はnullを返す.
     *
     * @param data 任意のバイト列.
     *
     * @return 結果文字列.
     */
    public static String base64Encode(final byte data[]) {
        if (data == null)
            return null;

        // NO_WRAP keeps the output on one line with no trailing newline.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Base-64 でデコードする.
     *
     * @param s Base-64 でエンコードされたデータ.
     *          この文字列は null でも可能.
     *
     * @return 結果データ.
     *         <code>s</code> が null の場合は、nullを返す.
     *         <code>s</code> が null以外であるが、デコードに失敗した場合は空配列を返す.
     */
    public static byte[] base64Decode(final String s) {
        if (s == null)
            return null;

        // Malformed input yields an empty array instead of an exception, so it cannot be told
        // apart from decoding an empty string.
        try {
            return Base64.decode(s, Base64.DEFAULT);

        } catch (Throwable ignored) {
            return new byte[0];
        }
    }

    /**
     *　バイト列の指定範囲をBase-64 でデコードする.
     *
     * @param src              入力データ.
     * @param offset           オフセットの開始位置.
     * @param length           入力バイト列の有効なバイト数.
     *
     * @return 結果データ.
     *         <code>src</code> が null の場合は、nullを返す.
     *         <code>src</code> が null以外であるが、デコードに失敗した場合は空配列を返す.
     */
    public static byte[] base64DecodeRange(final byte src[],
            final int offset, final int length) {
        if (src == null)
            return null;

        try {
            // offset and length select the part of src to decode. An out-of-range pair is also
            // caught and yields an empty array.
            return Base64.decode(src, offset, length, Base64.DEFAULT);

        } catch (Throwable ignored) {
            return new byte[0];
        }
    }
}
