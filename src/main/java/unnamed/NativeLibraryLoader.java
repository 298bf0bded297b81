/*
 * Loads a native library once at class initialization, ignoring link errors.
 */
package unnamed;

public class NativeLibraryLoader implements AdListener {
    static {
        try {
            System.loadLibrary("sakasho");
        } catch (UnsatisfiedLinkError e) {
        }
    }

}
