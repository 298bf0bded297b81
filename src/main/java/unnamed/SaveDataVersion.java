/*
 * Maps save data versions to their int codes and back.
 */
package unnamed;

/**
 * セーブデータバージョン列挙
 */
public enum SaveDataVersion {
    Mixed(0),
    V1(1),
    V2(2);

    public int value;

    SaveDataVersion(int value) {
        this.value = value;
    }

    /**
     * An unknown code, such as 3, yields null instead of throwing.
     */
    public static SaveDataVersion fromValue(int value) {
        for (SaveDataVersion version : SaveDataVersion.values()) {
            if (version.value == value) {
                return version;
            }
        }
        return null;
    }
}
