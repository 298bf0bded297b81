/*
 * A plain holder of an int type, a String name and an int value.
 */
package unnamed;

public final class Triple {
    public int type;
    public String name;
    public int value;
}
