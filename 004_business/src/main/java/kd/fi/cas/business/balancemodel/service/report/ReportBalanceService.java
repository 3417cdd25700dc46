package kd.fi.cas.business.balancemodel.service.report;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.ext.tmc.balancemodel.BalanceValue;
import kd.fi.cas.business.balancemodel.service.balance.BalanceQueryType;
import kd.fi.cas.business.balancemodel.service.report.reportbalance.ReportBalanceBei;
import kd.fi.cas.business.balancemodel.service.report.reportbalance.ReportBalanceImpl;
import kd.fi.cas.business.balancemodel.service.report.reportbalance.entity.BalDataSourceEnum;
import kd.fi.cas.business.balancemodel.service.report.reportbalance.entity.BalanceQueryParam;
import kd.fi.cas.enums.CategoryEnum;
import kd.fi.cas.enums.TimeTypeEnum;

/**
 * Entry of the balance reports: builds the query from the report's codes and reads the balances
 * from the journals, or from the bank-enterprise data when that is the data source.
 */
public class ReportBalanceService {

    private static final ReportBalanceService INSTANCE = new ReportBalanceService();

    public static ReportBalanceService getInstance() {
        return INSTANCE;
    }

    /**
     * The balance rows of the report as a data set.
     */
    public DataSet getBalances(int dataSource, int balanceType, int timeType, int balanceQueryType, Date startDate,
            Date endDate, Long periodFrom, Long periodTo, Set<Long> cashAcctIds, Set<Long> bankAcctIds,
            Set<Long> currencyIds, Set<Long> orgIds) throws Exception {
        BalanceQueryParam queryParam = buildParam(balanceType, timeType, balanceQueryType, startDate, endDate,
                periodFrom, periodTo, cashAcctIds, bankAcctIds, currencyIds, orgIds);
        if (BalDataSourceEnum.BEI == BalDataSourceEnum.getEnum(dataSource)) {
            return new ReportBalanceBei().getReportBalanceDs(queryParam);
        }
        return new ReportBalanceImpl().getReportBalanceDs(queryParam);
    }

    /**
     * The journal balances of the query, one value a period, org, account and currency.
     */
    public List<BalanceValue> getJournalBalances(int dataSource, int balanceType, int timeType, int balanceQueryType,
            Date startDate, Date endDate, Long periodFrom, Long periodTo, Set<Long> cashAcctIds, Set<Long> bankAcctIds,
            Set<Long> currencyIds, Set<Long> orgIds) throws Exception {
        BalanceQueryParam queryParam = buildParam(balanceType, timeType, balanceQueryType, startDate, endDate,
                periodFrom, periodTo, cashAcctIds, bankAcctIds, currencyIds, orgIds);
        return new ReportBalanceImpl().getBalanceValues(queryParam);
    }

    private BalanceQueryParam buildParam(int balanceType, int timeType, int balanceQueryType, Date startDate,
            Date endDate, Long periodFrom, Long periodTo, Set<Long> cashAcctIds, Set<Long> bankAcctIds,
            Set<Long> currencyIds, Set<Long> orgIds) {
        return new BalanceQueryParam(CategoryEnum.getEnum(balanceType), TimeTypeEnum.getEnum(timeType),
                BalanceQueryType.getEnum(balanceQueryType), startDate, endDate, periodFrom, periodTo, cashAcctIds,
                bankAcctIds, currencyIds, orgIds);
    }
}
