/*
 * Declares balance lookups for journal, bank statement, initial and cash-bank balances, keyed by
 * bank account, currency, organization and business date. Single lookups return one amount, while
 * the batch and initial lookups return maps keyed by strings.
 */
package kd.fi.cas.business.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public interface IBalanceCountService {

    /**
     * Same lookup as the three-argument overload, with an extra set of ids passed in.
     */
    public BigDecimal getJournalBalanceByAccount(Long bankaccount, Long currencyId, Date businessDate, Set<Long> cashBankIds);

    public BigDecimal getJournalBalanceByAccount(Long bankaccount, Long currencyId, Date businessDate);

    public BigDecimal getJournalBalance(DynamicObject ot, Long bankAccount, Long org, Long currencyId, Date businessDate);

    public BigDecimal getStatmBalance(Long bankAccountId, Long currencyId, Long orgId, Date businessDate);

    public Map<String, BigDecimal> getInitBalance(Long bankaccount, Long currencyId, Long org);

    public Map<String, BigDecimal> getStatmBalanceBatch(Set<Long> bankAccountIds, Date businessDate);

    /**
     * Batch overload that also takes a set of org ids for each id.
     */
    public Map<String, BigDecimal> getStatmBalanceBatch(Set<Long> bankAccountIds, Map<Long, Set<Long>> orgIds, Date businessDate);

    public BigDecimal getCashbankBalance(Long curreyncyId, Long bankAccount, Long orgId, Date businessdate);
}
