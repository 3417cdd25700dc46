// Stand-in for the host platform: DynamicObjectSerializeUtil, data entities as one JSON array text and back.
package kd.bos.servicehelper.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;

public class DynamicObjectSerializeUtil {

    public static String serialize(Object[] dataEntities, DynamicObjectType type) {
        List<Object> list = new ArrayList<>();
        for (Object o : dataEntities) {
            list.add(JSON.parse(SerializationUtils.toJsonString(o, true)));
        }
        return JSON.toJSONString(list);
    }

    @SuppressWarnings("unchecked")
    public static Object[] deserialize(String text, DynamicObjectType type) {
        List<Object> list = JSON.parseArray(text);
        Object[] result = new Object[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = DataEntitySerializer.deSerializerFromString(JSON.toJSONString((Map<String, Object>) list.get(i)), type);
        }
        return result;
    }
}
