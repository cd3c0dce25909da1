/*
 * Stand-in for the platform (not the real kd.bos API): an application's cache, an in-memory map.
 */
package kd.bos.entity.cache;

public interface IAppCache {
    void put(String key, Object value);
}
