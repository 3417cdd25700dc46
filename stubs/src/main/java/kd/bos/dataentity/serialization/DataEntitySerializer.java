// Stand-in for the host platform: DataEntitySerializer, data entities as JSON text.
package kd.bos.dataentity.serialization;

/**
 * Turns data entities into JSON and back through plain maps of values, with no type metadata
 * written.
 */
public class DataEntitySerializer {
    public static String serializerToString(Object dataEntity) {
        return SerializationUtils.toJsonString(dataEntity, true);
    }

    public static String serializerToString(Object dataEntity, DataEntitySerializerOption option) {
        // The option is ignored in this stub, unlike the platform, which uses it to choose what is
        // written.
        return serializerToString(dataEntity);
    }

    /** A data entity of the type from the JSON of serializerToString (nested objects and rows included). */
    public static Object deSerializerFromString(String json, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        return fromMap(com.alibaba.fastjson.JSON.parseObject(json), type);
    }

    @SuppressWarnings("unchecked")
    static kd.bos.dataentity.entity.DynamicObject fromMap(java.util.Map<String, Object> map, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        kd.bos.dataentity.entity.DynamicObject obj = new kd.bos.dataentity.entity.DynamicObject(type);
        for (java.util.Map.Entry<String, Object> e : map.entrySet()) {
            Object v = e.getValue();
            if (v instanceof java.util.Map) {
                v = fromMap((java.util.Map<String, Object>) v, new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(e.getKey()));
            } else if (v instanceof java.util.List) {
                kd.bos.dataentity.entity.DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object row : (java.util.List<Object>) v) {
                    if (row instanceof java.util.Map) {
                        rows.add(fromMap((java.util.Map<String, Object>) row, rows.getDynamicObjectType()));
                    }
                }
                continue;
            } else if (v instanceof Integer && "id".equalsIgnoreCase(e.getKey())) {
                // a pk is a long, as the entity's rows hold it
                v = ((Integer) v).longValue();
            }
            obj.set(e.getKey(), v);
        }
        return obj;
    }
}
