// Stand-in for the host platform: AbstractReportColumn, a column (or column group) of a report, known by its field key.
package kd.bos.entity.report;

import kd.bos.entity.IBaseColumn;

public abstract class AbstractReportColumn implements IBaseColumn {
    private String fieldKey;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    @Override
    public String toString() {
        return fieldKey;
    }
}
