/*
 * Returns an account's current balance, rounded HALF_UP to the currency's amount precision.
 * Accounts flagged with a bank interface take the latest bank-interface balance record valid
 * today. Other accounts take a journal balance that BalanceCountService computes from the
 * organization's cash init info. onlineUpdate runs the balance download operation on the account
 * schedule entity without throwing, and innerAccCreateAdjust decides whether an internal account
 * gets an adjustment bill.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.service.BalanceCountService;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.DateUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 账户余额计算服务类.
 *
 */
public class AcctBalanceHelper {


    /**
     * 同步银企对账余额
     */
    public static OperationResult onlineUpdate(Long acctBankId, Long currencyId) {
        //下载余额
        return OperateServiceHelper.execOperateWithoutThrow("downcurrentbalance", "am_acctbank_schedule", new Long[]{acctBankId}, OperateOption.create());
    }


    /**
     * 查询最接近当前时间的余额
     */
    public static DynamicObject getLastestBeBalance(Long acctBankId, Long currencyId) {
        Date curDate = DateUtils.getCurrentDate();
        // Picks the balance record whose window runs from bizdate up to, but not including,
        // enddate and contains the current date; when nothing matches, the caller receives null.
        QFilter[] filters = new QFilter[]{new QFilter("accountbank", "=", acctBankId), new QFilter("currency", "=", currencyId), new QFilter("bizdate", "<=", curDate), new QFilter("enddate", ">", curDate)};
        return QueryServiceHelper.queryOne("bei_bankbalance", "amount,bizdate,modifytime", filters);
    }


    /**
     * 根据账户、币别，获取其当前余额
     */

    @SdkDeprecated
    public static BigDecimal getAccountBankCurrBalance(Long orgID, Long acctBankID, Long currencyID, Date bizDate) {
        BigDecimal journalBalance = BigDecimal.ZERO;
        DynamicObject acctBank = BusinessDataServiceHelper.loadSingleFromCache(acctBankID, "bd_accountbanks");
        // Only accounts with issetbankinterface ticked use the bank-interface balance; an account
        // that is not found in the cache goes down the journal branch.
        if (acctBank != null && acctBank.getBoolean("issetbankinterface")) {
            DynamicObject lastBalance = getLastestBeBalance(acctBankID, currencyID);
            if (lastBalance != null) {
                journalBalance = lastBalance.getBigDecimal("amount");
            }
        } else {
            DynamicObject casInit = PeriodHelper.getCasInitInfo(orgID);
            BalanceCountService balanceService = new BalanceCountService();
            journalBalance = balanceService.getJournalBalance(casInit, orgID, acctBankID, currencyID, bizDate);
        }
        // A null balance returns an unscaled zero and skips the currency lookup.
        if (journalBalance == null) {
            journalBalance = BigDecimal.ZERO;
            return journalBalance;
        }
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyID, "bd_currency");
        // Example: with amtprecision 2, a balance of 12.345 becomes 12.35.
        journalBalance = journalBalance.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
        return journalBalance;
    }

    /**
     * 根据账户、币别，获取其当前现金余额
     */

    @SdkDeprecated
    public static BigDecimal getAccountCashCurrBalance(Long orgID, Long acctBankID, Long currencyID, Date bizDate) {
        BalanceCountService balanceService = new BalanceCountService();
        BigDecimal cashJalance = balanceService.getCashbankBalance(orgID, acctBankID, currencyID, bizDate);
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyID, "bd_currency");
        // Rounded the same way as the bank balance, so 7.005 at precision 2 becomes 7.01.
        cashJalance = cashJalance.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
        return cashJalance;
    }


    /**
     * 是否创建内部账户调整单
     * 若勾选过滤内部账户，则不生成
     */
    public static boolean innerAccCreateAdjust(boolean isShowInnerAccount, DynamicObject accountBank) {
        // Shown internal accounts always get an adjustment bill; when they are hidden, only
        // finorgtype "1" returns false.
        if (isShowInnerAccount) {
            return true;
        }
        String innerAccount = accountBank.getString("finorgtype");
        //前提是 不显示内部账户
        //如果是内部账户 且过滤的话  不生成调整单
        if ("1".equals(innerAccount)) {
            return false;
        }
        return true;
    }
}
