/*
 * Callback contract with a header-bearing response form, a message-bearing response form and a
 * response-code query.
 */
package unnamed;

public interface ResponseCallback
{
	public abstract void onResponse(int status, HttpHeader[] headers, byte[] body);
	public abstract void onResponse(int status, String message, byte[] body);
	public abstract int getResponseCode();
}
