/*
 * Checks manually entered bank statements on save. For each bill it requires entry rows, a bank
 * account and a currency. It then scans rows in order and stops at the first row that lacks a
 * date, has text but no amount, fails the balance-adjust check for its date, or carries a serial
 * number already stored in cas_bankstatement. Missing account or currency errors are added at
 * once. The row problem is kept in one message added at the end, so a bill reports at most one row
 * error.
 */
package kd.fi.cas.validator;

import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.util.EmptyUtil;

public class BankStatementManualSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        String errorMessage = "";
        String balancErrorMessage = "";
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Reset for each bill so that the previous bill's row error is not reported again.
            errorMessage = "";
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObjectCollection entryentitys = info.getDynamicObjectCollection("entryentity");
            Iterator iterator = entryentitys.iterator();
            // With no rows the loop below does nothing, and this message is added after it.
            if (entryentitys.size() == 0) {
                errorMessage = ResManager.loadKDString("保存失败。分录未检测到数据录入。",
                        "BankStatementManualCommitValidator_8", "fi-cas-opplugin", new Object[0]);
            }
            Long org = DynamicObjectHelper.getPk(info, "org");
            Long accountbank = DynamicObjectHelper.getPk(info, "accountbank");
            if (null == accountbank) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请选择银行账户。", "BankStatementManualCommitValidator_9", "fi-cas-opplugin", new Object[0]));
            }
            Long currency = DynamicObjectHelper.getPk(info, "currency");
            if (null == currency) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请选择币种。", "BankStatementManualCommitValidator_10", "fi-cas-opplugin", new Object[0]));
            }
            // The balance check receives true only when this operation variable is the text
            // "true"; any other value, or none, gives false.
            String isModify = getOption().getVariableValue("isModify");
            while (iterator.hasNext()) {
                DynamicObject entrydy = (DynamicObject) iterator.next();
                if (entrydy.getDate("bizdate") == null) {
                    errorMessage = ResManager.loadKDString("保存失败，第%s行：请填写日期信息。", "BankStatementManualCommitValidator_1", "fi-cas-opplugin", new Object[]{entrydy.get("seq")});
                    break;
                }
                // A row with neither amount filled fails only when one of the listed text fields
                // holds data. A fully blank row passes this test and still goes to the balance
                // check.
                if (CasHelper.isEmpty(entrydy.getBigDecimal("debitamount")) && CasHelper.isEmpty(entrydy.getBigDecimal("creditamount")) &&
                        (!CasHelper.isEmpty(entrydy.getString("description"))
                                || !CasHelper.isEmpty(entrydy.getString("oppunitname"))
                                || !CasHelper.isEmpty(entrydy.getString("oppbank"))
                                || !CasHelper.isEmpty(entrydy.getString("oppaccountnumber"))
                                || !CasHelper.isEmpty(entrydy.getString("settlementtype"))
                                || !CasHelper.isEmpty(entrydy.getString("settlementnumber"))
                                || !CasHelper.isEmpty(entrydy.getString("bankcheckflag"))
                                || !CasHelper.isEmpty(entrydy.getString("bankvouvherno"))
                                || !CasHelper.isEmpty(entrydy.getString("sequencenumber"))
                                || !CasHelper.isEmpty(entrydy.getString("cashier"))
                                || !CasHelper.isEmpty(entrydy.getString("tradenumber"))
                                || !CasHelper.isEmpty(entrydy.getString("vouchernumber"))
                        )
                ) {
                    errorMessage = ResManager.loadKDString("保存失败，第%s行：借方金额和贷方金额不能同时为空。", "BankStatementManualCommitValidator_2", "fi-cas-opplugin", new Object[]{entrydy.get("seq")});
                    break;
                }
                // Runs once per row with that row's date. A non-empty result is wrapped with the
                // row's sequence number and becomes the bill's error.
                balancErrorMessage = AccountBankHelper.checkBalanceAdjustOfStatement(org, accountbank, currency, entrydy.getDate("bizdate"), true, EmptyUtil.isNotEmpty(isModify) && "true".equals(isModify));
                if (!CasHelper.isEmpty(balancErrorMessage)) {
                    errorMessage = ResManager.loadKDString("保存失败，第%1$s行：%2$s。", "BankStatementManualCommitValidator_4", "fi-cas-opplugin", new Object[]{entrydy.get("seq"), balancErrorMessage});
                    break;
                }
                //银行对账单明细流水号唯一校验
                String bankVourherNo = entrydy.getString("bankvouvherno");
                // Rows without a serial number skip the uniqueness lookup.
                if (!CasHelper.isNotEmpty(bankVourherNo)){
                    continue;
                }
                QFilter qFilter = new QFilter("bankvouvherno","=",bankVourherNo);
                boolean exists;
                // The lookup matches any saved statement with the same serial number, not only
                // those of this account or org.
                exists = QueryServiceHelper.exists("cas_bankstatement",qFilter.toArray());
                if (exists){
                    errorMessage = String.format(ResManager.loadKDString("保存失败，第%1$s行：银行对账单明细流水号%2$s已存在，请检查数据。",
                            "BankStatementManualCommitValidator_11",
                            "fi-cas-opplugin"),entrydy.get("seq"),bankVourherNo);
                    break;
                }
            }
            if (!CasHelper.isEmpty(errorMessage)) {
                addErrorMessage(dataEntity, errorMessage);
            }
        }
    }
}
