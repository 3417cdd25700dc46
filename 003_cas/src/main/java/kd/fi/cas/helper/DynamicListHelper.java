/*
 * Builds ListShowParameter objects for list forms that show supplier and customer bank
 * information, and fills entry grids on a form data model. The builders come in two styles. The
 * SdkDeprecated ones open the supplier or customer list with a custom plugin and take their column
 * list from the IDynamicListHelper extension point. The HW ones call
 * createDynamicListShowParameter on the site entity's bank entry with a fixed column list. Each
 * builder then limits the list to one record by id and sets a localized caption, while
 * fillEntryList separately turns a list of field maps into new entry rows.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.cas.extpoint.dynamiclisthelper.IDynamicListHelper;

/**
 * @description: 动态列表帮助类
 */
public class DynamicListHelper {



    /**
     * Custom list plugin that customBankInfoListFormParameter attaches.
     */
    public static final String ACCOUNT_BANK_PLUGIN_REF = "kd.bd.assistant.plugin.bankaccount.InternalBankAccountListPlugin";

    /**
     * Custom list plugin that both SdkDeprecated bank-info builders attach.
     */
    public static final String INTERNAL_BANK_ACCOUNT_PLUGIN_REF = "kd.bd.assistant.plugin.bankaccount.CusOrSupAccountListPlugin";

    /**
     * App id set on every parameter that createDynamicListShowParameter returns.
     */
    public static final String appId = "cas";

    /**
     * The entity, entry name, isEntryMain flag and column list travel as custom params, where the
     * registered list script can read them; the wrapper clears plugins before that script is
     * registered, and row merging is turned off.
     */
    public static ListShowParameter createDynamicListShowParameter(String entity, String entry, List<String> showFields) {
        ListShowParameter lsp = ShowFormHelper.createShowListForm(entity, false, 2);
        lsp.setCustomParam("entity", entity);
        lsp.setCustomParam("entry", entry);
        lsp.setCustomParam("isEntryMain", Boolean.TRUE);
        lsp.setCustomParam("showFields", showFields);
        LspWapper lspWapper = new LspWapper(lsp);
        lspWapper.clearPlugins();
        lspWapper.registerScript("kingdee.fi.cas.page.dynamiclistscriptplugin");
        lspWapper.setMergeRow(false);
        // 设置appId
        lsp.setAppId(appId);
        return lsp;
    }

    /**
     * @Desc
     * deprecated 由kd.sdk.fi.cas.extpoint.dynamiclisthelper.IDynamicListHelper.setShowFieldsForSupplierBankInfo 替代
     */
    @Deprecated
    public static List<String> getShowFieldsForSupplierBankInfo(List<String> showFields) {
        // callReplace gathers the extension plugins' results. The first result is used only if the
        // outer list and that first list are both non-empty; otherwise the caller's showFields
        // come back unchanged.
        PluginProxy<IDynamicListHelper> pluginProxy = PluginProxy.create(IDynamicListHelper.class,
                "kd.sdk.fi.cas.extpoint.dynamiclisthelper.IDynamicListHelper.setShowFieldsForSupplierBankInfo");
        List<List<String>> lists = pluginProxy.callReplace((IDynamicListHelper callback) -> callback.setShowFieldsForSupplierBankInfo(showFields));
        if (EmptyUtil.isNoEmpty(lists) && EmptyUtil.isNoEmpty(lists.get(0))){
            return lists.get(0);
        }
        return showFields;
    }

    /**
     * @Desc 返回展示客户信息字段
     * deprecated 由kd.sdk.fi.cas.extpoint.dynamiclisthelper.IDynamicListHelper.setShowFieldsForCustomerBankInfo 替代
     */
    @Deprecated
    public static List<String> getShowFieldsForCustomerBankInfo(List<String> showFields) {
        PluginProxy<IDynamicListHelper> pluginProxy = PluginProxy.create(IDynamicListHelper.class,
                "kd.sdk.fi.cas.extpoint.dynamiclisthelper.IDynamicListHelper.setShowFieldsForCustomerBankInfo");
        List<List<String>> lists = pluginProxy.callReplace((IDynamicListHelper callback) -> callback.setShowFieldsForCustomerBankInfo(showFields));
        if (EmptyUtil.isNoEmpty(lists) && EmptyUtil.isNoEmpty(lists.get(0))){
            return lists.get(0);
        }
        return showFields;
    }

    @SdkDeprecated
    public static ListShowParameter getSupplierBankInfoShowParameter(Object pk) {
        List<String> showFields = new ArrayList<String>();
        // The list passed in is empty, so without an extension plugin result the form receives an
        // empty column list.
        showFields = getShowFieldsForSupplierBankInfo(showFields);
        ListShowParameter lsp = ShowFormHelper.createShowListForm(
                "bd_supplier", false, 2);
        lsp.setCustomParam("payeeType", "bd_supplier");
        lsp.setCustomParam("showFields", showFields);
        lsp.setCustomParam("systemName", "cas");
        lsp.addCustPlugin(INTERNAL_BANK_ACCOUNT_PLUGIN_REF);
        ListFilterParameter lfp = new ListFilterParameter();
        // Limits the list to the single record whose id equals pk.
        lfp.setFilter(new QFilter("id", "=", pk));
        lsp.setListFilterParameter(lfp);
        lsp.setCaption(ResManager.loadKDString("供应商-银行信息", "DynamicListHelper_0", "fi-cas-common", new Object[0]));
        return lsp;
    }

