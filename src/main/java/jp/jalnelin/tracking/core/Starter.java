/*
 * Waits in the background, polling once a second, until a stored value, loaded settings data, an
 * advertising ID and optionally the install referrer are available, then reports completion on the
 * main thread. start() builds a WaitTask, sets which items to wait for and hands it to
 * TaskExecutor; WaitTask reads the context, settings and info held by the enclosing Starter.
 * Waiting ends early once every item is ready, otherwise it gives up after the attempt limit, and
 * the callbacks fire either way.
 */
package jp.jalnelin.tracking.core;

import android.content.Context;
import android.os.AsyncTask;

import jp.jalnelin.tracking.core.async.executor.TaskExecutor;
import jp.valroto.sdk.DeviceUtils;
import jp.valroto.sdk.StringUtils;
import jp.valroto.sdk.web.ConnectivityInfo;

public final class Starter {

    // コンテキストの保持
    Context context;

    // 設定情報の保持
    SdkConfig settings;

    // 設定情報の保持
    SdkConfig.SettingsInfo info;

    /**
     * コンストラクタ
     */
    public Starter(Context context) {
        // With null settings, settings.settingsData is only read if skipSettings is true, which
        // start() leaves false.
        this(context, null, null);
    }

    /**
     * コンストラクタ
     */
    public Starter(Context context, SdkConfig settings, SdkConfig.SettingsInfo info) {
        // コンテキストの保持
        this.context = context;

        // 設定情報
        this.settings = settings;

        // 設定情報の保持
        this.info = info;
    }

    /**
     * 待ち受けタスクインターフェイス
     */
    public interface ResultListener {
        void onResult(SdkConfig.SettingsInfo result);
    }

    /**
     * 待ち受けタスクインターフェイス
     */
    public interface DoneListener {
        void onFinished();
    }

    /**
     * Start
     * @param waitReferrer
     * @param callback
     */
    public final void start(final boolean waitReferrer, final DoneListener callback) {

        //
        // パラメータの生成
        //

        // 試行回数の指定なし（デフォルト回数を使用）
        Integer count  = 0;

        // インスタンス作成
        WaitTask waitTask = new WaitTask(count);
        waitTask.doneCallback = callback;

        // 広告識別情報を待つ
        waitTask.checkAdvertising = true;

        // リファラー取得待ちが必要ならば待つ
        if (waitReferrer) {
            waitTask.checkReferrer = true;
        }

        // レギュラー処理実行
        new TaskExecutor<>();
        // Completion is reported through doneCallback from onPostExecute, after the wait succeeds
        // or runs out of attempts.
        TaskExecutor.execute(waitTask, new Void[0]);
    }

    /**
     * 待ち受けタスク
     */
    final class WaitTask extends AsyncTask<Void, Void, Void> {

        // 待ち受けタスクデフォルトは1秒単位で5回
        private int maxAttempts = 5;

        // 結果通知リスナー
        ResultListener resultListener = null;

        // 終了通知リスナー
        DoneListener doneCallback = null;

        // 待ち受け制御
        boolean skipContext = false;
        /**
         * While a skip flag is false, waitUntilReady marks that item ready without checking it, so
         * only a true flag makes it poll; the check flags work the other way, where true means
         * wait for the item.
         */
        boolean skipSettings = false;
        boolean checkAdvertising = false;
        boolean checkReferrer = false;

        /**
         * コンストラクタ <br>
         * @param maxAttempts 最大試行回数
         */
        public WaitTask(final int maxAttempts) {
            super();

            // 想定外の場合はデフォルトで
            if (maxAttempts > 0) {
                this.maxAttempts = maxAttempts;
            }
        }

        /**
         * 遅延処理
         * @param args
         * @return
         */
        @Override
        protected final Void doInBackground(Void... args) {
            return this.waitUntilReady();
        }

        /**
         * すべての情報の取得が完了しているかをチェックします<br>
         * すべて完了の場合は即時リターンします。<br>
         */
        private boolean contextReady = false;
        private boolean settingsReady = false;
        private boolean advertisingReady = false;
        private boolean referrerReady = false;
        private Void waitUntilReady() {
            if (this.maxAttempts <= 0) {
                return null;
            }
            // The ready flags persist across passes, so an item found once is not checked again;
            // with 5 attempts and a 1-second sleep after each incomplete pass, the wait lasts
            // about 5 seconds at most.
            for (int i = 0; i < this.maxAttempts; i++) {
                // An exception from any check is swallowed and skips that pass's sleep, so the
                // next attempt starts at once while still counting against maxAttempts.
                try {
                    // 待ち受け制御フラグに応じて、待たない項目は取得済みとする
                    if (!this.skipContext) {
                        this.contextReady = true;
                    }
                    if (!this.skipSettings) {
                        this.settingsReady = true;
                    }
                    // The advertising ID also counts as ready when ConnectivityInfo.isEnabled() is
                    // false, so it is not waited for then.
                    if (!this.checkAdvertising || !ConnectivityInfo.isEnabled()) {
                        this.advertisingReady = true;
                    }
                    if (!this.checkReferrer) {
                        this.referrerReady = true;
                    }
                    // 値が取得できていなければ繰り返しチェックする
                    if (!this.contextReady) {
                        this.contextReady = !StringUtils.isEmpty(AdManager2.getStoredValue(context));
                    }
                    // settingsInfo情報を読み込んでいるかチェック
                    if (!this.settingsReady) {
                        this.settingsReady = !StringUtils.isEmpty(settings.settingsData);
                    }
                    // 広告情報取得応答待ち
                    if (!this.advertisingReady) {
                        this.advertisingReady = !StringUtils.isEmpty(ConnectivityInfo.getAdvertisingId());
                    }
                    // リファラー取得待ち
                    if (!this.referrerReady) {
                        this.referrerReady = !StringUtils.isEmpty(DeviceUtils.getReferrer(context));
                    }
                    // 想定されている項目の取得ができているか
                    if (this.contextReady && this.settingsReady && this.advertisingReady && this.referrerReady) {
                        return null;
                    }
                    // 1秒おきにリトライ
                    Thread.sleep(1 * 1000);
                } catch (Exception e) {
                }
            }
            return null;
        }

        /* (non Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected final void onPostExecute(Void result) {
            super.onPostExecute(result);

            //
            // コールバック
            //

            // 結果通知
            if (this.resultListener != null) {
                // info is the SettingsInfo given to the constructor and may be null; the result
                // listener is called before the done callback.
                this.resultListener.onResult(info);
            }

            // 終了通知
            if (this.doneCallback != null) {
                this.doneCallback.onFinished();
            }
        }
    }

}
