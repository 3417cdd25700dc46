// Stand-in for the host platform: ExtendedDataEntity, one bill of an operation as its validators see it (bill, index, row).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Wraps one data entity with its index and row; getters and setters go straight to it, the bill
 * number always through property "billno".
 */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;
    private int subRowIndex;
    private String validataErrorCode;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getSubRowIndex() {
        return subRowIndex;
    }

    public void setSubRowIndex(int subRowIndex) {
        this.subRowIndex = subRowIndex;
    }

    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    public void setValue(String name, Object value) {
        dataEntity.set(name, value);
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public String getBillNo() {
        return dataEntity.getString("billno");
    }

    public String getValidataErrorCode() {
        return validataErrorCode;
    }

    public void setValidataErrorCode(String validataErrorCode) {
        this.validataErrorCode = validataErrorCode;
    }
}
