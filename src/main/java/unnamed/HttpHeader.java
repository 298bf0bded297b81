package unnamed;

/**
 * One HTTP header. The name may be null (the status line is kept under a null name).
 */
public final class HttpHeader {
    public final String name;
    public final String value;

    public HttpHeader(final String name, final String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}
