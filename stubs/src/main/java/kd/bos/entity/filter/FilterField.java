// Stand-in for the host platform: FilterField, a field that a filter can be set on (its path, property and caption; a field of a referenced entity keeps the bill's base data field as its source).
package kd.bos.entity.filter;

public class FilterField {
    private final String fullFieldName;
    private final kd.bos.dataentity.metadata.IDataEntityProperty srcFieldProp;
    private kd.bos.dataentity.metadata.IDataEntityProperty refFieldProp;
    private kd.bos.dataentity.entity.LocaleString refCaption;

    public FilterField(String fullFieldName, kd.bos.dataentity.metadata.IDataEntityProperty srcFieldProp) {
        this.fullFieldName = fullFieldName;
        this.srcFieldProp = srcFieldProp;
    }

    /** A field of the entity that base data field srcFieldProp refers to ("currency.number"), with the caption of its path. */
    public FilterField(String fullFieldName, kd.bos.dataentity.metadata.IDataEntityProperty srcFieldProp,
            kd.bos.dataentity.metadata.IDataEntityProperty refFieldProp, kd.bos.dataentity.entity.LocaleString caption) {
        this(fullFieldName, srcFieldProp);
        this.refFieldProp = refFieldProp;
        this.refCaption = caption;
    }

    /** The field's path from the bill: "entry.e_amount" for a field of entry "entry". */
    public String getFullFieldName() {
        return fullFieldName;
    }

    public String getSrcFieldKey() {
        return srcFieldProp.getName();
    }

    public kd.bos.dataentity.metadata.IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public kd.bos.dataentity.metadata.IDataEntityProperty getFieldProp() {
        return refFieldProp != null ? refFieldProp : srcFieldProp;
    }

    /** The field's own name, the last part of the path ("currency.number" for a field of a referenced entity). */
    public String getFieldName() {
        return refFieldProp != null ? srcFieldProp.getName() + "." + refFieldProp.getName() : srcFieldProp.getName();
    }

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return refCaption != null ? refCaption : srcFieldProp.getDisplayName();
    }

    public String getFullFieldCaption() {
        return getCaption() == null ? getFullFieldName() : getCaption().getLocaleValue();
    }

    /** True for a field stored in no column (no alias). */
    public boolean isFieldPropAliasEmpty() {
        String alias = srcFieldProp.getAlias();
        return alias == null || alias.isEmpty();
    }

    /** The base data entity a field refers to: none known here. */
    public String getRefEntityId() {
        return null;
    }
}
