/*
 * Supplies a zero-length body typed application/octet-stream. Both getters return one shared empty
 * array, which has no contents to change.
 */
package unnamed;

/**
 * Request body without content, sent as "application/octet-stream".
 */
public final class EmptyBody implements RequestBody {

    private static final byte[] EMPTY_BYTES = new byte[0];

    @Override
    public final byte[] getBody() {
        return EMPTY_BYTES;
    }

    @Override
    public final byte[] getBodyCopy() {
        return EMPTY_BYTES;
    }

    @Override
    public final String getContentType() {
        return "application/octet-stream";
    }
}
