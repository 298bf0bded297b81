package unnamed;

/**
 * セーブデータバージョン列挙
 */
public enum PaymentType {
    Mixed(0),
    V1(1),
    V2(2);

    public int value;

    PaymentType(int value) {
        this.value = value;
    }

    public static PaymentType fromValue(int value) {
        for (PaymentType version : PaymentType.values()) {
            if (version.value == value) {
                return version;
            }
        }
        // An unlisted value such as 3 yields null, so callers must check for it.
        return null;
    }
}
