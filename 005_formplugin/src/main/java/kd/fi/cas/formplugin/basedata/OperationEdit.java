/*
 * Lists the operations given by the caller in a grid, pre-selects the ones the caller marks, and
 * returns the user's choice. afterCreateNewData builds one row per map in the "operator" custom
 * parameter. afterBindData then selects the rows whose key appears in "operator_selected". The OK
 * button calls ok(), which joins the keys and names of the selected rows, returns them to the
 * parent view and closes the page.
 */
package kd.fi.cas.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.cas.util.EmptyUtil;

/**
 * @desc: 页面型操作-返回操作编码
 */
public class OperationEdit extends AbstractFormPlugin implements RowClickEventListener{
    /**
     * Field keys of the grid and its columns; "key" here must match the string the other methods
     * read from the rows.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String BTN_OK = "btnok";
    private static final String ENTRY_KEY = "key";
    private static final String ENTRY_NAME = "name";
    private static final String ENTRY_TYPE = "type";

    @Override
    public void initialize() {
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_OK);
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object v = getView().getFormShowParameter().getCustomParams().get("operator");
        // A missing parameter, or one that is not a List, is treated as an empty list, and then
        // the default rows are left as they are.
        List<Map<String, Object>> ops = v instanceof List ? (List)v : new ArrayList<>();
        if (EmptyUtil.isEmpty(ops)) {
            return;
        }
        IDataModel model = getModel();
        model.deleteEntryData(ENTRY_ENTITY);
        // Rows are created in one batch, and the i-th returned row index receives the i-th map, so
        // row order follows the caller's list.
        int[] rowKeys = model.batchCreateNewEntryRow(ENTRY_ENTITY, ops.size());
        for (int i = 0; i < ops.size(); i++) {
            Map<String, Object> objectMap = ops.get(i);
            String key = (String)objectMap.get("key");
            model.setValue(ENTRY_KEY, key, rowKeys[i]);
            model.setValue(ENTRY_NAME, objectMap.get("name"), rowKeys[i]);
            model.setValue(ENTRY_TYPE, objectMap.get("type"), rowKeys[i]);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object v = getView().getFormShowParameter().getCustomParams().get("operator_selected");
        List<String> selectedList = v instanceof List ? (List)v : new ArrayList<>();
        if (EmptyUtil.isEmpty(selectedList)) {
            return;
        }
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        // Selection indexes are row positions in the grid, taken in grid order. The first matching
        // row becomes the focused row.
        int[] selectRows = new int[selectedList.size()];
        int index = 0;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (int i = 0; i < entryEntity.size(); i++) {
            String key = entryEntity.get(i).getString("key");
            if (selectedList.contains(key))
                selectRows[index++] = i;
        }
        entryGrid.selectRows(selectRows, selectRows[0]);
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        String key = btn.getKey();
        switch (key) {
            case BTN_OK:
                ok();
                break;
            default:
                break;
        }
    }

    private void ok() {
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        Map<String, String> map = new HashMap<>(8);
        StringBuilder keyBuilder = new StringBuilder();
        StringBuilder nameBuilder = new StringBuilder();
        // With nothing selected, a tip is shown and the page stays open without returning
        // anything.
        if(selectRows.length<1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的记录。", "OperationEdit_01", "fi-cas-formplugin",new Object[0]));
            return;
        }
        // Keys are joined with "," and names with ";" in the order the grid reports the selection,
        // and the last separator is removed. For example, rows with keys "save" and "submit" give
        // key "save,submit" and name "Save;Submit".
        for (int i : selectRows) {
            DynamicObject dynamicObject = entryEntity.get(i);
            String key = dynamicObject.getString(ENTRY_KEY);
            keyBuilder.append(key).append(",");
            nameBuilder.append(dynamicObject.getString(ENTRY_NAME)).append(";");
        }
        if (keyBuilder.length() != 0) {
            keyBuilder.deleteCharAt(keyBuilder.length() - 1);
        }
        if (nameBuilder.length() != 0) {
            nameBuilder.deleteCharAt(nameBuilder.length() - 1);
        }
        map.put("key", keyBuilder.toString());
        map.put("name", nameBuilder.toString());
        // The parent receives a map with exactly two entries, "key" and "name".
        getView().returnDataToParent(map);
        getView().close();
    }
}
