/*
 * Splits response handling across threads. Both onResponse forms hand the response to the
 * subclass's handleResponse on a background thread through SakashoSystem.runInBackground.
 * Subclasses reach the wrapped callback through mainThreadDelegate, which runs each delivery
 * directly when SakashoSystem.isOnUnity is true and otherwise posts it with runOnMainThread.
 */
package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;

public abstract class ResponseCallbackBase implements ResponseCallback
{
	public ResponseCallbackBase(final ResponseCallback callback)
	{
		super();
		this.delegate = callback;
		// Only the two onResponse forms are moved to another thread. getResponseCode is answered
		// on the calling thread.
		this.mainThreadDelegate = new ResponseCallback()
		{
			public final void onResponse(final int status, final HttpHeader[] headers, final byte[] body)
			{
				Runnable runnable = new Runnable()
				{
					public final void run()
					{
						ResponseCallbackBase.this.delegate.onResponse(status, headers, body);
					}
				};
				// Run directly on Unity, otherwise hand over to the main thread
				if(SakashoSystem.isOnUnity())
				{
					runnable.run();
					return;
				}
				else
				{
					SakashoSystem.runOnMainThread(runnable);
					return;
				}
			}

			public final void onResponse(final int status, final String message, final byte[] body)
			{
				Runnable runnable = new Runnable()
				{
					public final void run()
					{
						ResponseCallbackBase.this.delegate.onResponse(status, message, body);
					}
				};
				if(SakashoSystem.isOnUnity())
				{
					runnable.run();
					return;
				}
				else
				{
					SakashoSystem.runOnMainThread(runnable);
					return;
				}
			}

			public final int getResponseCode()
			{
				return ResponseCallbackBase.this.delegate.getResponseCode();
			}
		};
	}

	/**
	 * This returns at once, and handleResponse runs later on the background thread, so subclasses
	 * can't rely on running on the caller's thread.
	 */
	public final void onResponse(final int status, final HttpHeader[] headers, final byte[] body)
	{
		SakashoSystem.runInBackground(new Runnable()
		{
			public final void run()
			{
				ResponseCallbackBase.this.handleResponse(status, headers, body);
			}
		});
	}

	public final void onResponse(final int status, final String message, final byte[] body)
	{
		SakashoSystem.runInBackground(new Runnable()
		{
			public final void run()
			{
				ResponseCallbackBase.this.handleResponse(status, message, body);
			}
		});
	}

	public final int getResponseCode()
	{
		return this.delegate.getResponseCode();
	}

	public abstract void handleResponse(int status, String message, byte[] body);
	public abstract void handleResponse(int status, HttpHeader[] headers, byte[] body);

	/**
	 * The final receiver of results. It is package-private and not final, so code in the package
	 * can read or replace it.
	 */
	ResponseCallback delegate;
	protected ResponseCallback mainThreadDelegate;
}
