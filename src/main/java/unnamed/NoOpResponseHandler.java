/*
 * Implements AdListener with an empty body, declaring no members of its own.
 */
package unnamed;

public final class NoOpResponseHandler implements AdListener {}
