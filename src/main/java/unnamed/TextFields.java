package unnamed;

/**
 * テキスト4個保持.
 */
public final class TextFields {
    public String textField0;
    public String textField1;
    public String textField2;
    public String textField3;

    /**
     * All four fields start as empty strings, never null.
     */
    public TextFields() {
        this.textField0 = "";
        this.textField1 = "";
        this.textField2 = "";
        this.textField3 = "";
    }

    /**
     * Copies the four references. Strings are immutable, so the copy and the source change
     * independently. A null argument throws NullPointerException.
     */
    public TextFields(final TextFields textFields) {
        this.textField0 = textFields.textField0;
        this.textField1 = textFields.textField1;
        this.textField2 = textFields.textField2;
        this.textField3 = textFields.textField3;
    }
}
