/*
 * Wraps a HashMap that is created with the object, so get on a fresh instance returns null instead
 * of failing. getParams exposes that live map, not a copy.
 */
package kd.fi.cas.params;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 操作服务参数：操作插件传给操作服务(IOpService)的键值参数
 */
public class ParamMap implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> params = new HashMap<>();

    public Map<String, Object> getParams() {
        return params;
    }

    public void put(String key, Object value) {
        params.put(key, value);
    }

    public Object get(String key) {
        return params.get(key);
    }
}
