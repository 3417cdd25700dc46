/*
 * Checks receipt bills before a cancel-receipt operation and attaches an error message to each
 * bill that must not be cancelled. validate first runs batch lookups over all bills:
 * distributed-transaction locks, vouchered settle records, current database fields, status,
 * journal-book checks, downstream bills and org parameters. It then walks each bill through a
 * series of rule checks, and settleValidate and validataVoucher add further per-bill checks.
 * Voucher ids gathered along the way are stored in the operation option under PARA_VOUCHERIDS. A
 * final downstream-bill check throws an exception instead of adding a message, which stops the
 * whole validation.
 */
package kd.fi.cas.validator;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.cas.arap.ArApSettleRecordCheck;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.helper.BillStatusHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.VoucherBookHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * Validator for the cancel-receipt operation on cas_recbill; the journal adapter must be supplied
 * by the caller.
 */
public class RecBillCancelRecValidator extends AbstractValidator {

    /**
     * 冲销凭证id在操作参数中的键
     */
    public static final String PARA_VOUCHERIDS = "voucherIds:";

    private static final Log logger = LogFactory.getLog(RecBillCancelRecValidator.class);

    /**
     * Only downstream bills of these types can block cancellation in validateBillReverseOp; other
     * downstream types are ignored.
     */
    private static final Set<String> TARGET_STRINGS = Sets.newHashSet("cas_recbill", "cas_paybill", "ap_finapbill");

    private static final String TARGET_FIELDS = "id,billstatus,billno,org.name";
    /**
     * The cdm variant also reads source, because a receivable draft bill blocks cancellation only
     * when its source is cas.
     */
    private static final String CDM_TARGET_FIELDS = "id,billstatus,billno,org.name,source";

    /**
     * Used once per validate call to run the cancel-book checks for all bills together.
     */
    private JournalServiceAdapter journalServiceAdapter;

    public RecBillCancelRecValidator(JournalServiceAdapter journalServiceAdapter) {
        this.journalServiceAdapter = journalServiceAdapter;
    }

