/*
 * Stand-in for the platform (not the real kd.bos API): in-memory application caches by name.
 */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {
    private static final Map<String, Map<String, Object>> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String appName) {
        Map<String, Object> map = CACHES.computeIfAbsent(appName, k -> new ConcurrentHashMap<>());
        return map::put;
    }
}
