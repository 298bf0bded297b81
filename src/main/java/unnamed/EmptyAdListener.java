package unnamed;

/**
 * Provides an empty implementation of AdListener.
 *
 */
public final class EmptyAdListener implements AdListener {
}
