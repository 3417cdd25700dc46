// Stand-in for the host platform: BusinessDataReader (loads data entities from the in-memory store).
package kd.bos.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return BusinessDataServiceHelper.loadFromCache(pks, type);
    }

    /** Fills in referenced objects: the stored rows already hold them. */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
    }
}
