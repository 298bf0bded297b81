/*
 * Reports whether an int array holds any value below zero, returning at the first one found.
 */
package unnamed;

public final class IntArrayChecks {
    public static boolean containsNegative(int[] array) {
        int length = array.length;
        for (int i = 0; i < length; i++) {
            if (array[i] < 0) {
                return true;
            }
        }
        return false;
    }
}
