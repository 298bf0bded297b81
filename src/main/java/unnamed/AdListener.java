package unnamed;

/**
 * Marker for the SDK's listener objects; it declares no members.
 */
public interface AdListener {
}
