// Stand-in for the host platform: FilterField, a field that a filter can be set on (its path, property and caption).
package kd.bos.entity.filter;

public class FilterField {
    private final String fullFieldName;
    private final kd.bos.dataentity.metadata.IDataEntityProperty srcFieldProp;

    public FilterField(String fullFieldName, kd.bos.dataentity.metadata.IDataEntityProperty srcFieldProp) {
        this.fullFieldName = fullFieldName;
        this.srcFieldProp = srcFieldProp;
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
        return srcFieldProp;
    }

    /** The field's own name, the last part of the path. */
    public String getFieldName() {
        return srcFieldProp.getName();
    }

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return srcFieldProp.getDisplayName();
    }

    public String getFullFieldCaption() {
        return srcFieldProp.getDisplayName() == null ? getFullFieldName() : srcFieldProp.getDisplayName().getLocaleValue();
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
