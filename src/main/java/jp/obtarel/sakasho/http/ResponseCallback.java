package jp.obtarel.sakasho.http;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Progress of one request run by RequestRunner. onResponse may throw an IOException (for example
 * while reading the body); the runner then treats it like a failed attempt.
 */
public interface ResponseCallback {
    void onStart();

    void onResponse(HttpResponse response) throws IOException;

    void onRetry(int retryCount);

    /**
     * statusCode is 0, and headers and body null, when no response was received.
     */
    void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error);

    void onFinish();

    void onCancel();
}
