/*
 * Checks payment bills on submit and adds an error message to each bill that fails. A single loop
 * runs the per-bill checks: receiving bank region for the "bei" channel, the settlement type's
 * allowed channels, and the entrust organisation on bills from "lc_arrival". The same loop gathers
 * three maps: payer account ids per organisation to check, bill numbers per organisation, and
 * entities by bill number. After the loop, one batch call tests account usage rights per
 * organisation. Each organisation that fails marks every bill recorded under it.
 */
package kd.fi.cas.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CountryHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

public class PaymentBillSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        // 按组织批量读取业务参数 TM018，值为 0 时校验付款账户的使用权
        List<Long> orgIdList = Arrays.stream(this.dataEntities).parallel().map(dataEntity -> {
            final DynamicObject dataEntityDynamicObject = dataEntity.getDataEntity();
            return dataEntityDynamicObject.getDynamicObject("org").getLong("id");
        }).distinct().collect(Collectors.toList());
        // The parameter values come back keyed by the organisation id as a string, which is why
        // lookups below use String.valueOf(orgId).
        Map<String, Integer> tm018Value = SystemParameterHelper.getBatchTm018(orgIdList);
        Map<Long, Set<Long>> checkMap = new HashMap<>(16);
        Map<String, ExtendedDataEntity> extendedDataEntityHashMap = new HashMap<>(16);
        Map<Long, List<String>> orgBillNos = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            Long orgId = info.getDynamicObject("org").getLong("id");
            DynamicObject accountBank = info.getDynamicObject("payeracctbank");
            // An account is collected only when its organisation's TM018 value equals TM018_BIZ
            // and the bill has a payer bank. The per-organisation set drops repeated account ids,
            // so several bills on one account are checked once.
            if (SystemParameterHelper.TM018_BIZ == tm018Value.get(String.valueOf(orgId)) && EmptyUtil.isNoEmpty(accountBank)) {
                if (checkMap.get(orgId) == null) {
                    Set<Long> accountBankIdList = new HashSet<>();
                    accountBankIdList.add(accountBank.getLong("id"));
                    checkMap.put(orgId, accountBankIdList);
                } else {
                    Set<Long> accountBankIdList = checkMap.get(orgId);
                    accountBankIdList.add(accountBank.getLong("id"));
                    checkMap.put(orgId, accountBankIdList);
                }
            }
            String currentPaymentChannel = info.getString("paymentchannel");
            if ("bei".equalsIgnoreCase(currentPaymentChannel)) {
                // 校验钱包支付/电子钞汇支付
                String businessType = info.getString("businesstype");
                DynamicObject settleType = info.getDynamicObject("settletype");
                boolean isDcep = BaseDataHelper.isSettleTypeDcep(settleType);
                // The region check is skipped only for a DCEP settlement type whose business type
                // is not WALLETESSAY. A non-DCEP settlement type, or DCEP with a wallet business
                // type, is still checked.
                boolean isCheckDcep = !isDcep || PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businessType);
                if (isCheckDcep) {
                    DynamicObject country = info.getDynamicObject("reccountry");
                    boolean isChinaMainland = CountryHelper.isChina(country);
                    String provinceTxt = info.getString("recprovince");
                    String cityTxt = info.getString("reccity");
                    boolean isCrossPay = info.getBoolean("iscrosspay");
                    // For the mainland, a payment that is not cross-border needs both province and
                    // city. For other countries only the city is required. Cross-border payments
                    // need neither.
                    if (isChinaMainland && !isCrossPay) {
                        if (EmptyUtil.isEmpty(provinceTxt) || EmptyUtil.isEmpty(cityTxt)) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("操作失败，收款银行的省份（银企）、城市（银企）信息不完善，请到【行名行号】及时维护。", "PaymentBillSubmint_Err00", "fi-cas-opplugin"));
                        }
                    } else {
                        if (EmptyUtil.isEmpty(cityTxt) && !isCrossPay) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("操作失败，收款银行的城市（银企）信息不完善，请到【行名行号】及时维护。", "PaymentBillSubmint_Err01", "fi-cas-opplugin"));
                        }
                    }
                }
            }
            // The organisation's list is copied and re-put with this bill appended. Every bill
            // lands in its organisation's list, including bills whose account was not collected
            // for checking.
            List<String> billNos = new ArrayList<>();
            List<String> billNoList = orgBillNos.get(orgId);
            if (billNoList != null) {
                billNos.addAll(billNoList);
            }
            billNos.add(dataEntity.getBillNo());
            orgBillNos.put(orgId, billNos);
            // Keyed by bill number, so if two bills share a number only the later entity is kept
            // and later receives any account error.
            extendedDataEntityHashMap.put(dataEntity.getBillNo(), dataEntity);
            // 校验结算方式支付渠道和付款单的支付渠道是否匹配
            DynamicObject settlementType = info.getDynamicObject("settletype");
            if (Objects.nonNull(settlementType)) {
                String paymentChannel = settlementType.getString("paymentchannel");
                if (StringUtils.isNotEmpty(paymentChannel) && StringUtils.isNotEmpty(currentPaymentChannel)) {
                    // The settlement type's channel field is split on commas and empty pieces are
                    // dropped; for example "a,,b" becomes {"a", "b"}. The bill's channel must
                    // match an element exactly, case included, unlike the case-insensitive "bei"
                    // test above.
                    Set<String> paymentChannels = Arrays.stream(paymentChannel.split(",")).parallel()
                            .filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
                    if (!paymentChannels.contains(currentPaymentChannel)) {
                        // The error lists the allowed channels by display name, joined with
                        // commas.
                        String join = paymentChannels.stream().map(PaymentChannelEnum::getName).collect(Collectors.joining(","));
                        String error = String.format(ResManager.loadKDString("结算方式【%1$s】的限定支付渠道为【%2$s】，请修改后提交。", "PaymentDynamicValidator_5", "fi-cas-opplugin"), settlementType.getString("name"), join);
                        this.addErrorMessage(dataEntity, error);
                    }
                }
            }
            // 来源为信用证到单的付款不允许填写委托付款组织
            if ("lc_arrival".equals(info.getString("sourcebilltype"))
                    && EmptyUtil.isNoEmpty(info.get("entrustorg"))) {
                String msg = ResManager.loadKDString("信用证到单对应的付款，是已经付款完成的被动扣款，不存在委托付款场景，请清空委托付款组织字段值后再提交。", "CAS-E-712336", "fi-cas-opplugin");
                addErrorMessage(dataEntity, msg);
            }
        }
        // One batch call checks usage rights for all collected accounts and returns a pass or fail
        // flag per organisation.
        Map<Long, Boolean> checkResult = AccountBankHelper.batchCanUseAccountMap(checkMap);
        for (Map.Entry<Long, Boolean> check : checkResult.entrySet()) {
            Long orgId = check.getKey();
            Boolean result = check.getValue();
            if (result) {
                continue;
            }
            // A failing organisation marks all its bills, not only those whose payer account was
            // in the checked set.
            List<String> billNos = orgBillNos.get(orgId);
            for (String billNo : billNos) {
                ExtendedDataEntity extendedDataEntity = extendedDataEntityHashMap.get(billNo);
                // Skips a bill number that has no entity in the lookup map.
                if (EmptyUtil.isEmpty(extendedDataEntity)) {
                    continue;
                }
                this.addErrorMessage(
                        extendedDataEntity,
                        ResManager.loadKDString("1.单据登账场景下请检查资金组织是否有该账户的使用权；2.凭证登账场景下请检查核算组织是否有该账户的使用权；3.请检查银行账户是否已销户。", "CAS-W-324173", "fi-cas-business")
                );
            }
        }
    }
}
