// Stand-in for the host platform: the plain data model of a form: one data entity (a DynamicObject) whose changes the form's plug-ins hear through propertyChanged.
package host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.bill.BillModel;

/**
 * The model of a form opened by {@link Lifecycle#openForm}. A field is looked up on the data entity
 * first, then on the entries whose rows hold it (the entry's current row when no row is given).
 * {@link #setValue} tells every plug-in of the form through propertyChanged, except between
 * beginInit and endInit.
 */
public class FormModel extends BillModel {
    private DynamicObject dataEntity;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> contextVariables = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;

    /** The header as the form opened, and its bill's stored row then (null when not stored): see {@link #keepStored}. */
    private final Map<String, Object> opened;
    private final Map<String, Object> openedStored;

    public FormModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        this.opened = new HashMap<>(dataEntity.getValues());
        DynamicObject stored = DataStore.stored(dataEntity);
        this.openedStored = stored == null ? null : new HashMap<>(stored.getValues());
    }

    /**
     * Before an operation stores the form's bill: a header value that was stored since the form opened (a
     * plug-in saved the bill itself) stays in a field the form left as it was, as the platform's update
     * writes the changed fields only.
     */
    public void keepStored() {
        DynamicObject stored = openedStored == null ? null : DataStore.stored(dataEntity);
        if (stored == null || !Expr.same(stored.getPkValue(), openedStored.get("id"))) {
            return;
        }
        for (Map.Entry<String, Object> value : new ArrayList<>(stored.getValues().entrySet())) {
            Object now = value.getValue();
            if (!(now instanceof DynamicObject) && !(now instanceof java.util.Collection) && !java.util.Objects.equals(now, openedStored.get(value.getKey()))
                    && java.util.Objects.equals(dataEntity.getValues().get(value.getKey()), opened.get(value.getKey()))) {
                dataEntity.set(value.getKey(), now);
            }
        }
    }

    /** The plug-ins that hear propertyChanged. */
    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    public MainEntityType getDataEntityType() {
        DynamicObjectType type = dataEntity.getDynamicObjectType();
        return type instanceof MainEntityType ? (MainEntityType) type : DataStore.type(type.getName());
    }

    public IDataEntityProperty getProperty(String name) {
        String entry = entryOf(name);
        DynamicObjectType type = entry == null ? dataEntity.getDynamicObjectType()
                : dataEntity.getDynamicObjectCollection(entry).getDynamicObjectType();
        IDataEntityProperty property = type.getProperty(name);
        if (property == null) {
            // a field that the form's entity or one of its entries declares
            property = getDataEntityType().findProperty(name);
        }
        // a property that neither the rows nor a declaration know: none, as the platform answers
        return property;
    }

    /** The entry whose rows hold the field, or null when the data entity itself holds it (or no entry does). */
    private String entryOf(String name) {
        if (dataEntity.getValues().containsKey(name)) {
            return null;
        }
        for (Map.Entry<String, Object> value : dataEntity.getValues().entrySet()) {
            if (value.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value.getValue();
                if (rows.getDynamicObjectType() != null && rows.getDynamicObjectType().getProperty(name) != null
                        || !rows.isEmpty() && rows.get(0).containsProperty(name)) {
                    return value.getKey();
                }
            }
        }
        return null;
    }

    /** The key of the data entity's one entry, or null when it has none or several. */
    private String onlyEntry() {
        String only = null;
        for (Map.Entry<String, Object> value : dataEntity.getValues().entrySet()) {
            if (value.getValue() instanceof DynamicObjectCollection) {
                if (only != null) {
                    return null;
                }
                only = value.getKey();
            }
        }
        return only;
    }

    /** The user puts the cursor on a row: it becomes the current row of the entry that holds the field. */
    public void focus(String name, int rowIndex) {
        String entry = entryOf(name);
        DynamicObject target = entry == null ? target(name, rowIndex) : null;
        if (target != null && target != dataEntity) {
            // a field new to the rows that goes to the bill's one entry (see target)
            entry = onlyEntry();
        }
        if (entry != null) {
            setEntryCurrentRowIndex(entry, rowIndex);
        }
    }

    private DynamicObject target(String name, int rowIndex) {
        String entry = entryOf(name);
        if (entry == null && rowIndex >= 0 && dataEntity.getValues().get(name) == null
                && !Declarations.declared(dataEntity.getDynamicObjectType().getProperty(name))) {
            // A field new to the rows but named with a row index belongs to the entry, when the
            // bill has just one; a header field (declared, or holding a value) stays on the header.
            entry = onlyEntry();
        }
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entry);
        int row = rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex;
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    /** "ENTRY.id" with a row index names the pk of that row of the entry (or sub-entry) ENTRY; null when it names none. */
    private DynamicObject entryRowOfPk(String name, int rowIndex) {
        int dot = name.indexOf('.');
        if (dot < 0 || rowIndex < 0 || !"id".equalsIgnoreCase(name.substring(dot + 1))) {
            return null;
        }
        String entry = name.substring(0, dot);
        boolean known = dataEntity.getValues().get(entry) instanceof DynamicObjectCollection
                || dataEntity.getDynamicObjectType().getProperty(entry) instanceof DynamicCollectionProperty || parentEntry(entry) != null;
        return known ? getEntryRowEntity(entry, rowIndex) : null;
    }

    public Object getValue(String name) {
        return getValue(name, -1);
    }

    public Object getValue(String name, int rowIndex) {
        DynamicObject entryRow = entryRowOfPk(name, rowIndex);
        if (entryRow != null) {
            return entryRow.getPkValue();
        }
        DynamicObject target = target(name, rowIndex);
        return target == null ? null : target.get(name);
    }

    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    public void setValue(String name, Object value, int rowIndex) {
        DynamicObject entryRow = entryRowOfPk(name, rowIndex);
        if (entryRow != null) {
            entryRow.set("id", value);
            dataChanged = true;
            return;
        }
        DynamicObject target = target(name, rowIndex);
        if (target == null) {
            return;
        }
        Object old = target.get(name);
        value = reference(target.getDynamicObjectType().getProperty(name), old, value);
        target.set(name, value);
        // the value as the field holds it (a declared field converts it to its type, null too)
        value = target.get(name);
        dataChanged = true;
        // A value set to what the field already holds is no change: the plug-ins hear nothing.
        if (initDepth == 0 && !java.util.Objects.equals(old, value) && !sameChosenRows(old, value) && !sameRow(old, value)) {
            int row = target == dataEntity ? -1 : rowIndex < 0 ? getEntryCurrentRowIndex(entryOf(name)) : rowIndex;
            IDataEntityProperty property = getProperty(name);
            PropertyChangedArgs args = new PropertyChangedArgs(property != null ? property : target.getDynamicObjectType().getProperty(name),
                    new ChangeData[] {new ChangeData(row < 0 ? 0 : row, target, old, value)});
            for (IFormPlugin plugin : new ArrayList<>(plugins)) {
                plugin.propertyChanged(args);
            }
        }
    }

    /** A base data field set again to the row of the entity and pk it holds (a fresh copy, say) is no change. */
    private static boolean sameRow(Object old, Object value) {
        if (!(old instanceof DynamicObject) || !(value instanceof DynamicObject)) {
            return false;
        }
        DynamicObject before = (DynamicObject) old;
        DynamicObject after = (DynamicObject) value;
        return before.getPkValue() != null && after.getPkValue() != null
                && before.getDataEntityType().getName().equals(after.getDataEntityType().getName())
                && String.valueOf(before.getPkValue()).equals(String.valueOf(after.getPkValue()));
    }

    /** A multi-select base data field set again to the same rows (by the pks in "fbasedataid") is no change. */
    private static boolean sameChosenRows(Object old, Object value) {
        if (!(old instanceof DynamicObjectCollection) || !(value instanceof DynamicObjectCollection)) {
            return false;
        }
        List<Object> before = chosenPks((DynamicObjectCollection) old);
        return before != null && before.equals(chosenPks((DynamicObjectCollection) value));
    }

    /** The pks of the rows chosen in a multi-select base data field ("fbasedataid_id"); null when a row holds none. */
    private static List<Object> chosenPks(DynamicObjectCollection rows) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object chosen = row.get("fbasedataid_id");
            if (chosen == null) {
                return null;
            }
            pks.add(String.valueOf(chosen));
        }
        return pks;
    }

    /**
     * A base data field set by its pk, as the platform allows: when the field held a row of an
     * entity, or its property names the base entity, the pk gives the stored row of that entity (null
     * when there is none); a base data property of no known entity gives a row holding the pk.
     */
    private static Object reference(IDataEntityProperty property, Object old, Object value) {
        if (value == null || !(value instanceof Number || value instanceof String)) {
            return value;
        }
        if (property instanceof kd.bos.entity.property.ItemClassProp) {
            // an item class field's entity is the one its type field names now: the declaration finds the row
            return value;
        }
        if (old instanceof DynamicObject) {
            return DataStore.byId(((DynamicObject) old).getDataEntityType().getName(), value);
        }
        if (property instanceof BasedataProp) {
            String entity = ((BasedataProp) property).getBaseEntityId();
            if (entity != null) {
                return DataStore.byId(entity, value);
            }
            if ("".equals(value) || "0".equals(value.toString())) {
                return null;
            }
            DynamicObject row = new DynamicObject(((BasedataProp) property).getComplexType());
            row.set("id", value);
            return row;
        }
        return value;
    }

    /**
     * The number goes to setValue as though it were a pk, so a base data field looks its row up by
     * id. The platform instead finds the base data row by its number.
     */
    public void setItemValueByNumber(String name, String number) {
        setValue(name, number);
    }

    public void setItemValueByNumber(String name, String number, int rowIndex) {
        setValue(name, number, rowIndex);
    }

    public void createNewData() {
        dataEntity = new DynamicObject(dataEntity.getDynamicObjectType());
        createDefaultRows();
        dataChanged = false;
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = parentEntry(entryKey);
        if (parent != null) {
            // a sub-entry's rows are those of the parent entry's current row
            DynamicObject parentRow = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
            if (parentRow != null) {
                return parentRow.getDynamicObjectCollection(entryKey);
            }
        }
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    /** The entry whose rows hold the sub-entry of this key, or null when the data entity holds it itself (or none does). */
    private String parentEntry(String entryKey) {
        DynamicObjectType type = dataEntity.getDynamicObjectType();
        if (dataEntity.getValues().containsKey(entryKey) || type.getProperty(entryKey) != null) {
            return null;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType rowType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                if (rowType != null && rowType.getProperty(entryKey) instanceof DynamicCollectionProperty) {
                    return property.getName();
                }
            }
        }
        return null;
    }

    /** A new form's entries that their declaration gives default rows open with them. */
    public void createDefaultRows() {
        for (IDataEntityProperty property : dataEntity.getDynamicObjectType().getProperties()) {
            int rows = Declarations.defaultRows(property);
            if (rows > 0 && getEntryRowCount(property.getName()) == 0) {
                appendEntryRow(property.getName(), -1, rows);
            }
        }
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row != null) {
            return row;
        }
        return getEntryRowCount(entryKey) > 0 ? 0 : -1;
    }

    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    public int createNewEntryRow(String entryKey) {
        return appendEntryRow(entryKey, getEntryRowCount(entryKey) - 1, 1)[0];
    }

    public int createNewEntryRow(String entryKey, DynamicObject row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row.getPkValue() == null || "0".equals(String.valueOf(row.getPkValue()))) {
            // a new row has its id at once, as the platform gives it
            row.set("id", DataStore.newId());
        }
        rows.add(row);
        return rows.size() - 1;
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        return appendEntryRow(entryKey, getEntryRowCount(entryKey) - 1, count);
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        int[] created = batchCreateNewEntryRow(entryKey, values.getCount());
        for (int i = 0; i < created.length; i++) {
            DynamicObject row = getEntryEntity(entryKey).get(created[i]);
            for (String field : values.getFields()) {
                // a base data field given by its pk holds its row, as setValue gives it
                row.set(field, reference(row.getDynamicObjectType().getProperty(field), null, values.get(field, i)));
            }
        }
        return created;
    }

    /** Inserts count new rows after the given row; gives their indexes. */
    public int[] appendEntryRow(String entryKey, int afterRow, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = Math.max(0, Math.min(afterRow + 1, rows.size()));
        int[] created = new int[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.setParent(rows.getParent() instanceof DynamicObject ? rows.getParent() : dataEntity);
            rows.add(at + i, row);
            created[i] = at + i;
        }
        if (rows.getDynamicObjectType() != null && rows.getDynamicObjectType().getProperty("seq") != null) {
            // an entry whose rows have a seq (declared, or given with its rows) numbers them from 1
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).set("seq", i + 1);
            }
        }
        if (count > 0) {
            currentRows.put(entryKey, created[count - 1]);
        }
        return created;
    }

    public void deleteEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rowIndex >= 0 && rowIndex < rows.size()) {
            rows.remove(rowIndex);
        }
    }

    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    /**
     * Both cache updates do nothing in this stub, while the platform's model writes the data
     * entity (or the given entry rows) back to the form's page cache. Here the one data entity is
     * kept in memory, so a change made to it directly is seen at once.
     */
    public void updateCache() {
    }

    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    public Object getContextVariable(String name) {
        return contextVariables.get(name);
    }

    public void putContextVariable(String name, Object value) {
        contextVariables.put(name, value);
    }
}
