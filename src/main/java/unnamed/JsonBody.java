package unnamed;

public class JsonBody implements RequestBody {
    private byte[] body;

    public JsonBody(String str) {
        // Converted once here; getBody returns this array and getBodyCopy a copy of it.
        this.body = ByteUtils.toUtf8Bytes(str);
    }

    @Override
    public final byte[] getBody() {
        return this.body;
    }

    @Override
    public final byte[] getBodyCopy() {
        return this.body.clone();
    }

    @Override
    public final String getContentType() {
        return "application/json";
    }
}
