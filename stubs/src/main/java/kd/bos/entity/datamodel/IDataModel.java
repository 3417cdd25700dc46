// Stand-in for the host platform: IDataModel, a form's data: one data entity (a DynamicObject) with its entry rows; host.FormModel is the plain implementation.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String name);

    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    /** Sets a field as a user would: the form's plug-ins hear propertyChanged (unless inside beginInit/endInit). */
    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    /**
     * Sets a field of row rowIndex of a sub-entry: the sub-entry of row parentRowIndex of an entry
     * whose rows hold the field. Without such a sub-entry row it is setValue(name, value, rowIndex).
     */
    default void setValue(String name, Object value, int rowIndex, int parentRowIndex) {
        for (Object entry : getDataEntity().getValues().values()) {
            if (entry instanceof DynamicObjectCollection && parentRowIndex >= 0
                    && parentRowIndex < ((DynamicObjectCollection) entry).size()) {
                DynamicObject parentRow = ((DynamicObjectCollection) entry).get(parentRowIndex);
                for (Object subEntry : parentRow.getValues().values()) {
                    if (subEntry instanceof DynamicObjectCollection && rowIndex >= 0
                            && rowIndex < ((DynamicObjectCollection) subEntry).size()
                            && ((DynamicObjectCollection) subEntry).get(rowIndex).containsProperty(name)) {
                        ((DynamicObjectCollection) subEntry).get(rowIndex).set(name, value);
                        return;
                    }
                }
            }
        }
        setValue(name, value, rowIndex);
    }

    void setItemValueByNumber(String name, String number);

    void setItemValueByNumber(String name, String number, int rowIndex);

    void createNewData();

    void beginInit();

    void endInit();

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    int createNewEntryRow(String entryKey);

    int createNewEntryRow(String entryKey, DynamicObject row);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values);

    int[] appendEntryRow(String entryKey, int afterRow, int count);

    void deleteEntryRow(String entryKey, int rowIndex);

    void deleteEntryRows(String entryKey, int[] rowIndexes);

    void deleteEntryData(String entryKey);

    void updateCache();

    void updateEntryCache(DynamicObjectCollection rows);

    Object getContextVariable(String name);

    void putContextVariable(String name, Object value);
}
