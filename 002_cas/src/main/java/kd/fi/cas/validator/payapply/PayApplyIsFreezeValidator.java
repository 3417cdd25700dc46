/*
 * Checks payment applications for two things: supplier payees on payment hold, and the rules for
 * payments settled by letter of credit documents. Before the loop it reads the psd001 system
 * parameter of the psd app for every payment organisation in one batch, and each bill then looks
 * up its organisation's value to know whether payment scheduling is on. The supplier check adds an
 * error, while the letter of credit checks are added with addMessage.
 */
package kd.fi.cas.validator.payapply;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 
 * 收款人供应商被暂停付款时进行校验并提示，并校验信用证到单结算方式的付款明细
 *
 */
public class PayApplyIsFreezeValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> selectors = super.preparePropertys();
        selectors.add("cas_payapplyentry");
        selectors.add("e_payeetype");
        selectors.add("e_payee");
        selectors.add("paymentidentify");
        selectors.add("cas_payinfo");
        selectors.add("cas_payinfo.entry_settlementtype");
        selectors.add("cas_payinfo.entry_settletnumber");
        return selectors;
    }

    @Override
    public void validate() {
        String psdAppId = AppMetadataCache.getAppInfo("psd").getId();
        // 获取付款组织id
        List<Long> orgIds = Arrays.stream(dataEntities).map(s -> s.getDataEntity()
                .getDynamicObject("payorg").getLong("id"))
                .collect(Collectors.toList());
        // The returned map is keyed by organisation id as a string, matching the getString lookup
        // below.
        Map<String, Object> orgPsdMap = SystemParameterHelper.getSystemParamsByOrgIds(psdAppId, orgIds, "psd001");
        for (ExtendedDataEntity dataEntity : dataEntities) {

            DynamicObject info = dataEntity.getDataEntity();
            DynamicObjectCollection applyEntry = info.getDynamicObjectCollection("cas_payapplyentry");
            // 如果为供应商，校验供应商是否被暂停
            Set<Long> payeeIds = new HashSet<>(applyEntry.size());
            for (DynamicObject entry : applyEntry) {
                String ePayeeType = entry.getString("e_payeetype");
                DynamicObject ePayee = entry.getDynamicObject("e_payee");
                if (AsstActTypeEnum.SUPPLIER.getValue().equals(ePayeeType) && ePayee != null
                        && ePayee.getLong("id") != 0) {
                    payeeIds.add(ePayee.getLong("id"));
                }
            }
            if (payeeIds.size() > 0) {
                // One exists query covers all collected suppliers, so a bill gets one hold message
                // however many of its suppliers have payhold set to "1".
                QFilter[] filters = {new QFilter("id", "in", payeeIds), new QFilter("payhold", "=", "1") };
                boolean exists = QueryServiceHelper.exists("bd_supplier", filters);
                if (exists) {
                    PaymentErrorCode paymentErrorCode = new PaymentErrorCode();
                    this.addErrorMessage(dataEntity, paymentErrorCode.CANOTDOTHISOP_WHENSUPPLIERFREEZE().getMessage());
                }
            }

            // 判断付款组织是否启用付款排程
            DynamicObject payOrg = info.getDynamicObject("payorg");
            // The parameter value is unboxed to a boolean, telling whether payment scheduling is
            // enabled for this organisation.
            boolean isOpenSche = (Boolean)orgPsdMap.get(payOrg.getString("id"));
            DynamicObject paymentIdentify = info.getDynamicObject("paymentidentify");
            boolean isPositivePay = EmptyUtil.isNoEmpty(paymentIdentify) && "0".equals(paymentIdentify.getString("type"));
            DynamicObjectCollection payInfoEntry = info.getDynamicObjectCollection("cas_payinfo");
            for (DynamicObject infoEntry : payInfoEntry) {
                DynamicObject settleType = infoEntry.getDynamicObject("entry_settlementtype");
                // A row counts as letter of credit only when it has a settlement type whose
                // category equals the CREDIT value.
                boolean isCredit = settleType != null && SettleMentTypeEnum.CREDIT.getValue().equals(settleType.getString("settlementtype"));
                // A letter of credit row on a bill marked as positive payment gets this message
                // once per such row.
                if (isCredit && isPositivePay) {
                    this.addMessage(dataEntity,
                            ResManager.loadKDString("当结算方式为信用证到单时，付款标识不允许是主动付款。", "PayApplyIsFreezeValidator_0", "fi-cas-opplugin"));
                }
                // 结算号
                String settletNumber = infoEntry.getString("entry_settletnumber");
                // Without scheduling the settlement number is required, with scheduling it must be
                // empty; for example a letter of credit row with number empty and scheduling off
                // gets the first message, and with a number and scheduling on gets the second.
                if (isCredit && !isOpenSche && EmptyUtil.isEmpty(settletNumber)) {
                    this.addMessage(dataEntity,
                            ResManager.loadKDString("付款明细的结算方式的类别为“信用证到单”时，结算号必填，请确认。",
                                    "PayApplyIsFreezeValidator_1", "fi-cas-opplugin"));
                } else if (isCredit && isOpenSche && EmptyUtil.isNoEmpty(settletNumber)) {
                    this.addMessage(dataEntity,
                            ResManager.loadKDString("付款组织已启用付款排程且付款明细中结算方式的类别为“信用证到单”时，结算号需为空，请确认。",
                                    "PayApplyIsFreezeValidator_2", "fi-cas-opplugin"));
                }
            }
        }
    }
 }
