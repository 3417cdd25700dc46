/*
 * Runs the cancel-pay operation on cas_paybill bills, undoing a payment and its side effects
 * across vouchers, drafts, journals and linked bills. Before the transaction it reads an org
 * parameter per bill to either reverse the bill's vouchers or build a red paybill, loads source
 * paybills, and steps linked fee bills back. Inside the transaction it cascades cancel-pay to
 * source and related bills, resets each bill's status, deletes linked receipt and cdm bills,
 * cancels journal books, and queues write-back tasks. After that it releases draft locks, clears
 * draft data on flagged bills, auto-settles red paybills and cancels voucher checks. Instance
 * fields carry data between these phases, so each phase relies on the ones before it having filled
 * them.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.arap.ArApDeleteHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.helper.VoucherCheckHepler;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.opservice.helper.PaymentSaleServiceHelper;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.bean.LockResult;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.LogBizStatusEnum;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.LogOperateTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.VoucherBookHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.util.DraftBillUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.PayBillWriteValidator;
import kd.fi.cas.validator.PaymentCancelPayNewValidator;
import kd.fi.cas.validator.PaymentCancelPayRecValidator;
import kd.fi.cas.validator.PaymentCancelPayValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds per-run state. The maps taken from the new validator, the source bills and the voucher and
 * red-bill maps are filled in beforeExecuteOperationTransaction. The related-endorsed and
 * clear-draft id sets are filled in batchCancelPayProcess. Later phases only read them, so a
 * single plugin instance is expected to serve a single operation run.
 */
