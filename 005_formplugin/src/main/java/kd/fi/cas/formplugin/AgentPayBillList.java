/*
 * Backs the list view of agent-pay bills ("cas_agentpaybill"). It checks what is selected before
 * operations, opens modal dialogs, and resumes the work when those dialogs close: confirmCallBack
 * and closedCallBack look at the callback id and invoke the next operation, passing OperateOption
 * variables. Payment runs as a chain: beforeItemClick may open the pay-date dialog, closedCallBack
 * hands the chosen date to payConfirm, payConfirm may open the different-currency dialog, and that
 * dialog's close invokes "pay". The page cache carries "itemclickkey" to beforeShowBill and
 * "paydateByHand" across the dialogs. The "beforesubmit" operation runs before "submit", and
 * afterDoOperation decides whether to submit or show warnings first.
 */
package kd.fi.cas.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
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
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.ManualMatchHelper;
import kd.fi.cas.business.opservice.impl.AgentPayPayImpl;
import kd.fi.cas.enums.SysParamCs1046Enum;
import kd.fi.cas.enums.SysParamCs1050Enum;
import kd.fi.cas.formplugin.common.AbstractCasBillListPlugin;
import kd.fi.cas.formplugin.helper.WarningMsgHelper;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CasPluginHelper;
import kd.fi.cas.helper.PayInfoChgHelper;
import kd.fi.cas.helper.PluginSignHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * Implements SignCallbackLisenter so that PluginSignHelper.signOperate, called for "commitbe" in
 * beforeItemClick, can report its signing result back through signCallback.
 */
public class AgentPayBillList extends AbstractCasBillListPlugin implements SignCallbackLisenter {

    private static final Log logger = LogFactory.getLog(AgentPayBillList.class);

    /**
     * Callback id given to CasPluginHelper.chargeBack after a successful "chargeback".
     * closedCallBack matches it and writes the returned bill id and reason back through
     * "chargebackwrite".
     */
    private static final String KEY_CALLBACK_CHARGEBACK = "CALLBACK_CHARGEBACK";

    private static final String KEY_CANCELLATION = "cancellation";
    /**
     * 确认异币种支付的参数传递
     */
    private static final String KEY_DIFFPAY_CALLBACK = "KEY_DIFFPAY_CALLBACK";


    /**
     * 代发信息变更的标识(代发单收款信息变更)
     */
    private static final String KEY_CHANGECHG_CALLBACK = "KEY_CHANGECHG_CALLBACK";

    /**
     * 选择代发分录的回调(代发单收款信息变更)
     */
    private static final String KEY_CHOOSEENTRY_CALLBACK = "KEY_CHOOSEENTRY_CALLBACK";

    //选择付款日期的回调
    private static final String KEY_CONFIRM_DATE_CALLBACK_LIST = "KEY_CONFIRM_DATE_CALLBACK_LIST";

    /**
     * Runs for each cell the list packages. When the row's entity has an "isencryption" field and
     * it is true, the refund, matched and unmatched entry amounts are set to null, so those cells
     * show empty for encrypted bills.
     */
    @Override
    public void packageData(PackageDataEvent e){
        super.packageData(e);
        if(e.getSource() instanceof ColumnDesc){
            DynamicObject rowData = e.getRowData();
            DataEntityPropertyCollection properties = rowData.getDataEntityType().getProperties();
            if(properties.containsKey("isencryption")){
                Boolean encryption = rowData.getBoolean("isencryption");
                // containsProperty guards against rows whose list does not load that entry column.
                // Only columns present in the row are cleared.
                if(rowData.containsProperty("entry.e_refundamt")&&encryption){
                    rowData.set("entry.e_refundamt",null);
                }
                if(rowData.containsProperty("entry.entrymatchamount")&&encryption){
                    rowData.set("entry.entrymatchamount",null);
                }
                if(rowData.containsProperty("entry.entryunmatchamount")&&encryption){
                    rowData.set("entry.entryunmatchamount",null);
                }

            }
        }
    }

