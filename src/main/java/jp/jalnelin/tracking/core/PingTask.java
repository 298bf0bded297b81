/*
 * Sends one HTTP GET off the main thread and, back on the main thread, tells the AdManager2
 * listener the ping succeeded only when the response status is 200. The caller passes the target
 * URL as the first execute() argument, while the URL given to the constructor is the one reported
 * in the callback. Any failure during the request becomes status 503, so the listener hears
 * nothing.
 */
package jp.jalnelin.tracking.core;

import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;

@SuppressWarnings("rawtypes")
public final class PingTask extends AsyncTask {

    /* (non Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @SuppressWarnings("unchecked")
    @Override
    protected final Object doInBackground(Object[] params) {

        // ping実行
        return this.ping((String[]) params);
    }

    /*
     * (non Javadoc)
     *
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected final void onPostExecute(Object param) {
        PingResult result = (PingResult) param;
        // A null result comes from ping() when execute() got no arguments; 503 and every status
        // other than 200 are dropped without a callback.
        if(result != null && 200 == result.statusCode) {
            listener.onPingSuccess(this.url);
        }
    }

    // URLの保持
    private String url = null;

    // リスナーの保持
    private AdManager2 listener = null;

    /**
     * コンストラクタ
     * @param listener
     * @param url
     */
    public PingTask(AdManager2 listener, String url) {
        super();
        this.listener = listener;
        this.url = url;
    }

    /**
     * ping実行
     * @param args
     * @return
     */
    private PingResult ping(String... args) {
        if (args == null || args.length == 0) {
            return null;
        }

        PingResult result = new PingResult();
        // Only the first argument is requested; any further arguments are ignored.
        final HttpGet get = new HttpGet(args[0]);
        final HttpClient httpClient = new DefaultHttpClient();
        // コネクションタイムアウト
        try {
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 5000);
            httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT,"ADMAGESMPHSDK/Android/3.6.1/CZ/{0}/{1}/{2}/GL");
            HttpResponse res =  httpClient.execute(get);
            result.statusCode = res.getStatusLine().getStatusCode();
        } catch (Exception e) {
            // 例外時は失敗ステータスとする
            result.statusCode = 503;
        }finally{
            // Shutting the connection manager down in finally releases the client's connections
            // whether the request returned or threw.
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }

    /**
     * Pingの実行結果をバインドする
     */
    final class PingResult {
        int statusCode;
    }
}