public class PaymentCancelPayOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(PaymentCancelPayOp.class);

    /**
     * Created here so the same adapter is handed to payNewValidator below and used again in
     * batchCancelPayProcess to cancel journal books.
     */
    private JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();
    /**
     * Lock releases in updateCancelCompleteDraftBill and the rollback in rollbackOperation both go
     * through this one instance.
     */
    private DraftLockServiceHelper draftLockServiceHelper;

    public PaymentCancelPayOp() {
        // Built in the constructor, so each plugin instance owns its own lock helper.
        draftLockServiceHelper = new DraftLockServiceHelper();
    }

    /**
     * 源内部收款单反审核时 连带保存的其他的内部收款单
     */
    private Map<Long, Set<Long>> recIdAndReleaIdMap = new HashMap<>(16);
    /**
     * k-v:源付款单id-收款 需要释放的汇票id-set
     */
    private Map<Long, Set<Long>> payIdAndDraftIdSetMap = new HashMap<>(16);
    /**
     * 源内部收款单反审核时 连带被一起反审核的其他的内部收款单id-set
     */
    private Set<Long> dealReleRecIdSet = new HashSet<>(16);
    /**
     * key-内部收款单id,value-收款单id
     */
    private Map<Long, Long> releaIdAndPayIdMap = new HashMap<>(16);

    /**
     * Ids of the bills being cancelled. afterExecuteOperationTransaction uses them to re-query
     * their stored status.
     */
    private Set<Long> ids; //源单
    /**
     * Source paybill ids, added only for bills that have an applyorg and whose sourcebilltype is
     * cas_paybill.
     */
    private Set<Long> sourceIds = new HashSet<>();
    /**
     * Stays null when sourceIds is empty. batchCancelSrcPayProcess returns early in that case, and
     * ArApDeleteHelper receives it as is.
     */
    private DynamicObject[] srcPayBills; //源付款单
    /**
     * Keyed by org id as a string. The values are parsed as integers in
     * beforeExecuteOperationTransaction.
     */
    private Map<String, Object> orgSysMap; //核算组织参数
    /**
     * Bill id mapped to the ids of reversal vouchers created for it. batchCancelProcess deletes
     * these vouchers if the cancel step throws.
     */
    private Map<Long, List<Long>> reverseVoucherMap = new HashMap<>();
    /**
     * Bill id mapped to the red paybill built for it. batchCancelSettle pairs each bill with its
     * red bill for auto-settlement.
     */
    private Map<Long, DynamicObject> redPayBillMap = new HashMap<>();

    /**
     * 源付款单和被连带的其他付款单(已经被一起反审了涉及到背书的)的id-set
     */
    private Set<Long> releatedEndorsedPayBillSet = new HashSet<>();

    /**
     * Filled beside releatedEndorsedPayBillSet in batchCancelPayProcess. The same set object is
     * placed in the param map of every write-back task built in batchAddRealtimeTaskList, so each
     * task sees ids from the whole batch.
     */
    Set<Long> clearDraftPayIdSet = new HashSet<>(16);

    /**
     * This map and the two below are null until beforeExecuteOperationTransaction copies them from
     * payNewValidator. batchCancelPayProcess calls get on them directly.
     */
    private Map<Long, Set<Long>> payCdmPayMap;
    private Map<Long, Set<Long>> payCdmTransMap;
    private Map<Long, Set<Long>> payRecMap;

    /**
     * Kept as a field instead of created inside onAddValidators, so the maps it gathers during
     * validation can be read back after it has run.
     */
    private PaymentCancelPayNewValidator payNewValidator = new PaymentCancelPayNewValidator(journalServiceAdapter);

    /**
     * Adds the fields the later phases read from the loaded bills, including entry fields and
     * sub-fields of base data. A field read later but not listed here may be missing from the
     * entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> list = e.getFieldKeys();
        list.add("billno");
        list.add("billstatus");
        list.add("bizdate");
        list.add("sourcetype");
        list.add("sourcebilltype");
        list.add("sourcebillid");
        list.add("cashier");
        list.add("paydate");
        list.add("iscommitbe");
        list.add("bankpayingid");
        list.add("entrance");
        list.add("paymenttype");
        list.add("isvoucher");
        list.add("applyorg");
        list.add("entrustorg");
        list.add("e_settledamt");
        list.add("e_sourcebillid");
        list.add("e_sourcebillentryid");
        list.add("e_actamt");
        list.add("e_sourcebillid");
        list.add("e_corebillid");
        list.add("e_corebillentryid");
        list.add("e_corebilltype");
        list.add("e_payableamt");
        list.add("draftbill");
        list.add("settletype");
        list.add("isvoucher");
        list.add("conbillid");
        list.add("conbillentryid");
        list.add("fee");
        list.add("hotaccount");
        list.add("org");
        list.add("settletype");
        // Dotted keys ask for a sub-field of a base-data or entry property instead of the whole
        // property.
        list.add(String.join(".", "settletype", "settlementtype"));
        list.add("settletnumber");
        list.add("billtype");
        list.add("paymentidentify");
        list.add("singlestream");
        list.add("basecurrency");
        list.add("feepaydate");
        list.add("payeracctbank");
        list.add("payee");
        list.add("acctstatus");
        list.add("payeetype");
        list.add("bankcheckflag_tag");
        list.add("sourcebilltype");
        list.add("entry");
        list.add(String.join(".", "entry", "e_sourcebillid"));
        // The cas_draftinfo entry fields are read by updateCancelCompleteDraftBill and
        // batchCancelPayProcess to build lock requests and to remove draft entries.
        list.add(String.join(".", "cas_draftinfo", "draftbillinfo"));
        list.add(String.join(".", "cas_draftinfo", "transamount"));
        list.add(String.join(".", "cas_draftinfo", "draftbilllogid"));
        list.add(String.join(".", "entry", "e_scheid"));

    }

    /**
     * Adds four validators. The third is the shared payNewValidator, whose collected maps are
     * picked up in beforeExecuteOperationTransaction.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        List<AbstractValidator> validators = e.getValidators();
        validators.add(new PaymentCancelPayValidator());
        validators.add(new PaymentCancelPayRecValidator());
        validators.add(payNewValidator);
        e.addValidator(new PayBillWriteValidator(WriteBackOperateEnum.CANCELPAYVALIDATE));
    }

    /**
     * This method will be invoked before the transaction of executing operation begins.
     *
     * @param e
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] paybills = e.getDataEntities();
        // Remembered so the bills' status can be re-queried from the database after the
        // transaction.
        ids = Arrays.stream(paybills).map(d -> d.getLong("id")).collect(Collectors.toSet());
        Set<Long> orgIds = new HashSet<>();
        // One pass collects the org ids for the parameter lookup and the source paybill ids. This
        // assumes every bill has an org.
        Arrays.stream(paybills).forEach(d -> {
            if (EmptyUtil.isNoEmpty(d.getDynamicObject("org").getLong("id"))) {
                orgIds.add(d.getDynamicObject("org").getLong("id"));
            }
            if (EmptyUtil.isNoEmpty(d.getDynamicObject("applyorg")) && "cas_paybill".equals(d.getString("sourcebilltype"))) {
                sourceIds.add(d.getLong("sourcebillid"));
            }
        });

        // One call fetches the parameter for all orgs in the batch instead of one call per bill.
        orgSysMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds), "cs116");
        // Passed through unchanged to VoucherBookHelper.reverseVoucher for every bill handled with
        // parameter value 1.
        Object voucerOp = getOption().getVariables().get("voucerOp");
        for (DynamicObject paybill : paybills) {
            long id = paybill.getLong("id");
            long orgId = paybill.getDynamicObject("org").getLong("id");
            // A missing or empty value counts as 0, which matches neither branch below, so the
            // bill gets no voucher or red-bill handling. For example, a stored "2" parses to 2 and
            // takes the red paybill branch.
            int orgSysParam = EmptyUtil.isEmpty(orgSysMap.get(String.valueOf(orgId))) ? 0 : Integer.parseInt((String) orgSysMap.get(String.valueOf(orgId)));
            if (1 == orgSysParam) {
                // Finds the vouchers built from this bill and reverses them. The reversal ids are
                // kept so batchCancelProcess can delete them if cancelling fails.
                Set<Long> voucherIds = DapVoucherUtil.getBuildVch(Collections.singleton(paybill.getLong("id")), "cas_paybill");
                List<Long> rvIds = VoucherBookHelper.reverseVoucher(voucherIds, voucerOp);
                reverseVoucherMap.put(id, rvIds);
            } else if (2 == orgSysParam) {
                // Creates a red paybill for the bill and saves a link from the original to it. The
                // pair is auto-settled in afterExecuteOperationTransaction.
                DynamicObject redPayBill = PayBillHepler.dealReverse(paybill);
                CasBotpHelper.saveRelation("cas_paybill", paybill.getLong("id"), "cas_paybill", redPayBill.getLong("id"));
                redPayBillMap.put(id, redPayBill);
            }
        }
        if (sourceIds.size() > 0) {
            // Loads the full source bills, since they are cancelled by a nested cancelpay
            // operation in batchCancelSrcPayProcess.
            srcPayBills = BusinessDataServiceHelper.load(sourceIds.toArray(), EntityMetadataCache.getDataEntityType("cas_paybill"));
        }
        // Fee bills are stepped back in their own transactions before this operation's transaction
        // starts.
        dealFeePayBills(paybills);
        // Read after validation has run. An empty map from the validator means no linked bills are
        // deleted for that category.
        payCdmPayMap = payNewValidator.getPayCdmPayMap();
        payCdmTransMap = payNewValidator.getPayCdmTranMap();
        payRecMap = payNewValidator.getPayRecMap();
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] paybills = e.getDataEntities();
        Map<String, String> variables = this.getOption().getVariables();
        // Co-cancelled receipt bills are looked up only when option variables exist. A nested run
        // started at the cancelpay call in batchCancelPayProcess sets isreleacancel to "y", which
        // skips this lookup.
        if (EmptyUtil.isNoEmpty(variables) && variables.size() > 0) {
            String isreleacancel = variables.get("isreleacancel");
            if (EmptyUtil.isEmpty(isreleacancel)) {
                //处理原来保存和提交Cdm时 其他收款单带付款单 审核跟着审核的情况
                recIdAndReleaIdMap = DraftHelper.getBatchDealCasBillId(paybills, dealReleRecIdSet, releaIdAndPayIdMap, payIdAndDraftIdSetMap);
            }
        }

        // 删除付款申请单生成的收款单和付款单
        ArApDeleteHelper.deleteCancelPayArAp(e, srcPayBills);

        // 取消源单及本单付款，失败时删除已生成的红冲凭证
        batchCancelProcess(paybills, reverseVoucherMap);

        //cash订单通知cdm 删除付款单
        boolean isFromBillData = isFromCdm();
        // Each bill gets its own requiresNew transaction to remove its link records to cdm
        // receivable bills, so these deletes commit apart from the operation transaction. Links to
        // cdm payable bills are removed only when the bill has a settle type and the run was not
        // started from cdm.
        for (DynamicObject paybill : e.getDataEntities()) {
            try (TXHandle h = TX.requiresNew()) {
                CasBotpHelper.deleteRation(DBRouteConst.TMC, "cdm_receivablebill", new Long[]{}, paybill.getLong("id"));
                DynamicObject settleType = paybill.getDynamicObject("settletype");
                if (EmptyUtil.isNoEmpty(settleType) && !isFromBillData) {
                    CasBotpHelper.deleteRation(DBRouteConst.TMC, "cdm_payablebill", new Long[]{}, paybill.getLong("id"));
                }
            }
        }
        // 付款申请单回写到货
        List<DynamicObject> writeBackBills = new ArrayList<>();
        for (DynamicObject info : paybills) {
            // Only bills sourced from a pay apply bill, or settled as LC, are written back for
            // arrival.
            if ("cas_payapplybill".equals(info.getString("sourcebilltype")) || PayBillHepler.isLCSettlement(info)) {
                writeBackBills.add(info);
            }
        }

        if (EmptyUtil.isNoEmpty(writeBackBills)) {
            PayBillHepler.batchPayApplyBillWriteBackArrival(writeBackBills.toArray(new DynamicObject[0]), WriteBackOperateEnum.CANCELPAY, PaymentDisposeConsumer.class);
        }

        // One write-back task per bill, with ap_settle as the source entity. This is in addition
        // to the tasks queued per source type in batchAddRealtimeTaskList.
        List<WriteBackTaskInfo> taskInfos = new ArrayList<WriteBackTaskInfo>(paybills.length);
        for (DynamicObject payBill : paybills) {
            WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
            taskInfo.setBillId(((Long) payBill.getPkValue()));
            taskInfo.setDataEntity(payBill.getDataEntityType().getName());
            taskInfo.setSourceEntity("ap_settle");
            taskInfos.add(taskInfo);
        }
        WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, WriteBackOperateEnum.CANCELPAY, PaymentDisposeConsumer.class);
    }

    //取消源单及本单付款，失败时删除已生成的红冲凭证
    private void batchCancelProcess(DynamicObject[] paybills, Map<Long, List<Long>> reverseVoucherMap) {
        // A non-empty cancelvalid variable skips cancelling the source bills and this batch
        // entirely.
        String cancelvalid = getOption().getVariables().get("cancelvalid");
        if (EmptyUtil.isEmpty(cancelvalid)) {
            try {
                // Source bills are cancelled first, then this batch. An exception from either one
                // reaches the catch below.
                batchCancelSrcPayProcess(srcPayBills);
                batchCancelPayProcess(paybills);
            } catch (Exception e) {
                // Gathers every reversal voucher id created in beforeExecuteOperationTransaction
                // across all bills, skipping empty lists.
                Set<Long> reverVouIds = new HashSet<>();
                if (reverseVoucherMap.size() > 0) {
                    Collection<List<Long>> values = reverseVoucherMap.values();
                    for (List<Long> value : values) {
                        if (CasHelper.isNotEmpty(value)) {
                            reverVouIds.addAll(value);
                        }
                    }
                }
                //存在生成的红冲凭证 需要将其删除
                if (reverVouIds.size() > 0) {
                    // The reversal vouchers are deleted through the gl_voucher delete operation
                    // before the error is rethrown. Only the message is kept in the new
                    // KDBizException.
                    OperateServiceHelper.execOperate("delete", "gl_voucher", reverVouIds.toArray(), OperateOption.create());
                }
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * This method will be invoked after the transaction of executing operation ends.
     *
     * @param e
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        //判断原来状态是否是为已审核,修改为已审核的状态时做反审核，保证反审核的成功率
        DynamicObjectCollection bills = QueryServiceHelper.query("cas_paybill", "id,billstatus", new QFilter[]{new QFilter("id", "in", ids)});
        Map<Long, String> statusMap = bills.parallelStream().collect(Collectors.toMap(d -> d.getLong("id"), d -> d.getString("billstatus")));

        // Auto-settles each bill with its red paybill before voucher checks are cancelled.
        batchCancelSettle(e.getDataEntities(), redPayBillMap);
        List<DynamicObject> cancelCheckBills = new ArrayList<>();
        for (DynamicObject info : e.getDataEntities()) {
            String status = statusMap.get(info.getLong("id"));
            if (BillStatusEnum.AUDIT.getValue().equals(status)) {
                cancelCheckBills.add(info);
            }
        }
        if (EmptyUtil.isNoEmpty(cancelCheckBills)) {
            VoucherCheckHepler.batchoCancelCoucherCheck(cancelCheckBills);
        }
        // Runs delpurpay on every bill in the batch, whatever its status.
        OperateServiceHelper.execOperate("delpurpay", "cas_paybill", e.getDataEntities(), OperateOption.create());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Called with false for every bill before any draft unlocking.
        PaymentSaleServiceHelper.convertPur(e.getDataEntities(), false);
        //反审核功能中的释放
        Map<String, String> variables = this.getOption().getVariables();
        boolean isEmptyParams = EmptyUtil.isEmpty(variables);
        boolean isNotReleaCancel = true;
        if (!isEmptyParams) {
            String isreleacancel = variables.get("isreleacancel");
            // Only the exact value "y" marks a nested run. For example, "n" or a missing value
            // leaves isNotReleaCancel true.
            isNotReleaCancel = EmptyUtil.isEmpty(isreleacancel) || !"y".equals(isreleacancel) ? true : false;
        }
        List<DynamicObject> recDyList = Arrays.stream(e.getDataEntities()).collect(Collectors.toList());
        // In a top-level run, the co-cancelled receipt bills are loaded with the same entity type
        // as the first bill and unlocked together with this batch. A nested run only clears draft
        // data on flagged bills.
        if (isEmptyParams || isNotReleaCancel) {
            if (EmptyUtil.isNoEmpty(dealReleRecIdSet) && dealReleRecIdSet.size() > 0) {
                // Relies on the data entity list being non-empty to take the entity type from its
                // first element.
                DynamicObject[] releaRecBillArr = BusinessDataServiceHelper.load(dealReleRecIdSet.toArray(), recDyList.get(0).getDynamicObjectType());
                recDyList.addAll(Arrays.stream(releaRecBillArr).collect(Collectors.toList()));
            }
            updateCancelCompleteDraftBill(recDyList);
        } else if (!isNotReleaCancel) {
            updatePayBillInfo(recDyList);
        }
    }

    /**
     * 票据流转完成解锁
     *
     * @param payBills
     */
    private void updateCancelCompleteDraftBill(List<DynamicObject> payBills) {
        // Ids of bills whose lock requests were built in the related-pay branch below. Only their
        // returned log ids are written back to their draft entries.
        Set<Long> allPayBillWhenPaySet = new HashSet<>();
        List<DraftLockInfo> lockDraftAmountLockInfos = new ArrayList<>(10);
        Map<String, String> params = this.getOption().getVariables();
        // Each flag is on when its variable is present and non-empty, whatever its value.
        boolean isFromDraw = StringUtils.isNotEmpty(params.get("fromdraw"));
        boolean isFrompaydraft = StringUtils.isNotEmpty(params.get("isfrompaydraft"));
        boolean isFrombilldelete = StringUtils.isNotEmpty(params.get("isfrombilldelete"));

        // Per paybill id, the draft ids split by rptype: "paybill" into the first map, anything
        // else into the second. They are filled only in the branch without fromdraw.
        Map<Long, Set<Long>> needUpdatePayDraftBillMap = new HashMap<>(16);
        Map<Long, Set<Long>> needUpdateRecDraftBillMap = new HashMap<>(16);

        for (DynamicObject payBill : payBills) {
            DynamicObject settleType = payBill.getDynamicObject("settletype");
            boolean isDraftSettleType = BaseDataHelper.isSettleTypeDraft(settleType);
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
            boolean isProm = BaseDataHelper.isSettleTypeProm(settleType);
            String sourcebilltype = payBill.getString("sourcebilltype");
            boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);
            //单据来源是《票据/承兑交易单》生成的付款单 不做解锁控制
            if ((!isDraftSettleType && !checkDraft && !isProm) || isFromcdm || isFrombilldelete) {
                continue;
            }

            Set<Long> needLockDraftIds = new HashSet<>(16);
            Map<Long, Long> draftIdLogIdMap = new HashMap<>(16);
            Set<Long> logIds = new HashSet<>(16);
            DynamicObjectCollection draftInfoEntrys = payBill.getDynamicObjectCollection("cas_draftinfo");
            Map<Long, BigDecimal> draftIdDealAmountMap;
            Set<String> rptypeSet = new HashSet<>(16);

            // When the run comes from a draw, only group payments go on. For example, drafts with
            // rptypes paybill and recbill count 2 distinct types, so only the pay-side drafts are
            // unlocked, while a bill with one rptype is skipped.
            if (isFromDraw) {
                if (EmptyUtil.isEmpty(draftInfoEntrys)) {
                    //这里不是采用bos接口获取的， bos接口获取的是不合并的
                    Set<Long> draftBillSet = new HashSet<>();
                    DynamicObjectCollection newDrafts = payBill.getDynamicObjectCollection("draftbill");
                    //判断是否组合付款
                    boolean isGroupPay = newDrafts.stream().filter(o -> o.getDynamicObject("fbasedataid") != null).map(o -> o.getDynamicObject("fbasedataid").getString("rptype")).distinct().count() > 1;

                    if (isGroupPay) {
                        newDrafts.stream().filter(o -> o.getDynamicObject("fbasedataid") != null && DraftBillUtils.isPayBill(o.getDynamicObject("fbasedataid").getString("rptype"))).forEach(o -> draftBillSet.add(o.getDynamicObject("fbasedataid").getLong("id")));
                    } else {
                        continue;
                    }
                    DynamicObject[] draftArr = BusinessDataServiceHelper.load("cdm_draftbillf7", "id,amount", new QFilter[]{new QFilter("id", "in", needLockDraftIds)});
                    draftIdDealAmountMap = Arrays.stream(draftArr).collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getBigDecimal("amount"), (o1, o2) -> o1, HashMap::new));
                    // The pay-side draft ids chosen above become the set of drafts to unlock for
                    // this bill.
                    needLockDraftIds = draftBillSet;

                } else {
                    //只有支持组合付款时，加/解锁一条数据计算一条数据
                    boolean isGroupPay = draftInfoEntrys.stream().map(draft -> draft.getDynamicObject("draftbillinfo").getString("rptype")).distinct().count() > 1;
                    if (isGroupPay) {
                        // Each of the four collections takes only pay-side entries. On a duplicate
                        // draft id, toMap keeps the first entry's amount and log id.
                        needLockDraftIds = draftInfoEntrys.stream().filter(this::isPayBill).map(v -> v.getDynamicObject("draftbillinfo").getLong("id")).collect(Collectors.toSet());
                        draftIdDealAmountMap = draftInfoEntrys.stream().filter(this::isPayBill).collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
                        draftIdLogIdMap = draftInfoEntrys.stream().filter(this::isPayBill).collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
                        logIds = draftInfoEntrys.stream().filter(this::isPayBill).map(o -> o.getLong("draftbilllogid")).collect(Collectors.toSet());
                    } else {
                        continue;
                    }
                }
            } else {
                if (EmptyUtil.isEmpty(draftInfoEntrys)) {
                    //这里不是采用bos接口获取的， bos接口获取的是不合并的
                    Set<Long> draftBillSet = new HashSet<>();
                    DynamicObjectCollection newDrafts = payBill.getDynamicObjectCollection("draftbill");
                    newDrafts.stream().filter(o -> o.getDynamicObject("fbasedataid") != null).forEach(o -> draftBillSet.add(o.getDynamicObject("fbasedataid").getLong("id")));
                    // The amount query runs on needLockDraftIds after draftBillSet is assigned to
                    // it.
                    needLockDraftIds = draftBillSet;
                    DynamicObject[] draftArr = BusinessDataServiceHelper.load("cdm_draftbillf7", "id,amount", new QFilter[]{new QFilter("id", "in", needLockDraftIds)});
                    draftIdDealAmountMap = Arrays.stream(draftArr).collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getBigDecimal("amount"), (o1, o2) -> o1, HashMap::new));

                } else {
                    // All entries are used here. The amount is the entry's transamount, not the
                    // full draft amount, and the first entry wins on duplicate draft ids.
                    needLockDraftIds = draftInfoEntrys.stream().map(v -> v.getDynamicObject("draftbillinfo").getLong("id")).collect(Collectors.toSet());
                    draftIdDealAmountMap = draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
                    draftIdLogIdMap = draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
                    logIds = draftInfoEntrys.stream().map(o -> o.getLong("draftbilllogid")).collect(Collectors.toSet());
                }
                //按票据收付类型区分应付票据和应收票据
                DynamicObjectCollection payBillDrafts = payBill.getDynamicObjectCollection("draftbill");
                long casPayBillId = payBill.getLong("id");
                for (DynamicObject payBillDraft : payBillDrafts) {
                    DynamicObject fbasedataid = payBillDraft.getDynamicObject("fbasedataid");
                    if (EmptyUtil.isNoEmpty(fbasedataid)) {
                        String rpTypeStr = fbasedataid.getString("rptype");
                        rptypeSet.add(rpTypeStr);
                        long draftBillId = fbasedataid.getLong("id");
                        if ("paybill".equals(rpTypeStr)) {
                            Set<Long> draftBIllSet = needUpdatePayDraftBillMap.computeIfAbsent(casPayBillId, k -> new HashSet<>(16));
                            draftBIllSet.add(draftBillId);
                        } else {
                            Set<Long> draftBIllSet = needUpdateRecDraftBillMap.computeIfAbsent(casPayBillId, k -> new HashSet<>(16));
                            draftBIllSet.add(draftBillId);
                        }
                    }
                }
            }

            //原单审核时要去掉的链接付款单
            if (EmptyUtil.isNoEmpty(releatedEndorsedPayBillSet) && releatedEndorsedPayBillSet.size() > 0) {
                long paybillId = payBill.getLong("id");
                if (releatedEndorsedPayBillSet.contains(paybillId)) {
                    continue;
                }
            }

            // Loads the draft logs for the collected log ids. The set is empty when the draft ids
            // came from the draftbill field.
            QFilter idQf = new QFilter("id", "in", logIds);
            DynamicObject[] draftLogArr = BusinessDataServiceHelper.load("cdm_draftbill_log", "id,bizstatus,draftid", new QFilter[]{idQf});
            Map<Long, DynamicObject> draftLogsMap = Arrays.stream(draftLogArr).collect(Collectors.toMap(v -> v.getLong("id"), o -> o, (o1, o2) -> o1, HashMap::new));

            // One lock request per bill, with one sub-entry per draft that qualifies below.
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            draftLockInfo.setSourceBillType(payBill.getDataEntityType().getName());
            draftLockInfo.setBizBillNo(payBill.getString("billno"));
            draftLockInfo.setSourceBillId(payBill.getLong("id"));
            List<DraftAmountLockSubInfo> draftAmountLockSubInfoList = new ArrayList<>(8);

            for (Long lockDraftId : needLockDraftIds) {
                DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                draftAmountLockInfo.setBillId(lockDraftId);
                // A draft with no amount is sent with zero, and one with no log id is sent with
                // log id 0.
                BigDecimal dealAmount = draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockDraftId);
                draftAmountLockInfo.setDealAmount(dealAmount);
                Long billLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
                draftAmountLockInfo.setBillLogId(billLogId);
                // Sub-entries default to an endorse trade with the cancel-complete operate type.
                // The related-pay branch below overrides both.
                draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                draftAmountLockInfo.setOperateType(LogOperateTypeEnum.CANCELCOMPLETE.getValue());

                DynamicObject draftLog = null;
                if (EmptyUtil.isNoEmpty(billLogId) && billLogId > 0) {
                    draftLog = draftLogsMap.get(billLogId);
                }
                //如流转成功 直接加入
                if (draftLog != null && StringUtils.equals(draftLog.getString("bizstatus"), "success")) {
                    draftAmountLockSubInfoList.add(draftAmountLockInfo);
                } else if (EmptyUtil.isNoEmpty(rptypeSet) && rptypeSet.size() == 1 && rptypeSet.contains("paybill") && EmptyUtil.isEmpty(billLogId)) {
                    // 无流转操作的背书 logId为空则流转操作状态为流转中的
                    draftAmountLockInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                    draftAmountLockInfo.setBillTrade(LogBizTypeEnum.RELATEDPAY.getValue());
                    draftAmountLockInfo.setOperateType("");
                    draftAmountLockSubInfoList.add(draftAmountLockInfo);
                    allPayBillWhenPaySet.add(payBill.getLong("id"));
                }
            }
            // A bill joins the batch only if at least one of its drafts qualified.
            if (EmptyUtil.isNoEmpty(draftAmountLockSubInfoList) && draftAmountLockSubInfoList.size() > 0) {
                draftLockInfo.getLockSubInfoList().addAll(draftAmountLockSubInfoList);
                lockDraftAmountLockInfos.add(draftLockInfo);
            }
        }
        if (!CollectionUtils.isEmpty(lockDraftAmountLockInfos)) {
            // All bills' requests are sent in one call. The same helper is rolled back in
            // rollbackOperation.
            List<LockResult> resultList = draftLockServiceHelper.releaseOrLockDraft(lockDraftAmountLockInfos);
            if (EmptyUtil.isNoEmpty(resultList)) {
                // Keeps only results for bills recorded in the related-pay branch, keyed by source
                // bill id.
                Map<Long, LockResult> payIdAndDyMap = resultList.stream()
                        .filter(o -> EmptyUtil.isNoEmpty(o.getSourceBillId()) && allPayBillWhenPaySet.contains(o.getSourceBillId()))
                        .collect(Collectors.toMap(LockResult::getSourceBillId, x -> x));
                List<DynamicObject> payList = payBills.stream().filter(payBill -> allPayBillWhenPaySet.contains(payBill.getLong("id"))).collect(Collectors.toList());
                if (EmptyUtil.isNoEmpty(payIdAndDyMap) && payIdAndDyMap.size() > 0 && EmptyUtil.isNoEmpty(payList) && payList.size() > 0) {
                    Set<DynamicObject> needUpdateCasPayBillSet = new HashSet<>(8);
                    for (DynamicObject data : payList) {
                        long payApplyBillId = data.getLong("id");
                        LockResult lockResult = payIdAndDyMap.get(payApplyBillId);
                        DynamicObjectCollection entrys = data.getDynamicObjectCollection("cas_draftinfo");
                        for (DynamicObject entry : entrys) {
                            Long draftBillId = entry.getDynamicObject("draftbillinfo").getLong("id");
                            // When a result exists, the bill is queued for update even if no log
                            // id is returned or the lock failed. A new log id is written only when
                            // the result is successful and holds one for that draft.
                            if (EmptyUtil.isNoEmpty(lockResult)) {
                                Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
                                boolean success = lockResult.isSuccess();
                                Long billLogId = billIdLogIdMap.get(draftBillId);
                                if (EmptyUtil.isNoEmpty(billLogId) && success) {
                                    entry.set("draftbilllogid", String.valueOf(billLogId));
                                }
                                needUpdateCasPayBillSet.add(data);
                            }
                        }
                    }
                    // Saves the bills with their new log ids, which are stored as strings in
                    // draftbilllogid.
                    SaveServiceHelper.update(needUpdateCasPayBillSet.toArray(new DynamicObject[0]));
                }
            }
        }
        // The draft entries on the cdm bills are updated unless the run comes from a pay draft or
        // a bill delete.
        if (!isFrompaydraft && !isFrombilldelete) {
            Set<DynamicObject> needUpdateDraftSetAll = new HashSet<>(16);
            Set<DynamicObject> needUpdateRecDraftSetAll = new HashSet<>(16);
            for (DynamicObject payBill : payBills) {
                long payBillId = payBill.getLong("id");
                if (EmptyUtil.isNoEmpty(needUpdatePayDraftBillMap) && needUpdatePayDraftBillMap.size() > 0 && !isFrombilldelete) {
                    Set<Long> draftBillSet = needUpdatePayDraftBillMap.get(payBillId);
                    // When the bill has no drafts of its own in the map, the code looks up its
                    // linked id in releaIdAndPayIdMap, then that id's draft set in
                    // payIdAndDraftIdSetMap.
                    if (EmptyUtil.isEmpty(draftBillSet) || draftBillSet.size() == 0) {
                        Long caeRecId = releaIdAndPayIdMap.get(payBillId);
                        if (EmptyUtil.isNoEmpty(caeRecId)) {
                            draftBillSet = payIdAndDraftIdSetMap.get(caeRecId);
                        }
                    }
                    if (EmptyUtil.isNoEmpty(draftBillSet) && draftBillSet.size() > 0) {
                        String billType = "cdm_payablebill";
                        // The helper works out, with the "delete" action, which cdm payable bill
                        // objects need changes. They are collected for one save after the loop.
                        Set<DynamicObject> needUpdateDySet = DraftHelper.updateDraftCasEntry(payBill, draftBillSet, billType, "delete", "");
                        if (EmptyUtil.isNoEmpty(needUpdateDySet)) {
                            needUpdateDraftSetAll.addAll(needUpdateDySet);
                        }
                    }
                }

                if (EmptyUtil.isNoEmpty(needUpdateRecDraftBillMap) && needUpdateRecDraftBillMap.size() > 0 && !isFrombilldelete) {
                    Set<Long> draftRecBillSet = needUpdateRecDraftBillMap.get(payBillId);
                    if (EmptyUtil.isEmpty(draftRecBillSet) || draftRecBillSet.size() == 0) {
                        Long caeRecId = releaIdAndPayIdMap.get(payBillId);
                        if (EmptyUtil.isNoEmpty(caeRecId)) {
                            draftRecBillSet = payIdAndDraftIdSetMap.get(caeRecId);
                        }
                    }
                    if (EmptyUtil.isNoEmpty(draftRecBillSet) && draftRecBillSet.size() > 0) {
                        String billType = "cdm_receivablebill";
                        // Same step for the non-paybill drafts, run against cdm_receivablebill.
                        Set<DynamicObject> needUpdateDySet = DraftHelper.updateDraftCasEntry(payBill, draftRecBillSet, billType, "delete", "");
                        if (EmptyUtil.isNoEmpty(needUpdateDySet)) {
                            needUpdateRecDraftSetAll.addAll(needUpdateDySet);
                        }
                    }
                }
            }

            if (EmptyUtil.isNoEmpty(needUpdateDraftSetAll) || EmptyUtil.isNoEmpty(needUpdateRecDraftSetAll)) {
                // Both sets are saved in a single requiresNew transaction. An exception is logged
                // and not rethrown, so the cancel operation goes on.
                try (TXHandle tx = TX.requiresNew()) {
                    if (EmptyUtil.isNoEmpty(needUpdateDraftSetAll)) {
                        SaveServiceHelper.save(needUpdateDraftSetAll.toArray(new DynamicObject[0]));
                    }
                    if (EmptyUtil.isNoEmpty(needUpdateRecDraftSetAll)) {
                        SaveServiceHelper.save(needUpdateRecDraftSetAll.toArray(new DynamicObject[0]));
                    }
                } catch (Exception error) {
                    logger.error("update bill cas entry has error", error);
                }
            }
        }
        // Runs at the end in top-level runs, as endOperationTransaction calls it directly in
        // nested runs.
        updatePayBillInfo(payBills);
    }

    /**
     * 清空被连带反审核的付款单的票据信息
     *
     * @param payBills
     */
    private void updatePayBillInfo(List<DynamicObject> payBills) {
        // Only bills both in the given list and in releatedEndorsedPayBillSet are changed. Their
        // draft field, settle number and draft entries are cleared and saved in one call.
        if (EmptyUtil.isNoEmpty(releatedEndorsedPayBillSet) && releatedEndorsedPayBillSet.size() > 0) {
            Set<DynamicObject> needUpatePayDataSet = new HashSet<>(16);
            for (DynamicObject payBill : payBills) {
                long casPayBillId = payBill.getLong("id");
                if (releatedEndorsedPayBillSet.contains(casPayBillId)) {
                    payBill.set("draftbill", null);
                    payBill.set("settletnumber", null);
                    DynamicObjectCollection cas_draftinfo = payBill.getDynamicObjectCollection("cas_draftinfo");
                    if (EmptyUtil.isNoEmpty(cas_draftinfo)) {
                        cas_draftinfo.clear();
                    }
                    needUpatePayDataSet.add(payBill);
                }
            }
            if (EmptyUtil.isNoEmpty(needUpatePayDataSet) && needUpatePayDataSet.size() > 0) {
                SaveServiceHelper.save(needUpatePayDataSet.toArray(new DynamicObject[0]));
            }
        }

    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        // Delegates to the lock helper that made the release call in
        // updateCancelCompleteDraftBill.
        draftLockServiceHelper.rollback();
    }

    /**
     * Tests the rptype of the draft referenced by a cas_draftinfo entry.
     */
    private boolean isPayBill(DynamicObject draft) {
        return DraftBillUtils.isPayBill(draft.getDynamicObject("draftbillinfo").getString("rptype"));
    }

    /**
     * Only bills with a red counterpart are settled. Each pair goes to the ap payself autoSettle
     * service in its own requiresNew transaction. A failure rolls back only that pair and is
     * logged, so the other bills still settle.
     */
    private void batchCancelSettle(DynamicObject[] bills, Map<Long, DynamicObject> redPayBillMap) {
        Set<Long> payIds = redPayBillMap.keySet();
        if (EmptyUtil.isNoEmpty(payIds)) {
            for (DynamicObject bill : bills) {
                long id = bill.getLong("id");
                DynamicObject redPaybill = redPayBillMap.get(id);
                if (EmptyUtil.isNoEmpty(redPaybill)) {
                    try (TXHandle h = TX.requiresNew()) {
                        try {
                            DispatchServiceHelper.invokeBizService(
                                    "fi", "ap", "payself", "autoSettle",
                                    new Object[]{
                                            new DynamicObject[]{bill},
                                            new DynamicObject[]{redPaybill}
                                    }
                            );
                        } catch (Exception exc) {
                            h.markRollback();
                            logger.error("payBill autoSettle error:", exc);
                        }
                    }
                }
            }
        }
    }

    /**
     * 判断反审核是由cdm过来的
     */
    private boolean isFromCdm() {
        // Returns true only when isfrombill equals "y" ignoring case. For example, "Y" gives true,
        // while "n" or a missing key gives false.
        Map<String, String> paramMap = this.getOption().getVariables();
        if (paramMap.containsKey("isfrombill") && EmptyUtil.isNoEmpty(paramMap.get("isfrombill"))
                && "y".equalsIgnoreCase(paramMap.get("isfrombill"))) {
            return true;
        }
        return false;
    }

    /**
     * Resets each bill and gathers, per category, the linked ids to delete. The deletes, journal
     * cancels and fee-bill deletes then run once for the batch, and the bills are saved at the
     * end.
     */
    public void batchCancelPayProcess(DynamicObject[] paybills) {
        boolean fromCdm = isFromCdm();
        String invalidcdm = getOption().getVariables().get("invalidcdm");
        //cash订单通知cdm 删除单据

        Set<Long> delRecIds = new HashSet<>();
        Set<Long> delCdmPayIds = new HashSet<>();
        Set<Long> delCdmTransIds = new HashSet<>();
        List<Long> cancelBookIds = new ArrayList<>();
        List<DynamicObject> upBills = new ArrayList<>();
        for (DynamicObject paybill : paybills) {
            // The map lookups below use a boxed Long id.
            Long id = paybill.getLong("id");
            //处理源内部的收款单原来提交给有付款单 审核连带跟着审核的时候 其他的内部的收款单的反审核处理
            if (EmptyUtil.isNoEmpty(recIdAndReleaIdMap) && recIdAndReleaIdMap.size() > 0) {
                Set<Long> otherRecBillIdSet = recIdAndReleaIdMap.get(id);
                if (EmptyUtil.isNoEmpty(otherRecBillIdSet) && otherRecBillIdSet.size() > 0) {
                    OperateOption create = OperateOption.create();
                    Map<String, String> variables = this.getOption().getVariables();
                    if (EmptyUtil.isNoEmpty(variables)) {
                        create.getVariables().putAll(variables);
                    }
                    create.setVariableValue("isreleacancel", "y");
                    OperateServiceHelper.execOperate("cancelpay", "cas_paybill", otherRecBillIdSet.toArray(), create);
                }
            }
            // From cdm the bill goes back to drafting. Otherwise it goes back to audited, the
            // status afterExecuteOperationTransaction looks for when cancelling voucher checks.
            String newStatus = fromCdm ? BillStatusEnum.DRAFTING.getValue() : BillStatusEnum.AUDIT.getValue();
            paybill.set("billstatus", newStatus);
            paybill.set("cashier", null);
            paybill.set("paydate", null);


            //需要删除关联的收款单
            Set<Long> recIds = payRecMap.get(id);
            if (EmptyUtil.isNoEmpty(recIds)) {
                delRecIds.addAll(recIds);
            }

            Set<Long> cdmPayIds = payCdmPayMap.get(id);
            if (EmptyUtil.isNoEmpty(cdmPayIds) && !fromCdm) {
                // Only cdm payable bills whose source is cas are deleted. Those with another
                // source keep the bill's draft field and entries untouched.
                QFilter[] cdmFilters = new QFilter[]{new QFilter("id", "in", cdmPayIds), new QFilter("source", "=", "cas")};
                DynamicObjectCollection draftbills = QueryServiceHelper.query("cdm_payablebill", "id", cdmFilters);
                if (EmptyUtil.isNoEmpty(draftbills)) {
                    // The draftbill field is replaced by an empty collection of the right type,
                    // and only entries pointing at the validator's cdm payable ids are removed.
                    paybill.set("draftbill", generateMultiPropValue());
                    DynamicObjectCollection draftInfoEntries = paybill.getDynamicObjectCollection("cas_draftinfo");
                    draftInfoEntries.removeIf(draftInfo -> cdmPayIds.contains(draftInfo.getDynamicObject("draftbillinfo").getLong("id")));
                    Set<Long> draftIds = draftbills.parallelStream().map(d -> d.getLong("id")).collect(Collectors.toSet());
                    delCdmPayIds.addAll(draftIds);
                }
            }
            Set<Long> cdmTransIds = payCdmTransMap.get(id);
            if (EmptyUtil.isNoEmpty(cdmTransIds) && !fromCdm) {
                // Finds trade bills sourced from cas for this bill. If any exist they are deleted.
                // If none exist, the link to cdm_drafttradebill is removed in its own transaction,
                // and the bill and its related receipt ids are flagged for draft clearing.
                DynamicObjectCollection draftTradeBillColl = QueryServiceHelper.query("cdm_drafttradebill",
                        "id,sourcebillid,source",
                        new QFilter[]{
                                new QFilter("id", "in", cdmTransIds),
                                new QFilter("source", "=", "cas"),
                                new QFilter("sourcebillid", "=", id)
                        }
                );
                if (EmptyUtil.isNoEmpty(draftTradeBillColl) && draftTradeBillColl.size() > 0) {
                    delCdmTransIds.addAll(draftTradeBillColl.stream().map(d -> d.getLong("id")).collect(Collectors.toSet()));
                } else {
                    try (TXHandle h = TX.requiresNew()) {
                        CasBotpHelper.deleteRation(DBRouteConst.TMC, "cdm_drafttradebill", new Long[]{}, paybill.getLong("id"));
                    }
                    releatedEndorsedPayBillSet.add(id);
                    clearDraftPayIdSet.add(id);
                    if (EmptyUtil.isNoEmpty(recIdAndReleaIdMap) && recIdAndReleaIdMap.size() > 0) {
                        Set<Long> releaPayIdSet = recIdAndReleaIdMap.get(id);
                        if (EmptyUtil.isNoEmpty(releaPayIdSet) && releaPayIdSet.size() > 0) {
                            releatedEndorsedPayBillSet.addAll(releaPayIdSet);
                            clearDraftPayIdSet.addAll(releaPayIdSet);
                        }
                    }

                }
            }
            DynamicObject settleType = paybill.getDynamicObject("settletype");
            boolean isDraftSettleType = BaseDataHelper.isSettleTypeDraft(settleType);
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
            boolean promDraft = BaseDataHelper.isSettleTypeProm(settleType);
            // For draft, check and prom settle types, an entry whose draft has rptype paybill and
            // no log id also flags the bill for draft clearing and write-back.
            if (isDraftSettleType || checkDraft || promDraft) {
                DynamicObjectCollection cas_draftinfos = paybill.getDynamicObjectCollection("cas_draftinfo");
                for (DynamicObject cas_draftinfo : cas_draftinfos) {
                    DynamicObject draftBill = cas_draftinfo.getDynamicObject("draftbillinfo");
                    String rptype = draftBill.getString("rptype");
                    long draftbilllogid = cas_draftinfo.getLong("draftbilllogid");
                    if ("paybill".equals(rptype) && EmptyUtil.isEmpty(draftbilllogid)) {
                        releatedEndorsedPayBillSet.add(id);
                        clearDraftPayIdSet.add(id);
                    }
                }
            }

            // Journal books are cancelled only for bills without an entrusting org.
            if (CasHelper.isEmpty(paybill.get("entrustorg"))) {
                cancelBookIds.add(id);
            }
            // Bills with a source type get a write-back task carrying clearDraftPayIdSet.
            if (EmptyUtil.isNoEmpty(paybill.getString("sourcebilltype"))) {
                upBills.add(paybill);
            }
        }

        if (delRecIds.size() > 0) {
            OperateServiceHelper.execOperate("delete", "cas_recbill", delRecIds.toArray(new Long[0]), OperateOption.create());
        }
        if (delCdmPayIds.size() > 0) {
            OperateOption delOp = OperateOption.create();
            // The flag is forwarded whenever the variable is present, even as an empty string.
            if (Objects.nonNull(invalidcdm)) {
                delOp.setVariableValue("invalidcdm", "invalidcdm");
            }
            OperateServiceHelper.execOperate("casdel", "cdm_payablebill", delCdmPayIds.toArray(new Long[0]), delOp, true);
        }
        if (delCdmTransIds.size() > 0) {
            // Draft trade bills are deleted with a plain option, with no invalidcdm flag.
            OperateServiceHelper.execOperate("casdel", "cdm_drafttradebill", delCdmTransIds.toArray(new Long[0]), OperateOption.create(), true);
        }
        //反审核 取消日记账
        if (cancelBookIds.size() > 0) {
            journalServiceAdapter.cancelBooks(cancelBookIds);
        }
        // dealFeePayBills has already stepped these fee bills back before the transaction. Here
        // they are deleted with feepaydelete set, and delete errors are appended to the operation
        // result without stopping the cancel.
        Set<Long> feeIds = Arrays.stream(paybills).filter(d -> d.getBoolean("singlestream")).map(d -> d.getLong("id")).collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(feeIds)) {
            QFilter[] feeFilter = {
                    new QFilter("sourcebillid", "in", feeIds),
                    new QFilter("sourcebilltype", "=", "cas_paybill"),
                    new QFilter("feepay", "=", true)
            };
            DynamicObjectCollection feePayBills = QueryServiceHelper.query("cas_paybill", "id", feeFilter);
            if (EmptyUtil.isNoEmpty(feePayBills)) {
                Long[] delFeeIds = feePayBills.parallelStream().map(d -> d.getLong("id")).toArray(Long[]::new);
                OperateOption operate = OperateOption.create();
                operate.setVariableValue("feepaydelete", "1");
                OperationResult result = OperateServiceHelper.execOperate("delete", "cas_paybill", delFeeIds, operate);
                if (!result.isSuccess()) {
                    List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
                    allErrorInfo.addAll(result.getAllErrorInfo());
                    operationResult.setAllErrorInfo(allErrorInfo);
                }
            }

        }
        // Saves the reset status, cashier, pay date and draft changes for the whole batch before
        // write-back tasks are queued.
        SaveServiceHelper.save(paybills);
        batchAddRealtimeTaskList(upBills);

    }

    /**
     * Builds one write-back task per bill, using the bill's own sourcebilltype as the source
     * entity. Every task shares the same clearDraftPayIdSet reference, and all tasks are queued in
     * one call.
     */
    public void batchAddRealtimeTaskList(List<DynamicObject> upBills) {
        if (EmptyUtil.isNoEmpty(upBills)) {
            List<WriteBackTaskInfo> taskInfos = new ArrayList<WriteBackTaskInfo>(upBills.size());
            for (int i = 0; i < upBills.size(); i++) {
                DynamicObject upbill = upBills.get(i);

                WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                taskInfo.setBillId(((Long) upbill.getPkValue()));
                taskInfo.setDataEntity(upbill.getDataEntityType().getName());
                taskInfo.setSourceEntity(upbill.getString("sourcebilltype"));
                Map<String, Object> param = new HashMap<>(8);
                param.put("clearDraftPayIdSet", clearDraftPayIdSet);
                taskInfo.setParam(param);
                taskInfos.add(taskInfo);
            }
            WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, WriteBackOperateEnum.CANCELPAY, PaymentDisposeConsumer.class);
        }

    }

    /**
     * Steps back the fee bills of single-stream bills by grouping them by status. The three steps
     * must run in this order, because each one moves succeeded ids into the next status group. For
     * example, a paid fee bill is cancelled into the audit group and then unaudited into the save
     * group in the same pass.
     */
    private void dealFeePayBills(DynamicObject[] paybills) {
        Set<Long> feeIds = Arrays.stream(paybills).filter(d -> d.getBoolean("singlestream")).map(d -> d.getLong("id")).collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(feeIds)) {
            return;
        }
        QFilter[] feeFilter = {
                new QFilter("sourcebillid", "in", feeIds),
                new QFilter("sourcebilltype", "=", "cas_paybill"),
                new QFilter("feepay", "=", true)
        };
        DynamicObjectCollection feePayBills = QueryServiceHelper.query("cas_paybill", "id,billstatus,sourcebillid", feeFilter);
        if (EmptyUtil.isNoEmpty(feePayBills)) {
            // Ids are grouped by billstatus. A status with no fee bills has no key, and
            // execFeePayOperate skips it.
            Map<String, Set<Object>> billStatusIdMap = feePayBills.stream().collect(Collectors.groupingBy(s -> s.getString("billstatus"), Collectors.mapping(s -> s.get("id"), Collectors.toSet())));
            List<OperateErrorInfo> allErrorInfo = new ArrayList<>(feePayBills.size());
            allErrorInfo.addAll(execFeePayOperate(billStatusIdMap, "cancelpay", BillStatusEnum.PAY.getValue(), BillStatusEnum.AUDIT.getValue()));
            allErrorInfo.addAll(execFeePayOperate(billStatusIdMap, "unaudit", BillStatusEnum.AUDIT.getValue(), BillStatusEnum.SAVE.getValue()));
            allErrorInfo.addAll(execFeePayOperate(billStatusIdMap, "unsubmit", BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.SAVE.getValue()));
            // New errors go first, followed by those already on the operation result.
            if (EmptyUtil.isNoEmpty(allErrorInfo)) {
                allErrorInfo.addAll(operationResult.getAllErrorInfo());
                operationResult.setAllErrorInfo(allErrorInfo);
            }
        }

    }

    /**
     * Runs opKey with islock set on all ids in thisStatus inside a requiresNew transaction. It
     * adds the succeeded ids to the nextStatus group, changing the shared map, so later steps pick
     * them up. The local ids hides the field of the same name.
     */
    private List<OperateErrorInfo> execFeePayOperate(Map<String, Set<Object>> billStatusIdMap, String opKey, String thisStatus, String nextStatus) {
        List<OperateErrorInfo> thisErrorInfo = new ArrayList<>(10);
        Set<Object> ids = billStatusIdMap.get(thisStatus);
        if (ids != null && !ids.isEmpty()) {
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    OperateOption operate = OperateOption.create();
                    operate.setVariableValue("islock", "true");
                    OperationResult result = OperateServiceHelper.execOperate(opKey, "cas_paybill", ids.toArray(), operate);
                    Set<Object> idSet = billStatusIdMap.computeIfAbsent(nextStatus, k -> new HashSet<>(16));
                    if (result.isSuccess()) {
                        idSet.addAll(ids);
                    } else {
                        // On partial failure, only the succeeded ids move on, and the failed
                        // result's errors are returned.
                        idSet.addAll(result.getSuccessPkIds());
                        thisErrorInfo = result.getAllErrorInfo();
                    }
                } catch (Exception e) {
                    logger.error("execFeePayOperate:", e);
                    // An exception rolls back this step's transaction and is rethrown, which ends
                    // dealFeePayBills and the operation.
                    tx.markRollback();
                    throw e;
                }
            }
        }
        return thisErrorInfo;
    }


    /**
     * Cancels the source paybills through a nested cancelpay. The nested run gets isfrombill set
     * to "y" or "n" to mirror this run, the bill-delete and invalidcdm flags when present, and app
     * set to cas.
     */
    private void batchCancelSrcPayProcess(DynamicObject[] srcPayBills) {
        if (CasHelper.isEmpty(srcPayBills)) {
            return;
        }
        boolean isfromCdm = isFromCdm();
        String isfromCdmValue = null;
        if (isfromCdm) {
            isfromCdmValue = "y";
        } else {
            isfromCdmValue = "n";
        }
        OperateOption create = OperateOption.create();
        create.setVariableValue("isfrombill", isfromCdmValue);

        Map<String, String> paramMap = this.getOption().getVariables();
        boolean isFrombilldelete = StringUtils.isNotEmpty(paramMap.get("isfrombilldelete"));
        if (isFrombilldelete) {
            create.setVariableValue("isfrombilldelete", "y");
        }
        boolean isInvalidcdm = StringUtils.isNotEmpty(paramMap.get("invalidcdm"));
        if (isInvalidcdm) {
            create.setVariableValue("invalidcdm", "invalidcdm");
        }
        create.setVariableValue("app", "cas");

        // The operation result is not read here, so a failed source cancel does not throw from
        // this call.
        OperateServiceHelper.execOperate("cancelpay", "cas_paybill", srcPayBills, create);
    }

    /**
     * Returns an empty collection whose item type matches cas_paybill's draftbill multi-value
     * property. batchCancelPayProcess assigns it to clear that field.
     */
    public static DynamicObjectCollection generateMultiPropValue() {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cas_paybill");
        DynamicCollectionProperty prop = (DynamicCollectionProperty) entityType.getProperty("draftbill");
        return new DynamicObjectCollection(prop.getDynamicCollectionItemPropertyType(), "cas_paybill");
    }
}
