/*
 * Runs the list page for fund payment application bills (cas_payapplybill). beforeDoOperation
 * loads the selected bills and checks amounts, settlement types and arrival locks;
 * afterDoOperation reacts to the result by opening the scheduling dialog, reporting void results
 * or refreshing the list. Batch scheduling is a chain: a successful batchsche opens cas_doscheinfo
 * through showDoSchePage, closedCallBack caches the chosen "op" and invokes comfirmsche, and
 * afterDoOperation may then invoke push. The page cache holds the state these calls share:
 * "sourceApp" (set in afterBindData, read in beforeShowBill), "op", and the
 * "checkOp"/"checkOpResult" pair used by the arrival confirmation replay.
 */
package kd.fi.cas.formplugin.payapply;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PayApplyRecChgStatusEnum;
import kd.fi.cas.enums.PayStatusEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.common.AbstractCasBillListPlugin;
import kd.fi.cas.helper.CasPluginHelper;
import kd.fi.cas.helper.LoggerPrintHelper;
import kd.fi.cas.helper.PayApplyHelper;
import kd.fi.cas.util.EmptyUtil;

public class PayApplyList extends AbstractCasBillListPlugin {

    /**
     * Written to only in closedCallBack, to log the parameters returned by the scheduling dialog.
     */
    private static Log logger = LogFactory.getLog(PayApplyList.class);

    /**
     * Callback id of the arrival-date confirmation box; confirmCallBack acts only on results
     * carrying this id.
     */
    private static final String CFMARRIVAL = "cfmArrival";
    /**
     * Operations that get the arrival-lock check. confirmCallBack also checks the cached key
     * against this list, so only these operations can be replayed after the user confirms.
     */
    private static final List<String> CFMARRIVALOP = Arrays.asList("save", "submit"
            , "comfirmsche");
    /**
     * 批量录入
     */
    private static final String BAR_BATCH_INPUT = "batchinput";


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        super.beforeDoOperation(beforeDoOperationEventArgs);

        final FormOperate source = (FormOperate) beforeDoOperationEventArgs.getSource();
        final String operateKey = source.getOperateKey();
        // Read once and shared by every block; it is null, not empty, when no row is selected.
        List<Long> selectedIdList = this.getSelectedIdList();

