// Stand-in for the host platform: EntityMetadataCache (entity metadata: a type named after the entity, shared by all its rows).
package kd.bos.entity;

import host.DataStore;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entity) {
        return DataStore.type(entity);
    }

    /** A type holding only the named properties of an entity. */
    public static kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getSubDataEntityType(String entity, java.util.Collection<String> properties) {
        return DataStore.type(entity);
    }

    /** The links between an entity and its source bills: the conversion metadata is not here. */
    public static LinkSetElement getLinkSet(String entity) {
        return null;
    }

    /** The table of an entity or entry: the conversion metadata is not here. */
    public static kd.bos.entity.botp.runtime.TableDefine loadTableDefine(String entity, String entryKey) {
        return null;
    }

    public static kd.bos.entity.botp.runtime.TableDefine loadTableDefine(Long tableId) {
        return null;
    }

    /** The operations defined on an entity: the form metadata that holds them is not here. */
    public static java.util.List<java.util.Map<String, Object>> getDataEntityOperate(String entity) {
        return new java.util.ArrayList<>();
    }

    public static java.util.Map<String, Object> getDataEntityOperate(String entity, String operation) {
        return null;
    }
}
