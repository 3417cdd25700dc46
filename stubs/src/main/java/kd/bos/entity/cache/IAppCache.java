// Stand-in for the host platform: IAppCache, one application cache (no cache server here: gets find nothing, puts keep nothing).
package kd.bos.entity.cache;

public interface IAppCache {
    default <T> T get(String key, Class<T> type) {
        return null;
    }

    default void put(String key, Object value) {
    }

    /** Puts a value that expires after so many seconds. */
    default void put(String key, Object value, int timeoutSeconds) {
        put(key, value);
    }

    default void remove(String key) {
    }
}