    @SdkDeprecated
    public static ListShowParameter getCustomerBankInfoShowParameter(Object pk) {
        List<String> showFields = new ArrayList<String>();
        showFields = getShowFieldsForCustomerBankInfo(showFields);
        ListShowParameter lsp = ShowFormHelper.createShowListForm(
                "bd_customer", false, 2);
        lsp.setCustomParam("payeeType", "bd_customer");
        lsp.setCustomParam("showFields", showFields);
        lsp.setCustomParam("systemName", "cas");
        lsp.addCustPlugin(INTERNAL_BANK_ACCOUNT_PLUGIN_REF);
        ListFilterParameter lfp = new ListFilterParameter();
        lfp.setFilter(new QFilter("id", "=", pk));
        lsp.setListFilterParameter(lfp);
        lsp.setCaption(ResManager.loadKDString("客户-银行信息", "DynamicListHelper_1", "fi-cas-common", new Object[0]));
        return lsp;
    }

    /**
     * Unlike the SdkDeprecated builders, this one skips the extension point and shows five fixed
     * columns of the bd_suppliersite entry_bank entry.
     */
    public static ListShowParameter getSupplierBankInfoHWShowParameter(Object pk) {
        List<String> showFields = new ArrayList();
        showFields.add("bank.name");
        showFields.add("bankaccount");
        showFields.add("accountname");
        //币别
        showFields.add("currency.name");
        //默认账户
        showFields.add("isdefault_bank");
        ListShowParameter lsp = createDynamicListShowParameter("bd_suppliersite", "entry_bank", showFields);
        ListFilterParameter lfp = new ListFilterParameter();
        lfp.setFilter(new QFilter("id", "=", pk));
        lsp.setListFilterParameter(lfp);
        lsp.setCaption(ResManager.loadKDString("供应商-银行信息", "DynamicListHelper_0", "fi-cas-common", new Object[0]));
        return lsp;
    }

    /**
     * Same as the supplier version, but over bd_customersite and with the customer caption.
     */
    public static ListShowParameter getCustomerBankInfoHWShowParameter(Object pk) {
        List<String> showFields = new ArrayList();
        showFields.add("bank.name");
        showFields.add("bankaccount");
        showFields.add("accountname");
        //币别
        showFields.add("currency.name");
        //默认账户
        showFields.add("isdefault_bank");
        ListShowParameter lsp = createDynamicListShowParameter("bd_customersite", "entry_bank", showFields);
        ListFilterParameter lfp = new ListFilterParameter();
        lfp.setFilter(new QFilter("id", "=", pk));
        lsp.setListFilterParameter(lfp);
        lsp.setCaption(ResManager.loadKDString("客户-银行信息", "DynamicListHelper_1", "fi-cas-common", new Object[0]));
        return lsp;
    }


    /**
     * @param entryName
     * @param model
     * @param dataList
     * @Desc 动态表格分录 填充数据
     */
    public static void fillEntryList(String entryName, AbstractFormDataModel model, List<Map<String, Object>> dataList) {
        fillEntryList(entryName, model, dataList, false);
    }

    /**
     * @param entryName
     * @param model
     * @param dataList
     * @param clearOld  是否清除原有分录数据
     * @Desc 动态表格分录 填充数据
     */
    public static void fillEntryList(String entryName, AbstractFormDataModel model, List<Map<String, Object>> dataList, boolean clearOld) {
        // Null or empty data returns before anything is deleted, so clearOld has no effect when
        // there are no rows to add.
        if (CollectionUtils.isEmpty(dataList)) return;
        if (clearOld) model.deleteEntryData(entryName);
        TableValueSetter vs = new TableValueSetter();
        // Values are appended per field in list order. Maps {a:1,b:2} then {a:3,b:4} give field a
        // the values 1,3 and field b the values 2,4, which batchCreateNewEntryRow turns into two
        // rows.
        for (Map<String, Object> data : dataList) {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                Object value = entry.getValue();
                // Basedata objects are reduced to their primary key before they are added.
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getPkValue();
                }
                vs.addField(entry.getKey(), new Object[]{value});
            }
        }
        model.batchCreateNewEntryRow(entryName, vs);
    }

    /**
     * Changes the caller's parameter in place rather than building a new one.
     */
    public static void customBankInfoListFormParameter(ListShowParameter lsp) {
        lsp.setCustomParam("systemName", "cas");
        lsp.addCustPlugin(ACCOUNT_BANK_PLUGIN_REF);
    }
}