    /**
     * Only when the list is opened for tracking (CasPluginHelper.isTrack) are the default values
     * of the org, bill-status and business-date common filters cleared. Tracked bills are then not
     * narrowed by the usual defaults.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        if (CasPluginHelper.isTrack(getView().getFormShowParameter())) {
            for (FilterColumn fc : args.getCommonFilterColumns()) {
                if ("org.id".equals(fc.getFieldName())) {
                    fc.setDefaultValue("");
                } else {
                    if ("billstatus".equals(fc.getFieldName())) {
                        fc.setDefaultValues(new Object[]{""});
                    } else {
                        if ("bizdate".equals(fc.getFieldName())) {
                            fc.setDefaultValue("");
                        }
                    }
                }
            }
        }
    }


    /**
     * Routes toolbar buttons. "fee" and "salary" both create a new bill, "tblbeforesubmit" starts
     * the pre-submit check, and "tblcanclepay" starts cancelling payment. Other keys are left to
     * the parent.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("fee".equals(itemKey)|| "salary".equals(itemKey)) {
            // The clicked key is stored so beforeShowBill, which runs as a result of the "new"
            // operation, can pass it to the new bill as its "billtype" parameter.
            getPageCache().put("itemclickkey", itemKey);
            getView().invokeOperation("new");
        } else if ("tblbeforesubmit".equalsIgnoreCase(itemKey)) {
            beforeSubmit();
        } else if ("tblcanclepay".equalsIgnoreCase(itemKey)){
            cancelPay();
        }

    }

    /**
     * Asks for confirmation before cancelling payment when any selected bill already has a
     * voucher. With no such bill, "cancelpay" is invoked at once. When the user answers Yes,
     * confirmCallBack receives CONFIRM_CANCELPAY_CALLBACK and invokes "cancelpay".
     */
    private void cancelPay() {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // With nothing selected, only a tip is shown and no operation runs.
        if (selectedRows.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "PaymentBillList_0", "fi-cas-formplugin", new Object[0]));
        } else {
            List<Long> paymentBillPks = new LinkedList();
            Iterator rowIterator = selectedRows.iterator();

            while(rowIterator.hasNext()) {
                ListSelectedRow selectedRow = (ListSelectedRow)rowIterator.next();
                // The cast assumes the list's primary keys are Long values.
                paymentBillPks.add((Long) selectedRow.getPrimaryKeyValue());
            }

            QFilter payPidFilter = new QFilter("id", "in", paymentBillPks);
            // Only the fields needed for the voucher check and the message are loaded, not the
            // whole bill.
            DynamicObject[] payobjs = BusinessDataServiceHelper.load("cas_agentpaybill", "id,billno,isvoucher,billstatus", new QFilter[]{payPidFilter});
            List<DynamicObject> bills = new LinkedList();
            DynamicObject[] payobjArray = payobjs;
            int payobjCount = payobjs.length;

            for(int index = 0; index < payobjCount; ++index) {
                DynamicObject payobj = payobjArray[index];
                bills.add(payobj);
            }

            StringBuffer sb = new StringBuffer();
            // Counts the selected bills whose "isvoucher" is true. The text for each such bill is
            // collected in sb, one line per bill.
            int flag = 0;
            Iterator billIterator = bills.iterator();

            while(billIterator.hasNext()) {
                DynamicObject obj = (DynamicObject)billIterator.next();
                if (obj.getBoolean("isvoucher")) {
                    ++flag;
                    String billno = obj.getString("billno");
                    sb.append(String.format(ResManager.loadKDString("(%s)单据已经生成凭证\r\n", "PaymentBillList_17", "fi-cas-formplugin", new Object[0]), billno));
                }
            }

            // Exactly one bill with a voucher puts its own line into the question. The last
            // character of the collected text is dropped, and the continue-question is appended
            // after a comma.
            if (flag == 1) {
                this.getView().showConfirm((new StringBuilder(sb.substring(0, sb.length() - 1))).append("，").append(ResManager.loadKDString("是否继续取消付款？", "PaymentBillList_18", "fi-cas-formplugin", new Object[0])).toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
            } else if (flag > 0) {
                // With several bills, the title carries the count and the per-bill lines go in the
                // detail area. For example, 3 bills give a title saying 3 vouchered bills exist,
                // with three bill-number lines listed below it.
                this.getView().showConfirm(String.format(ResManager.loadKDString("存在%d个已生成凭证的单据，是否继续取消付款？", "PaymentBillList_19", "fi-cas-formplugin", new Object[0]), flag), sb.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
            } else {
                this.getView().invokeOperation("cancelpay");
            }
        }
    }

    /**
     * Needs at least one selected row. Its "beforesubmit" operation is only a check:
     * afterDoOperation reads its result and then invokes "submit" or shows warnings.
     */
    private void beforeSubmit() {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() <= 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","AgentPayBillList_1", "fi-cas-formplugin",new Object[0]));
        } else {
            this.getView().invokeOperation("beforesubmit");
        }
    }

    /**
     * Checks each operation before it runs. A check may set args.cancel or change the option and
     * data the operation will use.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        // Chargeback works on one bill at a time. Selecting more than one cancels the operation
        // with a tip.
        if ("chargeback".equals(key)) {
            BillList list = (BillList) this.getView().getControl("billlistap");
            Object[] selectedRowPks = list.getSelectedRows().getPrimaryKeyValues();
            if (selectedRowPks.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("退单仅支持对单张单据处理，请修改选择范围。", "AgentPayBillList_5", "fi-cas-formplugin", new Object[0]));
                args.cancel = true;
            }
        }else if ("invalid".equals(key)) {
            // The first "invalid" has no "cancellation" variable, so it is always cancelled here.
            // For a single bill a confirm opens. On Yes, confirmCallBack invokes "invalid" again
            // with cancellation="yes", tryGetVariableValue returns true, and the operation passes.
            boolean result = op.getOption().tryGetVariableValue("cancellation", new RefObject());
            if (!result) {
                BillList list = (BillList) this.getView().getControl("billlistap");
                Object[] selectedRowPks = list.getSelectedRows().getPrimaryKeyValues();
                args.cancel = true;
                if (selectedRowPks.length > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("作废仅支持对单张单据处理，请修改选择范围。", "AgentPayBillList_6", "fi-cas-formplugin", new Object[0]));
                } else {
                    this.getView().showConfirm(ResManager.loadKDString("作废选中记录后，将无法恢复。是否继续？", "AgentPayBillList_7", "fi-cas-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("cancellation", this));
                }

            }
        }else if ("repay".equals(key)) {
            BillList list = (BillList) this.getView().getControl("billlistap");
            Object[] selectedRowPks = list.getSelectedRows().getPrimaryKeyValues();
            if (selectedRowPks.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("失败重付仅支持对单张单据处理，请修改选择范围。", "AgentPayBillList_15", "fi-cas-formplugin", new Object[0]));
                args.cancel = true;
            }
            DynamicObject agentBill = BusinessDataServiceHelper.loadSingle(selectedRowPks[0],"cas_agentpaybill");
            if("er_dailyreimbursebill".equals(agentBill.getString("sourcebilltype"))){
                DynamicObjectCollection entry = agentBill.getDynamicObjectCollection("entry");
                if(CasHelper.isNotEmpty(entry)&& entry.size()>0){
                    DynamicObject object = entry.get(0);
                    String  repayId = String.format("cas_agentpaybill_repay_%s",object.getString("sourcebillid"));
                    IAppCache appCache = AppCache.get("fi.cas.app.cache");
                    appCache.put(repayId,"true");
                }
            }
        }else if("matchdetail".equals(key)){
            //校验所选单据的组织是否一致
            BillList list = (BillList) this.getView().getControl("billlistap");
            // verifySameOrg receives args and may cancel the operation when the selected bills
            // belong to different organizations.
            ManualMatchHelper.verifySameOrg(list.getSelectedRows(),"cas_agentpaybill",this.getView(),args);
        }
        if("beforesubmit".equals(key)) {
            // Passes showwarnmsg="true" to the check operation. Its warnings then come back in the
            // validate result that afterDoOperation inspects.
            op.getOption().setVariableValue("showwarnmsg","true");
        }else if ("submit".equals(key)){
            BillList list = (BillList) this.getView().getControl("billlistap");
            Object[] selectedRowPks = list.getSelectedRows().getPrimaryKeyValues();
            if(selectedRowPks !=null && selectedRowPks.length >0){
                DynamicObject[] agentBills = BusinessDataServiceHelper.load(selectedRowPks, EntityMetadataCache.getDataEntityType("cas_agentpaybill"));
                List<DynamicObject> updateBills = new ArrayList<>(agentBills.length);
                for (DynamicObject agentBill:agentBills) {
                    boolean isRemove = false;
                    // For encrypted bills, only the decoded "e_encryptamount" is checked. For
                    // other bills, a row is removed only when both "e_amount" and the decoded
                    // encrypted amount are empty.
                    if(agentBill.getBoolean("isencryption")){
                        DynamicObjectCollection collection = agentBill.getDynamicObjectCollection("entry");
                        Iterator<DynamicObject> iterator = collection.iterator();
                        while (iterator.hasNext()){
                            DynamicObject object = iterator.next();
                            if(CasHelper.isEmpty(AgentPayBillHelper.decodeAmount(object.getString("e_encryptamount")))){
                                // Removing through the iterator keeps the loop over the same
                                // collection valid while rows are deleted.
                                iterator.remove();
                                isRemove=true;
                            }
                        }
                    }else{
                        DynamicObjectCollection collection = agentBill.getDynamicObjectCollection("entry");
                        Iterator<DynamicObject> iterator = collection.iterator();
                        while (iterator.hasNext()){
                            DynamicObject object = iterator.next();

                            if(CasHelper.isEmpty(object.get("e_amount")) && CasHelper.isEmpty(AgentPayBillHelper.decodeAmount(object.getString("e_encryptamount")))){
                                iterator.remove();
                                isRemove=true;
                            }
                        }
                    }
                    if(isRemove){
                        updateBills.add(agentBill);
                    }
                }
                if(updateBills.size()>0){
                    SaveServiceHelper.save(updateBills.toArray(new DynamicObject[0]));
                }
            }
        }
    }

    /**
     * Opens the 700x400 modal for choosing entries of the first selected bill. On close, changeChg
     * gets KEY_CHOOSEENTRY_CALLBACK and continues to the change-mode selection with the chosen
     * rows.
     */
    private void openChooseEntryModel(final String billFormId) {
        FormShowParameter showParameter = new FormShowParameter();
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Long chooseBillId = (Long) selectedRows.get(0).getPrimaryKeyValue();
        StyleCss css = new StyleCss();
        css.setWidth("700");
        css.setHeight("400");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setCustomParam("billFormId", billFormId);
        showParameter.setCustomParam("chooseBillId", chooseBillId);
        showParameter.setFormId("cas_chooseagententry");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCloseCallBack(new CloseCallBack(this, KEY_CHOOSEENTRY_CALLBACK));
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the change bill form openView in a new main tab as a new record for the first selected
     * bill. It passes the source bill, action, change cause and selected entry rows. No close
     * callback is set, so this ends the change flow within this list.
     */
    private void payInfoChg(final String sourceType,final String sourceAction,final String openView,final String changeCause,List<Object> selectEntryRows) {
        BillShowParameter showParameter = new BillShowParameter();
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Long sourceId = (Long) selectedRows.get(0).getPrimaryKeyValue();
        showParameter.setCustomParam("sourceId", sourceId);
        showParameter.setCustomParam("sourceType", sourceType);
        showParameter.setCustomParam("sourceAction", sourceAction);
        showParameter.setCustomParam("changeCause", changeCause);
        showParameter.setCustomParam("selectEntryRows", selectEntryRows);
        showParameter.setFormId(openView);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the modal change-mode selection for the first selected bill. openView is passed in so
     * the dialog can return it. The dialog's result comes back to changeChg under
     * KEY_CHANGECHG_CALLBACK, where btnGroup decides what happens next.
     */
    private void openChangeChg(final String sourceType,final String sourceAction,final String openView,final Set<Object> selectEntryRows,Set<Object> selectEntrySourceId) {
        FormShowParameter showParameter = new FormShowParameter();
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Long sourceId = (Long) selectedRows.get(0).getPrimaryKeyValue();
        StyleCss css = new StyleCss();
        css.setWidth("700");
        css.setHeight("400");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setCustomParam("sourceId", sourceId);
        showParameter.setCustomParam("sourceType", sourceType);
        showParameter.setCustomParam("sourceAction", sourceAction);
        showParameter.setCustomParam("selectEntryRows", selectEntryRows);
        showParameter.setCustomParam("selectEntrySourceId", selectEntrySourceId);
        showParameter.setCustomParam("openView", openView);
        showParameter.setFormId("cas_changemodeselection");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCloseCallBack(new CloseCallBack(this, KEY_CHANGECHG_CALLBACK));
        this.getView().showForm(showParameter);
    }

    /**
     * Loads the first selected bill of the given entity type. Returns true only when its "entry"
     * collection has exactly one row. An empty entry or several rows return false, which makes
     * afterDoOperation open the entry chooser.
     */
    private boolean isOnlyOneEntryNums(final String billType){
        BillList list = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        Object[] selectedIds = selectedRows.getPrimaryKeyValues();
        DynamicObject agentBill = BusinessDataServiceHelper.loadSingle(selectedIds[0], MetadataServiceHelper.getDataEntityType(billType));
        DynamicObjectCollection entry = agentBill.getDynamicObjectCollection("entry");
        if(entry.size() != 1){
            return false;
        }else {
            return true;
        }
    }

    /**
     * Handles "pay" and "commitbe" before their operations run. Cancelling evt stops the operation
     * so a dialog can take over.
     */
    public void beforeItemClick(BeforeItemClickEvent evt){
        String opKey = evt.getOperationKey();
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectRows = billList.getSelectedRows();
        if ("pay".equals(opKey)) {
            // showForm throws on an empty selection. It returns true when any selected bill's
            // organization lists the pay date in parameter cs1050.
            boolean show = showForm(selectRows);
            if(show){
                // When more than one distinct bill is selected, pay runs the batch
                // different-currency check. If a different-currency bill needs confirmation, that
                // check throws and stops the click here.
                if (Arrays.stream(selectRows.getPrimaryKeyValues()).distinct().count() > 1) {
                    pay(null, selectRows);
                }
                // The pay-date dialog replaces the direct operation. The click is cancelled, and
                // payment continues in closedCallBack under KEY_CONFIRM_DATE_CALLBACK_LIST.
                FormShowParameter para = new FormShowParameter();
                para.setFormId("cas_agentpaybill_paydate");
                para.setCloseCallBack(new CloseCallBack(this, KEY_CONFIRM_DATE_CALLBACK_LIST));
                para.getOpenStyle().setShowType(ShowType.Modal);
                para.setCustomParam("isList",true);
                this.getView().showForm(para);
                evt.setCancel(true);
                return;
            }
            // Without a pay-date step, pay may open the different-currency dialog and cancel evt.
            // Otherwise evt is left alone and the "pay" operation runs as clicked.
            pay(evt, selectRows);
        }
        if("commitbe".equals(opKey)){
            if(selectRows.size()>0){
                Object[] selectedRowPks = this.getSelectedRows().getPrimaryKeyValues();
                //校验是否存在非银企通道的单据
                if(AgentPayBillHelper.isNonBeiChannel(selectedRowPks,getView())){
                    evt.setCancel(true);
                    return;
                }
                PluginSignHelper.signOperate(evt, this, selectedRowPks, getView(), "cas_agentpaybill", true);
            }
        }
    }
    /**
     * 是否需要弹出付款日期选择界面
     * @param selectRows 选择行
     * @return 所选单据组织的参数cs1050包含付款日期时返回true
     */

    private boolean showForm(ListSelectedRowCollection selectRows){
	    // An empty selection throws KDBizException, which aborts the click with the message.
	    if (selectRows.size() <= 0) {
            throw new KDBizException(ResManager.loadKDString("请选择要执行的数据。", "AgentPayBillList_1",
                    "fi-cas-formplugin", new Object[0]));
        } else{
	        // Bills are loaded through the list's bill form id, and their distinct organization
	        // ids are collected. Parameter cs1050 is then read once per organization rather than
	        // once per bill.
	        String billFormId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
            Object[] selectedIds = selectRows.getPrimaryKeyValues();
            Map<Object, DynamicObject> agentBills =  BusinessDataServiceHelper.loadFromCache(selectedIds,
                    MetadataServiceHelper.getDataEntityType(billFormId));
            Set<Long>orgIds = agentBills.values().stream().map(o -> o.getDynamicObject("org").getLong("id"))
                    .collect(Collectors.toSet());
            Map<String, Object> systemCS1050 = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds),
                    "cs1050");
            boolean showConfirm = false;
            // Each value is a comma-separated list. Null or empty values are skipped. The loop
            // stops at the first organization whose list contains the PAYDATE value, and false is
            // returned when none does.
            for (Object value : systemCS1050.values()) {
               if(value == null){
                   continue;
               }
                String strValue = (String)value;
               if(StringUtils.isEmpty(strValue)){
                   continue;
               }
               String[]values = strValue.split(",");
               List<String> payDateValueList = new ArrayList<>(Arrays.asList(values));
               if(payDateValueList.contains(SysParamCs1050Enum.PAYDATE.getValue())){
                   showConfirm = true;
                   break;
               }
            }
            return showConfirm;
        }
    }

    /**
     * Deduplicates the selected keys, so one bill selected twice counts once. It then queries the
     * organization of each selected bill flagged "isdiffcur". If any such organization's cs1046
     * contains DIFF while more than one distinct bill is selected, it throws. Otherwise payConfirm
     * continues with the first selected row.
     */
    private void pay(BeforeItemClickEvent evt, ListSelectedRowCollection selectRows) {
        if (selectRows.size() <= 0) {
            throw new KDBizException(ResManager.loadKDString("请选择要执行的数据。", "AgentPayBillList_1",
                    "fi-cas-formplugin", new Object[0]));
        } else {
            Set<Object> selectRowsPks = new HashSet<>();
            selectRows.forEach((ListSelectedRow listSelectedRow) -> {
                selectRowsPks.add(listSelectedRow.getPrimaryKeyValue());
            });
            Object[] array = selectRowsPks.toArray(new Object[0]);
            QFilter pkFilter = new QFilter("id", "in", array);
            QFilter isDiffFilter = new QFilter("isdiffcur", "=", Boolean.TRUE);
            DynamicObjectCollection agentPayBillCol = QueryServiceHelper.query("cas_agentpaybill", "org", new QFilter[]{pkFilter, isDiffFilter});
            if (agentPayBillCol != null && agentPayBillCol.size() > 0) {

                for (DynamicObject agentPayBill : agentPayBillCol) {
                    // The query returns "org" as the organization's id, so it is read as a Long
                    // rather than as an object.
                    long orgId = (Long) agentPayBill.get("org");
                    Set<String> cs1046 = SystemParameterHelper.getParameterComboxs(orgId, "cs1046");
                    if (cs1046.contains(SysParamCs1046Enum.DIFF.getValue()) && selectRowsPks.size() > 1) {
                        throw new KDBizException(ResManager.loadKDString("存在异币种需要确认付款的单据，不能批量确认付款。",
                                "AgentPayBillList_16", "fi-cas-formplugin", new Object[0]));
                    }
                }
            }
            Object pk = selectRows.get(0).getPrimaryKeyValue();
            payConfirm(evt, pk,null);

        }
    }

    /**
     * Decides how one bill is paid. A different-currency bill whose organization's cs1046 contains
     * DIFF is validated by AgentPayPayImpl, which may throw, and the confirmation dialog is opened
     * with the bill's currency, amounts, rate and quotation. For any other bill, "pay" is invoked
     * only when an option was given. With a null option nothing happens, and the caller's click
     * proceeds.
     */
    private void payConfirm(BeforeItemClickEvent evt, Object pk,OperateOption option) {
        DynamicObject agentPayBill = BusinessDataServiceHelper.loadSingle(pk, "cas_agentpaybill");
        boolean isDiffPay = agentPayBill.getBoolean("isdiffcur");
        long orgId = (Long)agentPayBill.getDynamicObject("org").getPkValue();
        Set<String> cs1046 = SystemParameterHelper.getParameterComboxs(orgId, "cs1046");
        if (isDiffPay && cs1046.contains(SysParamCs1046Enum.DIFF.getValue())) {
            //异币种支付前的校验
            new AgentPayPayImpl().validate(agentPayBill);
            FormShowParameter para = new FormShowParameter();
            para.setFormId("cas_agentpaybill_diffpay");
            para.setCloseCallBack(new CloseCallBack(this, KEY_DIFFPAY_CALLBACK));
            para.getOpenStyle().setShowType(ShowType.Modal);
            // 支付币别
            para.setCustomParam("dpcurrency", agentPayBill.getDynamicObject("dpcurrency").getPkValue());
            // 支付金额
            para.setCustomParam("payamount", agentPayBill.getBigDecimal("payamount"));
            // 企业收款金额
            para.setCustomParam("payamt", agentPayBill.getBigDecimal("dpamt"));
            // 约定汇率
            para.setCustomParam("agreedrate", agentPayBill.getBigDecimal("agreedrate"));
            // 约定原币报价
            para.setCustomParam("agreedquotation", agentPayBill.getString("agreedquotation"));
            // The hand-picked pay date is kept in the page cache for the KEY_DIFFPAY_CALLBACK
            // branch of closedCallBack. Without a date it is removed, so a date from an earlier
            // attempt is not reused.
            if (option != null) {
                getPageCache().put("paydateByHand", option.getVariableValue("paydateByHand"));
            } else {
                getPageCache().remove("paydateByHand");
            }
            this.getView().showForm(para);
            // evt is null when called from closedCallBack, because by then no click event is
            // pending.
            if (evt != null){
                evt.setCancel(true);
            }
        }else {
            if (option != null){
                this.getView().invokeOperation("pay",option);
            }
        }
    }

    /**
     * Handles the two dialogs of the information-change flow. The change-mode selection returns
     * btnGroup: "A" opens a change bill, "B" and "C" are saved directly by PayInfoChgHelper, and
     * any other value does nothing. The entry chooser returns the chosen entry ids and their
     * source ids.
     */
    private void changeChg(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        String billFormId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
        if (KEY_CHANGECHG_CALLBACK.equals(actionId)) {
            Map<String, Object> data = (Map<String, Object>) e.getReturnData();
            if(null != data){
                String btnGroup = (String) data.get("btnGroup");
                String changeCause = (String) data.get("changeCause");
                Object selectEntryRowStr = data.get("selectEntryRows");
                List<Object> selectEntryRows = null;
                // Entry rows are parsed only when the returned value is a JSONArray. Any other
                // form leaves selectEntryRows null.
                if(!EmptyUtil.isEmpty(selectEntryRowStr)&&selectEntryRowStr instanceof JSONArray){
                    selectEntryRows = JSONArray.parseArray(selectEntryRowStr.toString(),Object.class);
                }
                String sourceAction = (String) data.get("sourceAction");
                String openView = (String) data.get("openView");
                switch(btnGroup){
                    case "A":
                        payInfoChg(billFormId, sourceAction, openView, changeCause, selectEntryRows);
                        break;
                    case "B":
                    case "C":
                        PayInfoChgHelper.saveChangeChg(this.getView(),btnGroup,data);
                        break;
                    default:
                        break;
                }
            }
        } else if (KEY_CHOOSEENTRY_CALLBACK.equals(actionId)) {
            Map<String, Object> data = (Map<String, Object>) e.getReturnData();
            if(null != data){
                Set<Object> selectEntryRows = (Set<Object>) data.get("selectEntryRows");
                Set<Object> selectEntrySourceId = (Set<Object>) data.get("selectEntrySourceId");
                // An empty choice ends the flow. Otherwise the receive-side change-mode selection
                // opens with only the chosen entries.
                if(!CollectionUtils.isEmpty(selectEntryRows)){
                    logger.info("====代发单收款信息变更接收回来的分录id为:{}",selectEntryRows);
                    openChangeChg(billFormId, "recAction", "cas_paychgbill_recchg", selectEntryRows,selectEntrySourceId);
                }
            }
        }
    }


    /**
     * Dispatches by confirm id. A Yes to "cancellation" re-invokes "invalid" with the variable
     * that beforeDoOperation checks, and a Yes to the cancel-pay confirm invokes "cancelpay". The
     * warning confirm passes every result to WarningMsgHelper, which decides what follows.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    	super.confirmCallBack(messageBoxClosedEvent);
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        if (StringUtils.equals(id, "cancellation") && MessageBoxResult.Yes.equals(res)) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("cancellation", "yes");
            this.getView().invokeOperation("invalid", operateOption);
        } else {
            if (StringUtils.equals(id, "CONFIRM_CANCELPAY_CALLBACK") && MessageBoxResult.Yes.equals(res)) {
                this.getView().invokeOperation("cancelpay");
            }else if("CONFIRM_MANUALMATCH".equals(id)&& MessageBoxResult.Yes.equals(res)){
                ManualMatchHelper.confirmBizBillMatchDetail(getView(),"org,payeracctbank,dpcurrency");
            }else if(StringUtils.equals(id, "CONFIRM_WARING_MSG")){
                WarningMsgHelper.showWarningMsgConfirmCallBack(getPageCache(),getView(),"cas_agentpaybill",res);
            }

        }
    }


    /**
     * Runs after each operation. It shows success notices, chains follow-up operations and
     * dialogs, and refreshes the list when a listed operation succeeds.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate)args.getSource();
        OperationResult result = args.getOperationResult();
        String key = op.getOperateKey();
        String billFormId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
        // showSuccess stays true only for "payagain", and for a "trackdownchgbill" that did not
        // return early. "pay" and "cancelpay" turn it off and rely on the refresh at the end
        // instead.
        boolean showSuccess = true;
        String successMessage = ResManager.loadKDString("操作成功。", "AgentPayBillList_9", "fi-cas-formplugin", new Object[0]);
        switch(key) {
            case "trackdownchgbill":
                // A successful trackdown opens the tracked change bills and returns, skipping
                // every later step.
                if (result != null && result.isSuccess()) {
                    CasPluginHelper.trackdownChgBill(this.getView());
                    return;
                }
                break;
            case "pay":
                successMessage = ResManager.loadKDString("付款成功。", "AgentPayBillList_10", "fi-cas-formplugin", new Object[0]);
                showSuccess = false;
                break;
            case "cancelpay":
                successMessage = ResManager.loadKDString("取消付款成功。", "AgentPayBillList_11", "fi-cas-formplugin", new Object[0]);
                showSuccess = false;
                break;
            case "payagain":
                successMessage = ResManager.loadKDString("失败重付成功。", "AgentPayBillList_13", "fi-cas-formplugin", new Object[0]);
                break;
            default:
                showSuccess = false;
        }
	if (result !=null){
        boolean isSuccess = result.isSuccess();
        if (isSuccess && showSuccess) {
            this.getView().showSuccessNotification(successMessage);
        }
    }
	    //校验
        if (result != null && "beforesubmit".equals(key)) {
            if (result.isSuccess()) {
                result.setShowMessage(false);
                getView().invokeOperation("submit");
            }else {
                ValidateResultCollection validateResult= result.getValidateResult();
                List<ValidateResult> validateErrors = validateResult.getValidateErrors();
                if(validateErrors == null || validateErrors.isEmpty()){
                    return;
                }
                result.setShowMessage(false);
                List<OperateErrorInfo> errorInfos = validateErrors.stream()
                        .flatMap(v-> v.getAllErrorInfo().stream())
                        .collect(Collectors.toList());
                boolean containsWarning = errorInfos.stream().anyMatch(e -> e.getLevel() == ErrorLevel.Warning);
                if (containsWarning) {
                    WarningMsgHelper.showWarningMsg(errorInfos, result.getBillNos(), getPageCache(), getView(), this);
                }else {
                    result.setShowMessage(false);
                    getView().invokeOperation("submit");
                }
            }
        }
        // A successful chargeback opens the reason dialog for the first selected bill. Its close
        // comes back to closedCallBack under KEY_CALLBACK_CHARGEBACK.
        if (result != null && result.isSuccess() && "chargeback".equals(key)) {
            // 退单
            BillList list = (BillList) this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            if (null != selectedRows && selectedRows.size() > 0) {
                CasPluginHelper.chargeBack(this, getView(), selectedRows.get(0).getPrimaryKeyValue(), KEY_CALLBACK_CHARGEBACK);
            }
        } else if (result != null && result.isSuccess() && "chargebackwrite".equals(key)) {
            // 退单回写
            ((IEntityOperate) args.getSource()).setCancelRefresh(false);
        } else if (result != null && result.isSuccess() && "paypushchg".equals(key)) {
            //付款信息变更
            openChangeChg(billFormId, "payAction", "cas_paychgbill_paychg", null, null);
        } else if (result != null && result.isSuccess() && "recpushchg".equals(key)) {
            //收款信息变更
            boolean oneEntry = isOnlyOneEntryNums(billFormId);
            if (oneEntry){
                openChangeChg(billFormId, "recAction", "cas_paychgbill_recchg", null,null);
            }else {
                openChooseEntryModel(billFormId);
            }
        }else if("urgentpay".equals(key)&&result.isSuccess()){
            // A notice and refresh happen only when at least one bill was actually expedited. An
            // empty success list returns quietly.
            List<Object> successPkIds = result.getSuccessPkIds();
            if(CollectionUtils.isEmpty(successPkIds)){
                return;
            }
            getView().showSuccessNotification(ResManager.loadKDString("加急成功。","PaymentBillList_38",
                    "fi-cas-formplugin",new Object[0]));
            getView().invokeOperation("refresh");

        }else if ("cancelurgentpay".equals(key)&&result.isSuccess()){
            // Mirrors the expedite branch: notice and refresh only when some bills succeeded.
            List<Object> successPkIds = result.getSuccessPkIds();
            if(CollectionUtils.isEmpty(successPkIds)){
                return;
            }
            getView().showSuccessNotification(ResManager.loadKDString("取消加急成功。","PaymentBillList_39",
                    "fi-cas-formplugin",new Object[0]));
            getView().invokeOperation("refresh");
        }else if("matchdetail".equals(key)){
            // The manual-match step runs whether or not the operation succeeded.
            // bizBillMatchDetail receives the whole args and inspects the result itself.
            BillList list = (BillList) this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            ManualMatchHelper.bizBillMatchDetail(getView(),args,selectedRows,this,list.getEntityId(),"org,payeracctbank,dpcurrency");
        }
        // These operations change bill state, so the list is refreshed after each success. For
        // "pay" and "cancelpay" this refresh stands in for the success notice.
        if (Arrays.asList(new String[]{"pay", "cancelpay","syncbankbillstatus","marknoneedmatch","cancelmark"
                ,"gendelegagent","cancelentrustpay","cancelmatch"}).contains(key) && result != null && result.isSuccess()) {
            getView().invokeOperation("refresh");
        }

    }

    /**
     * Dialogs of the information-change flow are handled first by changeChg. The remaining ids are
     * checked here: pre-submit confirmation, chargeback reason, different-currency confirmation
     * and pay date.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        changeChg(e);
        if ("beforesubmit".equals(e.getActionId())) {
            String confirm = (String)e.getReturnData();
            // Only the exact return value "ok" continues to "submit". Closing the dialog any other
            // way does nothing.
            if (confirm != null && confirm.equals("ok")) {
                getView().invokeOperation("submit");
            }
        } else {
            if (StringUtils.equals(e.getActionId(), KEY_CALLBACK_CHARGEBACK)) {
                Map<String, Object> data = (Map<String, Object>) e.getReturnData();
                if (null != data) {
                    // The chargeback dialog returns the bill id and reason. They are passed as
                    // strings, with the entity name, to "chargebackwrite", whose success is
                    // handled in afterDoOperation.
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("billid", String.valueOf(data.get("billid")));
                    option.setVariableValue("reason", String.valueOf(data.get("reason")));
                    option.setVariableValue("entityname", "cas_agentpaybill");
                    this.getView().invokeOperation("chargebackwrite", option);
                }
                // Returning here keeps the chargeback close from reaching the payment branches
                // below.
                return;
            }

            if (StringUtils.equals(e.getActionId(), KEY_DIFFPAY_CALLBACK)) {
                Map<String, Object> data = (Map<String, Object>) e.getReturnData();
                if (data != null) {
                    // The values confirmed in the different-currency dialog become string
                    // variables of the "pay" operation. A pay date cached by payConfirm is added
                    // when present.
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("agreedrate", data.get("agreedrate").toString());
                    option.setVariableValue("dpamt", data.get("dpamt").toString());
                    option.setVariableValue("fee", data.get("fee").toString());
                    option.setVariableValue("agreedquotation", data.get("agreedquotation").toString());
                    String payDateByHand = getPageCache().get("paydateByHand");
                    if (payDateByHand != null) {
                        option.setVariableValue("paydateByHand", payDateByHand);
                    }
                    this.getView().invokeOperation("pay",option);
                }
            }else if(KEY_CONFIRM_DATE_CALLBACK_LIST.equals(e.getActionId())){
                Map<String, Object> data = (Map<String, Object>) e.getReturnData();
                if(data!=null){
                    OperateOption option = OperateOption.create();
                    // The chosen date is formatted with millisecond precision for the
                    // "paydateByHand" variable. payConfirm then either invokes "pay" with it or,
                    // for a different-currency bill, caches it and opens the confirmation dialog
                    // first.
                    Date payDate = (Date) data.get("paydate");

                    option.setVariableValue("paydateByHand", DateUtils.formatString(payDate,"yyyy-MM-dd HH:mm:ss.SSS"));

                    BillList billList = (BillList) this.getControl("billlistap");
                    ListSelectedRowCollection selectRows = billList.getSelectedRows();
                    // Only the first selected row continues. The multi-selection check already ran
                    // in beforeItemClick before the date dialog opened.
                    Object pk = selectRows.get(0).getPrimaryKeyValue();
                    payConfirm(null,pk,option);
                }

            }
        }
    }


    /**
     * For a new bill, the key stored by itemClick ("fee" or "salary") is passed as the "billtype"
     * parameter, and the form is shown here. For an existing bill, the bill parameter gets
     * "showConer" set to true.
     */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter parameter = e.getParameter();
        FormShowParameter formShowParameter = new FormShowParameter();
        BillOperationStatus billStatus = parameter.getBillStatus();
        if (BillOperationStatus.ADDNEW == billStatus) {
            String itemKey = getPageCache().get("itemclickkey");
            parameter.getShowParameter().setCustomParam("billtype", itemKey);
            getView().showForm(parameter);
            return;
        }
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("EntityName", parameter.getFormId());
        if (!OperationStatus.ADDNEW.equals(e.getParameter().getStatus())) {
            customParam.put("PkId", parameter.getPkId());
            parameter.setCustomParam("showConer",true);
        }
        formShowParameter.setCustomParams(customParam);
    }
    /**
     * Sorts newest business date first. Organization id and then bill id, both descending, break
     * ties so rows with equal dates keep a stable order.
     */
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.setOrderBy("bizdate desc,org.id desc,id desc");
    }

    /**
     * Counterpart of PluginSignHelper.signOperate in beforeItemClick. The signing outcome is
     * handed back to the same helper along with the current view.
     */
    @Override
    public void signCallback(SignCallbackEvent evt) {
        PluginSignHelper.signCallBack(evt, this.getView(), true);
    }
}
