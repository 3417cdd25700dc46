// Stand-in for the host platform: BusinessDataWriter (stores data entities in the in-memory store).
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataWriter {

    public static Object[] save(DynamicObjectType type, DynamicObject[] dataEntities) {
        return SaveServiceHelper.save(type, dataEntities);
    }
}
