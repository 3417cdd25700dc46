/*
 * Answers cashier balance queries by delegating each one to a single BalanceCountService held per
 * facade instance. The bank journal query asks the service for one balance per account and
 * collects the results into an in-memory DataSet. The two cash queries return a single BigDecimal
 * each: one asks for the balance by book date, and the other queries the CASH balance model with
 * the same date in both date positions.
 */
package kd.fi.cas.business.facade.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.facade.ICasServiceFacade;
import kd.fi.cas.business.service.BalanceCountService;

/**
 * 出纳余额查询服务：日记账余额按日期取数
 */
public class CasServiceFacadeImpl implements ICasServiceFacade {

    /**
     * Created together with the facade and shared by every call made on it.
     */
    private final BalanceCountService balanceCountService = new BalanceCountService();

    /**
     * 各银行账户在指定日期的银行日记账余额：每行为 账户(accountbank)、币别(currency)、余额(balance)
     */
    @Override
    public DataSet getJournalBalance_ByDate(List<Long> orgIds, Set<Long> accountBankIds, Long currencyId, Date date,
                                            boolean issearchsub) {
        // The order of these columns must match the arrays appended below: account, then currency,
        // then balance.
        Field[] fields = new Field[]{new Field("accountbank", DataType.LongType),
                new Field("currency", DataType.LongType), new Field("balance", DataType.BigDecimalType)};
        DataSetBuilder builder = Algo.create(getClass().getName() + ".getJournalBalance_ByDate")
                .createDataSetBuilder(new RowMeta(fields));
        // A null org list is passed on as null instead of an empty set, and duplicate org ids
        // collapse into one.
        Set<Long> orgs = orgIds == null ? null : new HashSet<>(orgIds);
        // Adds one row per account id in the set's iteration order, so an empty set gives an empty
        // DataSet; accountBankIds must not be null.
        for (Long accountBankId : accountBankIds) {
            BigDecimal balance = balanceCountService.getJournalBalanceByAccount(accountBankId, currencyId, date, orgs);
            // The currency column always holds the requested currencyId for every row.
            builder.append(new Object[]{accountBankId, currencyId, balance});
        }
        return builder.build();
    }

    /**
     * 现金账户在指定日期的现金日记账余额(按登账日期)
     */
    public BigDecimal getCashJournalDayBalanceByBookDate(Long orgId, Long accountId, Long currencyId, Date date) {
        return balanceCountService.getCashbankBalance(orgId, accountId, currencyId, date);
    }

    /**
     * 现金账户在指定日期的现金日记账余额(取余额模型)
     */
    public BigDecimal getCashJournalBalanceByBalanceModel(Long orgId, Long accountId, Long currencyId, Date date) {
        // The same date is passed as both the start and the end of the range.
        return balanceCountService.queryByBalanceModel(BalanceType.CASH, orgId, accountId, currencyId, date, date);
    }
}
