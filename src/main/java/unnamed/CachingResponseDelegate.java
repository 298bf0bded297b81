/*
 * Wraps another ResponseListener so that a successful response can be stored in
 * SocialAccountManager.INSTANCE before the wrapped delegate sees it. The expiry comes from the
 * max-age of the first Cache-Control header. Nothing is stored when cacheKey is null, when no
 * header is named exactly Cache-Control, or when its value has no usable max-age. Either way the
 * delegate receives every response and every failure with the same arguments.
 */
package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Delegate for caching responses.
 */
public class CachingResponseDelegate implements ResponseListener {

    /** クラス名. */
    private static final String TAG =
            CachingResponseDelegate.class.getSimpleName();

    /** Cache-Controlヘッダからmax-ageを取得する正規表現. */
    private static final Pattern MAX_AGE_PATTERN =
            Pattern.compile("max-age=(\\d+)");

    /** キャッシュ用のネームスペース. */
    private String cacheNamespace;

    /** キャッシュキー. */
    private String cacheKey;

    /** 実際のデリゲート. */
    private ResponseListener delegate;

    /**
     * コンストラクタ.
     * @param cacheNamespace キャッシュ用のネームスペース
     * @param cacheKey キャッシュキー
     * @param delegate 実際のデリゲート
     */
    public CachingResponseDelegate(
            final String cacheNamespace,
            final String cacheKey,
            final ResponseListener delegate) {
        this.cacheNamespace = cacheNamespace;
        this.cacheKey = cacheKey;
        this.delegate = delegate;
    }

    @Override
    public final void onResponse(final int status,
                                 final HttpHeader[] headers,
                                 final byte[] data) {

        // キャッシュするかどうか
        if (cacheKey != null) {

            // Cache-Controlヘッダを探す
            for (final HttpHeader header : headers) {
                // Only the first header named Cache-Control is examined, with a case-sensitive
                // name match; every path inside this branch ends with break, so later headers are
                // never looked at.
                if ("Cache-Control".equals(header.name)) {
                    String value = header.value;

                    // max-age取得
                    Long maxAge = null;
                    try {
                        Matcher matcher = MAX_AGE_PATTERN.matcher(value);
                        if (!matcher.find()) {
                            maxAge = null;
                        } else {
                            // The pattern accepts only digits, so NumberFormatException can only
                            // come from a digit run too long for a long; that case breaks out and
                            // skips caching.
                            maxAge = Long.valueOf(matcher.group(1));
                        }
                    } catch (NumberFormatException e) {
                        break;
                    }

                    // 期限設定
                    if (maxAge == null) {
                        break;
                    }
                    // For max-age=60 read at time T, the entry expires at T + 60000 ms; max-age=0
                    // stores an entry that SocialAccountManager.get already treats as expired.
                    long expiresAt = System.currentTimeMillis()
                            + maxAge * 1000L;

                    // キャッシュに保存する
                    SocialAccountManager.INSTANCE.put(
                            cacheNamespace,
                            cacheKey,
                            status,
                            headers,
                            data,
                            expiresAt);

                    // ひとつ処理したら終わり
                    break;
                }
            }
        }

        // デリゲートを呼ぶ
        delegate.onResponse(status, headers, data);
    }

    @Override
    public final void onFailure(final int status,
                                final HttpHeader[] headers,
                                final byte[] data,
                                final Throwable throwable) {
        // Failures are forwarded as they are and never cached.
        delegate.onFailure(status, headers, data, throwable);
    }

}
