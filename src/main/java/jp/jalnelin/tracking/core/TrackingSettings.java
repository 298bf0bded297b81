/*
 * Turns a map of string parameters into typed tracking switches and numeric limits. The
 * constructor reads each key once: flags become true only for the exact string "1", numbers parse
 * as integers with the field's initial value as fallback, and a missing key or null map yields
 * those defaults. The no-argument constructor skips parsing, leaving every flag false, delay 0 and
 * deeplinkTimeout 10. isBrowserAndCookieEnabled is the only place the two private flags are read.
 */
package jp.jalnelin.tracking.core;

import java.util.Map;

import jp.valroto.sdk.StringUtils;
import jp.valroto.sdk.log.Logger;

public final class TrackingSettings {

	/**
	 * トラッキングが有効な場合は「1」無効な場合は「0」をセットしています。<br>
	 * tke=1の設定がない場合デフォルトとして「0」がセットされます。<br>
	 */
	boolean trackingEnabled = false;


    /**
     * Facebook広告計測が有効な場合は「1」無効な場合は「0」をセットしています。<br>
     * fbe=1の設定がない場合デフォルトとして「0」がセットされます。<br>
     */
	boolean fbAttrEnabled = false;

    /**
     * ブラウザによる計測が有効な場合は「1」無効な場合は「0」をセットしています。<br>
     * bre=1の設定がない場合デフォルトとして「0」がセットされます。<br>
     */
	private boolean browserEnabled = false;

    /**
     * ブラウザによる計測を無視するときは「1」無効な場合は「0」をセットしています。<br>
     * bri=1の設定がない場合デフォルトとして「0」がセットされます。<br>
     */
	boolean browserIgnored = false;

    /**
     * サーバーが利用可能な場合は「1」利用できない場合は「0」をセットしています。<br>
     * sav=1の設定がない場合デフォルトとして「0」がセットされます。<br>
     */
	boolean serverAvailable = false;

    /**
     * Cookieが有効な場合は「1」無効な場合は「0」をセットしています。<br>
     * cke=1の設定がない場合デフォルトとして「0」がセットされます。<br>
     */
	private boolean cookieEnabled = false;

    /**
     * フィンガープリントを利用した計測が有効な場合は「1」無効な場合は「0」をセットしています。<br>
     * fie=1の設定がない場合デフォルトとして「0」がセットされます。<br>
     */
	boolean fingerprintEnabled = false;

    /**
     * 広告識別子を使って計測するかどうか。[ade]<br>
     */
	boolean advertisingIdEnabled = false;

    /**
     * Play Install Referrerでの計測が有効な場合は「1」無効な場合は「0」をセットしています。<br>
     * ref=1の設定がない場合デフォルトとして「0」がセットされます。<br>
     */
	boolean installReferrerEnabled = false;

    /**
     * 計測タイミングの遅延値。デフォルトは 0
     */
    Integer delay = 0;

    /**
     * 遅延ディープリンク計測タイムアウト。デフォルトは10
     */
    public Integer deeplinkTimeout = 10;

    /** The fingerprint id and time the web page hands FingerprintBridge. */
    public String fingerprintId = "";
    public String fingerprintTime = "";

    // パラメータ群
    private Map<String, String> params;


	/**
	 * パラメータから設定情報を生成
	 * @param params 設定パラメータ
	 */
	public TrackingSettings(final Map<String, String> params) {

		// パラメータの保持
		this.params = params;

		// 設定反映 -----------------------------------------------------------------------------
		this.trackingEnabled = this.getBoolParam("tke");
		this.fbAttrEnabled = this.getBoolParam("fbe");
		this.browserEnabled	= this.getBoolParam("bre");
		this.browserIgnored	= this.getBoolParam("bri");
		this.serverAvailable = this.getBoolParam("sav");
		this.cookieEnabled = this.getBoolParam("cke");
		this.fingerprintEnabled	= this.getBoolParam("fie");
		this.advertisingIdEnabled = this.getBoolParam("ade");
		this.installReferrerEnabled = this.getBoolParam("ref");
		// Field initializers have already run here, so this.delay and this.deeplinkTimeout pass 0
		// and 10 as fallbacks; for example delay "3" gives 3, while "abc" or an absent key keeps
		// 0.
		this.delay	= this.getIntParam("delay", this.delay);
		this.deeplinkTimeout = this.getIntParam("deferred_timeout", this.deeplinkTimeout);
		// -------------------------------------------------------------------------------------

		// 詳細ログ出力
		Logger.verbose();
		Logger.verbose();
		Logger.verbose();
		Logger.verbose();
		Logger.verbose();
		Logger.verbose();
		Logger.verbose();
		Logger.verbose();
		Logger.verbose();
		Logger.verbose();
		Logger.verbose();

	}

	// ブラウザとCookieの同時有効のチェック
	public final boolean isBrowserAndCookieEnabled() {
		// True only when both bre and cke were "1"; either one alone gives false.
		return this.browserEnabled && this.cookieEnabled;
	}

	public TrackingSettings() {
	}

	/**
	 * パラメータ系のメソッド
	 */
	// 指定のパラメータをinteger値で取得します。
	// 値が空、または数値でない場合は、defaultValueの値を取得します。
	private int getIntParam(final String name, final int defaultValue) {
		final String temp = this.getStringParam(name);
		try {
			if (!StringUtils.isEmpty(temp)) {
				// A non-numeric value such as "1.5" throws NumberFormatException, caught below so
				// the default is returned.
				return Integer.parseInt(temp);
			}
		} catch (Exception e) {}
		return defaultValue;
	}

	// 指定のパラメータがtrueか確認します
	private boolean getBoolParam(final String name) {
		// "1".equals is null-safe, so a key mapped to null reads as false; values like "true" or
		// "01" also give false.
		return "1".equals(this.getStringParam(name));
	}

	// 指定のパラメータをstring値で取得します。
	// paramsを取得します。無い場合は空文字を返却します。
	private String getStringParam(final String name) {
		try {
			// The containsKey check returns "" for absent keys, but a key present with a null
			// value returns null.
			if (this.params != null && this.params.containsKey(name)) {
				return this.params.get(name);
			}
		} catch (Exception e) {}
		return "";
	}

}
