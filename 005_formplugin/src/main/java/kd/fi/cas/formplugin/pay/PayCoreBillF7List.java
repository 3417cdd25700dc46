/*
 * Backs a selection list of payment core bills. setFilter narrows the list using the opening
 * form's custom parameters and the parent view's entity name. An OK click, a hyperlink click or a
 * row double-click each set a "clickBtnOk" flag in the page cache. beforeClosed reads that flag:
 * when it is set, it builds one map per selected row, filled from a query on cas_paybill, and
 * returns the list to the parent. When the flag is missing, for example on cancel, an empty list
 * is returned.
 */
package kd.fi.cas.formplugin.pay;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CoreBillSettingHelper;

/**
 *  付款核心单据选择
 */
public class PayCoreBillF7List extends AbstractListPlugin {

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // Registering btnok is what lets beforeClick see the OK button and set the confirmation
        // flag.
        this.addClickListeners("btnok");
    }

    /**
     * 增加核心单据过滤
     */
    @Override
    public void setFilter(final SetFilterEvent e) {
        super.setFilter(e);
        Map<String, Object> parameters;
        // The parent's entity name and the custom params let CoreBillSettingHelper build the
        // core-bill filter. That filter is added to the existing list filters rather than
        // replacing them.
        String name = this.getView().getParentView().getModel().getDataEntityType().getName();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        parameters = formShowParameter.getCustomParams();
        QFilter qFilter = CoreBillSettingHelper.getCoreBillFilter(parameters, name);
        e.getQFilters().add(qFilter);
    }

    @Override
    public void billListHyperLinkClick(final HyperLinkClickArgs evt) {
        super.billListHyperLinkClick(evt);
        // A hyperlink click counts as confirming the selection, like OK and double-click. The flag
        // lives in the page cache so it is still there when beforeClosed runs in a later request.
        this.getPageCache().put("clickBtnOk", "true");
    }

    @Override
    public void beforeClick(final BeforeClickEvent evt) {
        super.beforeClick(evt);
        final Control source = (Control) evt.getSource();
        if ("btnok".equals(source.getKey())) {
            this.getPageCache().put("clickBtnOk", "true");
        }
    }

    @Override
    public void listRowDoubleClick(final ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        this.getPageCache().put("clickBtnOk", "true");
    }

    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Only the literal "true" set by one of the three confirm events leads to building return
        // data.
        String clickBtnOk = this.getPageCache().get("clickBtnOk");
        List<Map<String, Object>> returnData = new ArrayList<>();

        if ("true".equals(clickBtnOk)) {
            final ListView listView = (ListView) e.getSource();
            final ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            // With no selection the method returns at once. The flag stays in the cache and
            // nothing is returned to the parent.
            if (selectedRows == null) {
                return;
            }

            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // The keys of EXT_QUERY_FIELD_MAP are extra field names added to the query. When the
            // map is absent, only the base fields are queried.
            final Map<String, String> extQueryFieldMap = (Map<String, String>) customParams.get("EXT_QUERY_FIELD_MAP");
            DynamicObjectCollection billInfo = this.queryPerformEntities(selectedRows, extQueryFieldMap);
            // The query yields one row per entry, so a bill with three entries gives three rows
            // with the same id. The merge function keeps the first row, leaving one head row per
            // bill.
            Map<Object, DynamicObject> headMap = billInfo.stream().collect(Collectors.toMap(s -> s.get("id"), Function.identity(), (a, b) -> a));
            // Rows without an entry id are dropped. There is no merge function here, so a repeated
            // entry id would make toMap throw IllegalStateException.
            Map<Object, DynamicObject> entryMap = billInfo.stream().filter(s -> CasHelper.isNotEmpty(s.get("entry.id"))).collect(Collectors.toMap(s -> s.get("entry.id"), Function.identity()));

            // IS_BATCH_OP picks the key names: batch mode writes "corebillid", otherwise the key
            // becomes "e_corebillid", and likewise for the other keys.
            boolean isBatchOp = "true".equals(customParams.get("IS_BATCH_OP"));
            for (final ListSelectedRow selectedRow : selectedRows) {
                Map<String, Object> map = new HashMap<>();
                final Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
                map.put(isBatchOp ? "corebillid" : "e_" + "corebillid", primaryKeyValue);
                map.put(isBatchOp ? "corebillno" : "e_" + "corebillno", selectedRow.getBillNo());
                final Object entryPrimaryKeyValue = selectedRow.getEntryPrimaryKeyValue();
                map.put(isBatchOp ? "corebillentryid" : "e_" + "corebillentryid", entryPrimaryKeyValue);

                // Entry fields are added only when the row was selected at entry level and the
                // query returned entries. The helper is called with false for the entry row here,
                // then with true for the head row below.
                if (entryPrimaryKeyValue != null && entryMap.size() > 0) {
                    DynamicObject entryInfo = entryMap.get(entryPrimaryKeyValue);
                    map.put(isBatchOp ? "corebillentryseq" : "e_" + "corebillentryseq", entryInfo.get("entry.seq"));
                    CoreBillSettingHelper.setExtQueryFieldInfo(map, extQueryFieldMap, entryInfo, false);
                }
                CoreBillSettingHelper.setExtQueryFieldInfo(map, extQueryFieldMap, headMap.get(primaryKeyValue), true);
                returnData.add(map);
            }
            this.getView().returnDataToParent(returnData);
        }
        // Clearing the flag stops a later close of this page from being taken as a confirmation.
        this.getPageCache().remove("clickBtnOk");
        this.getView().returnDataToParent(returnData);
    }

    /**
     * 查询选中行的执行情况数据
     */
    private DynamicObjectCollection queryPerformEntities(ListSelectedRowCollection selectedRows, Map<String, String> extQueryFieldMap) {
        String extQueryField = "";
        // The leading comma lets the extra fields be appended to the base field list, e.g. keys a
        // and b give ",a,b".
        if (extQueryFieldMap != null && extQueryFieldMap.size() > 0) {
            extQueryField = "," + String.join(",", extQueryFieldMap.keySet());
        }

        // A set removes duplicate bill ids when several entries of the same bill are selected.
        Set<Object> ids = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", ids);

        return QueryServiceHelper.query("cas_paybill", ("id,actpayamt,entry.id, entry.seq" + extQueryField), qFilter.toArray());
    }

}
