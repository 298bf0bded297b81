/*
 * Turns an HTTP response into success or failure callbacks carried as Message objects, with code 0
 * for success, 1 for failure and 3 for finish. handleResponse reads the body and posts code 0 or a
 * failure. postMessage either queues the message on the Handler built at construction or, when
 * there is no looper, dispatches it at once through handleMessage2. obtainMessage and postMessage
 * are used as a pair, so messages come from the Handler's pool whenever a Handler exists.
 */
package jp.obtarel.sakasho.core.http2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * HTTP response handler, which should be overriden in order to receive the
 * onSuccess and onFailure callbacks. When created on a thread with a looper,
 * the callbacks are delivered through a Handler on that thread.
 */
public class AsyncResponseHandler {
	private Handler handler;
	
	public AsyncResponseHandler() {
		if(Looper.myLooper() != null) {
			// The Handler binds to the constructing thread's looper, so callbacks run on that
			// thread and not on the thread that runs the request.
			handler = new Handler() {
				@Override public final void handleMessage(Message message) {
					AsyncResponseHandler.this.handleMessage2(message);
				}
			};
		}
	}
	
	public void onSuccess(String responseBody) {
	}
	public void onFailure(Throwable error, String responseBody) {
	}
	
	protected final void sendFailureMessage(Throwable error, String responseBody, RequestParams page) {
		postMessage(this.obtainMessage(1, new Object[]{error, responseBody, page}));
	}
	protected final void sendFinishMessage() {
		postMessage(this.obtainMessage(3, (Object)null));
	}
	
	// Message codes: 0 success, 1 failure, 2 start, 3 finish
	protected final void handleMessage2(Message message) {
        switch(message.what) {
        case 0:
            this.onSuccess((String)message.obj);
            break;
        case 1:
            // The payload is the array built by sendFailureMessage: error, then body, then request
            // params, which onFailure does not receive.
            Object[] failure = (Object[])message.obj;
            this.onFailure((Throwable)failure[0], (String)failure[1]);
        case 2:
        default:
            break;
        }
	}
	
	final void postMessage(Message message) {
        if (this.handler != null) {
            this.handler.sendMessage(message);
        } else {
            // With no Handler, the callback runs synchronously on whatever thread posted the
            // message.
            this.handleMessage2(message);
        }
	}
	final Message obtainMessage(int what, Object obj) {
        Message message;
        if (this.handler != null) {
            message = this.handler.obtainMessage(what, obj);
        } else {
            message = new Message();
            message.what = what;
            message.obj = obj;
        }
        return message;
	}
	
	final void handleResponse(HttpResponse response) {
		StatusLine statusLine = response.getStatusLine();
		String responseBody;
		try {
            HttpEntity entity = response.getEntity();
            if(entity != null) {
            	// Buffering reads the whole body into memory; a null entity makes
            	// EntityUtils.toString throw, and the catch below reports that as a failure with
            	// no body.
            	entity = new BufferedHttpEntity(entity);
            }
            responseBody = EntityUtils.toString(entity);
		} catch(Exception ex) {
            this.sendFailureMessage(ex, (String)null, (RequestParams)null);
            return;
        }
		// Any status of 300 or more, redirects included, is a failure that carries the body read
		// above; for example, a 404 yields HttpResponseException(404, reason phrase) together with
		// that body.
		if(statusLine.getStatusCode() >= 300) {
			this.sendFailureMessage(new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase()), responseBody,(RequestParams)null);
		} else {
			this.postMessage(this.obtainMessage(0, responseBody));
		}
	}
}
