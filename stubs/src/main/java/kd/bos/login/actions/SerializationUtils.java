// Stand-in for the host platform: SerializationUtils, JSON (fastjson) and Base64 serialization.
package kd.bos.login.actions;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return com.alibaba.fastjson.JSON.toJSONString(obj);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<?> clazz) {
        return (T) com.alibaba.fastjson.JSON.parseObject(json, clazz);
    }
}
