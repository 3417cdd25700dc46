package kd.fi.cas.formplugin.recclaim.claimhandle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimCoreBillTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.formplugin.xnyos.XnyosClaimHandleEditUtils;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CoreBillSettingHelper;
import kd.fi.cas.helper.ViewInputHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.SerializeHelper;
import kd.fi.cas.util.xnyos.CasShowBillUtil;
import kd.fi.cas.xnyos.BillTransXnyosCommon;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.cas.extpoint.claimbill.IClaimHandlePluginSDK;

public class ClaimHandleEditPlugin extends BillEditPlugin implements HyperLinkClickListener, EntryGridBindDataListener {

    private static Log logger = LogFactory.getLog(ClaimHandleEditPlugin.class);

    /**
     * 按核心单据类型构建核心单据查询过滤条件（多租户下按编码过滤）
     */
    private List<QFilter> getCoreBillFilter(String coreBillType, DynamicObject settleorg, DynamicObject currency) {
        List<QFilter> list = new ArrayList<>(8);
        CtsyTenant login_tenant = BillTransXnyosCommon.getLoginTenant();
        boolean isMultiTenant = BillTransXnyosCommon.isMultiTenant(login_tenant);
        boolean isMainTenant = false;
        // Only in multi-tenant mode are org, currency, settlement org and customer matched by
        // number. Otherwise they are matched by primary key.
        if (isMultiTenant) {
            isMainTenant = true;
        }
        // 应收单
        if (coreBillType.startsWith(ClaimCoreBillTypeEnum.FINARBILL.getValue())) { //支持应收单及其子单据类型
            list.add(new QFilter("settlestatus", "in", new String[]{"unsettle", "partsettle"}));
            if (isMainTenant) {
                list.add(new QFilter("org.number", "=", settleorg.getString("number")));
                list.add(new QFilter("currency.number", "=", currency.getString("number")));
            } else {
                list.add(new QFilter("org", "=", settleorg.getPkValue()));
                list.add(new QFilter("currency", "=", currency.getPkValue()));
            }

            if ("ar_finarbill_planlayout".equals(coreBillType)) {
                // The plan layout keeps only bills whose plan entries still hold an unlocked
                // amount. The detail layout applies the same check to its entry rows.
                list.add(new QFilter("planentity.unplanlockamt", "!=", BigDecimal.ZERO));
            } else if ("ar_finarbill_detaillayout".equals(coreBillType)) {
                list.add(new QFilter("entry.e_unlockamt", "!=", BigDecimal.ZERO));
            }
        }
        if (StringUtils.equals(coreBillType, ClaimCoreBillTypeEnum.SALORDER.getValue())) {
            String appId = AppMetadataCache.getAppInfo("ar").getId();
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            // When the receivable app creates bills automatically, only credit orders qualify.
            // Otherwise cash orders qualify as well.
            boolean isAutoCreateBill = (Boolean) SystemParamServiceHelper.getAppParameter(appId, "10", org.getLong("id"), "ar_011");
            // 销售订单根据是否启用自动生成应收单参数来控制付款方式
            if (isAutoCreateBill) {
                list.add(new QFilter("paymode", "=", "CREDIT"));
            } else {
                list.add(new QFilter("paymode", "in", new String[]{"CREDIT", "CASH"}));
            }
            if (!isMainTenant) {
                list.add(new QFilter("billentry.entrysettleorg", "=", settleorg.getPkValue()));
            } else {
                list.add(new QFilter("billentry.entrysettleorg.number", "=", settleorg.getString("number")));
            }
            Object recpayer = getModel().getValue("recpayer");
            // A blank payer becomes 0, so the customer filter then matches no real customer.
            Long recpayer_id = !ObjectUtils.isEmpty(recpayer) && !StringUtils.isBlank(recpayer.toString()) ? Long.parseLong(recpayer.toString()) : 0L;
            if (!isMainTenant) {
                list.add(new QFilter("customer", "=", !ObjectUtils.isEmpty(recpayer) ? Long.parseLong(recpayer.toString()) : 0L));
            } else {
                list.add(new QFilter("customer.number", "=", getCustomerNumber(recpayer_id)));
            }
            //【单据状态】已审核，【变更状态】非【B：变更终止】，【未收款金额】>0
            list.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            list.add(new QFilter("changestatus", "<>", "B"));
            // The expression compares two fields of the same order, so only orders not fully
            // received stay in the list.
            list.add(QFilter.of(" receiptamount < totalallamount "));
        }
        if (StringUtils.equals(coreBillType, ClaimCoreBillTypeEnum.SALCONTRACT.getValue())) {
            //结算组织
            if (!isMainTenant) {
                list.add(new QFilter("billentry.entrysettleorg", "=", settleorg.getPkValue()));
            } else {
                list.add(new QFilter("billentry.entrysettleorg.number", "=", settleorg.getString("number")));
            }
            Object recpayer = getModel().getValue("recpayer");
            Long recpayer_id = !ObjectUtils.isEmpty(recpayer) && !StringUtils.isBlank(recpayer.toString()) ? Long.parseLong(recpayer.toString()) : 0L;
            if (!isMainTenant) {
                list.add(new QFilter("customer", "=", recpayer_id));
            } else {
                list.add(new QFilter("customer.number", "=", getCustomerNumber(recpayer_id)));
            }
            //【作废状态】非【A：已作废】，【变更状态】非【B：变更终止】，【未收款金额】>0
            list.add(new QFilter("validstatus", "<>", "A"));
            list.add(new QFilter("changestatus", "<>", "B"));
            list.add(QFilter.of(" receiptallamount < totalallamount "));

        }
        // Any bill type other than receivable, sales order or sales contract gets an empty list.
        return list;
    }