    @Override
    public void validate() {
        List<Long> recBillPks = new LinkedList<>();
        Map<String, String> param = getOption().getVariables();
        List<String> ids = Arrays.stream(dataEntities).map(o -> o.getDataEntity().getString("id"))
                .collect(Collectors.toList());
        // Bills whose ids are still held by a distributed transaction are refused, unless the
        // option isLock is "true".
        List<String> lockedIds = TxCheckUtil.getLocked(ids);
        String isLock = "false";
        if (this.getOption().containsVariable("isLock")) {
            isLock = this.getOption().getVariableValue("isLock");
        }

        for (ExtendedDataEntity data : dataEntities) {
            // The lock error does not stop the loop; the bill still goes through every later check
            // and may collect more messages.
            if (!"true".equals(isLock) && lockedIds.contains(data.getDataEntity().getString("id"))) {
                String error = ResManager.loadKDString("还在分布式事务中，不能操作。",
                        "PaymentCancelPayValidator_5", "fi-cas-opplugin", new Object[0]);
                this.addMessage(data, error, ErrorLevel.Error);
            }
            // These keys feed the settle-record queries below, so each bill's primary key is
            // expected to be a Long.
            recBillPks.add((Long) data.getBillPkId());
            DynamicObject accountbank = data.getDataEntity().getDynamicObject("accountbank");
            if (CasHelper.isNotEmpty(accountbank)) {
                String acctstatus = accountbank.getString("acctstatus");
                if ("closed".equals(acctstatus)) {
                    addErrorMessage(data, ResManager.loadKDString("收款账户状态是已销户状态不允许操作取消收款。", "RecBillCancelRecValidator_5", "fi-cas-opplugin", new Object[0]));
                }
            }
        }

        Set<Long> recPksWithSettleRecordsVouchered = new HashSet<>();
        // Limits both settle-record lookups to records already vouchered; a bill found as main
        // bill or as write-off counterpart is refused at the settle check later.
        QFilter otherFilter = new QFilter("isvoucher", "=", "1");
        // 主表，已生成凭证
        List<Long> mainBillIds = ArApSettleRecordCheck.getBillIdsByMain("ar_settlerecord", "cas_recbill",
                recBillPks.toArray(), otherFilter);
        // 核销表，已生成凭证
        List<Long> asstBillIds = ArApSettleRecordCheck.getBillIdsByAsst("ar_settlerecord", "cas_recbill",
                recBillPks.toArray(), otherFilter);

        recPksWithSettleRecordsVouchered.addAll(mainBillIds);
        recPksWithSettleRecordsVouchered.addAll(asstBillIds);

        // Collectors.toMap throws on a repeated id, so each bill is expected to appear only once
        // among the entities.
        Map<Long,DynamicObject> recIdMap = Arrays.stream(dataEntities).collect(Collectors.toMap(o->o.getDataEntity().getLong("id"),ExtendedDataEntity::getDataEntity));
        Set<Long> recIdSet = recIdMap.keySet();

        // Reads refund and red-reversal flags fresh from the database instead of the loaded
        // entity; a bill missing from the result gets no info and skips the checks inside the info
        // block.
        DynamicObjectCollection infoDts = QueryServiceHelper.query("cas_recbill","id,isrefund,hotaccount,org,confirmlogo,sourcebilltype,sourcebillid",new QFilter[]{new QFilter("id", "in", recIdSet)});
        Map<Long, DynamicObject> infoMap = infoDts.stream().collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));
        // Returns the ids of bills currently in the paid status; any bill not in this set is
        // refused.
        Set<Object> rightStatusBatch = BillStatusHelper.getRightStatusBatch("cas_recbill", recIdSet, BillStatusEnum.PAY);
        Map<Long, Exception> errorResult = new HashMap<>();
        // Fills errorResult with one exception per failing bill id; these are reported later only
        // for bills that have database info.
        this.journalServiceAdapter.validateCancelBooks(recIdMap, errorResult, new HashMap<>(), true);


        ArrayList<Long> voucherList = new ArrayList<>();
        Long[] recBillIds = recIdSet.toArray(new Long[0]);
        // Bills with a downstream cdm receivable bill are refused early and skip all remaining
        // checks.
        Set<Long> hasNextCdmRecBillIdSet = CasBotpHelper.getDestCdmRecBillSet(recBillIds);

        Set<Long> recOrgIdSet = Arrays.stream(dataEntities).map(o -> o.getDataEntity().getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
        // Org system parameters keyed by org id as a string; validataVoucher reads cs114 from
        // here.
        Map<String,Map<String,Object>> systemParamsMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(recOrgIdSet));

        // The draft-status parameter is fetched only for orgs that have at least one bill with
        // linked drafts; otherwise an empty map is used.
        Set<Long> draftbillOrgIds = Arrays.stream(dataEntities).filter(data->!data.getDataEntity().getDynamicObjectCollection("draftbill").isEmpty())
                .map(data -> data.getDataEntity().getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
        Map<String, String> noticeclaimallowstatusMap =  draftbillOrgIds.isEmpty() ? new HashMap<>(2) : SystemParameterHelper.getBatchParameterString("0=GV6L3QZ3D+", new ArrayList<>(draftbillOrgIds), "noticeclaimallowstatus");

        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject recBill = data.getDataEntity();

            // 只有已收款状态的单据允许取消收款。
            if (!rightStatusBatch.contains(recBill.getPkValue())) {
                addErrorMessage(data, ResManager.loadKDString("只有已收款状态的单据允许取消收款。", "ReceivErrorCode_1", "fi-cas-business", new Object[0]));
            }
            //收款单使用时不能取消收款
            boolean isUsed = recBill.getBoolean("isused");
            if(isUsed){
                addErrorMessage(data, ResManager.loadKDString("收款单已被使用，不能取消收款。", "ReceivErrorCode_1_1", "fi-cas-business", new Object[0]));
            }

            long recBillId = recBill.getLong("id");
            // 查询是否存在下游单据（存在下游cdm_receivablebill单据不支持取消收款）
            if (hasNextCdmRecBillIdSet.contains(recBillId)) {
                addErrorMessage(data, ResManager.loadKDString("收款单据存在关联单据不能取消收款。", "ReceivErrorCode_1_2", "fi-cas-business", new Object[0]));
                // Skipping here also means no voucher ids are collected for this bill.
                continue;
            }

            // A caller can allow cancelling bills created from transfer-down or transfer-up bills
            // by setting option byfca to "true".
            if ((!"true".equals(param.get("byfca")) && "fca_transdownbill".equals(recBill.getString("sourcebilltype")))) {
                addErrorMessage(data,
                        ResManager.loadKDString("下拨单生成的收款单不可取消收款。", "RecBillCancelRecImpl_0", "fi-cas-business", new Object[0]));
            }

            if ((!"true".equals(param.get("byfca")) && "fca_transupbill".equals(recBill.getString("sourcebilltype")))) {
                addErrorMessage(data,
                        ResManager.loadKDString("上划单生成的收款单不可取消收款。", "RecBillCancelRecImpl_5", "fi-cas-business", new Object[0]));
            }

            // 关联的票据须在允许收款关联的票据状态范围内
            DynamicObjectCollection draftbillColl = recBill.getDynamicObjectCollection("draftbill");
            if (draftbillColl.size() > 0) {
                // Each draft row points to its draft through fbasedataid.
                List<Long> draftBillIds = draftbillColl.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toList());

                QFilter tQFilter = new QFilter("id", "in", draftBillIds);
                QFilter casSource = new QFilter("source","=","cas");
                // Builds: id in the drafts AND (source is cas OR (source is not cas AND audited
                // AND draft status allowed AND transaction status success)).
                QFilter orCasSource = new QFilter("source", "!=", "cas");
                orCasSource.and("billstatus","=", BillStatusEnum.AUDIT.getValue()); //已审核
                String orgId = recBill.getDynamicObject("org").getString("id");
                String noticeClaimAllowStatus = noticeclaimallowstatusMap.get(orgId);
                // The org parameter is a comma-separated status list; empty tokens are dropped, so
                // "a,,b" gives [a, b].
                List<String> allowStatusList = Arrays.asList(noticeClaimAllowStatus.split(","));
                List<String> draftBillStatusList = new ArrayList<>();
                for(String allowStatus: allowStatusList){
                    if (!EmptyUtil.isEmpty(allowStatus)) {
                        draftBillStatusList.add(allowStatus);
                    }
                }
                orCasSource.and("draftbillstatus","in",draftBillStatusList);
                orCasSource.and("draftbilltranstatus","=","success"); // 成功
                tQFilter.and(casSource.or(orCasSource));

                DynamicObjectCollection draftDataArr = QueryServiceHelper.query("cdm_payandrecdraft_f7", "id", new QFilter[]{tQFilter});
                // A draft failing the filter is not returned, so fewer rows than ids means a
                // violation; for example 3 linked drafts with 2 matching rows gives an error.
                if(draftDataArr == null || draftBillIds.size() != draftDataArr.size()){
                    addErrorMessage(data, String.format(ResManager.loadKDString("%s不支持取消收款，因为它不在允许收款关联的票据状态范围内。",
                            "RecBillCancelRecImpl_6", "fi-cas-business", new Object[0]), String.join(recBill.getString("billno"), "【", "】")));
                }
            }
            // 是否由付款单关联生成
            Set<Long> srcBill =CasBotpHelper.getSrcBillByDestBill(recBill.getLong("id"), recBill.getDataEntityType().getName(), "cas_paybill");
            // Refused when the bill has no source bill type yet the link tracker shows a payment
            // bill as its source.
            if(CasHelper.isEmpty(recBill.getString("sourcebilltype")) && !CasHelper.isEmpty(srcBill)){
                addErrorMessage(data, ResManager.loadKDString("收款单已关联付款单不允许取消收款。",
                        "RecBillCancelRecImpl_1", "fi-cas-business", new Object[0]));
            }
            // 是否存在下游还款单(即判断收款单是否存在下推还款单)
            Set<Long> erTagetBills = CasBotpHelper.getDestBillBySrcBill(recBill.getDataEntityType().getName(), Long.valueOf(recBill.getLong("id")), "er_repaymentbill");
            if(!CasHelper.isEmpty(erTagetBills)){
                addErrorMessage(data,
                        ResManager.loadKDString("收款单已关联费用报销还款单，不允许取消收款。",
                                "RecBillCancelRecValidator_7", "fi-cas-opplugin", new Object[0]));
            }
            // Adds its own message when the payables service rejects unsettling this bill.
            settleValidate(data);

            // A true result produces the voucher error; the same call also appends this bill's
            // vouchers to voucherList.
            boolean validateVoucher = this.validataVoucher(recBill, voucherList, systemParamsMap);
            if (validateVoucher) {
                addErrorMessage(data, ResManager.loadKDString("取消收款失败，因为取消收款时冲销凭证失败：凭证不是已过账状态。",
                        "RecBillCancelRecImpl_4", "fi-cas-business", new Object[0]));
            }

            // 对应的结算记录是否已生成凭证
            Long billPkId = (Long) data.getBillPkId();
            if (recPksWithSettleRecordsVouchered.contains(billPkId)) {
                addErrorMessage(data, ResManager.loadKDString("收款单对应的结算记录已生成凭证，无法取消收款。",
                        "RecBillCancelRecValidator_1", "fi-cas-opplugin", new Object[0]));
            }
            //是否已退票/是否红冲
            DynamicObject info = infoMap.get(billPkId);
            // The refund, red-reversal, sales-match and journal-book checks apply only when the
            // database query found the bill.
            if (!CasHelper.isEmpty(info)) {
				boolean isrefund = info.getBoolean("isrefund");
				if (isrefund) {
					addErrorMessage(data,
							ResManager.loadKDString("收款单已确认退票，不可取消收款。", "RecBillCancelRecValidator_0",
									"fi-cas-opplugin", new Object[0]));
				}
				// Both the red-reversed bill and the reversing bill are refused.
				if(HotAccountEnum.HOTEDBILL.getValue().equals(info.getString("hotaccount")) || HotAccountEnum.HOTBILL.getValue().equals(info.getString("hotaccount"))) {
					addErrorMessage(data,
                            ResManager.loadKDString("收款单已发生红冲业务，不允许取消收款。", "RecBillCancelRecValidator_6",
                                    "fi-cas-opplugin", new Object[0]));
				}
                DynamicObjectCollection recEntryCol = data.getDataEntity().getDynamicObjectCollection("entry");
                // A single entry matched to a sales order or contract is enough to refuse the
                // whole bill.
                boolean matchBoolean = recEntryCol.stream().anyMatch(recEntry -> recEntry.getBoolean("e_matchselltag"));
                if(matchBoolean){
                    addErrorMessage(data,
                            ResManager.loadKDString("本笔收款已完成与销售订单/销售合同的匹配，不允许取消收款，如需继续操作，请先前往“销售管理”/“合同管理”取消匹配。", "RecBillCancelRecValidator_3",
                                    "fi-cas-opplugin", new Object[0]));
                }
                // Surfaces the exception that validateCancelBooks recorded for this bill.
                Exception exception = errorResult.get(billPkId);
                if(null != exception){
                    addErrorMessage(data, exception.getMessage());
                }
            }
        }
        // Stores the vouchers of every bill that reached the voucher check as JSON, including
        // bills that failed other checks.
        this.getOption().setVariableValue(PARA_VOUCHERIDS, SerializationUtils.toJsonString(voucherList));

        // Runs after all per-bill checks; a blocking downstream bill throws, so messages already
        // added are not returned as a normal result.
        validateBillReverseOp(recIdSet,recIdMap);


    }

    /**
     * Older overload taking untyped ids; each id is cast to Long, so any other type throws
     * ClassCastException.
     */
    @Deprecated
    public void billReverseOpValidate(Set<Object> recIdSet,Map<Long,DynamicObject> recIdMap){
        validateBillReverseOp(recIdSet.stream().map(o -> (Long) o).collect(Collectors.toSet()),recIdMap);
    }

    public void validateBillReverseOp(Set<Long> recIdSet,Map<Long,DynamicObject> recIdMap){
        // Maps each downstream entity name to the ids of bills generated from these receipt bills.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("cas_recbill", recIdSet.toArray(new Long[0]));
        if (CasHelper.isNotEmpty(targetBills)) {
            for (Map.Entry<String, HashSet<Long>> entry : targetBills.entrySet()) {
                String targetKey = entry.getKey();
                boolean isCdmRecBill = "cdm_receivablebill".equals(targetKey);
                String selectFields = isCdmRecBill ? CDM_TARGET_FIELDS : TARGET_FIELDS;

                HashSet<Long> sourcePks = entry.getValue();
                // Downstream types outside TARGET_STRINGS are passed over without querying.
                if (!TARGET_STRINGS.contains(targetKey)) {
                    continue;
                }
                DynamicObjectCollection destBills = QueryServiceHelper.query(targetKey, selectFields,
                        new QFilter("id", "in", sourcePks.toArray()).toArray());
                for (DynamicObject destBill : destBills) {
                    //收票单来源为cas且不是暂存状态，或其他下游单据不是暂存状态时，不允许取消收款
                    boolean temp = false;
                    // A cdm receivable bill blocks only when it is not in status A and its source
                    // is cas; any other listed type blocks whenever it is not in status A.
                    if(isCdmRecBill){
                        if( !"A".equals(destBill.getString("billstatus")) && "cas".equals(destBill.getString("source"))){
                            temp = true;
                        }
                    } else if(!"A".equals(destBill.getString("billstatus")) ){
                        temp = true;
                    }
                    if(temp){
                        // Traces back to the receipt bills behind the blocking bill; when several
                        // are found, the message names the last one looked up in recIdMap.
                        Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(targetKey, new Long[]{destBill.getLong("id")});
                        HashSet<Long> recId = sourceBills.get("cas_recbill");
                        String infoBillName = "";
                        String infoBillNumber = "";
                        for (Long aLong : recId) {
                            DynamicObject infoBill = recIdMap.get(aLong);
                            infoBillName = infoBill.getDataEntityType().getDisplayName().getLocaleValue();
                            infoBillNumber = infoBill.getString("billno");
                        }

                        String billno = destBill.getString("billno");
                        // Throws on the first blocking downstream bill found, so remaining bills
                        // and types are not checked.
                        throw new KDBizException(
                                ResManager.loadKDString(String.format(
                                        ResManager.loadKDString("%1$s%2$s生成了%3$s公司的%4$s%5$s，目前不是暂存状态，不能删除，请先反向操作%6$s%7$s。",
                                                "ValidateReclateOperation_1", "fi-cas-business", new Object[] {}), infoBillNumber,
                                        infoBillName, destBill.getString("org.name"),
                                        billno,
                                        destBill.getDataEntityType().getDisplayName(), billno,
                                        destBill.getDataEntityType().getDisplayName()),
                                        "ValidateReclateOperation_0", "fi-cas-business", new Object[0]));
                    }
                }

            }
        }
    }

    /**
     * Asks the payables service to pre-check unsettling, but only when the bill has settle records
     * as main bill or as write-off counterpart, whether vouchered or not.
     */
    private void settleValidate(ExtendedDataEntity dataEntity) {
        DynamicObject recBill = dataEntity.getDataEntity();
        // 主表
        boolean existsMain = ArApSettleRecordCheck.isExistsSettlesByMain("ar_settlerecord", "cas_recbill",
                new Object[]{recBill.getPkValue()}, null);
        // 核销表
        boolean existsAsst = ArApSettleRecordCheck.isExistsSettlesByAsst("ar_settlerecord", "cas_recbill",
                new Object[]{recBill.getPkValue()}, null);
        // 数据上是否有结算记录
        if (!existsMain && !existsAsst) {
            return;
        }
        // 返回 OperationResult，包含校验错误信息
        Object result = DispatchServiceHelper.invokeBizService("fi", "ap", "AutoUnSettleValidate", "unSettleValidate",
                new Object[] { recBill });
        // A null result or one that is not an OperationResult adds no message.
        if (result == null) {
            return;
        }
        // Default message, kept when the service result has no validation errors or reading them
        // fails.
        String messages = ResManager.loadKDString("上游单据反写校验异常。", "WriteBackTaskHelper_0", "fi-cas-business",
                new Object[0]);
        OperationResult operationResult = null;
        try {
            if (result instanceof OperationResult) {
                operationResult = (OperationResult) result;
            }
            if (operationResult == null) {
                return;
            }
            ValidateResultCollection validateResults = operationResult.getValidateResult();
            // Prefers the first error detail of the first validation error, falling back to that
            // error's own message.
            List<ValidateResult> validateErrors = validateResults.getValidateErrors("");
            if (!(operationResult.isSuccess()) && validateErrors.size() > 0) {
                List<OperateErrorInfo> allErrorInfo = validateErrors.get(0).getAllErrorInfo();
                messages = validateErrors.get(0).getMessage();
                if (allErrorInfo != null && allErrorInfo.size() > 0) {
                    messages = allErrorInfo.get(0).getMessage();
                }
            }
        } catch (Exception e) {
            // A failure while reading the result is only logged; the unsuccessful result still
            // produces an error with the default message.
            logger.error("WriteBackResultDeal", e);
        }
        if (operationResult == null || operationResult.isSuccess()) {
            return;
        }
        addErrorMessage(dataEntity, messages);
    }

    /**
     * Returns the result of checkVoucherIsPost for the bill's vouchers; only when org parameter
     * cs114 is "1" and vouchers exist, otherwise false.
     */
    private boolean validataVoucher(DynamicObject recBill, List<Long> voucherList , Map<String,Map<String,Object>> systemParamsMap) {
        String orgId = recBill.getDynamicObject("org").getString("id");
        // Assumes the parameter map has an entry for the bill's org, keyed by its id string.
        String CS114 = (String) systemParamsMap.get(orgId).get("cs114");
        boolean isStatus = Boolean.FALSE;

        if("1".equals(CS114)){
            // Voucher ids are appended to the shared list before the check, so they are kept
            // whatever the check returns.
            Set<Long> vouchers = DapVoucherUtil.getBuildVch(Collections.singleton(recBill.getPkValue()), "cas_recbill");
            if (vouchers != null && vouchers.size() != 0) {
                voucherList.addAll(vouchers);
                isStatus = VoucherBookHelper.checkVoucherIsPost(vouchers);
            }
        }

        return isStatus;
    }
}
