/*
 * Drives the list page of receipt bills (cas_recbill). It seeds and caches the organization
 * filter, and it shows the "recbook" toolbar item only when a cached organization turns on one of
 * three draft parameters. Before toolbar actions and operations run, it checks the selected rows
 * and stops the action by cancelling, throwing KDBizException or showing a tip. After successful
 * operations it refreshes the list, shows notices or opens follow-up forms, whose results come
 * back through closedCallBack by action id and through confirmCallBack by callback id before the
 * real operation is invoked. The page cache carries state between these events: the selected
 * organization ids, the receipt type for "new", and the "operate" marker that is set only around
 * the copy done for offset.
 */
package kd.fi.cas.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.arap.ArApCasPluginHelper;
import kd.fi.cas.business.errorcode.ReceivErrorCode;
import kd.fi.cas.business.helper.ManualMatchHelper;
import kd.fi.cas.business.helper.RecDraftHelper;
import kd.fi.cas.business.paywarning.RecWarningHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.OperateTypeEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.enums.RecTypeEnum;
import kd.fi.cas.formplugin.helper.InitCheckPluginHelper;
import kd.fi.cas.formplugin.helper.WarningMsgHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CasPluginHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.helper.VoucherBookHelper;
import kd.fi.cas.log.RefundLogExecutor;
import kd.fi.cas.util.EmptyUtil;

/**
 * List plugin bound to the grid control "billlistap": the handlers read the current selection from
 * that control instead of from their event, so every check and follow-up form works on whatever
 * rows are ticked at that moment.
 */
public class ReceivingBillList extends AbstractListPlugin {

    /**
     * Action id of the chargeback-reason popup opened after a successful "chargeback";
     * closedCallBack uses it to run "recchargebackwrite" with the returned bill id and reason.
     */
    private static final String KEY_CALLBACK_RECCHARGEBACK = "CALLBACK_RECCHARGEBACK";
    /**
     * Confirm id for deleting receipts whose source is cas_paybill and whose hotaccount is not
     * "2"; answering Yes reruns "delete" with the option delrecpay set to "1".
     */
    private static final String CONFIRM_DEL_CALLBACK = "CONFIRM_DEL_CALLBACK";
    /**
     * Confirm id for deleting virtual receipts pushed from another cas_recbill; answering Yes
     * reruns a plain "delete" with no extra option.
     */
    private static final String CONFIRM_DELETE_CALLBACK = "CONFIRM_DELETE_CALLBACK";
    /**
     * Action id of the draft-selection form opened by callSelectForm; closedCallBack uses it to
     * attach the chosen drafts to the receipts and then run "receivingrec".
     */
    private static final String KEY_CLOSECALLBACK_CHARGEBACK = "CALLBACK_SELECTDRAFT";
    /**
     * Kept so that filterContainerSearchClick can rerun filterContainerInit with the same
     * arguments when the chosen organizations change; it stays null until the framework first
     * calls filterContainerInit.
     */
    private FilterContainerInitArgs initArgs;

    /**
     * Operation key that afterDoOperation answers, whatever its result, by opening the batch entry
     * view for cas_batchrecbill.
     */
    private static final String BAR_BATCH_INPUT = "batchinput";
    /**
     * Created in beforeDoOperation for "cancelrefund" with the selected bill id, then used in
     * afterDoOperation to save a log from that operation's result; it stays null until the first
     * cancelrefund.
     */
    private RefundLogExecutor refundLogExecutor;
    /**
     * 集成校验key
     */
    List<String> INTEGRATE_VALIDATE_KEYS = Arrays.asList("tblrecchg", "cancelrec", "baritemap2", "deletevoucher", "previewvoucher",
            "returnmoney", "refund", "cancelrefund", "cancelmark");

    /**
     * 收集过滤器初始化参数
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Saved before any early exit so that a later search click can replay this method with the
        // same filter columns.
        this.initArgs = args;
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // Custom parameter set by the caller that opened the list; below, only the trimmed string
        // "Y" turns on the draft-based filter.
        Object isFromDraftBill = listShowParameter.getCustomParams().getOrDefault("isFromDraftBill", null);
        // 尚未缓存组织时，按组织过滤字段的默认值缓存
        if (null == getCachedOrgList()) {
            // Runs only while nothing is cached. The default values of the "org.id" common filter
            // are cached as Long ids, with blank entries dropped; for example defaults ["100", ""]
            // are cached as [100]. A value that is not numeric would throw NumberFormatException
            // in Long.valueOf.
            for (FilterColumn filterColumn : args.getCommonFilterColumns()) {
                if ("org.id".equals(filterColumn.getFieldName())) {
                    List<Object> defaultValues = filterColumn.getDefaultValues();

                    // An org column with no defaults caches nothing, so the cache stays null and
                    // fillToolBar shows "recbook".
                    if(null == defaultValues || defaultValues.size() <= 0){
                        continue;
                    }
                    List<Long> selectedOrgIdList = defaultValues.stream()
                            .filter(t-> StringUtils.isNotEmpty(t.toString()))
                            .map(item -> Long.valueOf(item.toString()))
                            .collect(Collectors.toList());

                    cacheSelectedOrgIdList(selectedOrgIdList);
                }
            }
        }
        // 联查时清空过滤默认值
        if (CasPluginHelper.isTrack(this.getView().getFormShowParameter())) {
            // When the list is opened by tracking from another bill, the organization, bill status
            // and business date defaults are blanked, so the tracked bills are not hidden by
            // preset filters.
            for (FilterColumn filterColumn : args.getCommonFilterColumns()) {
                if ("org.id".equals(filterColumn.getFieldName())) {
                    // 组织不设默认值
                    filterColumn.setDefaultValue("");
                } else if ("billstatus".equals(filterColumn.getFieldName())) {
                    // The bill status column takes several default values, so it is cleared with
                    // an array holding one empty string rather than with setDefaultValue.
                    filterColumn.setDefaultValues(new Object[]{""});
                } else if ("bizdate".equals(filterColumn.getFieldName())) {
                    filterColumn.setDefaultValue("");
                }
            }
        }
        // 从票据跳转过来的情况
        if (EmptyUtil.isNoEmpty(isFromDraftBill) && isFromDraftBill.toString().trim().equals("Y")) {
            // Lets CasPluginHelper add filter conditions to args based on the parameters passed in
            // by the draft bill page.
            CasPluginHelper.getCasQFilter(listShowParameter, args);
        }
        // Runs last, after the organization cache may have been filled above, so the toolbar
        // reflects either the org defaults or the organizations from the latest search.
        fillToolBar();
    }

    /**
     * 在过滤器容器的查询被触发时处理的事件
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Main organization ids chosen in the filter panel when the search was triggered.
        List<Long> selectedOrgIdList = args.getSelectMainOrgIds();

        // An empty selection leaves both the cache and the toolbar as they were.
        if (selectedOrgIdList.size() > 0) {
            List<Object> cachedOrgList = this.getCachedOrgList();
            // Compares the two lists by their string forms, so an Integer 100 read back from JSON
            // and a Long 100 both print as "100". Order still matters: cached [100, 200] against
            // selected [200, 100] counts as a change and is re-cached.
            if (null == cachedOrgList || !cachedOrgList.toString().equals(selectedOrgIdList.toString())) {
                cacheSelectedOrgIdList(selectedOrgIdList);
                // Replays the init with the saved args. Because the cache is no longer null, the
                // org-default block is skipped and only the tracking and draft handling plus
                // fillToolBar run again.
                filterContainerInit(initArgs);
            }
        }

    }

    /**
     * 缓存选择的组织Id列表
     *
     * @param selectedOrgIdList
     */
    private void cacheSelectedOrgIdList(List<Long> selectedOrgIdList) {
        // Stored as a JSON string in the page cache so it survives between requests; passing null
        // stores null, after which getCachedOrgList returns null again.
        if (selectedOrgIdList != null) {
            this.getPageCache().put("selectedOrgIdList", SerializationUtils.toJsonString(selectedOrgIdList));
        } else {
            this.getPageCache().put("selectedOrgIdList", null);
        }
    }

    /**
     * 获取缓存过的组织列表
     *
     * @return
     */
    protected List<Object> getCachedOrgList() {
        // Returns the raw list parsed from JSON, whose element type depends on the deserializer,
        // so callers turn each element into a Long through toString.
        if (this.getPageCache().get("selectedOrgIdList") != null) {
            return SerializationUtils.fromJsonString(this.getPageCache().get("selectedOrgIdList"), List.class);
        }

        // Null means no organization has been cached yet; filterContainerInit relies on this to
        // decide whether to seed the cache from the filter defaults.
        return null;
    }

    /**
     * 填充工具条,根据组织的票据参数显示收票登记,如果选中组织为空,则显示
     */
    private void fillToolBar() {
        // Hidden first, and made visible only by one of the branches below.
        this.getView().setVisible(false, "recbook");
        List<Object> tempList = this.getCachedOrgList();
        // A null or empty cache skips the parameter checks and shows the item unconditionally in
        // the else branch.
        if (tempList != null && tempList.size() != 0) {

            List<Long> cachedOrgList = this.getCachedOrgList().stream()
                    .map(item -> Long.valueOf(item.toString()))
                    .collect(Collectors.toList());
            // Stops at the first organization for which isdraft, ischeck or ispromissorynote is
            // true. For example, with cached orgs [1, 2] where only org 2 has ischeck, the item
            // becomes visible on the second pass; if no org has any of them, it stays hidden.
            for (Long orgId : cachedOrgList) {
                boolean isdraft = SystemParameterHelper.getCdmParameterBoolean(orgId, "isdraft");
                boolean ischeck = SystemParameterHelper.getCdmParameterBoolean(orgId, "ischeck");
                boolean ispromissorynote = SystemParameterHelper.getCdmParameterBoolean(orgId, "ispromissorynote");
                if (isdraft || ischeck || ispromissorynote) {
                    this.getView().setVisible(true, "recbook");
                    return;
                }
            }
        } else {
            this.getView().setVisible(true, "recbook");
        }
    }