    /**
     * 核心单据选单及分录引入回调
     */
    @Override
    @SdkDeprecated
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The cache entry is read and then removed at once, so it affects only this one callback.
        // A non-blank value sends the return data into core bill handling whatever the action id
        // is.
        String cach_callback = (String) getPageCache().get("cach_callback");
        getPageCache().remove("cach_callback");
        boolean isCallbyGroupCop = StringUtils.isNotBlank(cach_callback);

        if (("e_corebillno".equals(e.getActionId()) || "e_corebillnoinput".equals(e.getActionId()) || isCallbyGroupCop)) {

            Object returnData = e.getReturnData();
            // Cancelling the picker leaves every row unchanged.
            if (CasHelper.isEmpty(returnData)) {
                return;
            }

            IDataModel model = getModel();
            int currentRowIndex = model.getEntryCurrentRowIndex("entryentity");
            String coreBillType = (String) model.getValue("e_corebilltype", currentRowIndex);

            // 核查是否启用核心单据设置
            String coreBillSettingStr = getPageCache().get("CORE_BILL_SETTING");
            DynamicObject coreBillSetting = null;
            if (CasHelper.isNotEmpty(coreBillSettingStr)) {
                coreBillSetting = SerializeHelper.deserializeDynamicObj("cas_corebill_setting", coreBillSettingStr);
            }
            // A cached core bill setting means the return data is a list of maps. Without one it
            // is a ListSelectedRowCollection. Each callee casts to its own type, so this branch
            // must match how the picker was opened.
            if (coreBillSetting != null) {
                coreBillSettingClosedCallBack(returnData, model, coreBillType, currentRowIndex, coreBillSetting);
            } else {
                srcDealClosedCallBack(returnData, model, coreBillType, currentRowIndex);
            }
        } else if ("cas_entryimport".equals(e.getActionId())) {
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            // A closed import dialog with no data changes nothing.
            if (returnData == null) {
                return;
            }
            logger.info("EntryImport >> Data>> {}", SerializationUtils.toJsonString(returnData));
            entryImportDataHandler(returnData);
        }
    }

    /**
     * 核心单据设置回调处理
     */
    private void coreBillSettingClosedCallBack(Object returnData, IDataModel model, String coreBillType, int currentRowIndex, DynamicObject coreBillSetting) {
        List<Map<String, Object>> coreBillCollection = (List<Map<String, Object>>) returnData;
        int entryRowCount = model.getEntryRowCount("entryentity");
        // Worked example: with 5 rows and the current row at index 1, 3 rows follow it. Picking 6
        // bills needs 5 rows after the current one, so 2 rows are appended at the end. Bill i then
        // fills row currentRowIndex + i.
        int followingRowCount = entryRowCount - currentRowIndex - 1;
        // 多选生成多条单据索赔情况明细
        if (coreBillCollection.size() - 1 > followingRowCount) {
            model.appendEntryRow("entryentity", entryRowCount - 1, coreBillCollection.size() - 1 - followingRowCount);
        }
        //结算组织
        DynamicObject settleorg = (DynamicObject) model.getValue("e_settleorg", currentRowIndex);

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        formShowParameter.setCustomParam("isSelectCoreBillNo", "true");

        for (int i = 0; i < coreBillCollection.size(); i++) {
            Map<String, Object> selectedRow = coreBillCollection.get(i);
            int rowIndex = currentRowIndex + i;

            // Values are written without firing property change events, so field handlers do not
            // run once per filled row.
            ViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "e_settleorg", settleorg, rowIndex);
            ViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "e_corebilltype", coreBillType, rowIndex);
            if (selectedRow.containsKey("e_corebillno")) {
                ViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "e_corebillnoinput", selectedRow.get("e_corebillno"), rowIndex);
            }
            /**
             * 设置核心单据设置指定值
             */
            CoreBillSettingHelper.setClosedCallBackInfo(selectedRow, coreBillSetting, getView(), getModel(), rowIndex);
        }
    }

    /**
     * 核心单据默认选单逻辑
     */
    private void srcDealClosedCallBack(Object returnData, IDataModel model, String coreBillType, int currentRowIndex) {
        Boolean claimComtrol = (Boolean) getModel().getValue("claimcomtrol", currentRowIndex);
        String claimDimenSion = (String) getModel().getValue("claimdimension", currentRowIndex);
        ListSelectedRowCollection coreBillCollection = (ListSelectedRowCollection) returnData;
        int entryRowCount = model.getEntryRowCount("entryentity");
        int followingRowCount = entryRowCount - currentRowIndex - 1;
        // 多选生成多条单据索赔情况明细
        if (coreBillCollection.size() - 1 > followingRowCount) {
            model.appendEntryRow("entryentity", entryRowCount - 1, coreBillCollection.size() - 1 - followingRowCount);
        }

        //结算组织
        DynamicObject settleorg = (DynamicObject) model.getValue("e_settleorg", currentRowIndex);
        // Multi-tenant here is decided from the settlement org's id, while the filter builder
        // above uses the login tenant.
        boolean isMultiTenant = BillTransXnyosCommon.isMultiTenant(Long.valueOf(settleorg.getLong("id")));

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        formShowParameter.setCustomParam("isSelectCoreBillNo", "true");

        // 选单分录ID集合,核心单据分录字段
        Set<Long> actSet = new HashSet<>(coreBillCollection.size());
        Set<Long> entryIdSet = new HashSet<>();
        String entryEntityKey = "";
        for (ListSelectedRow listSelectedRow : coreBillCollection) {
            // 核心单据分录实体标识
            entryEntityKey = listSelectedRow.getEntryEntityKey();
            // 核心单据分录ID
            Object entryPKValue = listSelectedRow.getEntryPrimaryKeyValue();
            // The entry key is null when a whole bill was picked rather than an entry row. Such
            // rows add nothing here and later get their entry id and seq cleared.
            if (entryPKValue != null) {
                entryIdSet.add((Long) entryPKValue);
            }
            actSet.add((Long) listSelectedRow.getPrimaryKeyValue());
        }

        // 扩展插件
        PluginProxy<IClaimHandlePluginSDK> pluginProxy = PluginProxy.create(IClaimHandlePluginSDK.class,
                "kd.sdk.fi.cas.extpoint.claimbill.IClaimHandlePluginSDK");
        // 核心单据分录序号
        Map<Long, Map<String, Object>> entryId_Seq = new HashMap<>();
        if (entryIdSet.size() > 0) {
            StringBuilder sb = new StringBuilder();
            // For an entry key of billentry this builds "billentry.id,billentry.seq", and
            // extension fields are appended after it.
            sb.append(entryEntityKey).append(".id,")
                    .append(entryEntityKey).append(".seq");
            String finalEntryEntityKey = entryEntityKey;
            String finalSelectField = sb.toString();
            Set<String> extFieldSet = new HashSet<>(10);
            List<Set<String>> extField = pluginProxy.callReplace(sdkPlugin ->
                    _lambda$srcDealClosedCallBack$15(coreBillType, finalEntryEntityKey, finalSelectField, sdkPlugin));
            // Only the first extension's field set is used. Those fields are added to the query
            // and copied into the per-entry map, next to seq.
            if (EmptyUtil.isNoEmpty(extField) && extField.size() > 0 && EmptyUtil.isNoEmpty(extField.get(0))) {
                extFieldSet.addAll(extField.get(0));
                for (String oneField : extField.get(0)) {
                    sb.append(',').append(oneField);
                }
            }
            QFilter[] filters = {new QFilter(entryEntityKey + ".id", "in", entryIdSet)};
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryEntry", coreBillType, sb.toString(), filters, null)) {
                Row row;
                while (ds.hasNext()) {
                    row = ds.next();
                    Long entryId = row.getLong(entryEntityKey + ".id");
                    Map<String, Object> value = new HashMap<>(2);
                    value.put(entryEntityKey + ".seq", row.getString(entryEntityKey + ".seq"));
                    for (String field : extFieldSet) {
                        value.put(field, row.get(field));
                    }
                    entryId_Seq.put(entryId, value);
                }
            }
        }

        // Extensions see the selected bill ids and the per-entry map before any row is filled.
        // Changes they make to that map are used when the rows are filled.
        pluginProxy.callReplace(sdkPlugin ->
                _lambda$srcDealClosedCallBack$16(coreBillType, actSet, entryId_Seq, sdkPlugin));

        for (int i = 0; i < coreBillCollection.size(); i++) {
            ListSelectedRow listSelectedRow = coreBillCollection.get(i);
            Long entryPKValue = (Long) listSelectedRow.getEntryPrimaryKeyValue();
            DynamicObject rowData = (DynamicObject) model.getEntryEntity("entryentity").get(currentRowIndex + i);
            rowData.set("e_settleorg", settleorg);
            rowData.set("e_corebilltype", coreBillType);
            // Each value goes both through the model and onto rowData. rowData is written back
            // into the entry at the end of the loop.
            model.setValue("e_corebillno", listSelectedRow.getBillNo(), currentRowIndex + i);
            model.setValue("e_corebillnoinput", listSelectedRow.getBillNo(), currentRowIndex + i);
            model.setValue("e_corebillid", listSelectedRow.getPrimaryKeyValue(), currentRowIndex + i);
            rowData.set("e_corebillno", listSelectedRow.getBillNo());
            rowData.set("e_corebillnoinput", listSelectedRow.getBillNo());
            rowData.set("e_corebillid", listSelectedRow.getPrimaryKeyValue());
            rowData.set("claimcomtrol", claimComtrol);
            rowData.set("claimdimension", claimDimenSion);

            Map<String, Object> dyobj = XnyosClaimHandleEditUtils.getDyobj(listSelectedRow, coreBillType, isMultiTenant, settleorg);
            // The entry seq is set only when the entry was found by the query. A non-null dyobj
            // replaces the queried seq with its own seq.
            if (EmptyUtil.isNoEmpty(entryId_Seq.get(entryPKValue))) {
                String seq = (String) entryId_Seq.get(entryPKValue).get(entryEntityKey + ".seq");
                if (dyobj == null) {
                    if (EmptyUtil.isNoEmpty(seq)) {
                        model.setValue("e_corebillentryseq", seq, currentRowIndex + i);
                        rowData.set("e_corebillentryseq", seq);
                    }
                } else {
                    model.setValue("e_corebillentryseq", dyobj.get("seq"), currentRowIndex + i);
                    rowData.set("e_corebillentryseq", dyobj.get("seq"));
                }
            }
            // Picking a whole bill clears the entry id and seq. Otherwise values left over from an
            // earlier pick on the same row would remain.
            boolean isSelectEntry = !StringUtils.isEmpty(entryEntityKey) && !ObjectUtils.isEmpty(entryPKValue);
            if (isSelectEntry) {
                rowData.set("e_corebillentryid", entryPKValue);
            } else {
                rowData.set("e_corebillentryid", null);
                rowData.set("e_corebillentryseq", null);
            }

            //销售订单或销售合同给合同信息赋值
            if (ClaimCoreBillTypeEnum.SALORDER.getValue().equals(coreBillType) || ClaimCoreBillTypeEnum.SALCONTRACT.getValue().equals(coreBillType)) {
                boolean isSalOrder = ClaimCoreBillTypeEnum.SALORDER.getValue().equals(coreBillType);
                // Only billentry rows carry contract line details. Any other entry, or a whole
                // bill, falls back to header-level values with an empty row number.
                boolean isMaterialEntry = !StringUtils.isEmpty(entryEntityKey) && "billentry".equals(entryEntityKey);
                if (isSelectEntry && isMaterialEntry) {
                    //选中的物料明细行
                    List<String> conGroupFields =
                            isSalOrder ? Arrays.asList(entryEntityKey + ".conbillnumber", entryEntityKey + ".conbillrownum", entryEntityKey + ".conbillid", entryEntityKey + ".conbillentryid")
                                    : Arrays.asList("id", "billno", entryEntityKey + ".lineno", entryEntityKey + ".id");
                    QFilter[] filters = {new QFilter(entryEntityKey + ".id", "=", entryPKValue)};
                    if (dyobj == null) {
                        DynamicObject queryInfo = QueryServiceHelper.queryOne(coreBillType, String.join(",", conGroupFields), filters);
                        if (queryInfo != null) {
                            // Both sales orders and sales contracts point to the contract entity.
                            rowData.set("conbillentity", "conm_salcontract");
                            rowData.set("conbillnumber", isSalOrder ? queryInfo.getString(entryEntityKey + ".conbillnumber") : queryInfo.getString("billno"));
                            rowData.set("conbillrownum", isSalOrder ? queryInfo.getString(entryEntityKey + ".conbillrownum") : queryInfo.getString(entryEntityKey + ".lineno"));
                            rowData.set("conbillid", isSalOrder ? queryInfo.getLong(entryEntityKey + ".conbillid") : queryInfo.getLong("id"));
                            rowData.set("conbillentryid", isSalOrder ? queryInfo.getLong(entryEntityKey + ".conbillentryid") : queryInfo.getLong(entryEntityKey + ".id"));
                        }
                    } else {
                        rowData.set("conbillentity", "conm_salcontract");
                        rowData.set("conbillnumber", isSalOrder ? dyobj.get("conbillnumber") : dyobj.get("billno"));
                        rowData.set("conbillrownum", isSalOrder ? dyobj.get("conbillrownum") : dyobj.get("lineno"));
                        rowData.set("conbillid", isSalOrder ? dyobj.get("conbillid") : dyobj.get("id"));
                        rowData.set("conbillentryid", isSalOrder ? dyobj.get("conbillentryid") : dyobj.get("entryid"));
                    }

                } else {
                    // 没有选择分录行或选择的不是物料明细，按单据头取合同信息
                    List<String> conGroupFields =
                            isSalOrder ? Arrays.asList("billentry.conbillnumber", "billentry.conbillrownum", "billentry.conbillid", "billentry.conbillentryid")
                                    : Arrays.asList("id", "billno", "billentry.id");
                    QFilter filter = new QFilter("id", "=", listSelectedRow.getPrimaryKeyValue());
                    if (dyobj == null) {
                        DynamicObject queryInfo = QueryServiceHelper.queryOne(coreBillType, String.join(",", conGroupFields), new QFilter[]{filter});
                        if (queryInfo != null) {
                            rowData.set("conbillnumber", isSalOrder ? queryInfo.getString("billentry.conbillnumber") : queryInfo.getString("billno"));
                            rowData.set("conbillid", isSalOrder ? queryInfo.getLong("billentry.conbillid") : queryInfo.getLong("id"));
                        }
                    } else {
                        rowData.set("conbillnumber", isSalOrder ? dyobj.get("conbillnumber") : dyobj.get("billno"));
                        rowData.set("conbillid", isSalOrder ? dyobj.get("conbillid") : dyobj.get("id"));
                    }
                    rowData.set("conbillentity", "conm_salcontract");
                    rowData.set("conbillrownum", "");
                    if (!isSalOrder) {
                        // Here entryPKValue is null for a whole bill, or the id of an entry that
                        // is not billentry.
                        model.setValue("conbillentryid", entryPKValue, currentRowIndex + i);
                    }
                }
            }
            pluginProxy.callReplace(sdkPlugin ->
                    _lambda$srcDealClosedCallBack$17(entryId_Seq, rowData, sdkPlugin));

            //多ERP处理
            if (isMultiTenant && EmptyUtil.isNoEmpty(coreBillType) && CasShowBillUtil.needMulti(coreBillType)) {
                XnyosClaimHandleEditUtils.setCoreIfoByMuiltyERP(listSelectedRow, rowData, coreBillType);
            }
            model.getEntryEntity("entryentity").set(currentRowIndex + i, rowData);
        }

        // The rows were changed directly on rowData, so the entry cache and the grid are refreshed
        // once after the whole loop.
        getModel().updateEntryCache(model.getEntryEntity("entryentity"));
        getView().updateView("entryentity");
    }

}
