/*
 * Tells whether an entity, looked up by name, has a top-level property with the given key.
 */
package kd.fi.cas.util;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

public class MetadataHelper {

    /**
     * @description 判断实体元数据中是否包含指定字段
     * @param entityName
     *            实体ID
     * @param propKey
     *            字段key
     * @return boolean
     */
    public static boolean containsProp(String entityName, String propKey) {
        MainEntityType crossTranType = MetadataServiceHelper.getDataEntityType(entityName);
        // An unknown entity yields false instead of an exception.
        if(crossTranType == null) {
            return false;
        }
        DataEntityPropertyCollection properties = crossTranType.getProperties();
        return properties.containsKey(propKey);
    }
}