    /**
     * 工具栏按钮点击
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The item key is lower-cased with Locale.ENGLISH so that mixed-case keys still match
        // these cases; keys not listed here do nothing in this method.
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "salesrec":
                // addNew stores the receipt type in the page cache before invoking "new", and
                // beforeShowBill reads it back when the new bill form opens.
                addNew(RecTypeEnum.SalesRec);//销售收款单
                break;
            case "otherrec":
                addNew(RecTypeEnum.OtherRec);
                break;
            case "transcompany":
                transCompany(evt);
                break;
            case "tbloffset":
                // Offset works by copying the single selected bill, with a page-cache marker that
                // beforeShowBill passes to the copy.
                offset();
                break;
            case "viewarsettle":
                ArApCasPluginHelper.viewSettleForRec((BillList) this.getControl("billlistap"), this.getView());
                break;
            case "cancelrec":
                // Cancelling a receipt first checks for existing vouchers and settlement and may
                // ask for confirmation before "cancelrec" is invoked.
                cancelrec();
                break;
        }
    }


    /**
     * Called from beforeDoOperation for "beforesubmit". When RecWarningHelper returns results for
     * the selected ids, it opens the modal cas_recwarnmsg form, whose close comes back to
     * closedCallBack under the action id "beforeSubmit". With no selection or no results nothing
     * is shown.
     */
    private void beforeSubmit() {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if(!selectedRows.isEmpty()){
            List<Object> rowIds =new ArrayList<>(selectedRows.size());
            selectedRows.forEach(row-> rowIds.add(row.getPrimaryKeyValue()));
            // Looks up warning records by the primary keys of the selected rows; a null or empty
            // result means no popup.
            List<DynamicObject> resultList=RecWarningHelper.getResultByPkIds(rowIds);
            //存在告警时弹出告警提示
            if (resultList != null && resultList.size() > 0) {
                FormShowParameter parameter =new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setFormId("cas_recwarnmsg");
                parameter.setStatus(OperationStatus.VIEW);
                // sumAll is the number of selected rows and sumWarn is the number of warning
                // results; for example, 5 selected bills with 2 results pass 5 and 2.
                parameter.setCustomParam("sumAll",selectedRows.size());
                parameter.setCustomParam("sumWarn",resultList.size());
                parameter.setCloseCallBack(new CloseCallBack(this,"beforeSubmit"));
                getView().showForm(parameter);
            }
        }
    }

