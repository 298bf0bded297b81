/*
 * Checked exception that carries an ErrorDetail built from a code and a message. The detail's
 * message becomes the exception message, with an optional cause chained.
 */
package unnamed;

public final class ApiException extends Exception {

	ErrorDetail detail;

	private ApiException(final ErrorDetail detail) {
		this(detail, null);
	}
	
	public ApiException(final int code, final String detail) {
		this(new ErrorDetail(code, detail));
	}

	private ApiException(final ErrorDetail detail, final Exception exception) {
		super(detail.message, exception);
		this.detail = detail;
	}
	
	public ApiException(final int code, final String detail, final Exception exception) {
		this(new ErrorDetail(code, detail), exception);
	}
}
