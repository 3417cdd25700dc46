// Stand-in for the host platform: EntityTypeUtil, the fields and filter columns of an entity, read from its type.
package kd.bos.entity;

public class EntityTypeUtil {
    /**
     * The fields a filter can be set on: every field of the entity and of its entries, their pks ("id")
     * left out, and after a base data field whose entity is known the fields of that entity
     * ("currency.number"), one level deep.
     */
    public java.util.List<kd.bos.entity.filter.FilterField> getFilterFields(MainEntityType entityType) {
        java.util.List<kd.bos.entity.filter.FilterField> fields = new java.util.ArrayList<>();
        addFields(fields, "", entityType);
        return fields;
    }

    private static void addFields(java.util.List<kd.bos.entity.filter.FilterField> fields, String prefix,
            kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : type.getProperties()) {
            if (property instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) {
                addFields(fields, prefix + property.getName() + ".",
                        ((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType());
            } else if (!"id".equals(property.getName())) {
                fields.add(new kd.bos.entity.filter.FilterField(prefix + property.getName(), property));
                addReferencedFields(fields, prefix + property.getName(), property);
            }
        }
    }

    /** The fields of the entity a base data field refers to, under the field's path and caption. */
    private static void addReferencedFields(java.util.List<kd.bos.entity.filter.FilterField> fields, String path,
            kd.bos.dataentity.metadata.IDataEntityProperty property) {
        String entity = property instanceof kd.bos.entity.property.BasedataProp
                ? ((kd.bos.entity.property.BasedataProp) property).getBaseEntityId() : null;
        if (entity == null) {
            return;
        }
        String caption = property.getDisplayName() == null ? path : property.getDisplayName().getLocaleValue();
        for (kd.bos.dataentity.metadata.IDataEntityProperty field : host.DataStore.type(entity).getProperties()) {
            if (!(field instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) && !"id".equals(field.getName())) {
                String fieldCaption = field.getDisplayName() == null ? field.getName() : field.getDisplayName().getLocaleValue();
                fields.add(new kd.bos.entity.filter.FilterField(path + "." + field.getName(), property, field,
                        new kd.bos.dataentity.entity.LocaleString(caption + "." + fieldCaption)));
            }
        }
    }

    /**
     * One column a filterable field: "fieldName" and "fieldCaption" (the field's caption, with
     * the referenced property after a dot for fields of referenced objects).
     */
    public java.util.List<java.util.Map<String, Object>> createFilterColumns(MainEntityType entityType, boolean onlyPhysicsField) {
        java.util.List<java.util.Map<String, Object>> columns = new java.util.ArrayList<>();
        for (kd.bos.entity.filter.FilterField field : getFilterFields(entityType)) {
            java.util.Map<String, Object> column = new java.util.HashMap<>();
            column.put("fieldName", field.getFullFieldName());
            column.put("fieldCaption", field.getFullFieldCaption());
            columns.add(column);
        }
        return columns;
    }
}
