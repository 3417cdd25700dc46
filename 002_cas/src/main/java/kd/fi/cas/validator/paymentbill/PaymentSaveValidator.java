/*
 * Checks payment bills on save against their stored data, their own fields and operation
 * variables. Two batch queries run before the loop. One reads the stored actual paid amount of
 * every bill id. The other finds which bank accounts chosen under a virtual settlement type pass
 * the visible virtual account filter. Each entity then goes through independent checks that add
 * errors without stopping one another: counter payee, supplementary-contract amount, payee match
 * info, cash versus bank account, cash fee rules and virtual accounts. validMatchInfo may also set
 * match information on the bill through ValidAndSetMatchInfoHelper.
 */
package kd.fi.cas.validator.paymentbill;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.business.opservice.helper.ValidAndSetMatchInfoHelper;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.IntelRecPayHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款单保存校验器
 *
 */
public class PaymentSaveValidator extends AbstractValidator {

    /**
     * Source bill types for which a newly created bill has its payee match info validated in
     * validMatchInfo.
     */
    private static final Set<String> SRCBILL_TYPES = Sets.newHashSet("bei_transdetail_cas", "bei_transdetail", "bei_intelpay");

    @Override
    public void validate() {
        // 查询出纳付款单的为更新前的数据
        Long[] pkIds = Arrays.stream(this.dataEntities).parallel().map(d -> d.getDataEntity().getLong("id")).toArray(Long[]::new);
        // Reads the amounts as stored before this save. A bill not yet in the database has no row
        // here, so its map lookup later returns null.
        DynamicObjectCollection actPayAmts = QueryServiceHelper.query("cas_paybill", "id,actpayamt", new QFilter[]{new QFilter("id", "in", pkIds)});
        Map<Long, BigDecimal> actPayAmtMap =
                actPayAmts.parallelStream().collect(Collectors.toMap(d -> d.getLong("id"), d -> d.getBigDecimal("actpayamt")));

        // Filled only with account ids that the virtual account filter accepts. It stays empty
        // when no bill pairs a virtual settlement type with a bank account.
        Set<Long> virtualIds = new HashSet<>(this.dataEntities.length);
        // 获取虚拟结算方式下的银行账户id数组
        Long[] virBankIds = Arrays.stream(this.dataEntities)
                .filter(d -> BaseDataHelper.isSettleTypeVirtual(d.getDataEntity().getDynamicObject("settletype"))
                        && d.getDataEntity().getDynamicObject("payeracctbank") != null).map(d -> d.getDataEntity().getDynamicObject("payeracctbank").getLong("id")).toArray(Long[]::new);
        if (EmptyUtil.isNoEmpty(virBankIds)) {
            // Combining the id list with the virtual account filter keeps only those selected
            // accounts that count as virtual.
            QFilter[] qFilters = {new QFilter("id", "in", virBankIds), VisibleVirtualAcctHelper.virtualAcctQf()};
            // 查询ID 用于后面校验
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryVirtual", "bd_accountbanks",
                    "id", qFilters, null)) {
                while (ds.hasNext()) {
                    Row r = ds.next();
                    virtualIds.add(r.getLong("id"));
                }
            }
        }
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String paymentChannel = info.getString("paymentchannel");
            // The counter channel needs a payee, given either as the payee reference or as a payee
            // name. The error is added only when both are empty.
            if (PaymentChannelEnum.COUNTER.getValue().equals(paymentChannel) && StringUtils.isEmpty(info.getString("payee"))
                    && StringUtils.isEmpty(info.getString("payeename"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("收款人必填。", "PaymentErrorCode_41", "fi-cas-business", new Object[0]));
            }
            // The variable is removed on its first hit, so within one validate call only the first
            // bill reached in the loop runs this amount comparison.
            if (getOption().containsVariable("save_issupplecontract")) {
                getOption().removeVariable("save_issupplecontract");
                BigDecimal tmpAmt = info.getBigDecimal("actpayamt");
                BigDecimal actPayAmt = actPayAmtMap.get(info.getLong("id"));
                String amtStr = "";
                if (!CasHelper.isEmpty(actPayAmt) && !CasHelper.isEmpty(tmpAmt)) {
                    // When both amounts are present, the stored amount is rounded half-up to two
                    // places for the message, so 100.005 shows as 100.01. The comparison itself
                    // uses the unrounded values with compareTo, so 100.0 and 100.00 count as
                    // equal.
                    amtStr = actPayAmt.setScale(2, RoundingMode.HALF_UP).toString();
                    if (tmpAmt.compareTo(actPayAmt) != 0) {
                        this.addErrorMessage(dataEntity, String.format(ResManager
                                .loadKDString("修改后的实付金额数值与原来金额数值“%s”不一致，不能保存。", "PaymentSaveValidator_1", "fi-cas-opplugin", new Object[0]), amtStr));
                    }
                } else {
                    // When either amount is missing, for example a bill with no stored row, the
                    // error is added with an empty amount in the message.
                    this.addErrorMessage(dataEntity, String.format(ResManager
                            .loadKDString("修改后的实付金额数值与原来金额数值“%s”不一致，不能保存。", "PaymentSaveValidator_1", "fi-cas-opplugin", new Object[0]), amtStr));
                }
            }
            // 校验并设置收款人匹配信息，数据可来自操作参数中的json
            validMatchInfo(dataEntity);

            DynamicObject cash = info.getDynamicObject("payeracctcash");
            DynamicObject accBank = info.getDynamicObject("payeracctbank");
            // A bill may name a bank account or a cash account as payer account, but not both.
            if (EmptyUtil.isNoEmpty(cash) && EmptyUtil.isNoEmpty(accBank)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("银行账号和现金账号不能同时存在。", "PaymentSaveValidator_5", "fi-cas-opplugin", new Object[0]));
            }
            // 判断现金支付中，是否开启手续费独立流水或手续费不为0
            DynamicObject settleType = info.getDynamicObject("settletype");
            if (settleType != null) {
                // This applies only to settlement types whose settlementtype equals the money
                // value. The independent fee stream flag must then be off and the fee exactly
                // zero, so any nonzero fee such as 0.01 fails.
                if (SettleMentTypeEnum.MONEY.getValue().equals(settleType.getString("settlementtype"))) {
                    boolean singlestream = info.getBoolean("singlestream");
                    BigDecimal fee = info.getBigDecimal("fee");
                    if (singlestream || fee.compareTo(BigDecimal.ZERO) != 0) {
                        this.addErrorMessage(dataEntity, ResManager
                                .loadKDString("现金支付业务，不涉及手续费，请关闭手续分独立流水标识并保证手续费金额为0", "PaymentSaveValidator_6", "fi-cas-opplugin", new Object[0]));
                    }
                }
            }
            boolean settleTypeVirtual = BaseDataHelper.isSettleTypeVirtual(info.getDynamicObject("settletype"));
            // 虚拟账户校验
            if (settleTypeVirtual && null != accBank && (EmptyUtil.isEmpty(virtualIds) || !virtualIds.contains(accBank.getLong("id")))) {
                // Virtual settlement with a bank account requires that account to be in
                // virtualIds. The check is skipped when the settlement type is not virtual or when
                // no bank account is chosen.
                this.addErrorMessage(dataEntity, ResManager.loadKDString("虚拟结算方式只能选择虚拟银行账户", "PaymentSaveValidator_3", "fi-cas-opplugin", new Object[0]));
            }
        }
    }

    /**
     * Runs only for bills not loaded from the database whose source type is in SRCBILL_TYPES. The
     * match data comes, parsed from JSON, from the first operation variable present among
     * returnDataByOpHolding, returnDataByOpHand and returnDataByOpHandMerge, or else from the
     * bill's own payee type and payee. Matching is redone when no receiver is given. It is also
     * redone when the payee type is org, supplier, customer or user and no record with the
     * receiver's id exists in that entity. Any other type with a receiver is left as it is. A
     * non-empty returned string becomes the error.
     */
    private void validMatchInfo(ExtendedDataEntity dataEntity) {
        DynamicObject info = dataEntity.getDataEntity();
        String sourceBillType = info.getString("sourcebilltype");
        boolean isFromDb = info.getDataEntityState().getFromDatabase();
        String errInfo = "";
        if (!isFromDb && SRCBILL_TYPES.contains(sourceBillType)) {
            String returnDataStr = "";
            Map<String, Object> returnData = null;
            if (getOption().containsVariable("returnDataByOpHolding")) {
                // 操作挂起从操作参数中获取交易明细数据
                returnDataStr = String.valueOf(getOption().getVariables().get("returnDataByOpHolding"));
                returnData = (Map<String, Object>) SerializationUtils.fromJsonString(returnDataStr, Map.class);
            } else if (getOption().containsVariable("returnDataByOpHand")) {
                returnDataStr = String.valueOf(getOption().getVariables().get("returnDataByOpHand"));
                returnData = (Map<String, Object>) SerializationUtils.fromJsonString(returnDataStr, Map.class);
            } else if (getOption().containsVariable("returnDataByOpHandMerge")) {
                returnDataStr = String.valueOf(getOption().getVariables().get("returnDataByOpHandMerge"));
                returnData = (Map<String, Object>) SerializationUtils.fromJsonString(returnDataStr, Map.class);
            } else {
                returnData = getRuleMap(info);
            }
            if (!CasHelper.isEmpty(returnData) && returnData.size() > 0) {
                String payeeType = String.valueOf(returnData.get("e_payeetype"));
                Object e_recer = returnData.get("e_recer");
                Long returnOrgId = IntelRecPayHelper.getReturnOrgId(returnData, "org");
                if (EmptyUtil.isEmpty(e_recer)) {
                    errInfo = ValidAndSetMatchInfoHelper.validAndSetMatchInfo(info, payeeType, "pay", false, returnOrgId);
                } else {
                    Set<String> set =
                            Stream.of("bos_org", "bd_supplier", "bd_customer", "bos_user").collect(Collectors.toSet());
                    if (set.contains(payeeType)) {
                        // Here payeetype also serves as the name of the entity in which the
                        // receiver id is looked up.
                        boolean exist = QueryServiceHelper.exists(payeeType, e_recer);
                        if (!exist) {
                            errInfo = ValidAndSetMatchInfoHelper.validAndSetMatchInfo(info, payeeType, "pay", false, returnOrgId);
                        }
                    }
                }
            }
        }
        if (!StringUtils.isEmpty(errInfo)) {
            this.addErrorMessage(dataEntity, errInfo);
        }
    }

    /**
     * Builds, from the bill's payeetype and payee, the same two keys the operation variables
     * supply, e_payeetype and e_recer, so validMatchInfo handles both sources alike.
     */
    private Map<String, Object> getRuleMap(DynamicObject info) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("e_payeetype", info.getString("payeetype"));
        result.put("e_recer", info.getLong("payee"));
        return result;
    }
}
