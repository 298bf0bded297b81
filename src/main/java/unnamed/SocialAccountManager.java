package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * A class for managing cached response data.
 */
public final class SocialAccountManager {

    /** Singleton. */
    public static SocialAccountManager INSTANCE;

    /**
     * Map to store cache data.
     * The 1st level key represents a namespace. The 2nd level is a cache key.
     */
    private Map<String, Map<String, CacheEntry>> entries =
            new HashMap<String, Map<String, CacheEntry>>();

    /**
     * コンストラクタ.
     */
    public SocialAccountManager() {

        // Nothing to do.
    }

    /**
     * Get the cache data.
     * @param namespace namespace of the cache
     * @param cacheKey key of targeted cache data
     * @return cache data corresponding to the passed cache key
     */
    public synchronized CacheEntry get(
            final String namespace,
            final String cacheKey) {

        // Check the cache key.  The cache key should not be null.
        if (cacheKey == null) {
            // A null cacheKey always misses.
            return null;
        }

        // キャッシュが存在しなければnullを返す
        if (!entries.containsKey(namespace)) {
            // Checking first keeps a read from creating an empty bucket for an unknown namespace.
            return null;
        }

        // キャッシュを取得する
        Map<String, CacheEntry> cache = getOrCreateBucket(namespace);
        CacheEntry entry = cache.get(cacheKey);

        // 期限切れのキャッシュは削除する
        if (entry != null && entry.expiresAt <= System.currentTimeMillis()) {
            // Expired entries are removed only when read. put never prunes them, and only the
            // per-namespace limit evicts.
            cache.remove(cacheKey);
            entry = null;
        }

        // 値のコピーを作成する
        final CacheEntry copy;
        if (entry != null) {
            byte[] src = entry.body;
            // The copy keeps a caller from altering cached bytes through the returned array. The
            // headers array is still shared.
            byte[] dst = new byte[src.length];
            System.arraycopy(src, 0, dst, 0, src.length);
            copy = new CacheEntry(
                    entry.responseCode,
                    entry.headers,
                    dst,
                    entry.expiresAt);
        } else {
            copy = null;
        }

        // 値を返す
        return copy;
    }

    /**
     * Putting a cache data to the cache with the specific cache key.
     * @param namespace namespace of the cache
     * @param cacheKey key of targeted cache data
     * @param status http response status
     * @param headers http response headers
     * @param body http response body
     * @param expiresAt The time is milliseconds since the epoch time.
     */
    public synchronized void put(
            final String namespace,
            final String cacheKey,
            final int status,
            final HttpHeader[] headers,
            final byte[] body,
            final long expiresAt) {

        // バイナリのコピーを作成してから保存する
        byte[] dst = new byte[body.length];
        // Copying on store means later changes to the caller's array do not reach the cache. body
        // must not be null.
        System.arraycopy(body, 0, dst, 0, body.length);
        getOrCreateBucket(namespace).put(
                cacheKey,
                new CacheEntry(status, headers, dst, expiresAt));
    }

    /**
     * Remove all entries in the specific cache namespace.
     * @param namespace cache namespace
     */
    public synchronized void remove(final String namespace) {
        entries.remove(namespace);
    }

    /**
     * Clear all entries.
     */
    public synchronized void clearAll() {
        entries.clear();
    }

    /**
     * Get a map for storing the cache data corresponding to the specific namespace.
     * @param namespace cache namespace
     * @return map for storing the cache data
     */
    private Map<String, CacheEntry> getOrCreateBucket(
            final String namespace) {
        Map<String, CacheEntry> ret = entries.get(namespace);
        if (ret == null) {
            // Each namespace holds at most 100 entries, while the number of namespaces has no
            // limit.
            ret = new LruMap<String, CacheEntry>();
            entries.put(namespace, ret);
        }
        return ret;
    }
}
