package kd.fi.cas.business.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.cas.helper.PeriodHelper;

/**
 * Journal balances of accounts on a date. Each request is a map with "orgid", "accountid",
 * "currencyid" and "bizdate"; the answer maps org, account and currency ids written one after the
 * other (for example 1, 22, 3 gives "1223") to the balance.
 */
public class AccountAmountService {

    /**
     * One instance serves every request made through this service.
     */
    private final BalanceCountService balanceCountService = new BalanceCountService();

    /**
     * Bank journal balances at the end of each bizdate.
     */
    public Map<String, BigDecimal> getBankAccountAmount(List<Map<String, Object>> params) {
        Map<String, BigDecimal> amounts = new HashMap<>(params.size());
        for (Map<String, Object> param : params) {
            // The ids must be Long objects; a value of any other type throws ClassCastException
            // here.
            Long orgId = (Long) param.get("orgid");
            Long accountId = (Long) param.get("accountid");
            Long currencyId = (Long) param.get("currencyid");
            // The init info is looked up for each row's own org, so one list may mix orgs.
            BigDecimal amount = balanceCountService.getJournalBalance(PeriodHelper.getCasInitInfo(orgId), orgId,
                    accountId, currencyId, (Date) param.get("bizdate"));
            // The ids are joined with no separator. A later request with the same three ids
            // replaces the earlier balance, and a missing id shows as "null" in the key.
            amounts.put(orgId + "" + accountId + "" + currencyId, amount);
        }
        return amounts;
    }

    /**
     * Cash journal balances at the end of each bizdate.
     */
    public Map<String, BigDecimal> getCashAccountAmount(List<Map<String, Object>> params) {
        Map<String, BigDecimal> amounts = new HashMap<>(params.size());
        for (Map<String, Object> param : params) {
            Long orgId = (Long) param.get("orgid");
            Long accountId = (Long) param.get("accountid");
            Long currencyId = (Long) param.get("currencyid");
            // Cash balances are read without the org's init info.
            BigDecimal amount = balanceCountService.getCashbankBalance(orgId, accountId, currencyId,
                    (Date) param.get("bizdate"));
            amounts.put(orgId + "" + accountId + "" + currencyId, amount);
        }
        return amounts;
    }
}