    /**
     * Runs after a successful "supplecontract" or "orgsdivide". It needs exactly one selected row
     * with status "D", a receiving type flagged ispartreceivable and an actrecamt that is not
     * negative. It then opens cas_recbill_supdevide for that bill in a new main tab, with opName
     * passed as supcontractOrOrgsdivide.
     */
    private void suppleContractOrOrgsDivide(String opName){
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows =  billList.getSelectedRows();
        // Exactly one row is required, as counted by CasHelper.getSelectedRowSize.
        if (CasHelper.getSelectedRowSize(selectedRows) != 1) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请先选中要操作的行。", "ReceivingBillList_25",
                            "fi-cas-formplugin"));
            return;
        }
        ListSelectedRow currentSelectedRowInfo = selectedRows.get(0);
        String billStatus = currentSelectedRowInfo.getBillStatus();
        // A status other than "D" stops here; the message depends on opName, and an opName other
        // than the two handled shows nothing.
        if(!"D".equals(billStatus)){
            if(("supplecontract").equals(opName)){
                this.getView().showErrorNotification(
                        ResManager.loadKDString("单据状态不符合，不能进行此操作。", "ReceivingBillList_26",
                                "fi-cas-formplugin"));
            }else if("orgsdivide".equals(opName)){
                this.getView().showErrorNotification(
                        ResManager.loadKDString("单据状态为已收款时，方可进行组织间清分操作。", "ReceivingBillList_35",
                                "fi-cas-formplugin"));
            }
            return;
        }
        Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
        // Loads only the three fields the checks below need.
        DynamicObject recbillDO = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "cas_recbill", "receivingtype,settletype,actrecamt");
        DynamicObject receivingtype= recbillDO.getDynamicObject("receivingtype");
        // A missing receiving type is treated the same as one that takes no part in receivable
        // settlement.
        boolean ispartreceivable =false;
        if(CasHelper.isNotEmpty(receivingtype)){
             ispartreceivable=receivingtype.getBoolean("ispartreceivable");
        }
        //未参与应收结算，无法进行此操作
        if(!ispartreceivable){
            this.getView().showErrorNotification(
                    ResManager.loadKDString("此单据收款类型未参与应收结算，无法进行此操作。", "ReceivingBillList_27",
                            "fi-cas-formplugin"));
            return;
        }
        // Rejects only a negative amount: zero gives compareTo 0 and passes, while an actrecamt of
        // -10 gives 1 and is refused.
        if(BigDecimal.ZERO.compareTo(recbillDO.getBigDecimal("actrecamt"))>0){
            this.getView().showErrorNotification(
                    ResManager.loadKDString("此单据收款金额为负数，无法进行此操作。", "ReceivingBillList_32",
                            "fi-cas-formplugin"));
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();
        // The target form reads this parameter to tell whether it should work as supplementary
        // contract or as organization division.
        showParameter.setCustomParam("supcontractOrOrgsdivide",opName);
        showParameter.setPkId(primaryKeyValue);
        showParameter.setFormId("cas_recbill_supdevide");
        showParameter.setCaption(ResManager.loadKDString("收款单", "ReceivingBillList_28",
                "fi-cas-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * 通用弹窗的回调事件
     *
     * @param e 关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        // Each branch below matches the action id given when the popup was opened here, such as
        // "refund", "beforeSubmit" or one of the callback constants.
        if ("listoperation".equals(e.getActionId())) {
            this.getView().invokeOperation("refresh");
        } else if ("refund".equals(e.getActionId())) {
            ((ListView) this.getView()).refresh();//刷新页面数据
        } else if (StringUtils.equals(e.getActionId(), "beforeSubmit")){
            // Result of the warning popup. True runs "submit" directly; false runs "warnsubmit"
            // with isTrue set to "false" and then refreshes; closing with no data runs
            // "warnsubmit" with no option and then refreshes.
            Object returnData = e.getReturnData();
            if(null !=returnData){
                //返回true时直接提交，否则走告警提交
                if ((boolean) returnData) {
                    this.getView().invokeOperation("submit");
                } else {
                    // Reached only when returnData is false, so the isTrue variable always carries
                    // the string "false".
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("isTrue",String.valueOf(returnData));
                    this.getView().invokeOperation("warnsubmit", option);
                    this.getView().invokeOperation("refresh");
                }
            }else{
                //关闭，走告警提交
                this.getView().invokeOperation("warnsubmit");
                // Refresh follows the warned submit so the list shows the new bill states.
                this.getView().invokeOperation("refresh");
            }
        } else if (StringUtils.equals(e.getActionId(), KEY_CALLBACK_RECCHARGEBACK)) {
            // The reason form returns a map with "billid" and "reason". String.valueOf turns a
            // missing key into the text "null" rather than failing, and a null map skips the
            // write.
            Map<String, Object> data = (Map<String, Object>) e.getReturnData();

            if (null != data) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("billid", String.valueOf(data.get("billid")));
                option.setVariableValue("reason", String.valueOf(data.get("reason")));
                option.setVariableValue("entityname", "cas_recbill");
                OperationResult recchargebackwrite = this.getView().invokeOperation("recchargebackwrite", option);

                // The success notice and refresh happen only when recchargebackwrite reports
                // success.
                if (recchargebackwrite.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("退单成功。", "ReceivingBillList_29",
                            "fi-cas-formplugin"));
                    this.getView().invokeOperation("refresh");
                }
            }
        } else if (StringUtils.equals(e.getActionId(), KEY_CLOSECALLBACK_CHARGEBACK)) {
            // The draft-selection form returns "draftBillIdList" and a JSON array "recBillId" of
            // receipt ids; both are needed for the steps below.
            Map<String, Object> returnData = (HashMap) e.getReturnData();
            if (null != returnData) {
                Object draftIdList = returnData.get("draftBillIdList");
                if (draftIdList != null) {
                    // Receipt ids are parsed through toString, so numeric JSON values of any width
                    // become Long.
                    Set<Long> recBillSet = new HashSet<>(16);
                    JSONArray recBillIdJsonArr = (JSONArray) returnData.get("recBillId");
                    for (Object ob : recBillIdJsonArr) {
                        recBillSet.add(Long.parseLong(ob.toString()));
                    }
                    // The chosen drafts are written and saved onto the receipts before
                    // "receivingrec" runs, so the operation sees them. If the operation reports
                    // failure or throws, deleteDraftInfo removes the same entries again, and the
                    // exception is then rethrown.
                    displayDraftInfo(draftIdList, recBillSet);
                    OperateOption option = OperateOption.create();
                    // Setting a non-empty draftids makes beforeDoOperation skip its
                    // draft-selection step for this second "receivingrec", so the selection form
                    // does not open again.
                    option.setVariableValue("draftids", JSON.toJSONString(draftIdList));
                    option.setVariableValue("selectdraft", "true");
                    // batchselect is sent only for more than one receipt; a single receipt relies
                    // on the draft entries just saved.
                    if(recBillSet.size() > 1){
                        option.setVariableValue("batchselect", JSONArray.toJSONString(recBillSet));
                    }
                    try {
                        OperationResult operationResult = this.getView().invokeOperation("receivingrec", option);
                        if (null != operationResult) {
                            boolean success = operationResult.isSuccess();
                            if (!success) {
                                deleteDraftInfo(draftIdList, recBillSet);
                            }
                        }
                    } catch (Exception e1) {
                        deleteDraftInfo(draftIdList, recBillSet);
                        throw e1;
                    }
                }
            }
        }
    }

    /**
     * Appends cas_draftinfo rows and saves the receipts. With several receipts, each one gets a
     * row for the first draft and its own actrecamt as the amount; receipts of 300 and 200 with
     * draft D1 get rows (D1, 300) and (D1, 200). With one receipt, each draft gets a row with its
     * availableamount; drafts of 500 and 400 give two rows of 500 and 400.
     */
    private void displayDraftInfo(Object draftIdList, Set<Long> recBillSet) {

        // Returns early only when both the draft list and the receipt set are empty.
        if (EmptyUtil.isEmpty(draftIdList) && (EmptyUtil.isEmpty(recBillSet) || recBillSet.size() == 0)) {
            return;
        }
        // Loads the draft-info entry fields so that new rows can be added to the existing
        // collection and saved together with it.
        DynamicObject[] recBills = BusinessDataServiceHelper.load("cas_recbill",
                "id,actrecamt,cas_draftinfo,cas_draftinfo.draftbillinfo,cas_draftinfo.recbillcurrency,cas_draftinfo.transamount,cas_draftinfo.draftbilllogid,cas_draftinfo.srcbilltype,cas_draftinfo.srcbillindex",
                new QFilter[]{new QFilter("id", "in", recBillSet)});
        if (!EmptyUtil.isEmpty(recBills)) {
            // The draft ids arrive as a JSON-parsed list from the selection form and are loaded as
            // cdm_draftbillf7 objects.
            List<Object> draftIds = (List) draftIdList;
            DynamicObject[] draftBills = BusinessDataServiceHelper.load(draftIds.toArray(),
                    EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
            int recBillCount = recBillSet.size();

            //如果存在多张收款单
            if (recBillCount > 1) {
                for (DynamicObject recBill : recBills) {
                    DynamicObjectCollection draftInfoEntrys = recBill.getDynamicObjectCollection("cas_draftinfo");
                    // Multi-receipt branch: every receipt references the first loaded draft only,
                    // so at least one draft must load for this index to work.
                    DynamicObject newEntry = draftInfoEntrys.addNew();
                    //只选择了一张票
                    newEntry.set("draftbillinfo", draftBills[0].getLong("id"));
                    newEntry.set("recbillcurrency", draftBills[0].getDynamicObject("currency").getLong("id"));
                    newEntry.set("transamount", recBill.getBigDecimal("actrecamt"));
                    // New rows carry draftbilllogid 0, srcbilltype "cas_recbill" and srcbillindex
                    // 1 in both branches.
                    newEntry.set("draftbilllogid", 0);
                    newEntry.set("srcbilltype", "cas_recbill");
                    newEntry.set("srcbillindex", 1);
                }
            } else {

                // Single-receipt branch: all chosen drafts go onto the only loaded receipt.
                DynamicObjectCollection draftInfoEntrys = recBills[0].getDynamicObjectCollection("cas_draftinfo");
                for (int i = 0; i < draftBills.length; i++) {
                    DynamicObject newEntry = draftInfoEntrys.addNew();
                    newEntry.set("draftbillinfo", draftBills[i].getLong("id"));
                    newEntry.set("recbillcurrency", draftBills[i].getDynamicObject("currency").getLong("id"));
                    //单张收款单时，使用票的可用金额
                    newEntry.set("transamount", draftBills[i].getBigDecimal("availableamount"));
                    newEntry.set("draftbilllogid", 0);
                    newEntry.set("srcbilltype", "cas_recbill");
                    newEntry.set("srcbillindex", 1);
                }
            }
            // One save call persists the new rows for every loaded receipt.
            SaveServiceHelper.save(recBills);
        }

    }

    /**
     * Reverses displayDraftInfo after a failed receive. From the loaded receipts it removes every
     * cas_draftinfo row whose linked draft's primary key is in the draft id list, keeps rows with
     * no linked draft, and saves.
     */
    private void deleteDraftInfo(Object draftIdList, Set<Long> recBillSet) {

        // Same early return as in displayDraftInfo: both inputs must be empty to skip.
        if (EmptyUtil.isEmpty(draftIdList) && (EmptyUtil.isEmpty(recBillSet) || recBillSet.size() == 0)) {
            return;
        }
        DynamicObject[] recBills = BusinessDataServiceHelper.load("cas_recbill",
                "id,actrecamt,cas_draftinfo,cas_draftinfo.draftbillinfo,cas_draftinfo.recbillcurrency,cas_draftinfo.transamount,cas_draftinfo.draftbilllogid,cas_draftinfo.srcbilltype,cas_draftinfo.srcbillindex",
                new QFilter[]{new QFilter("id", "in", recBillSet)});
        if (!EmptyUtil.isEmpty(recBills)) {
            List<Object> draftIds = (List) draftIdList;
            // Both branches apply the same filter; the multi-receipt branch goes through every
            // loaded receipt, the other only through the first.
            int recBillCount = recBillSet.size();
            if (recBillCount > 1) {
                for (DynamicObject recBill : recBills) {
                    DynamicObjectCollection draftInfoEntrys = recBill.getDynamicObjectCollection("cas_draftinfo");
                    // List.contains uses equals, so a draft id only matches when it has the same
                    // type and value as the stored primary key.
                    draftInfoEntrys.removeIf(e -> null != e.getDynamicObject("draftbillinfo") && draftIds.contains(e.getDynamicObject("draftbillinfo").getPkValue()));
                }
            } else {
                DynamicObjectCollection draftInfoEntrys = recBills[0].getDynamicObjectCollection("cas_draftinfo");
                draftInfoEntrys.removeIf(e -> null != e.getDynamicObject("draftbillinfo") && draftIds.contains(e.getDynamicObject("draftbillinfo").getPkValue()));
            }

            // Saved even when no row matched, in which case the receipts are written back
            // unchanged.
            SaveServiceHelper.save(recBills);
        }

    }

    /**
     * 冲销
     * 以冲销方式复制生成收款单
     */
    private void offset() {
        // Offset creates a reversing copy of exactly one selected bill; zero or several selected
        // rows only show an error.
        BillList list = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        if (selectedRows != null) {
            Object[] pks = selectedRows.getPrimaryKeyValues();
            // An empty selection gives the "select data" message, and more than one gives the "no
            // batch" message.
            if (pks.length <= 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择数据。", "ReceivingBillList_4",
                        "fi-cas-formplugin"));
            } else if (pks.length > 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("请重新选择数据，不支持批量操作。", "ReceivingBillList_5",
                        "fi-cas-formplugin"));
            } else {
                // The marker is set just before "copy" and removed just after, so beforeShowBill,
                // running during the copy, passes OFFSET to the new bill, while later plain copies
                // fall back to COPY.
                getPageCache().put("operate", OperateTypeEnum.OFFSET.name());
                this.getView().invokeOperation("copy");
                getPageCache().remove("operate");
            }
        } else {
            // Covers a null selection collection with the same message as an empty one.
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择数据。", "ReceivingBillList_4",
                    "fi-cas-formplugin"));
        }
    }

    /**
     * Opens the form that sets the actual receiving company for one bill. It requires one selected
     * row, bank organizations the user is authorized for, a first selected main org within them,
     * and a bill that passes check(); the form then opens non-modal with the bill id.
     */
    private void transCompany(ItemClickEvent evt) {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (CasHelper.getSelectedRowSize(selectedRows) != 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择一条记录进行指定实际收款公司操作。",
                    "ReceivingBillList_6", "fi-cas-formplugin"));
            return;
        }
        // 获取当前应用编码
        String appId = this.getView().getFormShowParameter().getAppId();
        // The app id from the show parameter, or "cas" when there is none, is resolved through
        // AppMetadataCache to the id used for the permission lookup.
        if (EmptyUtil.isNotEmpty(appId)) {
            appId = AppMetadataCache.getAppInfo(appId).getId();
        } else {
            appId = AppMetadataCache.getAppInfo("cas").getId();
        }
        // 获取有实收公司权限的银行组织
        List<Long> orgList = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()), appId,
                "cas_recbill", "4715a0df000000ac");
        // No authorized organization at all stops the action with the same message as an
        // unauthorized selected org.
        if (orgList == null || orgList.size() == 0) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("您没有该组织的指定实收公司权限。", "ReceivingBillList_7", "fi-cas-formplugin"));
            return;
        }

        IListView listView = (IListView) this.getView();
        List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();
        // Only the first selected main org is compared; with no main org selected this check is
        // skipped.
        if (selectedMainOrgIds != null && selectedMainOrgIds.size() > 0) {
            if (!orgList.contains(selectedMainOrgIds.get(0))) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("您没有该组织的指定实收公司权限。", "ReceivingBillList_7", "fi-cas-formplugin"));
                return;
            }
        }

        ListSelectedRow selectedRow = selectedRows.get(0);
        Long receivingId = (Long) selectedRow.getPrimaryKeyValue();
        // check loads the bill and shows its own message when it returns false.
        if (check(receivingId, evt)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("cas_rec_transcompany");
            showParameter.setCustomParam("receId", receivingId);
            showParameter.getOpenStyle().setShowType(ShowType.NonModal);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Refuses bills with status "D" and bills whose isagent flag is false; each message is
     * prefixed with the bill number.
     */
    private boolean check(Long receivingId, ItemClickEvent evt) {
        DynamicObject receivable = BusinessDataServiceHelper.loadSingle(receivingId, "cas_recbill",
                "billno,billstatus,isagent");
        if ("D".equals(receivable.getString("billstatus"))) {
            this.getView().showErrorNotification(
                    receivable.getString("billno") + new ReceivErrorCode().STATUS_TRANS_COMPANY().getMessage());
            return false;
        }
        if (!receivable.getBoolean("isagent")) {
            this.getView().showErrorNotification(
                    receivable.getString("billno") + new ReceivErrorCode().STATUS_RECE_TYPE().getMessage());
            return false;
        }
        return true;
    }

    /**
     * 增加单据时初始化收款单单据类型
     *
     * @param typeEnum
     */
    private void addNew(RecTypeEnum typeEnum) {
        // The type name is read back in beforeShowBill when the bill form opens without a primary
        // key.
        this.getPageCache().put("recmentType", typeEnum.name());
        this.getView().invokeOperation("new");
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // With a primary key, it loads the bill's biztype to choose caption and recmentType:
        // OtherRec gives the other-receipt caption, and every other value gives the sales caption.
        // An ADDNEW with a primary key (a copy) also gets the "operate" marker. Without a key and
        // in ADDNEW status, the cached recmentType is passed and the form is shown.
        BillShowParameter parameter = e.getParameter();
        // Filled in parallel with parameter below; only parameter is handed to showForm in this
        // method.
        FormShowParameter formShowParameter = new FormShowParameter();
        BillOperationStatus billStatus = parameter.getBillStatus();
        Long billId = (Long) parameter.getPkId();
        if (billId != null) {
            // Loads only id, billstatus and biztype for the caption choice.
            DynamicObject info = BusinessDataServiceHelper.loadSingle(billId, "cas_recbill", "id, billstatus,biztype");
            if (parameter.getStatus() == OperationStatus.ADDNEW && billId != null) {
                // Present only during an offset copy; otherwise the COPY enum constant is used.
                String operateType = getPageCache().get("operate");
                BillShowParameter showParameter = e.getParameter();
                if (operateType != null) {
                    showParameter.getCustomParams().put("operate", operateType);
                } else {
                    // Stores the enum constant itself, while offset stores the name() string of
                    // OFFSET, so readers must accept both forms.
                    showParameter.getCustomParams().put("operate", OperateTypeEnum.COPY);
                }
            }
            //类型为其他收款单
            if (info.getString("biztype").equals(RecTypeEnum.OtherRec.toString())) {
                // Caption and type go on both objects; the comments name parameter as the one used
                // in the show-bill-form event.
                formShowParameter.setCaption(ResManager.loadKDString("其他收款单", "ReceivingBillList_8",
                        "fi-cas-formplugin"));
                formShowParameter.getCustomParams().put("recmentType", RecTypeEnum.OtherRec);
                //用于BeforeShowBillForm事件
                parameter.setCaption(ResManager.loadKDString("其他收款单", "ReceivingBillList_8",
                        "fi-cas-formplugin"));
                parameter.getCustomParams().put("recmentType", RecTypeEnum.OtherRec);
            } else {
                formShowParameter.setCaption(ResManager.loadKDString("销售收款单", "ReceivingBillList_9",
                        "fi-cas-formplugin"));
                formShowParameter.getCustomParams().put("recmentType", RecTypeEnum.SalesRec);
                //用于BeforeShowBillForm事件
                parameter.setCaption(ResManager.loadKDString("销售收款单", "ReceivingBillList_9",
                        "fi-cas-formplugin"));
                parameter.getCustomParams().put("recmentType", RecTypeEnum.SalesRec);
            }
        } else {
            if (BillOperationStatus.ADDNEW == billStatus) {
                // Receipt type name cached by addNew from the toolbar click.
                parameter.getCustomParams().put("recmentType", this.getPageCache().get("recmentType"));
                this.getView().showForm(parameter);
            }
        }
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("EntityName", parameter.getFormId());
        // Bills not being added return here without an explicit showForm; ADDNEW reaches the
        // showForm call below.
        if (!OperationStatus.ADDNEW.equals(e.getParameter().getStatus())) {
            customParam.put("PkId", parameter.getPkId());
            formShowParameter.setCustomParams(customParam);
            return;
        }
        // Shows the new-bill form with the caption and parameters set above.
        this.getView().showForm(parameter);
    }

    /**
     * 执行操作前的校验
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Screens operations by key. Failed checks either cancel and throw KDBizException, whose
        // message reaches the user, or cancel and show a tip and return. Several branches look
        // only at the first selected row.
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        if ("beforesubmit".equals(opKey)){
            // Marks the operation so that warning messages are shown, then opens the warning popup
            // if any warnings exist.
            operate.getOption().setVariableValue("showwarnmsg", "true");
            beforeSubmit();
        }
        if("cancelrefund".equals(opKey)){
            // Cancelling a refund needs exactly one row; its id goes into the operation option as
            // revId, and the log executor is prepared for afterDoOperation.
            if (CasHelper.getSelectedRowSize(selectedRows) != 1) {
                args.setCancel(true);
                throw new KDBizException(ResManager.loadKDString("请选择一笔收款单进行取消退款退票。", "ReceivingBillList_10_1",
                        "fi-cas-formplugin"));
            }
            Long revId = (Long) selectedRows.get(0).getPrimaryKeyValue();
            operate.getOption().setVariableValue("revId", String.valueOf(revId));
            this.refundLogExecutor = new RefundLogExecutor(revId);
        }

        // Refund checks in order: a selection exists, at most one row, bill paid, not yet
        // refunded, a refund source exists, no linked pay bill unless sourced from
        // cdm_drafttradebill, and not settled.
        if ("refund".equals(opKey)) {
            if (selectedRows.size() == 0) {
                args.setCancel(true);
                throw new KDBizException(ResManager.loadKDString("请选择要执行的数据。", "ReceivingBillList_0",
                        "fi-cas-formplugin"));
            }
            if (CasHelper.getSelectedRowSize(selectedRows) > 1) {
                args.setCancel(true);
                throw new KDBizException(ResManager.loadKDString("请选择一条数据。", "ReceivingBillList_10",
                        "fi-cas-formplugin"));
            } else if (!RefundHelper.isPaid((Long) selectedRows.get(0).getPrimaryKeyValue())) {
                args.setCancel(true);
                throw new KDBizException(ResManager.loadKDString("只有已收款状态的单据才可以退票。", "ReceivingBillList_11",
                        "fi-cas-formplugin"));
            } else if (RefundHelper.isRefund((Long) selectedRows.get(0).getPrimaryKeyValue())) {
                args.setCancel(true);
                throw new KDBizException(ResManager.loadKDString("已确认退票的收款单，不允许重复退票。", "ReceivingBillList_12",
                        "fi-cas-formplugin"));
            } else {
                DynamicObject recBillDy = QueryServiceHelper.queryOne("cas_recbill", "id,sourcebilltype,receivingtype.biztype",
                        new QFilter[]{new QFilter("id", "=", selectedRows.get(0).getPrimaryKeyValue())});

                String biztypeStr = recBillDy.getString("receivingtype.biztype");
                // A receiving type with the settlement-center collection biz type switches which
                // source-existence helper is used below.
                boolean isSettleCenterCollect = PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue().equals(biztypeStr);//收款类型为结算中心代收
                // Settlement-center collections need isExistTransHandleBillsRefund; all other
                // types need isExistPayBills. Missing the one that applies stops the refund.
                if ((isSettleCenterCollect
                        && !RefundHelper.isExistTransHandleBillsRefund((Long) selectedRows.get(0).getPrimaryKeyValue()))
                        || (!isSettleCenterCollect
                        && !RefundHelper.isExistPayBills((Long) selectedRows.get(0).getPrimaryKeyValue()))) {
                    args.setCancel(true);
                    throw new KDBizException(
                            ResManager.loadKDString("退票失败。收款单找不到对应的退款源单。", "ReceivingBillList_13",
                                    "fi-cas-formplugin"));
                }

                // Pay bills linked upstream of this receipt; a non-empty set blocks refund unless
                // the receipt's sourcebilltype is cdm_drafttradebill.
                Set<Long> srcBill = CasBotpHelper.getSrcBillByDestBill((Long) selectedRows.get(0).getPrimaryKeyValue(), "cas_recbill", "cas_paybill");
                String sourcebillTypeStr = recBillDy.getString("sourcebilltype");
                if (!CasHelper.isEmpty(srcBill) && !"cdm_drafttradebill".equals(sourcebillTypeStr)) {
                    args.setCancel(true);
                    throw new KDBizException(ResManager.loadKDString("您选择的收款单已关联付款单，不允许退票。", "ReceivingBillList_17",
                            "fi-cas-formplugin"));
                }
                // Settled receipts must have their settlement cancelled by hand first.
                if (RefundHelper.isSettled((Long) selectedRows.get(0).getPrimaryKeyValue())) {
                    args.setCancel(true);
                    throw new KDBizException(ResManager.loadKDString("已结算的收款单不允许退票，请先手工取消结算。", "ReceivingBillList_33",
                            "fi-cas-formplugin"));
                }
            }
        } else if ("returnmoney".equals(opKey)) {

            // Return-money checks mirror the refund ones but use the RefundMoney and
            // PayBillsRefund source helpers, and a linked pay bill blocks them with no exemption
            // for draft trade bills.
            if (selectedRows.size() == 0) {
                args.setCancel(true);
                throw new KDBizException(ResManager.loadKDString("请选择要执行的数据。", "ReceivingBillList_0",
                        "fi-cas-formplugin"));
            }
            // Worked out from the first selected row before the single-row check, and used only
            // when that check passes.
            boolean isSettleCenterCollect = QueryServiceHelper.exists("cas_recbill", new QFilter[]{
                    new QFilter("id", "=", selectedRows.get(0).getPrimaryKeyValue()), new QFilter(
                    "receivingtype.biztype", "=", PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue()),});
            if (CasHelper.getSelectedRowSize(selectedRows) > 1) {
                args.setCancel(true);
                throw new KDBizException(ResManager.loadKDString("请选择一条数据。", "ReceivingBillList_10",
                        "fi-cas-formplugin"));
            } else if (!RefundHelper.isPaid((Long) selectedRows.get(0).getPrimaryKeyValue())) {
                args.setCancel(true);
                throw new KDBizException(ResManager.loadKDString("只有已收款状态的单据才可以进行退款操作。", "ReceivingBillList_14",
                        "fi-cas-formplugin"));
            } else if (RefundHelper.isRefund((Long) selectedRows.get(0).getPrimaryKeyValue())) {
                args.setCancel(true);
                throw new KDBizException(ResManager.loadKDString("已退款的收款单不允许重复退款。", "ReceivingBillList_15",
                        "fi-cas-formplugin"));
            } else if ((isSettleCenterCollect
                    && !RefundHelper.isExistTransHandleBillsRefundMoney((Long) selectedRows.get(0).getPrimaryKeyValue()))
                    || (!isSettleCenterCollect
                    && !RefundHelper.isExistPayBillsRefund((Long) selectedRows.get(0).getPrimaryKeyValue()))) {
                args.setCancel(true);
                throw new KDBizException(
                        ResManager.loadKDString("退款失败，收款单找不到对应的退款源单。", "ReceivingBillList_16",
                                "fi-cas-formplugin"));
            } else {
                Set<Long> srcBill = CasBotpHelper.getSrcBillByDestBill(
                        (Long) selectedRows.get(0).getPrimaryKeyValue(), "cas_recbill", "cas_paybill");

                if (!CasHelper.isEmpty(srcBill)) {
                    args.setCancel(true);
                    throw new KDBizException(ResManager.loadKDString("您选择的收款单已关联付款单，不允许退款。", "ReceivingBillList_18_1",
                            "fi-cas-formplugin"));
                }
                if (RefundHelper.isSettled((Long) selectedRows.get(0).getPrimaryKeyValue())) {
                    args.setCancel(true);
                    throw new KDBizException(ResManager.loadKDString("已结算的收款单不可退款，请先手动取消结算。", "ReceivingBillList_34",
                            "fi-cas-formplugin"));
                }
            }
        } else if ("recbook".equals(opKey)) {
            // Receipt-draft registration: one audited bill whose organization is initialized,
            // settled by draft, with the draft parameter on, no draft entries yet, nothing pushed
            // to cdm_receivablebill, and an open bank account.
            if (selectedRows.size() == 0) {
                args.setCancel(true);
                throw new KDBizException(ResManager.loadKDString("请选择要执行的数据。", "ReceivingBillList_0",
                        "fi-cas-formplugin"));
            }
            // The full bill is loaded before the single-row check; its draftbill collection and
            // org are used below.
            Long id = (Long) selectedRows.get(0).getPrimaryKeyValue();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "cas_recbill");
            DynamicObjectCollection draftBillCol = (DynamicObjectCollection) dynamicObject.get("draftbill");
            //收票登记只允许选择一条收款单
            if (CasHelper.getSelectedRowSize(selectedRows) > 1) {
                // Only one bill can be registered at a time.
                args.setCancel(true);
                throw new KDBizException(ResManager.loadKDString("请选择一条数据。", "ReceivingBillList_10",
                        "fi-cas-formplugin"));
            }
            // checkStatus asks whether billstatus equals the audited value for this id.
            if (!checkStatus(id, "billstatus")) {
                args.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("只有已审核状态的单据允许收票登记。", "PaymentBillDraftEditPlugin_12", "fi-cas-formplugin"));
                return;
            } else {
                //查看是否做过初始化
                if (!InitCheckPluginHelper.checkInitForPlugin(this.getView(), dynamicObject.getDynamicObject("org"))) {
                    // The init helper shows its own message, so only the cancel flag is set here.
                    args.setCancel(true);
                    return;
                }
                // Each failing branch below cancels and shows a tip rather than throwing.
                if (!DraftHelper.isDraftBill(id, "cas_recbill")) {
                    args.setCancel(true);
                    this.getView().showTipNotification(
                            ResManager.loadKDString("收票登记仅适用于结算方式为承兑汇票、支票或本票的收款单。当前所选单据不支持收票登记。", "ReceivingBillEdit_12",
                                    "fi-cas-formplugin"));
                } else if (!DraftHelper.isParameterDraftOn(id, "cas_recbill")) {
                    args.setCancel(true);
                    this.getView().showTipNotification(
                            ResManager.loadKDString("该组织没有启用相应的系统参数，请配置相应的系统参数。", "PaymentBillDraftEditPlugin_4",
                                    "fi-cas-formplugin"));
                } else if (EmptyUtil.isNoEmpty(draftBillCol)) {
                    // A receipt that already holds receivable drafts cannot be registered again.
                    args.setCancel(true);
                    this.getView().showTipNotification(
                            ResManager.loadKDString("收款单已选择相关应收票据，不能再次收票登记，请确认收款",
                                    "ReceivingBillDraftEditPlugin_1", "fi-cas-formplugin"));
                } else {
                    //查询收款是否生成单据
                    Boolean isPush = CasBotpHelper.isFindTargetBill("cas_recbill", "cdm_receivablebill", new Long[]{id});
                    // A bill already pushed to cdm_receivablebill is cancelled with a tip; the
                    // bank account check below runs in both cases.
                    if (isPush) {
                        args.setCancel(true);
                        this.getView().
                                showTipNotification(ResManager.loadKDString("收款单已进行收票登记。", "ReceivingBillEdit_13",
                                        "fi-cas-formplugin"));
                    }
                    //根据选择的记录获得本单，查询关联账户银行字段，用于判断是否销户
                    DynamicObject recBill = BusinessDataServiceHelper.loadSingle("cas_recbill", "accountbank", new QFilter[]{
                            new QFilter("id", "=", id)});
                    DynamicObject accountBank = recBill.getDynamicObject("accountbank");
                    // A closed account throws, naming the account number.
                    if (null != accountBank && AccountBankHelper.isClosed(accountBank.getLong("id"))) {
                        throw new KDBizException(
                                String.format(ResManager.loadKDString("账户%s已销户，无法进行业务处理。", "PaymentErrorCode_47",
                                        "fi-cas-business"), accountBank.getString("number")));
                    }
                }
            }
        } else if ("chargeback".equals(opKey)) {
            // Chargeback works on one bill only; more rows cancel the operation with a tip instead
            // of throwing.
            if (CasHelper.getSelectedRowSize(selectedRows) > 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("退单仅支持对单张单据处理，请修改选择范围。", "PaymentBillList_7", "fi-cas-formplugin"));
                args.cancel = true;
            }
        } else if ("matchdetail".equals(opKey)) { // 逐笔勾对校验操作
            // verifySameOrg checks the selected rows against each other by organization and can
            // cancel the operation through args.
            ManualMatchHelper.verifySameOrg(selectedRows, "cas_recbill", this.getView(), args);
        } else if ("receivingrec".equals(opKey)) {

            // Receiving: drafts are filled for every selected row first. Only when no "draftids"
            // option is present, meaning this is not the run started from the selection form, does
            // the selection step below decide whether to open the draft-selection form and cancel
            // this run.
            BillList list = (BillList) this.getView().getControl("billlistap");
            Object[] selectedRowPks = list.getSelectedRows().getPrimaryKeyValues();

            // Called even when the selection is empty; the later steps need at least one selected
            // id.
            RecDraftHelper.fillDraft(selectedRowPks, true);

            if (selectedRowPks.length > 0) {
                DynamicObject[] dbDatas = BusinessDataServiceHelper.load(selectedRowPks,
                        EntityMetadataCache.getDataEntityType("cas_recbill"));
                // Empty for a toolbar-started receive; closedCallBack sets it when it reruns the
                // operation after drafts are chosen.
                String draftIds = operate.getOption().getVariableValue("draftids", "");
                int recCount = selectedRowPks.length;
                if (StringUtils.isEmpty(draftIds)) {
                    // 只选中一条时按单张收款单处理选票
                    if (recCount == 1) {
                        // Single bill: it must have status "C"; bills sourced from
                        // cas_claimcenterbill pass straight through without selecting drafts.
                        DynamicObject dbData = dbDatas[0];
                        String billstatus = dbData.getString("billstatus");
                        if (!"C".equals(billstatus)) {
                            this.getView().showTipNotification(
                                    ResManager.loadKDString("只有已审核的收款单才能进行收款。", "PaymentBillList_7_1", "fi-cas-formplugin"));
                            args.setCancel(true);
                            return;
                        }
                        String sourceBillType = (String) dbData.get("sourcebilltype");
                        // 认领中心生成的单据不做处理
                        if ("cas_claimcenterbill".equals(sourceBillType)) {
                            return;
                        }
                        DynamicObject orgData = (DynamicObject) dbData.get("org");
                        Long pkValue = (Long) orgData.getPkValue();


                        // Organization parameter cs123 must be on, and the bill must need drafts,
                        // before the selection form opens and this run is cancelled.
                        boolean selectDraftFlag = SystemParameterHelper.getParameterBoolean(pkValue, "cs123");
                        if (selectDraftFlag) {
                            if (PaymentBillPluginHelper.needSelectedDraft(dbData)) {
                                Set<Long> recBillIdSet = new HashSet<Long>(1);
                                recBillIdSet.add(dbData.getLong("id"));
                                callSelectForm(recBillIdSet);
                                args.setCancel(true);
                            }
                        }
                    }
                    // 批量收票处理
                    else {
                        // Batch case: batchDealRec collects the receipts that need draft selection
                        // and returns a flag. When the flag is true, the collected set is cleared
                        // and no form opens; otherwise a non-empty set opens the selection form
                        // and cancels this run.
                        Set<Long> recSelectDraftProcessDySet = new HashSet<Long>(16);
                        boolean isNeedCancel = CasPluginHelper.batchDealRec(recSelectDraftProcessDySet, dbDatas);
                        if (isNeedCancel) {
                            recSelectDraftProcessDySet.clear();
                        } else if (EmptyUtil.isNoEmpty(recSelectDraftProcessDySet)) {
                            if (recSelectDraftProcessDySet.size() > 0) {
                                callSelectForm(recSelectDraftProcessDySet);
                                args.setCancel(true);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Opens the modal draft-selection form for the given receipt ids; its close is handled in
     * closedCallBack under KEY_CLOSECALLBACK_CHARGEBACK, which saves the drafts and reruns
     * "receivingrec".
     */
    private void callSelectForm(Set<Long> recSelectDraftProcessDySet) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setAppId("cas");
        showParameter.setFormId("cas_receiver_selectdraft");
        showParameter.setCustomParam("recBillId", recSelectDraftProcessDySet);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, KEY_CLOSECALLBACK_CHARGEBACK));
        this.getView().showForm(showParameter);
    }

    /**
     * Returns true when a cas_recbill row with this id has the given field equal to the audited
     * status value; here it is used with "billstatus".
     */
    private Boolean checkStatus(Long id, String field) {
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("id", "=", id));
        qFilters.add(new QFilter(field, "=", BillStatusEnum.AUDIT.getValue()));
        return QueryServiceHelper.exists("cas_recbill", qFilters.toArray(new QFilter[0]));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        BillList list = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        // A missing operation result counts as failure, so the success-only branches below are
        // skipped.
        boolean isSuccess = e.getOperationResult() == null ? false : e.getOperationResult().isSuccess();
        // 取消退款后记录退款日志
        if ("cancelrefund".equals(e.getOperateKey())) {
            // The refund log is saved for every cancelrefund that had an executor prepared,
            // whether the operation succeeded or failed.
            if (refundLogExecutor != null) {
                refundLogExecutor.saveLog(e.getOperationResult());
            }
        }
        // A successful receive first builds the result notice from the bills still selected, then
        // refreshes.
        if ("receivingrec".equals(e.getOperateKey()) && isSuccess) {
            showRecTip();
            this.getView().invokeOperation("refresh");
        } else if (("cancelrec".equals(e.getOperateKey()) || "cancelrefund".equals(e.getOperateKey())) && isSuccess) {
            this.getView().invokeOperation("refresh");
        } else if ("transcompany".equals(e.getOperateKey()) && isSuccess) {
            this.getView()
                    .showSuccessNotification(ResManager.loadKDString("指定实际公司成功。", "ReceivingBillList_19",
                            "fi-cas-formplugin"));
            this.getView().invokeOperation("refresh");
        } else if ("refund".equals(e.getOperateKey()) && isSuccess) {
            // Opens the refund or return-money form for the first selected row once the operation
            // has passed.
            refund("refund");

        } else if ("returnmoney".equals(e.getOperateKey()) && isSuccess) {
            refund("returnmoney");

        }  else if ("supplecontract".equals(e.getOperateKey()) && isSuccess) {
            suppleContractOrOrgsDivide("supplecontract");
        }  else if ("orgsdivide".equals(e.getOperateKey()) && isSuccess) {
            suppleContractOrOrgsDivide("orgsdivide");

        } else if ("chargeback".equals(e.getOperateKey()) && isSuccess) {
            // 弹出退单原因录入界面
            if (null != selectedRows && selectedRows.size() > 0) {
                // Opens the reason entry for the first selected row; the reason comes back under
                // KEY_CALLBACK_RECCHARGEBACK.
                CasPluginHelper.chargeBack(this, this.getView(), selectedRows.get(0).getPrimaryKeyValue(),
                        KEY_CALLBACK_RECCHARGEBACK);
            }
        } else if ("warnsubmit".equals(e.getOperateKey()) && isSuccess) {
            // Hides the framework message after a successful warned submit.
            e.getOperationResult().setShowMessage(false);
        } else if ("matchdetail".equals(e.getOperateKey())) {  // 逐笔勾对校验操作
            // Runs whether or not the operation succeeded, so the helper can work with the result
            // in e.
            ManualMatchHelper.bizBillMatchDetail(this.getView(), e, selectedRows, this, list.getEntityId(),
                    "org,accountbank,currency");
        } else if (Arrays.asList("marknoneedmatch", "cancelmark", "cancelmatch").contains(e.getOperateKey())
                && isSuccess) { // 标记无需勾对、撤销标记或取消勾对
            this.getView().invokeOperation("refresh");
        } else if (BAR_BATCH_INPUT.equals(e.getOperateKey())) {
            // Runs on any result of the batch-input operation.
            CasPluginHelper.viewBatchInput(this.getView(), "cas_batchrecbill");
        } else if ("viewdraftbill".equals(e.getOperateKey()) && isSuccess) {
            CasPluginHelper.viewDrafBill((BillList) this.getControl("billlistap"), this.getView(), "cas_recbill");
        }else if ("beforesubmit".equals(e.getOperateKey())){
            // Beforesubmit result: success hides the message and runs "submit". A failure with no
            // validation errors returns and leaves the message as it is. Otherwise the error infos
            // are flattened: any Warning level opens the warning display, and with none the
            // message is hidden and "submit" runs.
            OperationResult operationResult=e.getOperationResult();
            if(operationResult.isSuccess()){
                //不直接展示告警提示
                operationResult.setShowMessage(false);
                this.getView().invokeOperation("submit");
            }else{
                ValidateResultCollection validateResult = operationResult.getValidateResult();
                List<ValidateResult> validateErrors = validateResult.getValidateErrors();
                if (validateErrors == null || validateErrors.isEmpty()) {
                    return;
                } else {
                    //不直接展示告警提示
                    operationResult.setShowMessage(false);
                    // Joins the error infos of all validation results into one list so the warning
                    // check and the warning display see every row's messages.
                    List<OperateErrorInfo> collect = validateErrors.stream()
                            .flatMap( v -> v.getAllErrorInfo().stream())
                            .collect(Collectors.toList());
                    // True as soon as one error info has the Warning level.
                    boolean rst = collect.stream().anyMatch(error -> error.getLevel() == ErrorLevel.Warning);
                    if(rst){
                        // Hands the errors, bill numbers, page cache and view to WarningMsgHelper;
                        // the "CONFIRM_WARING_MSG" branch of confirmCallBack also calls
                        // WarningMsgHelper with the page cache.
                        WarningMsgHelper.showWarningMsg(collect, operationResult.getBillNos(), getPageCache(), getView(), this);
                    }else{
                        operationResult.setShowMessage(false);
                        //无告警信息直接提交
                        this.getView().invokeOperation("submit");
                    }
                }
            }
        }
    }

    //处理收款成功的提示
    private void showRecTip() {
        // Builds the notice after receiving. Each selected receipt's payer is resolved to an
        // organization: suppliers and customers through their internal-company maps (skipped when
        // unmapped), company payers as they are, and other types skipped. A line is added when the
        // business date is before the payer's current period, parameter cs048 is true and cs103 is
        // false.
        BillList list = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        if (selectedRows.size() > 0) {
            List<Long> paymentBillPks = new LinkedList<>();
            for (ListSelectedRow selectedRow : selectedRows) {
                paymentBillPks.add((Long) selectedRow.getPrimaryKeyValue());
            }
            //查询单据系统参数CS048
            AppParam appParam = new AppParam();
            // App id passed to AppParam as given, used for the batch parameter load below.
            appParam.setAppId("d2bb1733000000ac");
            QFilter payPidFilter = new QFilter("id", "in", paymentBillPks);
            DynamicObject[] recObjs = BusinessDataServiceHelper
                    .load("cas_recbill", "id,payer,billno,payertype,bizdate", new QFilter[]{payPidFilter});
            // Every payer id, whatever its type, is added to the organizations whose parameters
            // are loaded.
            List<Long> orgIds = Arrays.stream(recObjs).map(o -> o.getLong("payer")).collect(Collectors.toList());
            //付款方为供应商、客户的id
            Set<Long> payerIsSupplierIds = getNeedQueryPayerId(recObjs, AsstActTypeEnum.SUPPLIER.getValue());
            // For bills of a different type these sets also hold 0L, see getNeedQueryPayerId.
            Set<Long> payerIsCustomerIds = getNeedQueryPayerId(recObjs, AsstActTypeEnum.CUSTOMER.getValue());

            Map<Long, Long> supplierMap = CasPluginHelper.getInternalCompanyMap(AsstActTypeEnum.SUPPLIER.getValue(), payerIsSupplierIds);
            Map<Long, Long> customerMap = CasPluginHelper.getInternalCompanyMap(AsstActTypeEnum.CUSTOMER.getValue(), payerIsCustomerIds);
            // Internal companies from both maps plus the raw payer ids make up the batch, so one
            // cached parameter load covers every payer that can be checked.
            Set<Long> orgIdSet = new HashSet<>(10);
            for (Map.Entry<Long, Long> entry : supplierMap.entrySet()) {
                orgIdSet.add(entry.getValue());
            }
            for (Map.Entry<Long, Long> entry : customerMap.entrySet()) {
                orgIdSet.add(entry.getValue());
            }

            //汇总内部公司与付款方本身
            orgIdSet.addAll(orgIds);
            // The result is keyed by the organization id as a string, which is how the lookup
            // below reads it.
            Map<String, Map<String, Object>> stringMapMap = SystemParamServiceHelper
                    .loadBatchAppParameterByOrgFromCache(appParam, new ArrayList<>(orgIdSet));
            StringBuilder sb = new StringBuilder();
            //提示付款方不允许新增已结账期间付款业务的单据
            for (DynamicObject recBill : recObjs) {
                Long payer = recBill.getLong("payer");
                //判断是否应收类型：客户，供应商，组织内部实体。
                String payerType = recBill.getString("payertype");
                // A supplier or customer payer counts only when it maps to an internal company,
                // whose id replaces the payer for the later checks.
                if (AsstActTypeEnum.SUPPLIER.getValue().equals(payerType)) {//供应商
                    Long internalCompany = supplierMap.get(payer);
                    if (!CasHelper.isEmpty(internalCompany)) {
                        payer = internalCompany;
                    } else {
                        continue;
                    }
                } else if (AsstActTypeEnum.CUSTOMER.getValue().equals(payerType)) { //客户
                    Long internalCompany = customerMap.get(payer);
                    if (!CasHelper.isEmpty(internalCompany)) {
                        payer = internalCompany;
                    } else {
                        continue;
                    }
                } else if (!AsstActTypeEnum.COMPANY.getValue().equals(payerType)) {
                    // Payer types other than supplier, customer and company are skipped.
                    continue;
                }
                //业务日期不早于付款方当前期间时跳过
                if (EmptyUtil.isNoEmpty(payer)) {
                    Date bizDate = recBill.getDate("bizdate");
                    // An empty payer skips the period check but still reaches the parameter
                    // lookup.
                    DynamicObject currentPeriod = SystemStatusCtrolHelper.getCurrentPeriod(payer);
                    if (EmptyUtil.isNoEmpty(bizDate) && EmptyUtil.isNoEmpty(currentPeriod)) {
                        // A business date on or after the period's begin date skips the bill; if
                        // the date or the period is missing, the bill goes on to the parameter
                        // check.
                        if (!bizDate.before(currentPeriod.getDate("begindate"))) {
                            continue;
                        }
                    }
                }
                //判断付款方是否设置了新增已结算期间进行的业务单据参数
                Map<String, Object> sysParams = stringMapMap.get(String.valueOf(payer));
                // Both cs048 and cs103 are cast to boolean; the line is added only when cs048 is
                // true and cs103 is false.
                if (EmptyUtil.isNoEmpty(sysParams)) {
                    Object CS048 = sysParams.get("cs048");
                    Object allowObj = sysParams.get("cs103");
                    if (EmptyUtil.isNoEmpty(CS048)) {
                        boolean isCheck = (boolean) CS048;
                        if (isCheck) {
                            if (EmptyUtil.isNoEmpty(allowObj)) {
                                boolean allow = (boolean) allowObj;
                                if (!allow) {
                                    String billNo = recBill.getString("billno");
                                    sb.append(String.format(ResManager.loadKDString("单据（%s）确认收款成功。"
                                                    + "因付款方设置不允许新增已结账期间的付款业务，"
                                                    + "因此收付协同生成付款单失败。\r\n", "ReceivingBillList_36",
                                    "fi-cas-formplugin"), billNo));
                                }
                            }
                        }
                    }
                }
            }
            // Any added line turns the result into a tip listing those bills; otherwise a plain
            // success notice is shown.
            if (EmptyUtil.isNotEmpty(sb)) {
                this.getView().showTipNotification(sb.toString());
            } else {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("确认收款成功。", "ReceivingBillEdit_38", "fi-cas-formplugin"));
            }
        }
    }

    /**
     * 查询符合类型的id
     *
     * @param payobjs
     * @param type
     * @return
     */
    private Set<Long> getNeedQueryPayerId(DynamicObject[] payobjs, String type) {
        // Maps each bill to its payer id when payertype equals type and to 0L otherwise, then
        // collects a set. For example, payers supplier 11 and customer 22 with type supplier give
        // {11, 0}; the set holds 0L whenever some bill has a different type.
        Set<Long> payeeIds = new HashSet<>(2);
        payeeIds = Arrays.stream(payobjs).map(o -> {
            String payeeType = o.getString("payertype");
            if (type.equals(payeeType)) {
                return o.getLong("payer");
            }
            return 0L;
        }).collect(Collectors.toSet());
        return payeeIds;
    }

    /**
     * Opens the modal refund form for the first selected row, choosing form and mode from the
     * receiving type's biz type. Its close action "refund" makes closedCallBack refresh the list.
     */
    private void refund(String operateKey) {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        ListSelectedRow selectedRow = selectedRows.get(0);
        // Reads only receivingtype.biztype, through the cache-backed loader.
        DynamicObject revBill = BusinessDataServiceHelper.loadSingleFromCache(selectedRow.getPrimaryKeyValue(),
                "cas_recbill", "receivingtype.biztype");

        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("billId", selectedRow.getPrimaryKeyValue());
        // Settlement-center collections use cas_refund and keep the key: returnmoney stays
        // returnmoney, and refund stays refund.
        if (PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue().equals(revBill.getString("receivingtype.biztype"))) {
            parameter.setFormId("cas_refund");
            // 判断调用退款方法退票方法
            parameter.setCustomParam("operateKey", "returnmoney".equals(operateKey) ? "returnmoney" : "refund");
        } else {
            // Other receipts use cas_refund_renote, where returnmoney maps to "refund" and refund
            // maps to "renote".
            parameter.setFormId("cas_refund_renote");
            // 判断调用退款方法退票方法
            parameter.setCustomParam("operateKey", "returnmoney".equals(operateKey) ? "refund" : "renote");
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "refund");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);

    }

    /**
     * Cancel receiving. For organizations whose cs116 parameter, read into CS114, equals 3, it
     * lists selected bills that already have vouchers and asks for confirmation. With no such
     * bills it runs the settlement check, and it invokes "cancelrec" only when that check returns
     * false.
     */
    private void cancelrec() {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // An empty selection only shows a tip.
        if (selectedRows.size() <= 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "ReceivingBillList_21", "fi-cas-formplugin"));
        } else {
            List<Long> recBillPks = new LinkedList<>();
            for (ListSelectedRow selectedRow : selectedRows) {
                recBillPks.add((Long) selectedRow.getPrimaryKeyValue());
            }
            QFilter recPidFilter = new QFilter("id", "in", recBillPks);
            DynamicObjectCollection recobjs = QueryServiceHelper.query("cas_recbill",
                    "id,billno,isvoucher,org.id,receivingtype,receivingtype.enable", new QFilter[]{recPidFilter});
            StringBuilder sb = new StringBuilder();
            // Total count, across all organizations, of selected bills that already have vouchers.
            int flag = 0;
            // Bills are grouped by org.id so that the parameter is checked once per organization.
            Map<Long, List<DynamicObject>> groupOrg = recobjs.stream()
                    .collect(Collectors.groupingBy(o -> o.getLong("org.id")));
            Set<Long> orgIds = recobjs.stream().map(o -> o.getLong("org.id")).collect(Collectors.toSet());
            // Loads parameter cs116 for all involved organizations, keyed by organization id as a
            // string.
            final Map<String, Object> orgSysMap =
                    SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIds), "cs116");
            for (Map.Entry<Long, List<DynamicObject>> entry : groupOrg.entrySet()) {
                Long orgId = entry.getKey();
                // A missing value counts as 0; a present value is stored as a string and parsed to
                // int.
                int CS114 = EmptyUtil.isEmpty(orgSysMap.get(String.valueOf(orgId))) ? 0
                        : Integer.parseInt((String) orgSysMap.get(String.valueOf(orgId)));

                // Organizations with any other value skip the voucher check entirely.
                if (3 != CS114) {
                    continue;
                }
                List<DynamicObject> value = entry.getValue();
                // Query ids are unique, so toMap gets no duplicate keys.
                Map<Long, String> idBillNoMap =
                        value.stream().collect(Collectors.toMap(s -> s.getLong("id"), v -> v.getString("billno")));
                // Returns the subset of these ids that already have vouchers; each adds a line
                // with its bill number to sb.
                List<Long> existList = VoucherBookHelper.getVoucherExistIds(idBillNoMap.keySet(), "cas_recbill");

                int size = existList.size();
                flag += size;
                if (size > 0) {
                    for (Long id : existList) {
                        String billno = idBillNoMap.get(id);
                        sb.append(String.format(ResManager.loadKDString("(%s)单据已经生成凭证\r\n", "ReceivingBillList_22",
                                "fi-cas-formplugin"), billno));
                    }
                }
            }

            // Exactly one bill: its line, minus the final character of the accumulated text, plus
            // a comma and the question becomes the confirm message.
            if (flag == 1) {
                int length = sb.length();
                this.getView()
                        .showConfirm(
                                new StringBuilder(sb.substring(0, length - 1)).append("，")
                                        .append(ResManager.loadKDString("是否继续取消收款？", "ReceivingBillList_23",
                                                "fi-cas-formplugin")).toString(),
                                MessageBoxOptions.YesNo, ConfirmTypes.Default,
                                new ConfirmCallBackListener("CONFIRM_CANCELREC_CALLBACK", this));
            } else if (flag > 0) {
                // Several bills: the count goes into the title and the collected lines become the
                // detail text; both dialogs report back through CONFIRM_CANCELREC_CALLBACK.
                this.getView()
                        .showConfirm(
                                String.format(ResManager.loadKDString("存在%d个已生成凭证的单据，是否继续取消收款？",
                                        "ReceivingBillList_24", "fi-cas-formplugin"), flag),
                                sb.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                                new ConfirmCallBackListener("CONFIRM_CANCELREC_CALLBACK", this));
            } else if (!ArApCasPluginHelper.cancelCheckSettleForRec(this, getView(), recBillPks, recobjs)) {
                // Reached only with no vouchers found and a false result from the settlement
                // check; a true result stops here.
                this.getView().invokeOperation("cancelrec");
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        // Yes on the voucher confirm queries the still-selected bills again and reruns the
        // settlement check before cancelling, as cancelrec does.
        if (StringUtils.equals(id, "CONFIRM_CANCELREC_CALLBACK") && MessageBoxResult.Yes.equals(res)) {
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.size() > 0) {
                List<Long> recBillPks = new LinkedList<>();
                for (ListSelectedRow selectedRow : selectedRows) {
                    recBillPks.add((Long) selectedRow.getPrimaryKeyValue());
                }
                QFilter recPidFilter = new QFilter("id", "in", recBillPks);
                // Fetches a smaller field list than cancelrec; only id, bill number and the
                // voucher flag go to the settlement check.
                DynamicObjectCollection recobjs = QueryServiceHelper.query("cas_recbill", "id,billno,isvoucher",
                        new QFilter[]{recPidFilter});
                // As in cancelrec, only a false result from the check runs "cancelrec".
                if (!ArApCasPluginHelper.cancelCheckSettleForRec(this, getView(), recBillPks, recobjs)) {
                    this.getView().invokeOperation("cancelrec");
                }
            }
        } else if (StringUtils.equals(id, "CONFIRM_CANCELPAY_SETTLE_CALLBACK") && MessageBoxResult.Yes.equals(res)) {
            // Yes here runs "cancelrec" with no further checks.
            this.getView().invokeOperation("cancelrec");
        } else if (id.equals(CONFIRM_DEL_CALLBACK)) {
            // Delete of receipts generated from pay bills: Yes reruns "delete" with delrecpay set
            // to "1", and No does nothing.
            OperateOption option = OperateOption.create();
            if (MessageBoxResult.Yes.equals(res)) {
                option.setVariableValue("delrecpay", "1");
                this.getView().invokeOperation("delete", option);
            }
        } else if (StringUtils.equals(id, CONFIRM_DELETE_CALLBACK)) {
            // Virtual receipt delete: Yes reruns a plain "delete".
            if (MessageBoxResult.Yes.equals(res)) {
                this.getView().invokeOperation("delete");
            }
        } else if ("CONFIRM_MANUALMATCH".equals(id) && MessageBoxResult.Yes.equals(res)) {
            // 逐笔勾对异步反馈交互
            ManualMatchHelper.confirmBizBillMatchDetail(this.getView(), "org,accountbank,currency");
        } else if (StringUtils.equals(id, "CONFIRM_WARING_MSG")) {//告警提示弹窗的回调
            // Passes the answer to WarningMsgHelper, whether Yes or No.
            WarningMsgHelper.showWarningMsgConfirmCallBack(getPageCache(), this.getView(), "cas_recbill", res);
        }
    }

    /**
     * 点击toolbar item前执行
     *
     * @param evt
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Runs before a toolbar click becomes an operation. Setting cancel on evt stops it, and
        // the confirm dialogs shown here rerun the delete from confirmCallBack.
        String opKey = evt.getOperationKey();
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectRows = billList.getSelectedRows();
        String itemKey = evt.getItemKey();

        // 工具栏点击事件,集成单据校验
        if (INTEGRATE_VALIDATE_KEYS.contains(opKey) || INTEGRATE_VALIDATE_KEYS.contains(itemKey)) {
           // Matches either the operation key or the item key against INTEGRATE_VALIDATE_KEYS, so
           // a button is covered through either name.
           integrateValidate(evt, selectRows);
        }

        // Two independent checks on delete; each can cancel the click and open its own confirm, so
        // a selection that hits both shows two dialogs.
        if ("delete".equals(opKey)&&selectRows.size() > 0) {
            Set<Object> selectRowsPks = new HashSet<>();
            selectRows.forEach(listSelectedRow -> selectRowsPks.add(listSelectedRow.getPrimaryKeyValue()));
            // Selected bills whose hotaccount is not "2" and whose source is cas_paybill.
            QFilter pkFilter = new QFilter("id","in",selectRowsPks).and(new QFilter("hotaccount","!=","2"));
            QFilter sourceBillTypeFilter = new QFilter("sourcebilltype","=","cas_paybill");
            DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_recbill", "billno",new QFilter[]{pkFilter,sourceBillTypeFilter});
            if(payBills != null && payBills.length>0){
                evt.setCancel(true);
                StringBuilder billnos = new StringBuilder();
                // Bill numbers are joined with "、", and the substring drops the trailing
                // separator; for two bills the text is "A、B".
                Arrays.asList(payBills).forEach(payBill -> billnos.append(payBill.getString("billno")).append("、"));
                this.getView().showConfirm(String.format(ResManager.loadKDString("%s收款单由内部收付协同业务自动生成，是否确认删除？", "ReceivingBillEdit_19", "fi-cas-formplugin"), billnos.substring(0,billnos.length()-1)),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_DEL_CALLBACK, this));
            }
            // Loads the full selected bills to read isvirtual and sourcebilltype.
            Object[] selectPks = selectRows.getPrimaryKeyValues();
            DynamicObject[] recSelectObj = BusinessDataServiceHelper.load(selectPks, MetadataServiceHelper.getDataEntityType("cas_recbill"));
            // Virtual receipts whose source bill type is cas_recbill need a separate delete
            // confirmation.
            List<DynamicObject> virtRecList = Arrays.stream(recSelectObj)
                    .filter(o -> o.getBoolean("isvirtual")&&!EmptyUtil.isEmpty(o.getString("sourcebilltype"))&&"cas_recbill".equals(o.getString("sourcebilltype"))).collect(Collectors.toList());
            if(virtRecList.size() > 0){
                evt.setCancel(true);
                StringBuilder virtBillnos = new StringBuilder();
                virtRecList.forEach(rec -> virtBillnos.append(rec.getString("billno")).append("、"));
                this.getView().showConfirm(String.format(ResManager.loadKDString("%s虚拟收款单由组织间清分业务触发自动下推的单据，请确认是否删除？", "ReceivingBillEdit_33", "fi-cas-formplugin"),
                        virtBillnos.substring(0, virtBillnos.length() - 1)), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_DELETE_CALLBACK, this));
            }
        }
    }

    /**
     * 集成单据校验
     * @param evt
     * @param selectRows
     */
    private void integrateValidate(BeforeItemClickEvent evt, ListSelectedRowCollection selectRows) {
        // An empty selection has nothing to check and lets the click go on.
        if (EmptyUtil.isEmpty(selectRows)) {
            return;
        }
        Object[] primaryKeyValues = selectRows.getPrimaryKeyValues();
        // Selected bills flagged ishistory = "1" block the action, and all of their numbers are
        // listed in the tip.
        QFilter historyFilter = new QFilter("id", "in", primaryKeyValues).and("ishistory", "=", "1");
        DynamicObjectCollection historyRecBills = QueryServiceHelper.query("cas_recbill", "billno", historyFilter.toArray());
        if (EmptyUtil.isNoEmpty(historyRecBills)) {
            String recBillNoStr = historyRecBills.stream()
                    .map(recBill -> recBill.getString("billno"))
                    .collect(Collectors.joining(","));
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("%s 为历史集成单据，不允许此操作。", "ReceivingBillList_39", "fi-cas-formplugin"), recBillNoStr));
            // Cancels the click when at least one history bill is selected.
            evt.setCancel(Boolean.TRUE);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Newest business date first, then org id and bill id descending, so rows with the same
        // date keep a fixed order.
        e.setOrderBy("bizdate desc,org.id desc,id desc");
    }

}
