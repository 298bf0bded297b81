/*
 * Specialises HttpRequest for JSON. It sends JSON Content-Type and Accept headers, reads the whole
 * response body as UTF-8 text, parses it into a JSONObject and passes that to the subclass's
 * parseJson. Read or parse failures are logged, and the result is null.
 */
package jp.valroto.sdk.json;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import jp.valroto.sdk.StringUtils;
import jp.valroto.sdk.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonRequest <R> extends HttpRequest<R> {

    protected abstract R parseJson(JSONObject json);

    @Override
    protected final R parseStream(InputStream stream) {
        // A null stream or an empty body gives null without calling parseJson.
        if (stream==null) return null;
        R r = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(stream,"UTF-8"));
            char[] buffer = new char[1024];
            StringBuffer sb = new StringBuffer();
            // Appending only len chars keeps a short final read, such as 300 chars, from adding
            // stale characters left in the 1024-char buffer.
            for (int len = 0; (len = reader.read(buffer)) != -1; ) {
                sb.append(buffer, 0, len);
            }
            if (!StringUtils.isEmpty(sb.toString())) {
                // The body must be a JSON object; a top-level array or other text throws
                // JSONException, which is logged, and null is returned.
                r = this.parseJson(new JSONObject(sb.toString()));
            }
        } catch (IOException e) {
            Logger.error("Failed to read the response", e);
        } catch (JSONException e){
            Logger.error("Failed to parse the response as JSON", e);
        } return r;
    }


    @Override
    protected final void setHeaders(HttpURLConnection connection) {
        // The parent's headers are set first, so these two values replace any same-named header it
        // set.
        super.setHeaders(connection);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", "application/json");
    }
}
