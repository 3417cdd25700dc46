/*
 * Validates each row of a payment application's detail entry and adds one error per failing row,
 * with the row number counted from 1. A row first must have its payee chosen from base data when
 * the payee type is supplier, customer, company or employee and the payment identify requires it.
 * Only rows that pass that check go on to the account check: for company payees with a typed
 * account number and name, the payee organisation must have the right to use that bank account.
 * The fields read here are declared in preparePropertys so they are loaded before validate runs.
 */
package kd.fi.cas.validator.payapply;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.util.EmptyUtil;

public class PayApplyEntryValidator extends AbstractValidator {

    /**
     * The four payee types that must refer to base data rather than free text.
     */
    private static final Set<String> NOT_OTHER_PAYEE_TYPE = Stream
            .of(AsstActTypeEnum.CUSTOMER.getValue(), AsstActTypeEnum.SUPPLIER.getValue(),
                    AsstActTypeEnum.COMPANY.getValue(), AsstActTypeEnum.EMPLOYEE.getValue())
            .collect(Collectors.toSet());

    @Override
    public Set<String> preparePropertys() {
        // Adds the detail entry, its payee fields and the payment identify type to the properties
        // loaded for validation.
        Set<String> selectors = super.preparePropertys();
        selectors.add("cas_payapplyentry");
        selectors.add("cas_payapplyentry.e_payee");
        selectors.add("cas_payapplyentry.e_payeetype");
        selectors.add("cas_payapplyentry.e_payeename");
        selectors.add("cas_payapplyentry.e_payeeaccbanknum");
        selectors.add("paymentidentify");
        selectors.add("paymentidentify.type");
        return selectors;
    }

    @Override
    public void validate() {

        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 付款申请主信息
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObjectCollection payApplyEntry = dynamicObject.getDynamicObjectCollection("cas_payapplyentry");
            for (int rowIndex = 0; rowIndex < payApplyEntry.size(); rowIndex++) {
                DynamicObject payApplyInfo = payApplyEntry.get(rowIndex);
                // 付款申请明细行
                if (this.shouldSelectPayeeBaseData(dynamicObject, payApplyInfo)) {
                    String msgFmt = ResManager.loadKDString("申请明细第%s行收款人类型为供应商、客户、公司或职员时，收款人需通过选择方式填写。",
                            "PayApplyEntryValidator_7", "fi-cas-opplugin");
                    addErrorMessage(dataEntity, String.format(msgFmt, rowIndex + 1));
                } else {
                    String accNumber = payApplyInfo.getString("e_payeeaccbanknum");
                    boolean isCompany = AsstActTypeEnum.COMPANY.getValue().equals(payApplyInfo.get("e_payeetype"));
                    String payeeName = payApplyInfo.getString("e_payeename");
                    // The account check needs both a non-blank account number and a non-blank
                    // payee name, and only applies to the company payee type.
                    if (isCompany && !StringUtils.isBlank(accNumber) && !StringUtils.isBlank(payeeName)) {
                        DynamicObject account = AccountBankHelper.getAccountByNumber(accNumber);
                        // An account number that resolves to no account gives no error here.
                        if (account != null) {
                            // 校验收款人对收款账号的使用权
                            DynamicObject payeeOrg = payApplyInfo.getDynamicObject("e_payee");
                            // With a selected payee organisation, that organisation alone is
                            // checked for the use right.
                            if (payeeOrg != null) {
                                boolean canUseAccount = AccountBankHelper.canUseAccount(payeeOrg.getLong("id"), account.getLong("id"));
                                if (!canUseAccount) {
                                    String msgFmt = ResManager.loadKDString("第%s行，收款人与收款账号不匹配，收款人没有该收款账号的使用权，请检查后修改。",
                                            "PayApplyEntryValidator_4", "fi-cas-opplugin");
                                    addErrorMessage(dataEntity, String.format(msgFmt, rowIndex + 1));
                                }
                            } else {
                                // Without a selected organisation, organisations whose name or
                                // simple name equals the typed name are loaded; the row passes if
                                // any of them can use the account, for example two organisations
                                // named alike where only one can use it still pass, while no match
                                // at all fails.
                                QFilter qFilter = new QFilter("name", "=", payeeName);
                                qFilter.or("simplename", "=", payeeName);
                                Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache("bos_org", "id", new QFilter[] {qFilter});
                                if (orgs.isEmpty() || orgs.values().stream().noneMatch(org -> AccountBankHelper.canUseAccount(org.getLong("id"), account.getLong("id")))) {
                                    String msgFmt = ResManager.loadKDString("第%s行，收款人与收款账号不匹配，收款人没有该收款账号的使用权，请检查后修改。",
                                            "PayApplyEntryValidator_4", "fi-cas-opplugin");
                                    addErrorMessage(dataEntity, String.format(msgFmt, rowIndex + 1));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 付款申请是否应该选择基础资料
     */
    private boolean shouldSelectPayeeBaseData(DynamicObject payApplyBill, DynamicObject payApplyEntry) {
        // Payment identify type "0" marks a positive payment and "1" a passive one; with no
        // identify both stay false and the method returns false.
        DynamicObject paymentIdentify = payApplyBill.getDynamicObject("paymentidentify");
        boolean isPositivePay = false;
        boolean isPassivityPay = false;
        if (EmptyUtil.isNoEmpty(paymentIdentify)) {
            isPositivePay = "0".equals(paymentIdentify.getString("type"));
            isPassivityPay = "1".equals(paymentIdentify.getString("type"));
        }
        String payeeType = payApplyEntry.getString("e_payeetype");
        // For the four listed types, a positive payment always needs a selected payee, while a
        // passive payment needs one only when a payee name was typed; any other payee type or
        // identify returns false.
        if (NOT_OTHER_PAYEE_TYPE.contains(payeeType)) {
            if (isPositivePay) {
                return EmptyUtil.isEmpty(payApplyEntry.get("e_payee"));
            }
            // 若收款人类型是供应商，客户，公司或者员工，且收款人输入框有值，但收款人为空，则判定收款人没有选择方式输入
            if (isPassivityPay && EmptyUtil.isNotEmpty(payApplyEntry.getString("e_payeename"))) {
                return EmptyUtil.isEmpty(payApplyEntry.get("e_payee"));
            }
        }
        return false;
    }
}
