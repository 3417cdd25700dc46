// Stand-in for the host platform: SaveServiceHelper (stores data entities in the in-memory store; a new one gets an id; update writes only the fields set).
package kd.bos.servicehelper.operation;

import host.DataStore;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;

public class SaveServiceHelper {

    /** Stores the rows (a new row and new entry rows get ids) and gives them back. */
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        return DataStore.put(dataEntities);
    }

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        for (Object dataEntity : dataEntities) {
            DataStore.put(type.getName(), (DynamicObject) dataEntity);
        }
        return dataEntities;
    }

    public static Object[] save(DynamicObjectType type, DynamicObject[] dataEntities) {
        return save(type, (Object[]) dataEntities);
    }

    public static DynamicObject[] save(DynamicObject[] dataEntities, OperateOption option) {
        return save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            update(dataEntity);
        }
    }

    /** Writes the fields set on the row onto the stored row of its pk, the others stay; a row not stored yet is stored. */
    public static void update(DynamicObject dataEntity) {
        String entity = dataEntity.getDataEntityType().getName();
        DynamicObject stored = DataStore.byId(entity, dataEntity.getPkValue());
        if (stored == null) {
            DataStore.put(dataEntity);
            return;
        }
        dataEntity.getValues().forEach(stored::set);
        DataStore.put(entity, stored);
        dataEntity.getDataEntityState().setFromDatabase(true);
    }

    public static void update(DynamicObject[] dataEntities, OperateOption option) {
        update(dataEntities);
    }

    /** The "save" operation (its own effect on the store, as OperationServiceHelper runs it). */
    public static OperationResult saveOperate(String entity, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entity, dataEntities, option);
    }

    public static OperationResult saveOperate(String operation, String entity, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate(operation, entity, dataEntities, option);
    }
}
