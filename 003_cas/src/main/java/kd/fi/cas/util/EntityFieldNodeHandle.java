/*
 * Turns an entity's metadata into a flat list of TreeNode entries for a field tree, filtered by an
 * EntityFieldTreeOption. getNodes adds the entity's root node and then addFields walks its
 * properties, recursing once into each entry collection. The option decides whether entries are
 * read, whether id is shown and which property type counts as a field; properties of another type
 * go to the result's non-field list instead of becoming nodes.
 */
package kd.fi.cas.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

/**
 * 按选项生成实体字段树的节点：实体为根，单据头字段挂在根下，分录字段挂在分录下(标识为 分录.字段)
 */
public class EntityFieldNodeHandle {
    private final EntityFieldTreeOption option;

    public EntityFieldNodeHandle(EntityFieldTreeOption option) {
        this.option = option;
    }

    public EntityFieldTreeResult getNodes() {
        EntityFieldTreeResult result = new EntityFieldTreeResult();
        IDataEntityType entityType = option.getEntityType();
        if (entityType == null) {
            return result;
        }
        // A missing parent node gives an empty parent id, so the root node is still added.
        String parentId = option.getParentNode() == null ? "" : option.getParentNode().getId();
        String rootId = entityType.getName();
        result.getNodes().add(new TreeNode(parentId, rootId, displayName(entityType.getDisplayName(), rootId)));
        addFields(result, entityType, rootId, "", true);
        return result;
    }

    private void addFields(EntityFieldTreeResult result, IDataEntityType type, String parentId, String prefix,
                           boolean readEntry) {
        for (IDataEntityProperty prop : type.getProperties()) {
            String key = prefix + prop.getName();
            if (prop instanceof EntryProp) {
                // readEntry is false in the recursive call, so an entry nested in an entry gets no
                // node and none of its fields; entries are also skipped when the option turns
                // entry reading off.
                if (readEntry && option.isReadEntryEntity()) {
                    result.getNodes().add(new TreeNode(parentId, key, displayName(prop.getDisplayName(), key)));
                    addFields(result, ((EntryProp) prop)._collectionItemPropertyType, key, key + ".", false);
                }
                continue;
            }
            // Tests the bare property name, not the key, so an entry's id, key entry.id, is
            // filtered by the same option.
            if ("id".equals(prop.getName()) && !option.isIncludeID()) {
                continue;
            }
            // A null field type accepts every property; otherwise a property of another type is
            // listed by its full key, e.g. entry.amount, and gets no node.
            if (option.getFieldType() != null && !option.getFieldType().isInstance(prop)) {
                result.getNonFields().add(key);
                continue;
            }
            result.getNodes().add(new TreeNode(parentId, key, displayName(prop.getDisplayName(), key)));
        }
    }

    private static String displayName(Object name, String key) {
        // Falls back to the key when the display name is null or renders as empty, so each node
        // has a label.
        return name == null || name.toString().isEmpty() ? key : name.toString();
    }
}
