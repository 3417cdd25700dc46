/*
 * Runs the pre-checks for confirming payment on pay bills. It reloads the selected bills from the
 * cas_paybill entity and batch-fetches everything the checks need. That covers the cs122 parameter
 * and system status per org, the bills with unsubmitted vouchers, and which payer bank accounts
 * are closed. Each loaded bill is then checked, and errors go to the first operation entity with
 * the same primary key. A bill whose status is neither audited nor drafting gets only the status
 * error. Otherwise it goes through the remaining checks: linkage and bank-channel payment,
 * entrustment org, org initialisation, draft and settlement-type rules, closed account, voucher
 * reversal, amount check and write-back validation.
 */
package kd.fi.cas.opplugin.overdraft;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.botp.enums.SettleMentTypeEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.business.helper.LinkagePaymentHelper;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.WriteBackValidateHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.helper.VoucherBookHelper;
import kd.fi.cas.util.CheckUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description:付款单确认付款校验器 
 */
public class PaymentPayPreValidator extends AbstractValidator {

    /**
     * With channel bei, a settlement type in this set skips the request to submit a
     * bank-enterprise payment.
     */
    private static final Set<String> SETTLEMENT_TYPES = Stream.of(
            SettleMentTypeEnum.PROMISSORY.getValue(),
            SettleMentTypeEnum.CHECK.getValue(),
            SettleMentTypeEnum.DRAFT.getValue(),
            SettleMentTypeEnum.BUSINESS.getValue(),
            SettleMentTypeEnum.BANK.getValue())
            .collect(Collectors.toSet());

    /**
     * 重写AbstractValidator的校验方法
     */
    @Override
    public void validate() {
        // Primary keys of the non-null entities; used both to reload the bills and for the voucher
        // check.
        List<Object> payBillIds = Arrays.stream(this.dataEntities)
                .filter(Objects::nonNull)
                .map(o -> o.getDataEntity().getPkValue())
                .collect(Collectors.toList());

        // The checks below read these stored copies of the bills, not the operation's in-memory
        // entities.
        DynamicObject[] payBills = BusinessDataServiceHelper
                .load(payBillIds.toArray(new Object[0]), MetadataServiceHelper.getDataEntityType("cas_paybill"));

        // Grouped by primary key so each reloaded bill can be mapped back to the entity that
        // receives its messages.
        Map<Object, List<ExtendedDataEntity>> relationMapping = Arrays.stream(this.dataEntities)
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(o -> o.getDataEntity().getPkValue()));

