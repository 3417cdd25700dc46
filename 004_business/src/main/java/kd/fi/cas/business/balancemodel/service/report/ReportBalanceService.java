/*
 * Turns report codes into one BalanceQueryParam and passes it to a reporting back end. getBalances
 * chooses ReportBalanceBei when the data source code maps to BEI and ReportBalanceImpl otherwise,
 * then widens the rows with org, currency and account names in joinBaseData; getJournalBalances
 * always uses ReportBalanceImpl and returns balance values, not a data set. No state is held, so
 * the one shared instance serves every caller.
 */
package kd.fi.cas.business.balancemodel.service.report;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.ext.tmc.balancemodel.BalanceValue;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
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
     * Algo key passed with each base-data query.
     */
    private static final String ALGO = "ReportBalanceService.joinBaseData";

    /** Base data columns of a balance row, by account type: cash accounts, then bank accounts. */
    private static final String CASH_FIELDS = "id,name as facctshortname,name as facctname,number as facctnumber";
    /**
     * Bank accounts give every report column; cash accounts fill only the first three and get the
     * rest as empty strings.
     */
    private static final String BANK_FIELDS = "id,name as facctshortname,acctname as facctname,"
            + "bankaccountnumber as facctnumber,acctproperty.name as facctpurpose,acctstyle as facctstyle,"
            + "accttype as faccttype,bank.name as fbankname,bank.bank_cate.name as frptbanktype";
    /**
     * Shared column order of both account joins; the final union needs the two sides to match.
     */
    private static final String[] ACCT_COLUMNS = {"facctshortname", "facctname", "facctnumber", "facctpurpose",
            "facctstyle", "faccttype", "fbankname", "frptbanktype"};

    /**
     * The balance rows of the report as a data set, with the names that the report shows: org
     * (forgname), currency (fcurrencyname, fsign, famtdecimal) and account (facct..., fbankname,
     * frptbanktype; cash accounts have no bank columns).
     */
    public DataSet getBalances(int dataSource, int balanceType, int timeType, int balanceQueryType, Date startDate,
            Date endDate, Long periodFrom, Long periodTo, Set<Long> cashAcctIds, Set<Long> bankAcctIds,
            Set<Long> currencyIds, Set<Long> orgIds) throws Exception {
        BalanceQueryParam queryParam = buildParam(balanceType, timeType, balanceQueryType, startDate, endDate,
                periodFrom, periodTo, cashAcctIds, bankAcctIds, currencyIds, orgIds);
        // Any data source code other than BEI, unknown ones included, reads the journals.
        if (BalDataSourceEnum.BEI == BalDataSourceEnum.getEnum(dataSource)) {
            return joinBaseData(new ReportBalanceBei().getReportBalanceDs(queryParam));
        }
        return joinBaseData(new ReportBalanceImpl().getReportBalanceDs(queryParam));
    }

    /**
     * Collects the ids in one pass over the balances, loads their names in four queries and
     * left-joins them in.
     */
    private DataSet joinBaseData(DataSet balances) {
        Set<Long> orgIds = new HashSet<>();
        Set<Long> currencyIds = new HashSet<>();
        Set<Long> cashIds = new HashSet<>();
        Set<Long> bankIds = new HashSet<>();
        // Iterates a copy so the balances set is still unread for the joins; ftype "1", the cash
        // code, sends the account to the cash ids, any other value to the bank ids.
        for (Row row : balances.copy()) {
            orgIds.add(row.getLong("forgid"));
            currencyIds.add(row.getLong("fcurrencyid"));
            ("1".equals(row.getString("ftype")) ? cashIds : bankIds).add(row.getLong("facctid"));
        }
        DataSet orgs = query("bos_org", "id,name as forgname", orgIds);
        DataSet currencies = query("bd_currency",
                "id,name as fcurrencyname,sign as fsign,amtprecision as famtdecimal", currencyIds);
        // The select turns cash rows into the bank column layout, so both account joins yield the
        // same columns.
        DataSet cashAccts = query("cas_accountcash", CASH_FIELDS, cashIds).select(
                new String[] {"id", "facctshortname", "facctname", "facctnumber", "'' as facctpurpose",
                        "'' as facctstyle", "'' as faccttype", "'' as fbankname", "'' as frptbanktype"});
        DataSet bankAccts = query("bd_accountbanks", BANK_FIELDS, bankIds);
        DataSet ds = join(balances, orgs, "forgid", "forgname");
        ds = join(ds, currencies, "fcurrencyid", "fcurrencyname", "fsign", "famtdecimal");
        // With the extra flag, rows with ftype '1' land in the first set and all others in the
        // second, so no row is lost.
        DataSet[] byType = ds.splitByFilter(new String[] {"ftype = '1'"}, true);
        // Left joins keep a balance row whose base data is missing, with null names; each side
        // ends with ACCT_COLUMNS, so the union lines up.
        return join(byType[0], cashAccts, "facctid", ACCT_COLUMNS).union(join(byType[1], bankAccts, "facctid", ACCT_COLUMNS));
    }

    /**
     * One query per entity, filtered on the collected ids only.
     */
    private static DataSet query(String entity, String fields, Set<Long> ids) {
        return QueryServiceHelper.queryDataSet(ALGO, entity, fields, new QFilter[] {new QFilter("id", QCP.in, ids)}, null);
    }

    /**
     * The right set is always matched on its id column.
     */
    private static DataSet join(DataSet left, DataSet right, String leftField, String... rightFields) {
        return left.leftJoin(right).on(leftField, "id").select(left.getRowMeta().getFieldNames(), rightFields).finish();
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
        // An unknown query type code becomes null here, since BalanceQueryType.getEnum returns
        // null for it.
        return new BalanceQueryParam(CategoryEnum.getEnum(balanceType), TimeTypeEnum.getEnum(timeType),
                BalanceQueryType.getEnum(balanceQueryType), startDate, endDate, periodFrom, periodTo, cashAcctIds,
                bankAcctIds, currencyIds, orgIds);
    }
}
