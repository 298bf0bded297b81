/*
 * Holds one log entry: a label matched against the verbosity map, and a JSON payload string.
 */
package unnamed;

public final class LogEntry {
    public String jsonData;
    public String label;
}
