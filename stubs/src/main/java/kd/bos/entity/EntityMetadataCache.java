// Stand-in for the host platform: EntityMetadataCache (entity metadata: a type named after the entity, with the fields its part declares, shared by all its rows; link settings and link tables named after it).
package kd.bos.entity;

import host.DataStore;

public class EntityMetadataCache {

    private static final java.util.List<kd.bos.entity.botp.runtime.TableDefine> TABLES = new java.util.ArrayList<>();

    public static MainEntityType getDataEntityType(String entity) {
        return DataStore.type(entity);
    }

    /** A type holding only the named properties of an entity. */
    public static kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getSubDataEntityType(String entity, java.util.Collection<String> properties) {
        // The properties are ignored here and the whole type of the entity is given, other fields
        // included, unlike the host platform, which gives a type holding only the named ones.
        return DataStore.type(entity);
    }

    /** The link settings of an entity, named after it: tracker table t_ENTITY_tc and one link table t_ENTITY_lk of the bill itself. */
    public static LinkSetElement getLinkSet(String entity) {
        LinkSetElement linkSet = new LinkSetElement();
        linkSet.setTrackerTable("t_" + entity + "_tc");
        LinkSetItemElement item = new LinkSetItemElement();
        item.setParentEntityKey(entity);
        item.setTableName("t_" + entity + "_lk");
        linkSet.getItems().add(item);
        return linkSet;
    }

    /** The link table of an entity or entry: one is defined on first request, its table id fixed by its name (the same in every run). */
    public static synchronized kd.bos.entity.botp.runtime.TableDefine loadTableDefine(String entity, String entryKey) {
        for (kd.bos.entity.botp.runtime.TableDefine table : TABLES) {
            if (table.getEntityNumber().equals(entity) && java.util.Objects.equals(table.getEntityKey(), entryKey)) {
                return table;
            }
        }
        kd.bos.entity.botp.runtime.TableDefine table = new kd.bos.entity.botp.runtime.TableDefine();
        table.setEntityNumber(entity);
        table.setEntityKey(entryKey);
        table.setTableId(tableId(entryKey == null || entryKey.equals(entity) ? entity : entity + "." + entryKey));
        TABLES.add(table);
        return table;
    }

    /** A table id from a name's hash, the next free one when another table holds it. */
    private static long tableId(String name) {
        long id = name.hashCode() & 0x7fffffffL;
        while (defined(id) != null) {
            id++;
        }
        return id;
    }

    private static kd.bos.entity.botp.runtime.TableDefine defined(Long tableId) {
        for (kd.bos.entity.botp.runtime.TableDefine table : TABLES) {
            if (table.getTableId().equals(tableId)) {
                return table;
            }
        }
        return null;
    }

    /** The link tables defined so far. */
    public static synchronized java.util.List<kd.bos.entity.botp.runtime.TableDefine> tableDefines() {
        return new java.util.ArrayList<>(TABLES);
    }

    /** A link table by its id (that of a stored entity, or one defined before), or null. */
    public static synchronized kd.bos.entity.botp.runtime.TableDefine loadTableDefine(Long tableId) {
        if (defined(tableId) == null) {
            for (String entity : DataStore.entities()) {
                loadTableDefine(entity, entity);
            }
        }
        return defined(tableId);
    }

    /** The operations defined on an entity: the form metadata that holds them is not here. */
    public static java.util.List<java.util.Map<String, Object>> getDataEntityOperate(String entity) {
        return new java.util.ArrayList<>();
    }

    /**
     * The settings of an entity's operation: its key, and the permission item it checks, named after
     * the operation (the one user holds every permission).
     */
    public static java.util.Map<String, Object> getDataEntityOperate(String entity, String operation) {
        java.util.Map<String, Object> settings = new java.util.HashMap<>();
        settings.put("key", operation);
        settings.put("permission", operation);
        return settings;
    }
}
