/*
 * Offers two helpers for ConcurrentHashMap. A get-or-create runs the factory under a lock on the
 * map itself, so concurrent callers of this helper share one computed value per key. A size trim
 * removes a share of entries in the map's iteration order.
 */
package cn.jiguang.commons.dispatch;

import androidx.datastore.preferences.protobuf.p_2;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Map兼容工具类，提供Map相关的兼容性方法
 */
public final class MapCompatUtils {

    /**
     * computeIfAbsent 的兼容实现
     */
    public static <K, V> V getOrCompute(ConcurrentHashMap<K, V> map, K key, java.util.concurrent.Callable<V> factory) {
        V value = map.get(key);
        if (value != null) {
            return value;
        }
        // The value is read again under the lock because another thread may have stored it before
        // the lock was taken. Only callers of this helper lock on the map, so direct puts are not
        // held back.
        synchronized (map) {
            value = map.get(key);
            if (value != null) {
                return value;
            }
            try {
                value = (V)factory.call();
                // Null results and factory exceptions are not stored and give null, so the factory
                // runs again on the next call.
                if (value != null) {
                    map.put(key, value);
                }
                return value;
            } catch (Throwable throwable) {
                return null;
            }
        }
    }

    /**
     * 清理超过限制的缓存项
     * 当缓存大小超过 maxCacheSize 时，删除约 removePercent 比例的条目
     * 
     * @param cache 需要清理的缓存
     * @return 删除的条目数量
     */
    public static <K, V> int trimCache(ConcurrentHashMap<K, V> cache, int maxCacheSize, double removePercent) {
        // Example: with 1000 and 0.5, at 1001 entries, 500 are removed.
        if (cache.size() <= maxCacheSize) {
            return 0;
        }
        
        try {
            // The count is truncated: 1001 entries at 0.33 give 330. ConcurrentHashMap iteration
            // order is unspecified, so the removed keys are not the oldest.
            int removeCount = (int)(cache.size() * removePercent);
            // 以 AbstractMap 的 keySet() 签名调用
            Iterator<K> iterator = ((AbstractMap<K, V>) cache).keySet().iterator();
            int removed = 0;
            
            while (iterator.hasNext() && removed < removeCount) {
                Object removedValue = cache.remove(iterator.next());
                // Counts only keys this call actually removed, so keys deleted concurrently
                // elsewhere do not count toward removeCount.
                if (removedValue != null) {
                    removed++;
                }
            }
            
            Logger.debug("MapCompatUtils", "cleanup " + removed + "/" + cache.size());
            return removed;
        } catch (Throwable e) {
            p_2.w(e, new StringBuilder("cleanup err:"), "MapCompatUtils");
            return 0;
        }
    }
}
