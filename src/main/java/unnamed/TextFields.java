package unnamed;

/**
 * テキスト4個保持.
 */
public final class TextFields {
    public String first;
    public String second;
    public String third;
    public String fourth;

    /**
     * All four fields start as empty strings, never null.
     */
    public TextFields() {
        this.first = "";
        this.second = "";
        this.third = "";
        this.fourth = "";
    }

    /**
     * Copies the four references. Strings are immutable, so the copy and the source change
     * independently. A null argument throws NullPointerException.
     */
    public TextFields(final TextFields textFields) {
        this.first = textFields.first;
        this.second = textFields.second;
        this.third = textFields.third;
        this.fourth = textFields.fourth;
    }
}
