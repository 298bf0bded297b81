package jp.obtarel.sakasho.http.client;

import java.io.IOException;

import jp.obtarel.sakasho.http.ResponseCallback;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Reads a response whole and splits it as RequestTask does: status below 300 goes to onSuccess,
 * any other to onFailure with the body and a null error. Results are delivered on the thread that
 * runs the request, as the runner's own failures are.
 */
public abstract class HttpResponseHandler implements ResponseCallback {

    public abstract void onSuccess(int statusCode, Header[] headers, byte[] body);

    @Override
    public void onResponse(HttpResponse response) throws IOException {
        int statusCode = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        // Reading the entity to its end also hands the connection back to the pool.
        byte[] body = entity != null ? EntityUtils.toByteArray(entity) : null;
        if (body == null) {
            body = new byte[0];
        }
        if (statusCode < 300) {
            onSuccess(statusCode, response.getAllHeaders(), body);
        } else {
            onFailure(statusCode, response.getAllHeaders(), body, null);
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onRetry(int retryCount) {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onCancel() {
    }
}
