// Stand-in for the host platform: JSONUtils, JSON text to and from objects (through fastjson; maps and lists read as plain Java ones).
package kd.bos.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

public class JSONUtils {
    /** The object of the JSON text: objects and arrays as plain Java maps and lists (LinkedHashMap, ArrayList), else of the type asked for. */
    public static <T> T cast(String json, Class<T> type) throws IOException {
        Object plain = plain(JSON.parse(json, Feature.OrderedField));
        return type.isInstance(plain) ? type.cast(plain) : JSON.parseObject(json, type);
    }

    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> map.put(String.valueOf(key), plain(item)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(item -> list.add(plain(item)));
            return list;
        }
        return value;
    }

    public static String toString(Object value) throws IOException {
        return JSON.toJSONString(value);
    }
}
