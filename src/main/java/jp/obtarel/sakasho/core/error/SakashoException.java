package jp.obtarel.sakasho.core.error;

/**
 * Sakasho内でthrowされる例外
 */
public final class SakashoException extends Exception {
}
