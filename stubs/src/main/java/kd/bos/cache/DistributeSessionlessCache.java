// Stand-in for the host platform: DistributeSessionlessCache (a shared cache region; as the host cache does not run here, it keeps nothing).
package kd.bos.cache;

public class DistributeSessionlessCache {
    public boolean contains(String key) {
        return false;
    }

    public Object get(String key) {
        return null;
    }

    public void put(String key, Object value) {
    }

    public void put(String key, Object value, int timeoutSeconds) {
    }

    public void remove(String key) {
    }

    public void put(String key, Object value, int timeout, java.util.concurrent.TimeUnit unit) {
        put(key, value, (int) unit.toSeconds(timeout));
    }
}
