/*
 * Passes responses on through CookedResponseDelegate and, when the response headers flag
 * compression, first rewrites the JSON body by inflating base64 gzip data embedded in it.
 * DecompressingDelegate parses the body twice with one JsonParser. The first pass finds matching
 * members, decodes them into a SparseArray keyed by value offset and sizes the output exactly. The
 * second pass copies the body into that buffer with each match replaced. Error responses are never
 * decompressed.
 */
package unnamed;

import android.util.SparseArray;

import java.io.IOException;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;

public class CompressionAwareDelegate implements ResponseCallback {
    private static final HttpHeader[] compressionHeaders =
            new HttpHeader[]{new HttpHeader("X-Sakasho-Compression", "true")};
    private ResponseCallback delegate;

    public CompressionAwareDelegate(ResponseCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onResponse(final int statusCode, final HttpHeader[] headers, final byte[] body) {
        // Header names match case-insensitively, but the trimmed value must be exactly lowercase
        // true; null headers or any other value leave the body as sent.
        boolean compressionIsSet = false;
        if (headers != null) {
            for (final HttpHeader header : headers) {
                if ("X-Sakasho-Compression".equalsIgnoreCase(header.name) && "true".equals(header.value.trim())) {
                    compressionIsSet = true;
                    break;
                }
            }
        }

        final ResponseCallback callback;
        if (compressionIsSet) {
            callback = new DecompressingDelegate(delegate);
        } else {
            callback = delegate;
        }

        // CookedResponseDelegate gets the response first, with DecompressingDelegate as its
        // downstream callback when chosen.
        new CookedResponseDelegate(callback).onResponse(statusCode, headers, body);
    }

    @Override
    public final void onResponse(final int responseCode, final String errorCode, final byte[] body) {
        new CookedResponseDelegate(delegate).onResponse(responseCode, errorCode, body);
    }

    @Override
    public final int getResponseCode() {
        return delegate.getResponseCode();
    }

    /**
     * Each match becomes a member named data whose value is the inflated bytes written raw, with
     * no quotes, so the rewritten body is only valid JSON when the inflated payload is itself a
     * JSON value.
     */
    public static final class DecompressingDelegate extends ResponseCallbackBase {
        public DecompressingDelegate(ResponseCallback delegate) {
            super(delegate);
        }

        /**
         * Both keys keep their quotes because JsonParser name ranges include them: 21 bytes here
         * and 6 for dataKey, so each renamed key shrinks by 15 bytes.
         */
        private static final byte[] gzippedDataKey = ByteUtils.toUtf8Bytes("\"base64_gzipped_data\"");
        private static final byte[] dataKey = ByteUtils.toUtf8Bytes("\"data\"");

        @Override
        public void handleResponse(final int statusCode, final HttpHeader[] headers, final byte[] body) {
            // parse resets position and depth, so reusing this parser for the second pass reports
            // the same members at the same offsets.
            JsonParser parser = new JsonParser(body);
            try {
                final int[] resultSize = {body.length};
                final SparseArray<byte[]> gunzipped = new SparseArray<byte[]>();
                parser.parse(new JsonParser.JsonMemberListener() {
                    @Override
                    public void onMember(byte[] json, int nameStart, int nameEnd, int valueStart, int valueEnd, int depth) {
                        boolean isGzippedDataKey = false;
                        // Depth counts enclosing objects only, so a match sits three objects deep
                        // as in {"a":{"b":{"base64_gzipped_data":...}}}; arrays in between add
                        // nothing.
                        if (depth == 3 && gzippedDataKey.length == nameEnd - nameStart) {
                            isGzippedDataKey = true;
                            for (int i = 0; i < gzippedDataKey.length; ++i) {
                                if (gzippedDataKey[i] != json[nameStart + i]) {
                                    isGzippedDataKey = false;
                                    break;
                                }
                            }
                        }
                        if (!isGzippedDataKey) {
                            return;
                        }

                        // If not string, or empty after decoding, assume null
                        byte[] gzipped = null;
                        // A string value's valueEnd is just past its closing quote, so the decode
                        // covers only the characters between the quotes.
                        if (json[valueStart] == '\"' && json[valueEnd - 1] == '\"') {
                            gzipped = UrlParams.base64DecodeRange(json, valueStart + 1, valueEnd - 1 - (valueStart + 1));
                            if (gzipped.length == 0) {
                                gzipped = null;
                            }
                        }

                        // The inflated length is taken from the gzip data itself; -1, or no
                        // decoded bytes, aborts the whole rewrite through the outer catch.
                        int gunzippedLength = GzipUtil.readTrailerInt(gzipped);
                        if (gzipped == null || gunzippedLength == -1) {
                            throw new IllegalArgumentException("Cannot get gunzipped data length");
                        }

                        // Example: a 100-byte body with one match whose quoted value spans 42
                        // bytes and inflates to 30 gives 100 - 21 + 6 - 42 + 30 = 73 bytes.
                        resultSize[0] -= nameEnd - nameStart;
                        resultSize[0] += dataKey.length;
                        resultSize[0] -= valueEnd - valueStart;
                        resultSize[0] += gunzippedLength;

                        gunzipped.put(valueStart, gzipped);
                    }
                });

                final byte[] result = new byte[resultSize[0]];
                final int[] resultPos = {0};
                final int[] lastOriginalPos = {0};
                // Matched values are strings holding no members, so matches arrive in increasing
                // offset order and lastOriginalPos only moves forward.
                parser.parse(new JsonParser.JsonMemberListener() {
                    @Override
                    public void onMember(byte[] json, int nameStart, int nameEnd, int valueStart, int valueEnd, int depth) {
                        boolean isGzippedDataKey = false;
                        if (depth == 3 && gzippedDataKey.length == nameEnd - nameStart) {
                            isGzippedDataKey = true;
                            for (int i = 0; i < gzippedDataKey.length; ++i) {
                                if (gzippedDataKey[i] != json[nameStart + i]) {
                                    isGzippedDataKey = false;
                                    break;
                                }
                            }
                        }
                        if (!isGzippedDataKey) {
                            return;
                        }

                        try {
                            // Copies the untouched bytes since the previous match, then the new
                            // key, then the colon and whitespace between name and value, then the
                            // inflated data in place of the quoted string.
                            appendRange(result, resultPos, json, lastOriginalPos[0], nameStart);
                            appendRange(result, resultPos, dataKey, 0, dataKey.length);
                            appendRange(result, resultPos, json, nameEnd, valueStart);

                            final byte[] gzipped = gunzipped.get(valueStart);
                            if (gzipped == null) {
                                throw new IOException("May logic error: gzipped data not found");
                            }
                            GzipUtil.inflateInto(result, resultPos, gzipped);
                        } catch (IOException e) {
                            // onMember declares no checked exceptions, so the IOException is
                            // wrapped and ends in the outer catch.
                            throw new RuntimeException(e);
                        }

                        lastOriginalPos[0] = valueEnd;
                    }
                });
                // Copies what follows the last match, or the whole body when nothing matched.
                appendRange(result, resultPos, body, lastOriginalPos[0], body.length);
                mainThreadDelegate.onResponse(statusCode, headers, result);
            } catch (Exception e) {
                ErrorReporter.respondWithMessage(mainThreadDelegate, "Can't parse JSON");
            }
        }

        /**
         * Appends append[start, end) at pos[0] and advances it; the check throws IOException
         * rather than write past the size computed in the first pass.
         */
        private static void appendRange(
                byte[] array,
                int[] pos,
                byte[] append,
                int start,
                int end) throws IOException {
            final int appendSize = end - start;
            if (pos[0] + appendSize > array.length) {
                throw new IOException("Buffer overflow: " + array.length + " < " + (pos[0] + appendSize));
            }
            System.arraycopy(append, start, array, pos[0], appendSize);
            pos[0] += appendSize;
        }

        @Override
        public void handleResponse(int responseCode, String errorCode, byte[] body) {
            mainThreadDelegate.onResponse(responseCode, errorCode, body);
        }
    }
}
