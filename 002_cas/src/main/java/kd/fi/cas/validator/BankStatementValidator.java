/*
 * Validates imported bank statement rows through five checks in a fixed order: org, bank account,
 * currency, amounts, then business date. Each of the first four returns false after recording its
 * error, and validate then skips the rest for that row. The order matters because the account
 * check reads the org, the currency check reads the account and the date check reads the org, none
 * of them testing for null. The amount check also writes the direction field, so it changes the
 * row as well as checking it.
 */
package kd.fi.cas.validator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

public class BankStatementValidator extends AbstractValidator {
    @Override
    public void validate() {
        for(ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();

            // 校验组织
            if (!verifyOrg(dataEntity,bill)) {
                continue;
            }

            if (!verifyAccountBank(dataEntity,bill)) {
                continue;
            }

            if (!verifyCurrency(dataEntity,bill)) {
                continue;
            }

            if (!verifyAmount(dataEntity,bill)) {
                continue;
            }
            verifyBizDate(dataEntity,bill);
        }
    }

    /**
     * 校验组织
     *
     * @param dataEntity 导入数据
     * @param bill 导入数据行
     * @return 校验结果
     */
    private boolean verifyOrg(ExtendedDataEntity dataEntity,DynamicObject bill) {
        // Fails when the org is empty, or when SystemStatusCtrolHelper reports that its init is
        // not finished. The message shows the org's local name.
        DynamicObject org = bill.getDynamicObject("org");
        if (Objects.isNull(org)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写组织。",
                    "BankStatementValidator_0", "fi-cas-opplugin"));
            return false;
        }
        if (!SystemStatusCtrolHelper.isFinishInit((Long)org.getPkValue())) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("组织“%s”未结束出纳/资金结算初始化，不能导入。",
                    "BankStatementValidator_1", "fi-cas-opplugin"),org.getLocaleString("name").getLocaleValue()));
            return false;
        }
        return true;
    }

    /**
     * 校验银行账户
     *
     * @param dataEntity 导入数据
     * @param bill 导入数据行
     * @return 校验结果
     */
    private boolean verifyAccountBank(ExtendedDataEntity dataEntity,DynamicObject bill) {
        // The account must be filled. An account with no opening org passes; otherwise its org id
        // must equal the row's, so an account opened by org 100 fails on a row for org 200.
        DynamicObject accountBank = bill.getDynamicObject("accountbank");
        if (Objects.isNull(accountBank)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写银行账户。",
                    "BankStatementValidator_3", "fi-cas-opplugin"));
            return false;
        }
        DynamicObject org = bill.getDynamicObject("org");
        long orgID = org.getLong("id");
        DynamicObject accountBankOrg = accountBank.getDynamicObject("org");
        if (accountBankOrg == null) {
            return true;
        }
        long accountBankOrgID = accountBankOrg.getLong("id");
        if (!Objects.equals(orgID,accountBankOrgID)) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                    "银行账户“%1s”的开户组织不是“%2s”，不能导入。","BankStatementValidator_4",
                    "fi-cas-opplugin"),
                    accountBank.getString("name"), org.getString("name")));
            return false;
        }
        return true;
    }

    /**
     * 校验币种
     *
     * @param dataEntity 导入数据
     * @param bill 导入数据行
     * @return 校验结果
     */
    private boolean verifyCurrency(ExtendedDataEntity dataEntity,DynamicObject bill) {
        // For a single-currency account with a default currency, the row's currency must equal
        // that default. Every account must also list the currency in
        // AccountBankHelper.getCurrencyPks, so a multi-currency account is checked only against
        // that set.
        DynamicObject currency = bill.getDynamicObject("currency");
        if (Objects.isNull(currency)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("币种不能为空。",
                    "BankStatementValidator_5", "fi-cas-opplugin"));
            return false;
        }
        long imptCurrencyID = currency.getLong("id");
        String imptCurrencyName = currency.getString("name");
        DynamicObject accountBank = bill.getDynamicObject("accountbank");
        String accountBankName = accountBank.getString("name");
        boolean isMulCurrency = accountBank.getBoolean("ismulcurrency");
        DynamicObject defaultCurrency = accountBank.getDynamicObject("defaultcurrency");
        if (!isMulCurrency && Objects.nonNull(defaultCurrency)) {
            long defCurrencyID = defaultCurrency.getLong("id");
            if (!Objects.equals(imptCurrencyID,defCurrencyID)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "银行账户“%1s”只支持单币种“%2s”，不支持币种“%3s”。",
                        "BankStatementValidator_6", "fi-cas-opplugin"), accountBankName,
                        defaultCurrency.getString("name"), imptCurrencyName));
                return false;
            }
        }
        long accountBankID = accountBank.getLong("id");
        Set<Long> currencyIDSet = AccountBankHelper.getCurrencyPks(accountBankID);
        if (!currencyIDSet.contains(imptCurrencyID)) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                    "银行账户“%1s”不支持币种“%2s”，不能导入。",
                    "BankStatementValidator_7", "fi-cas-opplugin"), accountBankName, imptCurrencyName));
            return false;
        }
        return true;
    }

    /**
     * 校验金额
     *
     * @param dataEntity 导入数据
     * @param bill 导入数据行
     * @return 校验结果
     */
    private boolean verifyAmount(ExtendedDataEntity dataEntity,DynamicObject bill) {
        // An amount counts as filled only when it is present and not zero.
        boolean isDebit = Objects.nonNull(bill.getBigDecimal("debitamount")) && bill.getBigDecimal("debitamount").signum() != 0; // 借方金额是否有值
        boolean isCredit = Objects.nonNull(bill.getBigDecimal("creditamount")) && bill.getBigDecimal("creditamount").signum() != 0; // 贷方金额是否有值
        // When both amounts are filled, an error is recorded but the method does not return. The
        // debit branch below still sets direction and returns true, so the row also reaches the
        // date check.
        if (isDebit && isCredit) {
            // 借方和贷方金额都有值时记录错误信息
            this.addErrorMessage(dataEntity, ResManager.loadKDString("借方金额和贷方金额必须至少有一个不为0。",
                    "BankStatementValidator_8", "fi-cas-opplugin"));
        }

        // Debit 500 with credit 0 gives "1", and debit 0 with credit 500 gives "2"; debit takes
        // precedence when both are filled.
        if (isDebit) {
            // 借方金额有值时，将 direction 字段设为 "1"
            bill.set("direction", "1");
            return true;
        }
        if (isCredit) {
            // 贷方金额有值时，将 direction 字段设为 "2"
            bill.set("direction", "2");
            return true;
        }
        // Reached when both amounts are null or zero, such as debit 0 with credit null.
        this.addErrorMessage(dataEntity, ResManager.loadKDString("借方金额、贷方金额至少有一个不为0。",
                "BankStatementValidator_9", "fi-cas-opplugin"));
        return false;
    }

    /**
     * 校验业务日期
     *
     * @param dataEntity 导入数据
     * @param bill 导入数据行
     * @return 校验结果
     */
    private boolean verifyBizDate(ExtendedDataEntity dataEntity,DynamicObject bill) {
        // The org must have a current period, and the row's date must not be before that period's
        // start date. A row dated on the start day passes, and one dated the day before fails,
        // with both dates shown as yyyy-MM-dd.
        DynamicObject org = bill.getDynamicObject("org");
        long orgID = org.getLong("id");
        DynamicObject currentPeriod = SystemStatusCtrolHelper.getCurrentPeriod(orgID);
        if (Objects.isNull(currentPeriod)) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                    "组织“%s”的没有设置当前期间，不能导入。",
                    "BankStatementValidator_10", "fi-cas-opplugin"), org.getString("name")));
            return false;
        }
        Date imptBizDate = bill.getDate("bizdate");
        Date periodStartDate = currentPeriod.getDate("begindate");
        if (imptBizDate.before(periodStartDate)) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                    "当前期间的开始日期为“%1$s”，导入数据日期为“%2$s”，不能导入。",
                    "BankStatementValidator_11", "fi-cas-opplugin"), format.format(periodStartDate),
                    format.format(imptBizDate)));
            return false;
        }
        return true;
    }
}
