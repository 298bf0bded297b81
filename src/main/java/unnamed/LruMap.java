package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map class for storing cache data. The class holds up to 100 items and removes the oldest entry beyond that.
 * @param <K> key type
 * @param <V> value type
 */
public final class LruMap<K, V> extends LinkedHashMap<K, V> {

    /** 最大アイテム数. */
    private int maxSize = 100;

    /**
     * The default constructor keeps insertion order, so the first-inserted entry is dropped, not
     * the least recently read. For example, the 101st put removes the oldest key.
     */
    @Override
    protected boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
        // 最大アイテム数を超えたら最も古いエントリを削除する
        return size() > maxSize;
    }
}
