/*
 * Applies a bank payment status, received from the bank-enterprise channel as a SyncStatusInfo, to
 * a cas_paybill and then supplies the follow-up steps that react to that status.
 * doSyncStatusMainProcess loads the bill and updates its status, dates, bank check entries,
 * cross-currency amounts and the trace dates of its bank journals, then saves them. It leaves the
 * bill, the bank status, the bank bill id, the auto-refund flag and an old/new status pair in
 * instance fields. Each branch process built by getBranchProcess and getBranchProcessAfter reads
 * only these fields, so the main process must run before any branch for the same bill. Branches
 * mostly act on TS (success) or TF (failure), and do nothing for other statuses.
 */
package kd.fi.cas.business.ebservice.service.sync.impl;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cas.business.arap.ArApPaymentHelper;
import kd.fi.cas.business.ebservice.bean.SyncStatusDetail;
import kd.fi.cas.business.ebservice.bean.SyncStatusInfo;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.journal.PaymentBillBookJournalBuilder;
import kd.fi.cas.business.opservice.helper.PaymentSaleServiceHelper;
import kd.fi.cas.business.opservice.helper.PaymentServiceHelper;
import kd.fi.cas.business.refund.RefundService;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BeBillStatusEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.message.MessageTemplateEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.InitCashHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.payment.PaymentPayHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class PayBillSyncStatusService extends AbstractPayBillSyncStatusService {

    private final static Log logger = LogFactory.getLog(PayBillSyncStatusService.class);

    /**
     * Keyed by payment bill id; the left value is the bill's bankpaystatus before this sync and
     * the right value is the status the bank returned. The writeBack branch reads it to choose
     * between a pay and a cancel-pay write-back.
     */
    private Map<Long, Pair<String, String>> paymentStatusMap = new HashMap<>();

    private JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();

    /**
     * Per-sync state written by doSyncStatusMainProcess and read by the branch processes.
     * autoRefund is assigned only in the success path, so on other statuses it keeps its earlier
     * value, which is false on a new instance.
     */
    private DynamicObject payBill;
    private String bankcheckflag;
    private String bankpaystate;
    private Long bankBillId;
    private boolean autoRefund;

    /**
     * Overwrites the bill's bank-related fields according to the returned status, then saves the
     * bank journals and the bill. It throws KDBizException, before changing anything, when a
     * non-ifm_transhandlebill bill is not marked as committed to the bank.
     */
    @Override
    protected void doSyncStatusMainProcess(SyncStatusInfo info) {
        logger.info("-------执行付款单同步状态主流程: SyncStatusInfo = {}", SerializationUtils.toJsonString(info));
        Long payBillId = info.getPayBillId();
        bankBillId = info.getBankBillId();
        payBill = BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill");
        // The UPDATE matches only rows whose FIsCommitBE is "1", so zero affected rows means the
        // bill was never committed to the bank. Throwing here stops the status sync before any
        // field or journal is touched.
        if (!"ifm_transhandlebill".equals(info.getSourceType())) {//非互转银企联单据，更新修改时间字段
            String sql = "update T_CAS_PaymentBill set fmodifytime = ? where fid = " + payBillId + " and FIsCommitBE = ? ";
            int[] result = DB.executeBatch(DBRouteConst.cas, sql, Collections.singletonList(new Object[]{DateUtils.getCurrentDate(), "1"}));
            if (result.length < 1 || result[0] == 0) {
                throw new KDBizException(ResManager.loadKDString("付款单未提交银企，付款单状态同步更新失败。", "PayBillSyncStatusService_14", "fi-cas-business"));
            }
        }
        // Only the first detail is read, so the list must hold at least one entry; an empty list
        // throws here.
        SyncStatusDetail infoDetail = info.getDetailList().get(0);
        bankpaystate = info.getBankPayStatus();
        bankcheckflag = infoDetail.getBankDetailSeqId();
        boolean isbitback = info.isBitBack();
        String bitbackopinion = info.getBitbackopinion();
        String bankReturnMsg = infoDetail.getEbStatusMsg();
        String exchangeRateStr = infoDetail.getExchangeRate();
        String actualAmountStr = infoDetail.getActualAmount();
        Date payDate = infoDetail.getPayDate();

        // The pair must be recorded before the branches below overwrite bankpaystatus, otherwise
        // the old status would be lost. For example, a bill already at TS that now gets TF is
        // stored as (TS, TF), which writeBack treats as a refund.
        paymentStatusMap.put(payBillId, new MutablePair<>(payBill.getString("bankpaystatus"), bankpaystate));
        // Old status kept for the success branch, which uses it to decide whether the pay date may
        // be reset.
        String bankpaystatus = payBill.getString("bankpaystatus");
        // Becomes the tracedate of every bank journal of this bill. Every branch except a success
        // that follows a non-failed status sets it to null, so journal trace dates are cleared.
        Date currentDate = DateUtils.getCurrentDate(); // 实际交易日期
        Long pkValue = (Long) payBill.getPkValue();
        // Bank journals generated from this bill, found through their sourcebillid.
        DynamicObject[] bankjournals = BusinessDataServiceHelper.load("cas_bankjournal",
                "id,bankcheckflag,bankcheckflag_tag,batchno,accountbank,currency,creditamount,sourcebillid,tracedate",
                new QFilter[]{new QFilter("sourcebillid", "=", pkValue)});

        DynamicObjectCollection bankCheckEntity = payBill.getDynamicObjectCollection("bankcheckentity"); // 银企对账
        // For OF and OP the bank check data is cleared, but bankpaystatus and bankreturnmsg are
        // left as they were, unless the ifm_transhandlebill block further down sets them.
        if (BeBillStatusEnum.OF.getValue().equals(bankpaystate)//银企联接口调用出错
                || BeBillStatusEnum.OP.getValue().equals(bankpaystate)) {//银行结果待核实(请去网银核实)
            payBill.set("bankcheckflag", null);
            payBill.set("bankcheckflag_tag", null);
            bankCheckEntity.clear();
            currentDate = null;
        } else if (BeBillStatusEnum.TS.getValue().equals(bankpaystate)) {//交易成功
            long orgId = payBill.getDynamicObject("org").getLong("id");
            boolean isSyncBookDate = SystemParameterHelper.getParameterBoolean(orgId, "cs1052");
            DynamicObject cashInit = InitCashHelper.getCashInitByOrg(orgId);
            // Only the first detail's isRenote flag counts; payBillAutoRenote reads this after the
            // main flow.
            autoRefund = CollectionUtils.isNotEmpty(info.getDetailList())
                    && info.getDetailList().get(0) != null
                    && info.getDetailList().get(0).isRenote();
            // Success marks the bill as paid and stores the bank status and message.
            payBill.set("billstatus", BillStatusEnum.PAY.getValue());
            Long sourcePayBillId = payBill.getLong("sourcebillid");
            payBill.set("bankpaystatus", bankpaystate);
            payBill.set("bankreturnmsg", bankReturnMsg);
            // A blank sequence id leaves the check flags untouched. Otherwise a new bank check row
            // is added, bankcheckflag gets the CasHelper.subFlag form of the id and
            // bankcheckflag_tag keeps the full id.
            if (bankcheckflag != null && bankcheckflag.trim().length() > 0) {
                DynamicObject entryEntity = bankCheckEntity.addNew();
                if (!bankCheckEntity.contains(bankcheckflag)) {
                    entryEntity.set("ebankcheckflag", bankcheckflag);
                }
                payBill.set("bankcheckflag", CasHelper.subFlag(bankcheckflag));
                payBill.set("bankcheckflag_tag", bankcheckflag);
            }
            // 业务日期和账务日期
            // 判断是否银企交易失败同步状态，以便生成最新付款日期
            if (CasHelper.isEmpty(bankpaystatus) ||
                    !BeBillStatusEnum.TS.getValue().equals(bankpaystatus)) {
                // The dates are set only when the bill was not already at TS, so a repeated
                // success sync keeps the first pay date. Example: old status empty, acttradedate
                // null, bank payDate given, so paydate and acttradedate both become payDate.
                // Without a bank date, paydate is now and acttradedate is currentDate.
                Date actTradeDate = payBill.getDate("acttradedate");
                if (actTradeDate != null) {
                    payBill.set("paydate", actTradeDate);
                } else {
                    payBill.set("paydate", EmptyUtil.isNoEmpty(payDate) ? payDate : new Date());
                    payBill.set("acttradedate", EmptyUtil.isNoEmpty(payDate) ? payDate : currentDate);
                }
                // When the org parameter read into isSyncBookDate is on, the book date follows the
                // paydate just set.
                if (isSyncBookDate) {
                    BookDateHelper.payBookDate(cashInit, payBill, payBill.getDate("paydate"));
                }
            }
            // After an earlier TF or NC, the actual trade date and the journal trace date are
            // cleared even though the bill is now paid. Example: old TF with acttradedate null;
            // the block above fills acttradedate from the bank date, and this block clears it
            // again.
            if (CasHelper.isNotEmpty(bankpaystatus) && (BeBillStatusEnum.TF.getValue().equals(bankpaystatus)
                    || BeBillStatusEnum.NC.getValue().equals(bankpaystatus))) {
                currentDate = null;
                payBill.set("acttradedate", null);
            }
            // 异币种支付：按银行返回的汇率和实付金额重算折算金额与手续费
            boolean isDifCurrency = payBill.getBoolean("isdiffcur");
            // Both strings must parse as BigDecimal, or a NumberFormatException is thrown.
            // Example: actpayamt 100, rate 7.1 gives dpamt 710; actualAmount 715 gives fee 715 -
            // 710 = 5 and totalpayamt 710 + 5 = 715. So totalpayamt always equals the bank's
            // actual amount.
            if (isDifCurrency && StringUtils.isNotEmpty(actualAmountStr) && StringUtils.isNotEmpty(exchangeRateStr)) {
                BigDecimal exchangeRate = new BigDecimal(exchangeRateStr);
                BigDecimal actualAmount = new BigDecimal(actualAmountStr);
                BigDecimal payAmt = payBill.getBigDecimal("actpayamt");
                BigDecimal dpAmt = payAmt.multiply(exchangeRate);
                payBill.set("dpamt", dpAmt);
                payBill.set("agreedrate", exchangeRate);
                BigDecimal fee = actualAmount.add(dpAmt.negate());
                payBill.set("fee", fee);
                payBill.set("totalpayamt", dpAmt.add(fee));
            }
            // The full SyncStatusInfo travels to the syncstatus operation as JSON in the
            // "SyncStatusInfo" variable, and the bill is passed by primary key.
            OperateOption operateOption = OperateOption.create();
            String syncStatusInfoJsonString = SerializationUtils.toJsonString(info);
            operateOption.setVariableValue("SyncStatusInfo", syncStatusInfoJsonString);
            OperateServiceHelper.execOperate("syncstatus", payBill.getDataEntityType().getName(),
                    new Object[]{payBill.getPkValue()}, operateOption);
        } else if (BeBillStatusEnum.TF.getValue().equals(bankpaystate)) {//交易失败
            logger.info("银行付款单:点击同步付款状态:交易失败 对账标识码bankcheckflag: {}", bankcheckflag);
            // Failure moves the bill back to the BEING status and drops every bank check trace and
            // the actual trade date, so a later success sync can set fresh dates.
            payBill.set("billstatus", BillStatusEnum.BEING.getValue());
            payBill.set("bankpaystatus", bankpaystate);
            payBill.set("bankreturnmsg", bankReturnMsg);
            payBill.set("bankcheckflag", null);
            payBill.set("bankcheckflag_tag", null);
            payBill.set("acttradedate", null);
            bankCheckEntity.clear();
            currentDate = null;
        } else { // 提交交易(待银行失败成功)签收失败需要保存该状态
            payBill.set("bankcheckflag", null);
            payBill.set("bankcheckflag_tag", null);
            payBill.set("bankpaystatus", bankpaystate);
            payBill.set("bankreturnmsg", bankReturnMsg);
            payBill.set("acttradedate", null);
            bankCheckEntity.clear();
            currentDate = null;
        }

        // Only the success path can leave currentDate non-null here, so this sets or clears the
        // trace date on each journal of the bill.
        for (DynamicObject bankjournal : bankjournals) {
            bankjournal.set("tracedate", currentDate);
        }
        // Bills from ifm_transhandlebill skipped the commit check above; for them the status,
        // commit flag, commit time and message are always copied from the info, whatever the
        // branch.
        if ("ifm_transhandlebill".equals(info.getSourceType())) {//银企联单据，更新对应状态
            payBill.set("bankpaystatus", bankpaystate);
            payBill.set("iscommitbe", info.getCommitBe());
            payBill.set("commitbetime", info.getCommitBeTime());
            payBill.set("bankreturnmsg", bankReturnMsg);
        }
        // The repulse flag and reason are copied from the info on every status, including OF and
        // OP.
        payBill.set("isrepulsed", isbitback);
        payBill.set("repulsedreason", bitbackopinion);
        logger.info("isrepulsed 是：{};repulsedreason 是：{}", isbitback, bitbackopinion);
        // 保存
        SaveServiceHelper.save(bankjournals);
        // 回写付款金额相关字段
        PaymentPayHelper.updateEntryDpAmt(payBill);
        // updateEntryDpAmt and setSomeRefundAmtFields change the in-memory bill first, so the
        // single save below stores them with all the status changes.
        DynamicObject[] payBills = new DynamicObject[]{payBill};
        RefundHelper.setSomeRefundAmtFields(payBills, "cas_paybill");
        SaveServiceHelper.save(payBills);
    }

    // 分支流程
    @Override
    protected List<AbstractPayBillSyncStatusService.IBranchProcess> getBranchProcess() {
        // The six branches read the fields set by the main process, so this list must only be used
        // after doSyncStatusMainProcess has run for the same bill.
        return Arrays.asList(book(),
                updateSrcPayBillStatus(),
                writeBack(),
                generateRecPayBill(),
                sendNoticeMessage(),
                pushOrCancelIfmAndInnerRec());
    }

    /**
     * 付款单据登账
     */
    private AbstractPayBillSyncStatusService.IBranchProcess book() {
        // Keeps the journal in step with the bank result. On TS it books once, guarded by
        // hasBooked, and always saves the bank check flag. On TF it cancels an existing booking.
        // Other statuses change nothing.
        return new AbstractPayBillSyncStatusService.IBranchProcess() {
            @Override
            public String doBranchProcessWithoutException() {
                if (BeBillStatusEnum.TS.getValue().equals(bankpaystate)) {
                    if (!journalServiceAdapter.hasBooked(payBill)) {
                        journalServiceAdapter.validateBook(new PaymentBillBookJournalBuilder(), payBill);
                        journalServiceAdapter.book(payBill);
                    }
                    AgentPayBillHelper.saveBankCheckFlag(payBill);
                } else if (BeBillStatusEnum.TF.getValue().equals(bankpaystate)) {
                    if (journalServiceAdapter.hasBooked(payBill)) {
                        journalServiceAdapter.validateCancelBook(payBill);
                        journalServiceAdapter.cancelBook(payBill);
                    }
                }
                return null;
            }

            @Override
            public String getProcessName() {
                return ResManager.loadKDString("付款单登账", "PayBillSyncStatusService_6", "fi-cas-business");
            }
        };
    }

    /**
     * 更新委托付款单表体原始单据编号后的付款单的状态
     */
    private AbstractPayBillSyncStatusService.IBranchProcess updateSrcPayBillStatus() {
        // On TS, when the bill has an applyorg and was generated from another cas_paybill, that
        // source bill is also marked paid, its dates copied and its write-backs queued. On TF, NC
        // or BP, a bill sourced from cas_transferapply queues a status-sync write-back to that
        // source.
        return new AbstractPayBillSyncStatusService.IBranchProcess() {
            @Override
            public String doBranchProcessWithoutException() {
                if (BeBillStatusEnum.TS.getValue().equals(bankpaystate)) {
                    // 处理跨系统来源付款单状态
                    if (!CasHelper.isEmpty(payBill.get("applyorg")) && "cas_paybill".equals(payBill.get("sourcebilltype")) && !CasHelper.isEmpty(payBill.get("sourcebillid"))) {
                        // Dates come from this bill; missing values fall back to now, so the
                        // source bill never ends up paid without dates.
                        DynamicObject payMent = BusinessDataServiceHelper.loadSingle(payBill.get("sourcebillid"), "cas_paybill");
                        if (!CasHelper.isEmpty(payMent)) {
                            payMent.set("billstatus", BillStatusEnum.PAY.getValue());
                            Date payDate = payBill.getDate("paydate");
                            Date acctDate = payBill.getDate("acttradedate");
                            if (payDate != null) {
                                payMent.set("paydate", payDate);
                            } else {
                                payMent.set("paydate", new Date());
                            }
                            if (acctDate != null) {
                                payMent.set("acttradedate", acctDate);
                            } else {
                                payMent.set("acttradedate", DateUtils.getCurrentDate());
                            }
                            SaveServiceHelper.save(new DynamicObject[]{payMent});
                            // The source bill's own upstream gets a PAY write-back only when it
                            // has a source type, while ap_settle always gets one. AP is then
                            // pushed for the current bill, not for the source bill.
                            if (!CasHelper.isEmpty(payMent.getString("sourcebilltype"))) {
                                WriteBackTaskHelper.addRealtimeTask(payMent, payMent.getString("sourcebilltype"), WriteBackOperateEnum.PAY, PaymentDisposeConsumer.class);
                            }
                            WriteBackTaskHelper.addRealtimeTask(payMent, "ap_settle", WriteBackOperateEnum.PAY, PaymentDisposeConsumer.class);
                            ArApPaymentHelper.batchPushAp(new DynamicObject[]{payBill});
                        }
                    }
                } else if (BeBillStatusEnum.TF.getValue().equals(bankpaystate)
                        || BeBillStatusEnum.NC.getValue().equals(bankpaystate)
                        || BeBillStatusEnum.BP.getValue().equals(bankpaystate)) {

                    logger.info("银行付款单状态：{}", bankpaystate);
                    if (Objects.nonNull(payBill) && Objects.equals(payBill.getDataEntityType().getName(), "cas_paybill")) {
                        // The bill is reloaded by its key to read the saved sourcebilltype.
                        DynamicObject payment = BusinessDataServiceHelper.loadSingle(payBill.getPkValue(), "cas_paybill");
                        if (!CasHelper.isEmpty(payment) && "cas_transferapply".equals(payment.get("sourcebilltype"))) {

                            WriteBackTaskHelper.addRealtimeTask(payment, payment.getString("sourcebilltype"),
                                    WriteBackOperateEnum.SYNCSTATUS, PaymentDisposeConsumer.class);
                        }
                    }
                }
                return null;
            }

            @Override
            public String getProcessName() {
                return ResManager.loadKDString("更新委托付款单", "PayBillSyncStatusService_7", "fi-cas-business");
            }
        };
    }

    /**
     * （上游单据状态、上游付款协同单状态、）反写结算流程处理
     */
    private AbstractPayBillSyncStatusService.IBranchProcess writeBack() {
        return new AbstractPayBillSyncStatusService.IBranchProcess() {
            @Override
            public String doBranchProcessWithoutException() {
                // A null pair means no status was recorded for this id in the main process, and
                // the branch then does nothing.
                Pair<String, String> status = paymentStatusMap.get(payBill.getLong("id"));
                if (status == null) {
                    return null;
                }

                // Example: (TS, TF) is a refund and queues CANCELPAY to the source type, if any,
                // and to ap_settle. (empty, TS) is a change to success and queues PAY plus the
                // purchase conversion. (TS, TS) matches neither, so repeated success syncs write
                // back nothing.
                if (isRefund(status)) {
                    if (!CasHelper.isEmpty(payBill.getString("sourcebilltype"))) {
                        WriteBackTaskHelper.addRealtimeTask(payBill, payBill.getString("sourcebilltype"),
                                WriteBackOperateEnum.CANCELPAY, PaymentDisposeConsumer.class);
                    }
                    WriteBackTaskHelper.addRealtimeTask(payBill, "ap_settle", WriteBackOperateEnum.CANCELPAY, PaymentDisposeConsumer.class);
                } else if (isStatusChanged(status) && isSuccess(status)) {
                    WriteBackOperateEnum opertion = WriteBackOperateEnum.PAY;
                    if (!CasHelper.isEmpty(payBill.getString("sourcebilltype"))) {
                        WriteBackTaskHelper.addRealtimeTask(payBill, payBill.getString("sourcebilltype"), opertion, PaymentDisposeConsumer.class);
                    }
                    WriteBackTaskHelper.addRealtimeTask(payBill, "ap_settle", opertion, PaymentDisposeConsumer.class);
                    PaymentSaleServiceHelper.convertPur(new DynamicObject[]{payBill}, true);
                }
                return null;
            }

            @Override
            public String getProcessName() {
                return ResManager.loadKDString("反写上游单据", "PayBillSyncStatusService_8", "fi-cas-business");
            }
        };
    }


    /**
     * 生成收、付款协同单
     */
    private AbstractPayBillSyncStatusService.IBranchProcess generateRecPayBill() {
        // On TS the collaborative bills and a receipt bill are generated from this bill. On TF the
        // collaborative bills are removed, and any cas_recbill created from it is unlinked and
        // deleted.
        return new AbstractPayBillSyncStatusService.IBranchProcess() {
            @Override
            public String doBranchProcessWithoutException() {
                if (BeBillStatusEnum.TS.getValue().equals(bankpaystate)) {
                    // 根据付款单 生成收、付款协同单
                    OperateServiceHelper.execOperate("pregenpurpay", "cas_paybill", new DynamicObject[]{payBill}, OperateOption.create());
                    // 生成收款单
                    PaymentServiceHelper.genReceivingBill(payBill);
                } else if (BeBillStatusEnum.TF.getValue().equals(bankpaystate)) {
                    // 删除收、付款协同单
                    OperateServiceHelper.execOperate("delpurpay", "cas_paybill", new DynamicObject[]{payBill}, OperateOption.create());
                    // 删除收款单
                    Set<Long> recIds = CasBotpHelper.getDestBillBySrcBill("cas_paybill", payBill.getLong("id"), "cas_recbill");
                    // The link from the bill to the receipts is removed before the receipts
                    // themselves are deleted.
                    if (EmptyUtil.isNoEmpty(recIds)) {
                        // 删除关联关系
                        CasBotpHelper.deleteRation(payBill.getPkValue(), new String[]{"cas_recbill"});
                        DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("cas_recbill"), recIds.toArray(new Long[]{}));
                    }
                }
                return null;
            }

            @Override
            public String getProcessName() {
                return ResManager.loadKDString("生成收付款协同", "PayBillSyncStatusService_10", "fi-cas-business");
            }
        };
    }

    /**
     * 修改付款排程单支付金额
     */
    private AbstractPayBillSyncStatusService.IBranchProcess updatePayScheBill() {
        // Runs only for bills that the tmc pay-schedule service reports as its own. It registers
        // an asynchronous eventual-consistency call to UpdatePayScheBillService with the bill id
        // and status. TS sends a "pay" operation; any other status sends "synPaySche".
        return new AbstractPayBillSyncStatusService.IBranchProcess() {
            @Override
            public String doBranchProcessWithoutException() {
                long payBillId = payBill.getLong("id");
                // The Boolean result is unboxed, so the remote service must return a non-null
                // value.
                boolean isPaySchePush = (Boolean) DispatchServiceHelper.invokeBizService("tmc", "psd", "tmcPayScheService", "isSchePayBill", new Object[]{payBillId});
                List<Long> infos = Collections.singletonList(payBillId);
                logger.info("是否付款排程下推：{}, 付款单id：{}", isPaySchePush, payBillId);
                if (isPaySchePush) {//是付款排程生成, 插入目标系统单据最终一致性事务
                    Map<String, String> params = new HashMap<>();
                    // The JSON payload holds the bill id list and the raw bank status and is
                    // stored under the operation key, so the receiver sees both the key and the
                    // payload.
                    params.put("payBillIds", JSON.toJSONString(infos));
                    params.put("status", bankpaystate);
                    try {
                        CommonParam param = new CommonParam();
                        logger.info("银行付款单状态：{}", bankpaystate);
                        if (BeBillStatusEnum.TS.getValue().equals(bankpaystate)) {
                            param.put("pay", JSON.toJSONString(params));
                            param.put("operation", "pay");
                        } else {
                            param.put("synPaySche", JSON.toJSONString(params));
                            param.put("operation", "synPaySche");
                        }
                        List<String> businessIdList = infos.stream().map(String::valueOf).collect(Collectors.toList());
                        // The global session is opened in its own new transaction routed to tmc.
                        // Exceptions inside it are only logged, so registration failures do not
                        // stop the sync; the outer catch rethrows only errors raised while
                        // building the parameters.
                        try (TXHandle tx = TX.requiresNew()) {
                            ECGlobalSession.begin("paybill_syncstatus", DBRoute.of("tmc"), true);
                            ECGlobalSession.setBusinessType("paybill_syncstatus");
                            ECGlobalSession.setAsync(true);
                            ECGlobalSession.setBusinessInfo(businessIdList);
                            ECGlobalSession.register("tmc", "psd", "UpdatePayScheBillService", param);
                        } catch (Exception e) {
                            logger.error("error:", e);
                        }
                    } catch (Exception ext) {
                        logger.error("反写付款排程单最终一致性向服务端发送消息异常：", ext);
                        throw ext;
                    }
                }
                return null;
            }

            @Override
            public String getProcessName() {
                return ResManager.loadKDString("反写付款排程单", "PayBillSyncStatusService_11", "fi-cas-business");
            }
        };
    }

    /**
     * 发送交易失败消息
     */
    private AbstractPayBillSyncStatusService.IBranchProcess sendNoticeMessage() {
        // Runs in its own transaction and swallows every exception after logging it, so a
        // messaging failure never fails the sync. It checks the status stored on the bank pay bill
        // itself, not the bankpaystate field. Only TF or NC leads to a notice.
        return new AbstractPayBillSyncStatusService.IBranchProcess() {
            @Override
            public String doBranchProcessWithoutException() {
                try (TXHandle h = TX.requiresNew()) {
                    if (EmptyUtil.isNoEmpty(bankBillId)) {
                        QFilter qFilter = new QFilter("id", "=", bankBillId);
                        DynamicObject detail = BusinessDataServiceHelper.loadSingle("bei_bankpaybill", "id,bankpaystate,billno", new QFilter[]{qFilter});
                        if (detail == null) {
                            return null;
                        }
                        String payState = detail.getString("bankpaystate");
                        if (BeBillStatusEnum.TF.getValue().equals(payState) ||
                                BeBillStatusEnum.NC.getValue().equals(payState)) {
                            String opKey = "";
                            if (BeBillStatusEnum.TF.getValue().equals(payState)){
                                opKey = "tf_notice";
                            } else if (BeBillStatusEnum.NC.getValue().equals(payState)) {
                                opKey = "nc_notice";
                            }
                            boolean hasNoticeOp = false;
                            // When the bank pay bill entity defines a matching tf_notice or
                            // nc_notice operation, that operation sends the notice and the cashier
                            // message below is skipped.
                            List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate("bei_bankpaybill");
                            if (EmptyUtil.isNoEmpty(ops)) {
                                for (Map<String, Object> op : ops) {
                                    if (op.get("key").equals(opKey)) {
                                        hasNoticeOp = true;
                                        break;
                                    }
                                }
                            }
                            if (hasNoticeOp) {
                                OperationResult op = OperateServiceHelper.execOperate(opKey, "bei_bankpaybill", new Object[]{bankBillId}, OperateOption.create());
                                logger.info("execOperate opkey:{}, opResult:{}", opKey, op.isSuccess());
                                return null;
                            }

                            // Without a cashier on the payment bill no message is sent. Otherwise
                            // the template is chosen by the same TF or NC status, and the message
                            // links to the bank pay bill form for this id.
                            DynamicObject cashier = payBill.getDynamicObject("cashier");
                            if (!EmptyUtil.isEmpty(cashier)) {
                                MessageInfo message = new MessageInfo();
                                message.setEntityNumber("bei_bankpaybill");
                                message.setMessageTag(new LocaleString(ResManager.loadKDString("银企支付结果", "PayBillSyncStatusService_0", "fi-cas-business")));

                                String templateNumber = "";
                                if (BeBillStatusEnum.TF.getValue().equals(payState)) {
                                    templateNumber = MessageTemplateEnum.BEI_BANKPAYBILL_PAYFAIL.getValue();
                                } else if (BeBillStatusEnum.NC.getValue().equals(payState)) {
                                    templateNumber = MessageTemplateEnum.BEI_BANKPAYBILL_NOTCONFIRM.getValue();
                                }

                                message.setUserIds(Collections.singletonList(cashier.getLong("id")));
                                message.setTemplateNumber(templateNumber);
                                message.setBizDataId(bankBillId);
                                message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=bei_bankpaybill&pkId=" + bankBillId);
                                MessageCenterServiceHelper.sendMessage(message);
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error(String.format(ResManager.loadKDString("银行付款单（ID：%s）发送消息失败。", "PayBillSyncStatusService_5", "fi-cas-business"), bankBillId) +
                            ExceptionUtils.getExceptionStackTraceMessage(e));
                }
                return null;
            }

            @Override
            public String getProcessName() {
                return ResManager.loadKDString("交易失败发送消息", "PayBillSyncStatusService_12", "fi-cas-business");
            }
        };
    }

    /**
     * True only for a move from TS to TF, which means a confirmed payment was later reported as
     * failed.
     */
    private boolean isRefund(Pair<String, String> status) {
        return BeBillStatusEnum.TS.getValue().equals(status.getLeft()) && BeBillStatusEnum.TF.getValue().equals(status.getRight());
    }

    /**
     * Objects.equals treats two nulls as equal, so a missing old and new status counts as
     * unchanged.
     */
    private boolean isStatusChanged(Pair<String, String> status) {
        return !Objects.equals(status.getLeft(), status.getRight());
    }

    /**
     * Looks only at the new status; the old one may be anything.
     */
    private boolean isSuccess(Pair<String, String> status) {
        return BeBillStatusEnum.TS.getValue().equals(status.getRight());
    }

    @Override
    protected List<AbstractPayBillSyncStatusService.IBranchProcess> getBranchProcessAfter() {
        // These run after the main branch list, in this order: synctrigger, pay-schedule update,
        // auto refund.
        return Arrays.asList(writeBackOther(),
                updatePayScheBill()
                , payBillAutoRenote());
    }

    /**
     * 执行同步触发操作，写入预算执行数
     */
    private AbstractPayBillSyncStatusService.IBranchProcess writeBackOther() {
        return new AbstractPayBillSyncStatusService.IBranchProcess() {
            @Override
            public String doBranchProcessWithoutException() {
                // Runs the synctrigger operation on the bill for every status; the step's name
                // labels it as writing budget execution figures.
                OperateServiceHelper.execOperate("synctrigger", payBill.getDataEntityType().getName(), new DynamicObject[]{payBill}, OperateOption.create());
                return null;
            }

            @Override
            public String getProcessName() {
                return ResManager.loadKDString("写入预算执行数", "PayBillSyncStatusService_13", "fi-cas-business");
            }
        };
    }


    /**
     * 下推或取消下推收款交易处理单和内部收款单：状态为交易成功则下推，交易失败取消下推
     */
    private AbstractPayBillSyncStatusService.IBranchProcess pushOrCancelIfmAndInnerRec() {
        return new AbstractPayBillSyncStatusService.IBranchProcess() {
            @Override
            public String doBranchProcessWithoutException() {
                // TS runs syncpay and TF runs synccancelpay on the bill; other statuses do
                // nothing, according to the step's name and its comment.
                if (BeBillStatusEnum.TS.getValue().equals(bankpaystate)) {
                    OperateServiceHelper.execOperate("syncpay", "cas_paybill", new DynamicObject[]{payBill}, OperateOption.create());
                } else if (BeBillStatusEnum.TF.getValue().equals(bankpaystate)) {
                    OperateServiceHelper.execOperate("synccancelpay", "cas_paybill", new DynamicObject[]{payBill}, OperateOption.create());
                }
                return null;
            }

            @Override
            public String getProcessName() {
                return ResManager.loadKDString("下推或取消下推收款交易处理单和内部收款单。", "PayBillSyncStatusService_15", "fi-cas-business");
            }
        };
    }

    /**
     * 银行返回交易成功且设置了退票，启用自动退票参数时自动生成退票单
     */
    private AbstractPayBillSyncStatusService.IBranchProcess payBillAutoRenote() {
        return new AbstractPayBillSyncStatusService.IBranchProcess() {
            @Override
            public String doBranchProcessWithoutException() {
                // Three conditions must all hold: the first detail was flagged isRenote in a
                // success sync, the status is TS, and the org parameter bank_auto_refund is on.
                // The refund is then created from the bill's primary key.
                if (autoRefund) {
                    if (BeBillStatusEnum.TS.getValue().equals(bankpaystate)) {
                        long orgId = payBill.getDynamicObject("org").getLong("id");
                        boolean bankAutoRefund = SystemParameterHelper.getParameterBoolean(orgId, "bank_auto_refund");
                        if (bankAutoRefund) {
                            new RefundService().autoRenote((Long) payBill.getPkValue(), "cas_paybill");
                        }
                    }
                }
                return null;
            }

            @Override
            public String getProcessName() {
                return ResManager.loadKDString("付款单同步状态自动退票。", "PayBillSyncStatusService_16", "fi-cas-business");
            }
        };
    }
}
