// Stand-in for the host platform: SerializeUtils, JSON text of objects (fastjson).
package kd.bos.print.api.utils;

import com.alibaba.fastjson.JSON;

public class SerializeUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
