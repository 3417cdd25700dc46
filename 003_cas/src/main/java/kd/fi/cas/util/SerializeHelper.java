/*
 * Converts data packages to strings and back. The single-object pair goes through
 * DynamicObjectSerializeUtil using the object's own type. The array pair uses DataEntitySerializer
 * with fixed options, and deserializing an array ends by loading references for all objects
 * against the supplied entity type.
 */
package kd.fi.cas.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.sdk.annotation.SdkDeprecated;

public class SerializeHelper {

    /**
     * 序列化数据包
     *
     * @param obj
     *            目标数据包
     * @return 序列化的值
     * @deprecated 建议使用 {@link #serializerToString(Object[] dataEntities)}
     */
    @SdkDeprecated
    public static String serializeDynamicObj(Object obj) {
        // obj must be a DynamicObject; it is wrapped in a one-element array and serialized with
        // its own dynamic type.
        String serializeStr =
            DynamicObjectSerializeUtil.serialize(new Object[] {obj}, ((DynamicObject)obj).getDynamicObjectType());
        return serializeStr;
    }

    /**
     * 反序列化数据包
     *
     * @param entityName
     *            实体名
     * @param serializeStr
     *            序列化的值
     * @return 序列化的数据包
     * @deprecated 建议使用{@link #deSerializerFromString(MainEntityType dt, String[] strs)}
     */
    @SdkDeprecated
    public static DynamicObject deserializeDynamicObj(String entityName, String serializeStr) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        // Only the first deserialized object is returned, matching the one-element array written
        // by serializeDynamicObj.
        Object[] deserialize = DynamicObjectSerializeUtil.deserialize(serializeStr, entityType);
        return (DynamicObject)deserialize[0];
    }

    /**
     * 序列化数据包
     *
     * @param dataEntities
     *            目标数据包
     * @return 序列化的值
     */
    public static String[] serializerToString(Object[] dataEntities) {
        // null maps to null and an empty array to an empty array, mirroring
        // deSerializerFromString.
        if (dataEntities == null) {
            return null;
        }
        if (dataEntities.length == 0) {
            return new String[0];
        }
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        // Keeps entity state and collection (entry) properties but leaves out complex properties
        // and type information, which is why the entity type is supplied separately when reading
        // back.
        option.setIncludeDataEntityState(true);
        option.setIncludeComplexProperty(false);
        option.setIncludeCollectionProperty(true);
        option.setIncludeType(false);
        String[] strs = new String[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            // Each element gets its own string at the same index.
            strs[i] = DataEntitySerializer.serializerToString(dataEntities[i], option);
        }
        return strs;
    }

    /**
     * 反序列化数据包
     *
     * @param dt
     *            元数据
     * @param strs
     *            序列化的值
     * @return 数据包
     */
    public static DynamicObject[] deSerializerFromString(MainEntityType dt, String[] strs) {
        if (strs == null) {
            return null;
        }
        if (strs.length == 0) {
            return new DynamicObject[0];
        }
        DynamicObject[] objs = new DynamicObject[strs.length];
        for (int i = 0; i < strs.length; i++) {
            // Every string is read with the same entity type, so all of them must belong to dt.
            objs[i] = (DynamicObject)DataEntitySerializer.deSerializerFromString(strs[i], dt);
        }
        // References are loaded once for the whole array, after all objects are rebuilt.
        BusinessDataServiceHelper.loadRefence(objs, dt);
        return objs;
    }
}
