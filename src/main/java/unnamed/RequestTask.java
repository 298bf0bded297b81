/*
 * Runs one prepared HttpURLConnection in the background and reports the outcome on the main
 * thread. doInBackground calls performRequest, which writes the body and reads the normal or error
 * stream into responseBody. It also records any throwable in error. onPostExecute then uses those
 * fields to choose the listener callback. An AsyncTask runs only once, and the connection is
 * disconnected after that run.
 */
package unnamed;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.obtarel.sakasho.core.SakashoSystem;

public class RequestTask extends AsyncTask {
    private byte[] responseBody;
    private HttpURLConnection connection;
    private Throwable error;
    private HttpRequest request;

    @Override
    protected Object doInBackground(Object[] params) {
        return performRequest();
    }

    @Override
    protected void onPostExecute(Object result) {
        Void anything = (Void) result;
        ResponseListener handler = request.listener;

        StringBuilder str = new StringBuilder("onPostExecute result=");
        str.append(anything).append(", handler=").append(handler).append(", exception=").append(error).append(", response=").append(responseBody);

        if (handler != null) {
            // A body from either stream means the server answered. Status 300 or more goes to
            // onFailure with a null error even if reading threw, such as a 404 whose error stream
            // held text. Below 300 goes to onResponse, even with an empty body.
            if (responseBody != null) {
                try {
                    int statusCode = connection.getResponseCode();
                    HttpHeader[] responseHeaders = convertHeaders(connection.getHeaderFields());

                    if (300 <= statusCode) {
                        handler.onFailure(statusCode, responseHeaders, responseBody, null);
                    } else {
                        handler.onResponse(statusCode, responseHeaders, responseBody);
                    }

                } catch (Exception e) {
                    // A failure to read the status or headers is ignored; the listener is then
                    // not called.
                }
            } else {
                // No body means no usable answer, such as a failed connect. The status stays 0 if
                // it can't be read, and the request's own headers, not response headers, go out
                // with the recorded error.
                int statusCode = 0;

                try {
                    statusCode = connection.getResponseCode();
                } catch (IOException e) {
                }

                handler.onFailure(statusCode, request.headers, null, error);
            }
        }
    }

    public RequestTask(HttpURLConnection connection, HttpRequest request) {
        if (connection != null && request != null) {
            this.connection = connection;
            this.request = request;
        } else {
            SakashoSystem.isDebugLogEnabled();
        }
    }

    private Void performRequest() {
        StringBuilder str = new StringBuilder("httpEntity ");
        str.append(request.body);

        error = null;

        try {
            byte[] content = request.body;

            if (content != null) {
                str = new StringBuilder("content ");
                str.append(new String(content, "UTF-8"));
            }

            // The body is written only if openConnection turned on output, which it does only for
            // non-empty POST or PUT bodies.
            if (connection.getDoOutput() && content != null && content.length != 0) {
                OutputStream os = connection.getOutputStream();
                os.write(content);
                os.flush();
                os.close();
            }

            // For status 400 and above, HttpURLConnection throws here, which moves control to the
            // error-stream branch.
            InputStream body = connection.getInputStream();
            responseBody = readStream(body);
        } catch (Throwable t) {
            HttpURLConnection conn = connection;
            error = t;

            try {
                // getErrorStream returns null when there is no error body, which leaves
                // responseBody null.
                InputStream body = conn.getErrorStream();
                responseBody = readStream(body);

                str = new StringBuilder("ResponseCode ");
                str.append(conn.getResponseCode());
            } catch (IOException ioe) {
            }
        } finally {
            // Disconnect runs after success and failure alike; onPostExecute still asks for the
            // status code afterward.
            connection.disconnect();
        }

        return null;
    }

    /**
     * One HttpHeader per value, so a name with two values gives two entries; the status line comes
     * under a null name.
     */
    private static HttpHeader[] convertHeaders(Map<String, List<String>> fields) {
        List headers = new ArrayList();

        for (Map.Entry<String, List<String>> field : fields.entrySet()) {
            String name = field.getKey();

            for (String value : field.getValue()) {
                headers.add(new HttpHeader(name, value));
            }
        }

        return (HttpHeader[]) headers.toArray(new HttpHeader[0]);
    }

    /**
     * Returns null for a null stream and a zero-length array for an empty one. Bytes are copied in
     * 1024-byte chunks until read reports -1.
     */
    private static byte[] readStream(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return null;
        }

        BufferedInputStream bis = new BufferedInputStream(inputStream);
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        while (true) {
            int bytesRead = inputStream.read(buffer, 0, 1024);
            if (bytesRead == -1) {
                bis.close();
                return byteBuffer.toByteArray();
            }
            byteBuffer.write(buffer, 0, bytesRead);
        }
    }
}