        if("batchsche".equals(operateKey)) {
            if(selectedIdList == null || selectedIdList.isEmpty()) {
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            final DynamicObject[] payApplyBills = BusinessDataServiceHelper.load(selectedIdList.toArray(),
                    EntityMetadataCache.getDataEntityType("cas_payapplybill"));

            // The loop stops at the first bill whose entries use the digital-wallet category and
            // shows one tip for it. The operation is not cancelled here; afterDoOperation drops
            // such bills before the scheduling page opens.
            for (DynamicObject payApplyBill : payApplyBills) {
                // 获取申请明细
                final DynamicObjectCollection payApplyEntry = payApplyBill.getDynamicObjectCollection("cas_payapplyentry");
                // 只要类别不为数字钱包的，都能批量排款
                Set<String> settlementType = payApplyEntry.stream().filter(Objects::nonNull)
                        .filter(entry -> EmptyUtil.isNoEmpty(entry.getDynamicObject("e_settlementtype")))
                        .map(entry -> entry.getDynamicObject("e_settlementtype").getString("settlementtype"))
                        .collect(Collectors.toSet());
                if(settlementType.contains(SettleMentTypeEnum.DCEP.getValue())){
                     this.getView().showTipNotification(ResManager.loadKDString("资金支付申请单“%s”的结算方式.类别为数币钱包，不支持批量排款。",
                             "PayApplyEdit_24",
                             "fi-cas-formplugin",
                             payApplyBill.getString("billno")));
                    break;
                }
            }

            final FormOperate operate = (FormOperate) beforeDoOperationEventArgs.getSource();
            // Set for every batchsche run that has a selection, whether or not a wallet bill was
            // found.
            operate.getOption().setVariableValue("strictvalidation", String.valueOf(true));
        }

        if("push".equals(operateKey)) {
            if(selectedIdList == null || selectedIdList.isEmpty()) {
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            final DynamicObject[] payApplyBills = BusinessDataServiceHelper.load(selectedIdList.toArray(),
                    EntityMetadataCache.getDataEntityType("cas_payapplybill"));
            // Holds one message per bill that is excluded from the push.
            List<String> errList = new ArrayList<>(10);

            // The push goes on with the remaining bills. A bill whose totals differ is only
            // removed from this selection; it does not cancel the push.
            ListSelectedRowCollection listSelectedData = beforeDoOperationEventArgs.getListSelectedData();
            for (DynamicObject payApplyBill : payApplyBills) {
                // 获取申请明细分录总金额
                final DynamicObjectCollection payApplyEntry = payApplyBill.getDynamicObjectCollection("cas_payapplyentry");
                // Total of e_payeeamount over all apply entries, starting from zero, so a bill
                // with no entries totals 0.
                final BigDecimal payApplyAmt = payApplyEntry.stream()
                        .filter(Objects::nonNull)
                        .map(entry -> entry.getBigDecimal("e_payeeamount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);

                // 获取付款明细分录总金额
                final DynamicObjectCollection payInfoEntry = payApplyBill.getDynamicObjectCollection("cas_payinfo");
                // Payment entries in cancelled status add zero. For example, entries of 100
                // (active) and 50 (cancelled) give 100.
                BigDecimal payInfoAmt = payInfoEntry.stream()
                        .filter(Objects::nonNull).map(entry -> {
                                    BigDecimal val = BigDecimal.ZERO;
                                    String payStatus = entry.getString("entry_paystatus");
                                    if (!payStatus.equals(PayStatusEnum.CLANCEL.getValue())) {
                                        val = entry.getBigDecimal("entry_payeeamount");
                                    }
                                    return val;
                                }
                        ).reduce(BigDecimal.ZERO, BigDecimal::add);
                // For refund-and-repay bills, refunds on non-cancelled entries are taken off. For
                // example, payments of 150 with a refund of 50 give 100, which matches an apply
                // total of 100.
                if(payApplyBill.getBoolean("refundandrepay")){
                    BigDecimal refundAmount = payInfoEntry.stream().filter(e -> !PayStatusEnum.CLANCEL.getValue().equals(e.getString("entry_paystatus")))
                            .filter(e -> EmptyUtil.isNoEmpty(e.getBigDecimal("entry_refundamount")))
                            .map(e -> e.getBigDecimal("entry_refundamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    payInfoAmt = payInfoAmt.subtract(refundAmount);
                }
                // compareTo ignores scale, so 100.00 and 100 count as equal.
                if(payInfoAmt.compareTo(payApplyAmt) != 0) {
                    final String errMsg = String.format(ResManager.loadKDString(
                            "%s: 申请明细分录和付款明细分录的收款总金额不一致，无法进行下推付款。", "PayApplyEdit_13", "fi-cas-formplugin"), payApplyBill.getString("billno"));
                    errList.add(errMsg);
                    listSelectedData.remove(payApplyBill.getPkValue());
                }
            }
            // showErrMessage shows one error as a notification and several as one message box.
            if(!errList.isEmpty()) {
                this.showErrMessage(errList);
            }

            List<DynamicObject> payApplyBillList = Arrays.asList(payApplyBills);
            // The freeze check receives every loaded bill, including those just removed from the
            // selection. A hit cancels the whole push.
            if(PayApplyHelper.checkPayeeTypeFreeze(payApplyBillList)) {
                this.getView().showErrorNotification(new PaymentErrorCode().CANOTDOTHISOP_WHENSUPPLIERFREEZE().getMessage());
                beforeDoOperationEventArgs.setCancel(true);
            }

            // Writes the pruned selection back so that the operation runs only on the bills that
            // passed.
            beforeDoOperationEventArgs.setListSelectedData(listSelectedData);
        }

        // 提交时校验收款总额与申请明细、付款明细的收款金额合计一致，不一致则不允许提交
        if("submit".equals(operateKey)) {
            if(selectedIdList == null || selectedIdList.isEmpty()) {
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            final DynamicObject[] payApplyBills = BusinessDataServiceHelper.load(selectedIdList.toArray(),
                    EntityMetadataCache.getDataEntityType("cas_payapplybill"));
            List<String> errList = new ArrayList<>(0);
            for (DynamicObject payApplyBill : payApplyBills) {
                // The payment-entry check runs only when the header total already matches the
                // apply entries, so each bill adds at most one message.
                BigDecimal payeeamount = payApplyBill.getBigDecimal("payeeamount");
                BigDecimal e_payeeamount = BigDecimal.ZERO;
                for (DynamicObject payApply : payApplyBill.getDynamicObjectCollection("cas_payapplyentry")) {
                    e_payeeamount = e_payeeamount.add(payApply.getBigDecimal("e_payeeamount"));
                }
                if(payeeamount.compareTo(e_payeeamount) != 0) {
                    // Removes the id from the local list only. Any error collected in this block
                    // cancels the whole submit further down, not just this bill.
                    selectedIdList.remove(payApplyBill.getPkValue());
                    // String.join uses the bill number as the delimiter between the two brackets,
                    // so "P001" becomes "【P001】".
                    errList.add(String.format(ResManager.loadKDString("%s申请明细收款金额合计应等于收款总额。", "PayApplyEntryEdit_13"
                            , "fi-cas-formplugin"), String.join(payApplyBill.getString("billno"), "【", "】")));
                } else {
                    //付款总额 = 付款分录，收款金额字段
                    BigDecimal entry_payeeamount = BigDecimal.ZERO;

                    final DynamicObjectCollection payInfoBoxCol = payApplyBill.getDynamicObjectCollection("cas_payinfo");

                    // Cancelled payment entries are left out of the payment total.
                    final List<DynamicObject> list = payInfoBoxCol.stream().filter(item -> {
                        //排除已作废的付款分录
                        if(PayStatusEnum.CLANCEL.getValue().equals(item.getString("entry_paystatus"))) {
                            return false;
                        }
                        return true;
                    }).collect(Collectors.toList());

                    for (DynamicObject payInfo : list) {
                        entry_payeeamount = entry_payeeamount.add(payInfo.getBigDecimal("entry_payeeamount"));
                    }

                    // For example, a header of 300 with payments of 200, 100 and a cancelled 50
                    // sums to 300 and passes.
                    if(payeeamount.compareTo(entry_payeeamount) != 0) {
                        selectedIdList.remove(payApplyBill.getPkValue());
                        errList.add(String.format(ResManager.loadKDString("%s付款明细收款金额合计必须等于收款总额", "PayApplyEntryEdit_14", "fi-cas-formplugin")
                                , String.join(payApplyBill.getString("billno"), "【", "】")));
                    }
                }
            }

            if(!errList.isEmpty()) {
                // All failing bills are reported together in one notification, one per line.
                this.getView().showErrorNotification(String.join("\r\n", errList));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
        }

        //校验到款日期是否锁定
        if(CFMARRIVALOP.contains(operateKey)){
            if(selectedIdList == null || selectedIdList.isEmpty()) {
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            DynamicObject[] payApplyBills = BusinessDataServiceHelper.load(selectedIdList.toArray(),
                    EntityMetadataCache.getDataEntityType("cas_payapplybill"));
            List<String> cfmArrivalMsgList = new ArrayList<>(0);
            for (DynamicObject payApplyBill : payApplyBills) {
                final DynamicObjectCollection payInfoEntry = payApplyBill.getDynamicObjectCollection("cas_payinfo");
                // Messages from every selected bill are pooled. A single message is enough to
                // require confirmation for the whole operation.
                cfmArrivalMsgList.addAll(PayApplyEntryEdit.checkArrivalUnlockAmt(payInfoEntry));
            }
            if(cfmArrivalMsgList.size()>0){
                // Remembers which operation to replay, because confirmCallBack invokes it again by
                // this key.
                this.getPageCache().put("checkOp", operateKey);

                //未确认时先弹出确认框并取消本次操作
                if(!Boolean.parseBoolean(getPageCache().get("checkOpResult"))){
                    this.getView().showConfirm(String.join("\n", cfmArrivalMsgList), MessageBoxOptions.YesNo, new ConfirmCallBackListener(CFMARRIVAL, this));
                    beforeDoOperationEventArgs.setCancel(true);
                    return;
                }else{
                    // On the replayed run the flag is reset to false so that the next operation
                    // prompts again. This run then continues without a prompt. When the flag was
                    // never set, parseBoolean(null) gives false.
                    getPageCache().put("checkOpResult", Boolean.FALSE.toString());
                }
            }
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String sourceApp = (String) formShowParameter.getCustomParam("sourceApp");
        if("dhc".equals(sourceApp)){
            //内部结算来源时隐藏排款及下推付款按钮
            this.getView().setVisible(false
                    , "batchsche"
                    , "comfirmsche"
                    , "tblpushtopaybill");
        }
        this.getPageCache().put("sourceApp", sourceApp);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);

        BillShowParameter showParameter = e.getParameter();
        showParameter.setCustomParam("sourceApp", this.getPageCache().get("sourceApp"));

        Long billId = (Long) showParameter.getPkId();
        Boolean iscopy = (Boolean) showParameter.getCustomParam("iscopy");//复制操作标识

        DynamicObject payApply = BusinessDataServiceHelper.loadSingle("cas_payapplybill", "invalidflag", new QFilter[]{new QFilter("id", "=", billId)});
        // A missing bill (loadSingle returned null) counts as not voided.
        boolean invalidflag = Optional.ofNullable(payApply).map(o -> o.getBoolean("invalidflag")).orElseGet(() -> false);

        // 单据状态为已作废，则查看
        if (billId != null && invalidflag && ((iscopy != null && !iscopy) || iscopy == null)) {
            showParameter.setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * Checks only the push-to-pay toolbar item. For each selected bill it loads only the status
     * fields it needs, then cancels the click with a tip on the first voided or non-audited bill.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {

        String key = evt.getItemKey();
        //获取选中行的id
        final List<Long> selectIds = this.getSelectedIdList();

        if (key.equals("tblpushtopaybill")) {
            QFilter filter = new QFilter("id", "in", selectIds);
            QFilter[] filters = new QFilter[]{filter};
            DynamicObject[] infoObjs = BusinessDataServiceHelper.load("cas_payapplybill",
                    "id,invalidflag,billstatus,"
                            +"cas_payapplyentry,"+"cas_payapplyentry.e_chgstatus,"
                            +"cas_payinfo,"+"cas_payinfo.entry_paystatus,"+"cas_payinfo.entry_expectdate", filters);

            for (DynamicObject info : infoObjs) {
                if (info.getBoolean("invalidflag")){
                    this.getView().showTipNotification(ResManager.loadKDString("单据已作废，无法进行业务处理。","PayApplyEdit_3","fi-cas-formplugin"));
                    evt.setCancel(true);
                    return;
                }

                String billStatus = (String)info.get("billstatus");
                // Cancels the click when the status is anything other than audited.
                if (!billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "只有审核通过的申请单允许下推付款处理",
                            "PayApplyEdit_4",
                            "fi-cas-formplugin"
                    ));
                    evt.setCancel(true);
                    return;
                }
                DynamicObjectCollection applyEntryCol = info.getDynamicObjectCollection("cas_payapplyentry");
                // Any apply entry in "changing" status cancels the click with a tip.
                applyEntryCol.stream().filter(Objects::nonNull)
                        .forEach(entry -> {
                            String chgstatus = entry.getString("e_chgstatus");
                            if(chgstatus.equals(PayApplyRecChgStatusEnum.CHGING.getValue())){
                                this.getView().showTipNotification(ResManager.loadKDString(
                                        "所选数据的申请分录数据处于“变更中”状态，无法进行业务处理。"
                                        ,"PayApplyComfirmScheValidator_11"
                                        ,"fi-cas-opplugin"));
                                evt.setCancel(true);
                                return;
                            }
                        });
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final AbstractOperate op = (AbstractOperate) afterDoOperationEventArgs.getSource();

        final String operateKey = op.getOperateKey();

        // 排款
        if ("batchsche".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // Runs only when batchsche succeeded. Each successful id is reloaded one by one with
            // just the settlement fields, and bills that have a digital-wallet entry are dropped
            // before the dialog opens.
            List<Object> successPkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();

            // 数字钱包不支持批量排款
            successPkIds = successPkIds.stream().filter(pk -> {
                final DynamicObject bill = BusinessDataServiceHelper.loadSingle("cas_payapplybill",
                        "id, billno, cas_payapplyentry, cas_payapplyentry.e_settlementtype",
                        new QFilter[]{new QFilter("id", "=", pk)});
                final DynamicObjectCollection payEntry = bill.getDynamicObjectCollection("cas_payapplyentry");
                Set<String> settlementType = payEntry.stream().filter(Objects::nonNull)
                        .filter(entry -> EmptyUtil.isNoEmpty(entry.getDynamicObject("e_settlementtype")))
                        .map(entry -> entry.getDynamicObject("e_settlementtype").getString("settlementtype"))
                        .collect(Collectors.toSet());
                return !settlementType.contains(SettleMentTypeEnum.DCEP.getValue());
            }).collect(Collectors.toList());

            this.showDoSchePage(successPkIds);
        }
        // 作废
        else if("invalid".equals(operateKey)) {
            // Builds its own summary from the result and turns off the platform's default message,
            // so that only one report is shown.
            final List<Object> successPkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
            this.showInvalidMsg(successPkIds, afterDoOperationEventArgs.getOperationResult().getValidateResult());
            afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
            this.refreshList();
        }
        else if("canclecomfirmsche".equals(operateKey)) {
            final BillList billList = (BillList) this.getView().getControl("billlistap");
            billList.refresh();
        }
        else if("comfirmsche".equals(operateKey)) {
            String opKey = this.getView().getPageCache().get("op");
            // The "op" key is set by closedCallBack from the scheduling dialog. It belongs to this
            // run alone, so it is removed whether the run succeeds or fails.
            this.getView().getPageCache().remove("op");
            // Pushes only when the dialog chose the combined "confirm and push" action and the
            // confirmation succeeded. The push passes through the push checks in beforeDoOperation
            // again.
            if("comfirmscheandpushpay".equals(opKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                this.getView().invokeOperation("push");
            }
            // Refreshes after both success and failure.
            this.refreshList();
        }
        // 批量录入
        else if (BAR_BATCH_INPUT.equals(operateKey)) {
            CasPluginHelper.viewBatchInput(this.getView(), "cas_batchpayapply");
        }
    }

    /**
     * 展示作废结果：总数、成功数、失败数及失败原因
     */
    private void showInvalidMsg(List<Object> successPkIds, ValidateResultCollection validateResultCollection) {
        // The total is successes plus failed data indexes. For example, 3 successes and 2 failures
        // give "共5条，成功3条，失败2条".
        String title = String.format(ResManager.loadKDString("共%1$s条，成功%2$s条，失败%3$s条。", "PayApplyList_1", "fi-cas-formplugin")
                , successPkIds.size() + validateResultCollection.getErrorDataIndexs().size()
                , successPkIds.size()
                , validateResultCollection.getErrorDataIndexs().size());

        List<String> errorMsgs = new ArrayList<>();

        validateResultCollection.getValidateErrors()
                .forEach(validateResult -> {
                    validateResult.getAllErrorInfo()
                            .forEach(errorInfo -> {
                                // A message containing ':' is rebuilt as "【first part】second
                                // part"; for example, "P001: locked" becomes "【P001】locked".
                                // Messages without a colon are kept as they are.
                                final String[] errMsg = errorInfo.getMessage().split(":");
                                if(errMsg.length > 1) {
                                    errorMsgs.add(ResManager.loadKDString(String.format("【%s】%s", errMsg[0], errMsg[1].trim())
                                            , "PayApplyList_7"
                                            , "fi-cas-formplugin"));
                                } else {
                                    errorMsgs.add(errorInfo.getMessage());
                                }
                            });
                });

        // Any error shows a message box with the summary as its title. With no error but some
        // successes, only a success notification appears; with neither, nothing is shown.
        if(errorMsgs.size() > 0) {
            this.getView().showMessage(title, errorMsgs.stream().reduce((a, b) -> a + '\n' + b).orElseGet(() -> ""), MessageTypes.Default);
        } else if(successPkIds.size() > 0) {
            this.getView().showSuccessNotification(title);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        final String id = messageBoxClosedEvent.getCallBackId();
        final MessageBoxResult res = messageBoxClosedEvent.getResult();
        if(CFMARRIVAL.equals(id) && MessageBoxResult.Yes.equals(res)
                && CFMARRIVALOP.contains(this.getPageCache().get("checkOp"))){
            this.getPageCache().put("checkOpResult", Boolean.TRUE.toString());
            this.getView().invokeOperation(this.getPageCache().get("checkOp"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if("DOSCHE_CALLBACK".equals(actionId)) {
            // Null return data, as when the dialog is closed without confirming, ends the chain
            // here, and comfirmsche is not invoked.
            Map<String, Object> params = (Map)closedCallBackEvent.getReturnData();
            if(null == params) {
                return;
            }
            final String op = (String)params.get("op");
            // Cached for afterDoOperation, which reads it and removes it after comfirmsche
            // completes.
            this.getView().getPageCache().put("op", op);
            final String doScheJSONStr = (String)params.get("doScheInfo");
            // The parsed ids are used only in the log line below. The operation works on the
            // current list selection together with doScheInfo.
            List<Long> successPkIds = JSON.parseArray((String)params.get("successPkIds"), Long.class);
            logger.info(String.format("排款信息界面传递的参数: 操作类型 = {%s}; 排款信息 = {%s}; 校验成功的ID = {%s}"
                    , op
                    , doScheJSONStr
                    , LoggerPrintHelper.printCollectionLogger(successPkIds)));
            OperateOption option = OperateOption.create();
            option.setVariableValue("doScheInfo", doScheJSONStr);
            option.setVariableValue("isCheck", "0");
            this.getView().invokeOperation("comfirmsche", option);
        }
    }

    /**
     * Opens the scheduling dialog as a modal with the ids that passed. Its close callback id must
     * match the one closedCallBack checks.
     */
    public void showDoSchePage(List<Object> successPkIds) {
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cas_doscheinfo");
        showParameter.setAppId("cas");
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCustomParam("successPkIds", successPkIds);
        showParameter.setCloseCallBack(new CloseCallBack(this, "DOSCHE_CALLBACK"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 获取当前用户选中行数据的ID，未选中时返回null
     */
    protected List<Long> getSelectedIdList() {
        final BillList billList = (BillList) getControl("billlistap");
        final ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Created before the empty check, so it is discarded when nothing is selected.
        List<Long> idList = new ArrayList<>(selectedRows.size());
        if (selectedRows.isEmpty()) {
            return null;
        }
        for (ListSelectedRow listSelectedRowValue : selectedRows) {
            idList.add((Long) listSelectedRowValue.getPrimaryKeyValue());
        }
        return idList;
    }

    /**
     * 刷新当前列表
     */
    private void refreshList() {
        final BillList billList = (BillList) this.getView().getControl("billlistap");
        billList.refresh();
    }

    /**
     * Shows nothing for an empty list, a message box titled "batch push failed" for several
     * errors, and an error notification for exactly one.
     */
    public void showErrMessage(List<String> errMessageList) {
        if (!CollectionUtils.isEmpty(errMessageList)) {
            if(errMessageList.size() > 1) {
                this.getView().showMessage(ResManager.loadKDString("本次批量下推失败。存在不可下推的数据。", "PayApplyEdit_14", "fi-cas-formplugin")
                        , errMessageList.stream().reduce((a, b) -> a + '\n' + b).orElseGet(() -> "")
                        , MessageTypes.Default);
            } else if(errMessageList.size() == 1) {
                this.getView().showErrorNotification(errMessageList.get(0));
            }
        }
    }

}
