/*
 * Confirms payment of payment bills once their drafts have finished processing downstream. For the
 * selected bills, it asks the cdm service for the downstream draft records, grouped by entity
 * name. Payable-bill records trigger the pay operation in the current transaction; paid-off drafts
 * are then booked manually and have match flag 8 reset. Trade-bill records each trigger pay in a
 * new transaction, and the successes are written back through an asynchronous global session. Any
 * failure of the service or of a pay call ends the operation with a KDBizException.
 */
package kd.fi.cas.opplugin.payment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.writeback.task.WriteDraftParam;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.paymentbill.PaymentSyncDraftBillStatusValidator;

public class PaymentSyncDraftBillStatusOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(PaymentSyncDraftBillStatusOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("billstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PaymentSyncDraftBillStatusValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        //调用接口获取票据的状态
        DynamicObject[] dataEntities = e.getDataEntities();
        // A set, so a bill selected twice is sent to the service only once.
        Set<Long> id = Arrays.stream(dataEntities).map(s -> s.getLong("id")).collect(Collectors.toSet());
        //调用票据服务
        Map<String, List<DynamicObject>> draftBillMap;
        try {
            // The service result is cast to a map keyed by downstream entity name; only the keys
            // cdm_payablebill and cdm_drafttradebill are handled.
            draftBillMap = (Map<String, List<DynamicObject>>) DispatchServiceHelper.invokeBizService("tmc", "cdm", "syncDraftBillStatusService", "getTradeSuccessBillIds", new Object[]{id});
        } catch (Exception ex) {
            String message = ex.getMessage();
            logger.error("调用票据服务失败：" + message);
            // The message is rethrown as a business exception, which stops the operation.
            throw new KDBizException(message);
        }
        //下游是开票登记的票据，调用付款单确认付款
        if (draftBillMap.containsKey("cdm_payablebill")) {
            List<Object> paySuccessIds = new ArrayList<>();
            List<DynamicObject> payAbleBills = draftBillMap.get("cdm_payablebill");
            for (DynamicObject payAbleBill : payAbleBills) {
                // The downstream record's id, as a string, is passed to pay as the draft bill
                // number.
                String draftbillno = payAbleBill.getString("id");
                long paybillId = payAbleBill.getLong("sourcebillid");
                Date issuedate = payAbleBill.getDate("issuedate");
                // When there is no issue date, the record's bizdate becomes the finish date,
                // formatted as yyyy-MM-dd.
                if (EmptyUtil.isEmpty(issuedate)) {
                    issuedate = payAbleBill.getDate("bizdate");
                }
                // Only drafts with status payoffed get the cdmbook flag, and only their successful
                // payments are collected for manual booking.
                boolean isSighDraft = "payoffed".equals(payAbleBill.getString("draftbillstatus"));
                OperateOption create = OperateOption.create();
                create.setVariableValue("draftbillno", draftbillno);
                create.setVariableValue("bizFinishDate", DateUtils.formatString(issuedate, "yyyy-MM-dd"));
                if (isSighDraft) {
                    create.setVariableValue("cdmbook", "Y");
                }
                try {
                    OperationResult operationResult = OperationServiceHelper.executeOperate("pay", "cas_paybill",
                            new Object[]{paybillId}, create);
                    // 票据已付清时记录付款成功的单据，后续手工记账
                    if (isSighDraft && operationResult.isSuccess()) {
                        paySuccessIds.addAll(operationResult.getSuccessPkIds());
                    }
                } catch (Exception exception) {
                    String message = exception.getMessage();
                    logger.error("下游是开票登记-调用付款单确认付款失败：" + message);
                    // This pay runs in the surrounding transaction, so throwing here also abandons
                    // the pay calls already made in this loop.
                    throw new KDBizException(message);
                }
            }
            if (EmptyUtil.isNoEmpty(paySuccessIds)) {
                // Manual booking runs once for all collected ids, and its result is not checked.
                OperationServiceHelper.executeOperate("manualbook", "cas_paybill", paySuccessIds.toArray(),
                        OperateOption.create());
                // 匹配标识为8的重置为0
                DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", "matchflag",
                        new QFilter[]{new QFilter("id", "in", paySuccessIds)});
                for (DynamicObject payBill : payBills) {
                    String matchflag = payBill.getString("matchflag");
                    // Only the value 8 is reset to 0; other flags are left as they are.
                    if (EmptyUtil.isNoEmpty(matchflag) && "8".equals(matchflag)) {
                        payBill.set("matchflag", "0");
                    }
                }
                // Every loaded bill is saved, including those whose flag did not change.
                SaveServiceHelper.save(payBills);
            }
        }
        if (draftBillMap.containsKey("cdm_drafttradebill")) {
            //交易状态处理成功的存储
            Map<String, Object> tradeSuccessIdMap = new HashMap<>(draftBillMap.size());
            List<DynamicObject> payAbleBills = draftBillMap.get("cdm_drafttradebill");
            //下游是业务处理的票据，在独立事务中调用付款单确认付款
            for (DynamicObject payAbleBill : payAbleBills) {
                String draftbillno = payAbleBill.getString("id");
                long paybillId = payAbleBill.getLong("sourcebillid");
                Date bizFinishDate = payAbleBill.getDate("bizfinishdate");
                OperateOption create = OperateOption.create();
                create.setVariableValue("draftbillno", draftbillno);
                // The same record id is passed under three variable names to the pay operation.
                create.setVariableValue("endorse", draftbillno);
                create.setVariableValue("fromdraw", draftbillno);
                create.setVariableValue("bizFinishDate", DateUtils.formatString(bizFinishDate, "yyyy-MM-dd"));
                // Each pay runs in its own new transaction, so when one record fails, only that
                // transaction is marked for rollback before the loop stops.
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        OperationResult operationResult = OperationServiceHelper.executeOperate("pay", "cas_paybill",
                                new Object[]{paybillId}, create);
                        if (operationResult.isSuccess()) {
                            // Maps the record id to the first successful payment bill pk; failed
                            // pays are left out of the write-back.
                            tradeSuccessIdMap.put(draftbillno, operationResult.getSuccessPkIds().get(0));
                        }
                    } catch (Exception exception) {
                        String message = exception.getMessage();
                        logger.error("下游是业务处理-调用付款单确认付款失败：" + message);
                        tx.markRollback();
                        throw new KDBizException(message);
                    }
                }
            }
            //开启企业级事务,异步回写票据处理结果
            if (EmptyUtil.isNoEmpty(tradeSuccessIdMap)) {
                WriteDraftParam param = new WriteDraftParam();
                param.setTradeSuccessIdMap(tradeSuccessIdMap);
                // The write-back runs only when at least one trade record was paid. It starts a
                // global session on the cas route and registers the PaymentWriteDrafBilllCasEntry
                // entry with the success map, to run asynchronously.
                ECGlobalSession.begin("WRITE_DRAFT", DBRoute.of("cas"), true);
                ECGlobalSession.setBusinessType("write_draft_entry");
                ECGlobalSession.setAsync(true);
                ECGlobalSession.register("fi", "cas", "PaymentWriteDrafBilllCasEntry", param, null, "");
            }
        }
    }
}