        // Bills without an org are skipped; the set removes duplicate org ids before the batch
        // lookups.
        Set<Long> orgIdList = Arrays.stream(payBills)
                .filter(c -> c.getDynamicObject("org") != null)
                .map(c -> (c.getDynamicObject("org").getLong("id")))
                .collect(Collectors.toSet());
        // cs122 values keyed by org id as a string; each bill reads its own as isDraftFlag.
        Map<String, Object> isDraftFlagMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIdList),
                "cs122");
        //获取所有的系统状态表
        Map<String, DynamicObject> orgInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(orgIdList);
        // 批量获取付款单存在凭证未提交的数据
        Set<Long> notSubmitVoucherIds = VoucherBookHelper.batchCheckVoucherNotSubmit(payBillIds, "cas_paybill");
        // 批量获取付款户所属银行账户是否关闭的信息
        Set<Long> accBankIds = Arrays.stream(payBills).parallel().filter(d -> EmptyUtil.isNoEmpty(d.getDynamicObject("payeracctbank")) && EmptyUtil.isNoEmpty(Long.valueOf(d.getDynamicObject("payeracctbank").getLong("id"))))
                .map(d -> d.getDynamicObject("payeracctbank").getLong("id"))
                .collect(Collectors.toSet());
        // Closed flags keyed by payer bank account id; bills without such an account were left out
        // of the query.
        Map<Long, Boolean> closedMap = AccountBankHelper.isBatchClosed(accBankIds);
        // All batch lookups are done once above; this loop only reads their results.
        for (DynamicObject payBill : payBills) {
            this.validate(payBill, relationMapping, orgInitMap, isDraftFlagMap, closedMap, notSubmitVoucherIds);
        }
    }

    /**
     * 校验数据是否正确
     *
     * @param payBill 付款单
     * @param relationMapping 单据主键与校验数据的映射
     * @param orgInitMap 组织的系统状态
     * @param isDraftFlagMap 组织的系统参数 cs122
     * @param closedMap 银行账户是否已销户
     * @param notSubmitVoucherIds 凭证未提交的付款单内码
     */
    private void validate(DynamicObject payBill,
                          Map<Object, List<ExtendedDataEntity>> relationMapping,
                          Map<String, DynamicObject> orgInitMap,
                          Map<String, Object> isDraftFlagMap,
                          Map<Long, Boolean> closedMap,
                          Set<Long> notSubmitVoucherIds) throws KDException {

        // If several entities share a key, the first one receives every message for this bill.
        ExtendedDataEntity dataEntity = relationMapping.get(payBill.getPkValue()).get(0);

        Map<String, String> param = this.getOption().getVariables();

        String billStatus = payBill.getString("billstatus");

        // 单据结算方式
        String settlementtype = EmptyUtil.isEmpty(payBill.getDynamicObject("settletype")) ? ""
                : payBill.getDynamicObject("settletype").getString("settlementtype");
        // 单据状态校验
        if (!billStatus.equals(BillStatusEnum.AUDIT.getValue()) && !billStatus.equals(BillStatusEnum.DRAFTING.getValue())) {
            // Only this message is added; none of the other checks run for such a bill.
            this.addErrorMessage(dataEntity, new PaymentErrorCode().STATUS_CANNOT_PAY().getMessage());
        } else {
            //联动支付，类型为内部账户，需提交内部结算
            boolean isLinkagePayment = LinkagePaymentHelper.isLinkagePayment(payBill);
            DynamicObject innerAccount = payBill.getDynamicObject("inneraccount");
            // A linkage payment with an inner account must go through internal settlement.
            if (isLinkagePayment && innerAccount != null) {
                String message = ResManager.loadKDString("与结算中心相关的联动支付，请提交内部结算。", "PaymentPayPreValidator_6", "fi-cas-opplugin", new Object[0]);
                this.addErrorMessage(dataEntity, message);
            } else if ("bei".equals(payBill.getString("paymentchannel")) &&
                    !SETTLEMENT_TYPES.contains(settlementtype) &&
                    PaymentBillPluginHelper.paymentIdentify(payBill)) {
                // Reached only when the linkage case did not apply, the channel is bei, the
                // settlement type is outside SETTLEMENT_TYPES and paymentIdentify returns true.
                String msg = ResManager.loadKDString("支付渠道为银企互联。请提交银企付款。", "PaymentPayPreValidator_1", "fi-cas-opplugin", new Object[0]);
                this.addErrorMessage(dataEntity, msg);
            }

            if (!CasHelper.isEmpty(payBill.get("entrustorg"))) {
                // Any value in entrustorg blocks payment here.
                this.addErrorMessage(dataEntity, new PaymentErrorCode().WT_NOT_PAY().getMessage());
            }
            // 校验当前组织下是否已经建账
            DynamicObject org = payBill.getDynamicObject("org");
            // The status map is keyed by org id as a string; with no org, orgInit stays null and
            // the not-initialised message is built from a null org.
            DynamicObject orgInit = org == null ? null : orgInitMap.get(org.getString("id"));
            if (org == null || !SystemStatusCtrolHelper.isInitEnable(orgInit)) {
                this.addErrorMessage(dataEntity, SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(org, "name")));
            }
            boolean isPushArAp = false;
            // 单笔付款的时候，校验草稿标识是否开启
            boolean isDraftFlag = false;
            if (org != null) {
                // Without an org, isDraftFlag stays false.
                isDraftFlag = SystemParameterHelper.getBoolean(isDraftFlagMap.get(org.getPkValue().toString()));
            }
            DynamicObjectCollection draftbills = payBill.getDynamicObjectCollection("draftbill");
            // True only when draft bills are attached and at least one of them is not a pay-type
            // draft.
            boolean isAllowCheck = !EmptyUtil.isEmpty(draftbills) && !this.isAllPayDrafBill(draftbills);
            // Draft rules run only when the option variables are empty or lack draftbillno.
            if (EmptyUtil.isEmpty(param) || !param.containsKey("draftbillno")) {
                // With the flag on, a bill that needs a selected draft but has no draftids
                // variable is treated as a batch confirmation and rejected.
                if (isDraftFlag && PaymentBillPluginHelper.needSelectedDraft(payBill) && param != null && param.get("draftids") == null) {
                    String msg = ResManager.loadKDString("结算方式类别为汇票或支票或本票的付款单不支持批量确认付款，请选择单笔数据进行确认付款。",
                            "PaymentPayPreValidator_2", "fi-cas-opplugin", new Object[0]);
                    this.addErrorMessage(dataEntity, msg);
                } else if (!isDraftFlag || isAllowCheck) {
                    String key = DraftHelper.getKey(payBill.get("settletype"));
                    String msg = this.getWarnMesg(payBill, key, "cas_paybill");
                    if (!CasHelper.isEmpty(key) && !CasHelper.isEmpty(msg)) {
                        this.addErrorMessage(dataEntity, msg);
                    }
                }
            }
            //付款户是否销户校验
            DynamicObject accountBank = payBill.getDynamicObject("payeracctbank");
            // Closure is looked up by the payer account id; the account number is put into the
            // message.
            if (null != accountBank && closedMap.get(accountBank.getLong("id"))) {
                this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("账户%s已销户，无法进行业务处理。", "PaymentPayPreValidator_3", "fi-cas-opplugin", new Object[0]), accountBank.getString("number")));
            }
            //校验冲销是否未生成凭证
            if (notSubmitVoucherIds.contains(payBill.getLong("id"))) {
                // The bill id appears in the batch of bills whose vouchers are not yet submitted.
                this.addErrorMessage(dataEntity, ResManager.loadKDString("凭证冲销未完成，无法确认付款。", "PaymentPayPreValidator_4", "fi-cas-opplugin", new Object[0]));
            }

            // Compares actpayamt with e_actamt through CheckUtils; this method uses no result from
            // the call.
            CheckUtils.checkAmtEqualEAmt(payBill, "actpayamt", "e_actamt");

            // 进行回写校验
            WriteBackValidateHelper.writeBackValidate(payBill, WriteBackOperateEnum.PAYVALIDATE, PaymentDisposeConsumer.class);
        }
    }

    @Override
    public void initializeConfiguration() {
        // Calls the base setup first, then sets the operation name used in this validator's
        // messages.
        super.initializeConfiguration();
        this.setOperationName(ResManager.loadKDString("确认付款", "PaymentPayPreValidator_5", "fi-cas-opplugin", new Object[0]));
    }

    /**
     * 获取草稿标识提示信息
     *
     * @param obj 付款单
     * @param key 结算方式对应的参数键
     * @param entity 实体标识
     * @return 提示信息，无需提示时为空串
     */
    private String getWarnMesg(DynamicObject obj, String key, String entity) {
        // An empty key means no draft-type switch applies, so there is no message.
        if (CasHelper.isEmpty(key)) {
            return "";
        }
        // Relies on the bill having an org, whose primary key is cast to Long.
        long orgId = (Long) obj.getDynamicObject("org").getPkValue();
        List<String> typeList = new ArrayList<>(3);
        boolean isOpen = SystemParameterHelper.getCdmParameterBoolean(orgId, key);
        // 开关打开才走下列判断
        if (!isOpen) {
            // The key's own switch is off for this org, so no message.
            return "";
        }
        // No message for a negative actpayamt or when every draft is a pay-type draft; for
        // example, actpayamt -100 gives ZERO.compareTo(-100) = 1 > 0.
        if ("cas_paybill".equals(entity) && (BigDecimal.ZERO.compareTo(obj.getBigDecimal("actpayamt")) > 0 || this.isAllPayDrafBill(obj.getDynamicObjectCollection("draftbill")))) {
            return "";
        }
        // These three switches decide which category names are listed in the message.
        boolean isDraft = SystemParameterHelper.getCdmParameterBoolean(orgId,
                "isdraft");
        boolean isCheck = SystemParameterHelper.getCdmParameterBoolean(orgId,
                "ischeck");

        boolean ispromissorynote = SystemParameterHelper.getCdmParameterBoolean(orgId,
                "ispromissorynote");
        if (isDraft) {
            typeList.add(ResManager.loadKDString("汇票", "PaymentPayPreValidator_7", "fi-cas-opplugin", new Object[0]));
        }
        if (isCheck) {
            typeList.add(ResManager.loadKDString("支票", "PaymentPayPreValidator_8", "fi-cas-opplugin", new Object[0]));
        }
        if (ispromissorynote) {
            typeList.add(ResManager.loadKDString("本票", "PaymentPayPreValidator_9", "fi-cas-opplugin", new Object[0]));
        }
        // Names are joined with ", "; if no switch is on, %s receives an empty string.
        return String.format(ResManager.loadKDString("结算方式类别为%s的付款单不支持确认付款。", "PaymentPayPreValidator_10", "fi-cas-opplugin", new Object[0]),
                String.join(", ", typeList));
    }

    /**
     * 判断所选择的汇票是否全为付款汇票
     *
     * @param draftBills 所选汇票
     * @return 非空且全为付款汇票时为 true
     */
    private boolean isAllPayDrafBill(DynamicObjectCollection draftBills) {
        // Null or empty gives false, so callers never treat a bill without drafts as all pay-type.
        if (draftBills == null || draftBills.isEmpty()) {
            return false;
        }
        for (DynamicObject draftBill : draftBills) {
            // The first draft whose fbasedataid rptype is not paybill ends the loop with false.
            if (!"paybill".equals(((DynamicObject) draftBill.get("fbasedataid")).getString("rptype"))) {
                return false;
            }
        }
        return true;
    }
}
