/*
 * Stand-in for the platform (not the real kd.bos API): a per-thread cache; the stand-in's operation runner clears it at the start of each request.
 */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    /** The cached value, made by the supplier when absent (a null result is not kept). */
    public static Object get(String key, Supplier<Object> supplier) {
        Map<String, Object> cache = CACHE.get();
        Object value = cache.get(key);
        if (value == null) {
            value = supplier.get();
            if (value != null) {
                cache.put(key, value);
            }
        }
        return value;
    }

    public static void put(String key, Object value) {
        CACHE.get().put(key, value);
    }

    public static void remove(String key) {
        CACHE.get().remove(key);
    }

    public static void clear() {
        CACHE.get().clear();
    }
}
