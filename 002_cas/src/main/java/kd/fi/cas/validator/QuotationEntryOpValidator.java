/*
 * Validates payment apply bills row by row over cas_payapplyentry, and first fills blank
 * quotations in cas_payinfo with "0". For each bill, a first loop collects two lists of 1-based
 * row numbers: rows whose payee account must be picked rather than typed, found through
 * fillByPayeeType, needCheckSelectAccount and checkPayeeAccBank, and rows missing a payee or an
 * account number. A second loop looks up the typed account number in am_accountbank for company
 * rows that have no payee, and reports an error per row. Only one kind of problem is reported per
 * bill, in this order: lookup errors, missing fields, then account selection.
 */
package kd.fi.cas.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * @Description:付款申请单校验收款人、收款账号，以及内部账户是否有唯一的资金组织
 **/
public class QuotationEntryOpValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Imported data is marked by the importtag_of_datasource option holding the string "true".
        // For imports, the missing-field and selection messages below are not raised.
        Map<String, String> variables = getOption().getVariables();
        boolean isImport = variables.containsKey("importtag_of_datasource")
                && "true".equals(variables.get("importtag_of_datasource"));
        // 遍历付款申请单
        for(ExtendedDataEntity dataEntity : dataEntities ){
            DynamicObject info = dataEntity.getDataEntity();

            // 报价为空时赋值为0
            DynamicObjectCollection infos = info.getDynamicObjectCollection("cas_payinfo");
            // This changes the bill data itself, so a blank quotation is saved as "0" rather than
            // only being checked.
            infos.forEach(dynamicObject -> {
                String quotation = dynamicObject.getString("entry_quotation");
                if (StringUtils.isEmpty(quotation)) {
                    dynamicObject.set("entry_quotation", "0");
                }
            });

            // 内部账户来源参数，无付款组织时默认为"2"
            DynamicObject payOrg = info.getDynamicObject("payorg");
            // Falls back to "2" both when no pay org is set and when the parameter lookup returns
            // null, since Optional.map then yields empty. Only the value "1" turns on the supplier
            // and customer checks in fillByPayeeType.
            String valueSource = Optional.ofNullable(payOrg).map(o -> SystemParameterHelper
                    .getBaseDataParameterStringValue(payOrg.getLong("id"),
                            "internalaccsource")).orElse("2");

            DynamicObjectCollection payApplyEntry = info.getDynamicObjectCollection("cas_payapplyentry");
            DynamicObject paymentIdentify = info.getDynamicObject("paymentidentify");
            Boolean isPositivePay = EmptyUtil.isNoEmpty(paymentIdentify) &&
                    "0".equals(paymentIdentify.getString("type"));
            // Both lists hold 1-based row numbers as strings so they can be joined into a message.
            // For example, rows 0 and 2 give "1,3".
            List<String> checkBankNumErrorRows = new ArrayList<>(payApplyEntry.size());
            List<String> checkErrorRows = new ArrayList<>(payApplyEntry.size());
            for (int i = 0; i < payApplyEntry.size(); i++) {
                // 记录收款账号需要通过选择方式填写的行
                fillByPayeeType(checkBankNumErrorRows, info, i, valueSource);
                DynamicObject applyEntry = payApplyEntry.get(i);
                DynamicObject settlementType = applyEntry.getDynamicObject("e_settlementtype");
                String setType = Optional.ofNullable(settlementType).map(s -> s.getString("settlementtype")).orElse("");
                // 校验收款人和收款账号是否为空，主动付款下，收款人和收款账号不能为空，并且给提示
                if (EmptyUtil.isEmpty(applyEntry.get("e_payeename")) || EmptyUtil.isEmpty(applyEntry.get("e_payeeaccbanknum"))
                        && !SettleMentTypeEnum.MONEY.getValue().equals(setType)) {
                    checkErrorRows.add(String.valueOf(i + 1));
                }
            }
            // 记录出错的行数
            int i=0;
            // 收款人为公司、收款人为空且收款账号有值时，根据收款账号查找银行账户
            // 1、未匹配到银行账户时报错
            // 2、账户分配给多家组织使用时报错
            // 3、找到唯一的资金组织时记录标识
            int flag = 0;
            for (int j = 0; j < payApplyEntry.size(); j++) {
                // 收款人
                String ePayeeName = payApplyEntry.get(j).getString("e_payeename");
                // 收款人账号
                String ePayeeAccBankNum = payApplyEntry.get(j).getString("e_payeeaccbanknum");

                // 收款人为公司，且收款人为空，收款账号有值
                if (isCompany(info,j) && EmptyUtil.isBlank(ePayeeName) && EmptyUtil.isNotBlank(ePayeeAccBankNum)){
                    // The account is matched by exact account number, and only id and company are
                    // loaded.
                    QFilter qFilter = new QFilter("bankaccountnumber", "=",ePayeeAccBankNum);
                    DynamicObject acc = BusinessDataServiceHelper.loadSingle("am_accountbank",
                            "id,company", new QFilter[]{qFilter});
                    if (acc != null) {
                        // Only exactly one org passes. Zero orgs or several orgs both lead to the
                        // error in the else branch.
                        Set<Long> ids = AccountBankHelper.getUserAuthorityOrgs(acc.getLong("id"));
                        // 找到了唯一的资金组织
                        if (ids.size() == 1) {
                            // A unique org fills this row's payee, so only this row is exempt
                            // from the empty-payee message.
                            flag = 1;
                            // String.valueOf makes this List.remove(Object), which removes the
                            // row's number. Passing the int itself would remove by index instead.
                            checkErrorRows.remove(String.valueOf(j + 1));
                        } else {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行：所选账户分配给多家组织使用，无法找到唯一资金组织赋值到收款人。请先选择收款人后再填写收款账号。",
                                    "PayApplyEdit_21", "fi-cas-formplugin"), j + 1));
                            i ++;
                            continue;
                        }
                    } else {
                        // Reached when no am_accountbank record carries this number.
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行：收款账号未匹配到银行账户基础资料，请通过选择方式填写或者修改手工填写的收款账号。", "PayApplyEdit_22", "fi-cas-formplugin"), j + 1));
                        i ++;
                        continue;
                    }
                }
            }

            // 存在一个问题就让用户先修复
            if (i > 0) {
                // Continuing here, and in the branches below, skips the rest of this bill and
                // moves on to the next one in the batch.
                continue;
            } else if (!checkErrorRows.isEmpty() && isPositivePay && !isImport) {
                // Missing payees or account numbers are reported only for positive pay, where the
                // paymentidentify type is "0".
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("当付款标识=主动付款时，申请明细第%s行“收款人”、“收款账号”不可为空。",
                        "PayApplyEdit_17", "fi-cas-formplugin"), String.join(",", checkErrorRows)));
                continue;
            } else if (!checkBankNumErrorRows.isEmpty() && !isImport) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("申请明细第%s行收款人类型为公司、供应商（内部业务单元不为空），客户（内部业务单元不为空）时，收款账号需要通过选择方式填写。",
                        "QuotationEntryOpValidator_1", "fi-cas-opplugin"), String.join(",", checkBankNumErrorRows)));
                continue;
            }
        }
    }

    // 根据收款人类型记录收款账号需要通过选择方式填写的行
    private void fillByPayeeType(List<String> errorRows, DynamicObject info, int rowIndex, String valueSource) {
        DynamicObjectCollection payApplyEntry = info.getDynamicObjectCollection("cas_payapplyentry");
        DynamicObject entry = payApplyEntry.get(rowIndex);
        // Rows that already have a selected payee account in e_payeeaccbank need no check.
        if (EmptyUtil.isNoEmpty(entry.get("e_payeeaccbank"))) {
            return;
        }
        boolean needCheckSelectAccount = needCheckSelectAccount(info, entry);
        // 公司需要强制进行选择
        if (needCheckSelectAccount && isCompany(info, rowIndex)) {
            // Company rows are listed whenever the check applies, with no account lookup.
            errorRows.add(String.valueOf(rowIndex + 1));
            return;
        }
        // 供应商、客户需要判断是否为内部单元
        if ((isSupplier(info, rowIndex) || isCustomer(info, rowIndex)) && needCheckSelectAccount && "1".equals(valueSource)) {
            DynamicObject ePayee = entry.getDynamicObject("e_payee");
            if (ePayee != null) {
                DynamicObject internalOrg = BaseDataHelper.getInternalOrg(info.getDynamicObject("payorg"), ePayee);
                // 如果是内部单元，判断当前收款账户是否存在
                if (internalOrg != null) {
                    checkPayeeAccBank(errorRows, info, rowIndex, internalOrg);
                }
            }
        }
    }

    /**
     * 判断申请明细是否需要进行方式选择
     */
    private boolean needCheckSelectAccount(DynamicObject payApplyBill, DynamicObject payApplyEntry) {
        // 是否是主动付款
        DynamicObject paymentIdentify = payApplyBill.getDynamicObject("paymentidentify");
        // Positive pay is type "0" and passive pay is type "1". With no paymentidentify, both stay
        // false and the method returns false.
        boolean isPositivePay = false;
        boolean isPassivityPay = false;
        if (EmptyUtil.isNoEmpty(paymentIdentify)){
            isPositivePay = "0".equals(paymentIdentify.getString("type"));
            isPassivityPay = "1".equals(paymentIdentify.getString("type"));
        }

        // 结算方式
        DynamicObject settlementType = payApplyEntry.getDynamicObject("e_settlementtype");
        String setType = Optional.ofNullable(settlementType).map(s -> s.getString("settlementtype")).orElse("");
        // Positive pay needs the check for every settlement type except MONEY.
        if (isPositivePay && !SettleMentTypeEnum.MONEY.getValue().equals(setType)) {
            return true;
        }
        // 被动付款已填写收款账号时，需要校验账号选择
        return isPassivityPay && EmptyUtil.isNotEmpty(payApplyEntry.getString("e_payeeaccbanknum"));
    }

    /**
     * Lists the row when its typed account number matches no bd_accountbanks record usable by the
     * internal org.
     */
    private void checkPayeeAccBank(List<String> errorRows, DynamicObject info, int rowIndex, DynamicObject internalOrg) {
        DynamicObjectCollection payApplyEntry = info.getDynamicObjectCollection("cas_payapplyentry");
        //检查收款账户信息
        QFilter useOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", (Long) internalOrg.getPkValue());
        QFilter bankNumberFilter = new QFilter("bankaccountnumber", "=", payApplyEntry.get(rowIndex).get("e_payeeaccbanknum"));
        DynamicObject[] bankAccounts = BusinessDataServiceHelper.load("bd_accountbanks", "id, bank.bebank", new QFilter[]{
                useOrgFilter, bankNumberFilter});
        // When the number matches nothing, an internal pay org always gets the row listed. An
        // external pay org gets it listed only if the internal org has at least one usable
        // account, so an internal org with no accounts at all does not force a selection.
        if (bankAccounts == null || bankAccounts.length == 0) {
            // 内部单元填写当前内部单元账号，获取不到。
            if (BaseDataHelper.isInternalOrg(info.getDynamicObject("payorg"))){
                errorRows.add(String.valueOf(rowIndex + 1));
            } else {
                // 外部单元，看当前内部单元下面是否有数据，如果有数据，代表可以检索。
                if (QueryServiceHelper.exists("bd_accountbanks", new QFilter[]{useOrgFilter})){
                    errorRows.add(String.valueOf(rowIndex + 1));
                }
            }
        }
    }

    private boolean isSupplier(DynamicObject info, int rowIndex) {
        return isAimType(AsstActTypeEnum.SUPPLIER, info, rowIndex);
    }

    private boolean isCustomer(DynamicObject info, int rowIndex) {
        return isAimType(AsstActTypeEnum.CUSTOMER, info, rowIndex);
    }

    private boolean isCompany(DynamicObject info, int rowIndex) {
        return isAimType(AsstActTypeEnum.COMPANY, info, rowIndex);
    }

    private boolean isEmployee(DynamicObject info, int rowIndex) {
        return isAimType(AsstActTypeEnum.EMPLOYEE, info, rowIndex);
    }

    private boolean isOther(DynamicObject info, int rowIndex) {
        return isAimType(AsstActTypeEnum.OTHER, info, rowIndex);
    }

    /**
     * Compares the enum's value with the row's e_payeetype using equals, so a null payee type
     * matches no type.
     */
    private boolean isAimType(AsstActTypeEnum asstActType, DynamicObject info, int rowIndex){
        DynamicObjectCollection payApplyEntry = info.getDynamicObjectCollection("cas_payapplyentry");
        Object payeeType = payApplyEntry.get(rowIndex).get("e_payeetype");
        return asstActType.getValue().equals(payeeType);
    }

}
