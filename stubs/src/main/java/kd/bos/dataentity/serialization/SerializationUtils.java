// Stand-in for the host platform: SerializationUtils, JSON (fastjson) and Base64 serialization.
package kd.bos.dataentity.serialization;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return com.alibaba.fastjson.JSON.toJSONString(obj);
    }

    /**
     * Data entities (DynamicObject and its collections) as JSON of their stored values by
     * property name; the flag of the host (whether to write complex properties in full) is not
     * kept apart here.
     */
    public static String toJsonString(Object obj, boolean includeComplex) {
        return com.alibaba.fastjson.JSON.toJSONString(plainValues(obj));
    }

    private static Object plainValues(Object obj) {
        if (obj instanceof kd.bos.dataentity.entity.DynamicObject) {
            java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
            ((kd.bos.dataentity.entity.DynamicObject) obj).getValues().forEach((k, v) -> map.put(k, plainValues(v)));
            return map;
        }
        if (obj instanceof java.util.Collection) {
            java.util.List<Object> list = new java.util.ArrayList<>();
            for (Object o : (java.util.Collection<?>) obj) {
                list.add(plainValues(o));
            }
            return list;
        }
        return obj;
    }

    /** JSON objects and arrays asked for as a map or list come as plain Java ones (LinkedHashMap, ArrayList); others as the type asked for. */
    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<?> clazz) {
        if (clazz.isAssignableFrom(java.util.LinkedHashMap.class) || clazz.isAssignableFrom(java.util.ArrayList.class)) {
            try {
                return (T) kd.bos.util.JSONUtils.cast(json, clazz);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return (T) com.alibaba.fastjson.JSON.parseObject(json, clazz);
    }

    @SuppressWarnings("unchecked")
    public static <T> java.util.List<T> fromJsonStringToList(String json, Class<?> clazz) {
        return (java.util.List<T>) com.alibaba.fastjson.JSON.parseArray(json, clazz);
    }

    /** Java serialization, written as Base64 text. */
    public static String serializeToBase64(Object obj) {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
                out.writeObject(obj);
            }
            return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String text) {
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(
                new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(text)))) {
            return (T) in.readObject();
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
