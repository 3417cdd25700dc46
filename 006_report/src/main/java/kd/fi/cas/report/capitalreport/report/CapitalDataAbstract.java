/*
 * Builds the capital summary report data in one pipeline. query turns the report query into a
 * CapitalSumParam through the overridable getCapitalSumParam, then works out the amount-unit
 * divisor and resolves the cash and bank account id scopes. It then fetches balances from
 * ReportBalanceService, joins exchange rates, normalises the columns and adds total rows through
 * TotalRowService. The params and unit fields are set at the start of each query call and are read
 * by subclasses afterwards, so query must run before they are used. Any exception other than
 * KDBizException is logged and rethrown as a KDBizException carrying the request trace id.
 */
package kd.fi.cas.report.capitalreport.report;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.service.balance.BalanceQueryType;
import kd.fi.cas.business.balancemodel.service.report.DealDsUtil;
import kd.fi.cas.business.balancemodel.service.report.ExchangeRateService;
import kd.fi.cas.business.balancemodel.service.report.ReportBalanceService;
import kd.fi.cas.enums.CategoryEnum;
import kd.fi.cas.report.CapitalSumListDataRpt;
import kd.fi.cas.report.CapitalSumParam;
import kd.fi.cas.report.capitalreport.enums.QueryTypeEnum;
import kd.fi.cas.report.capitalreport.service.TotalRowService;

public abstract class CapitalDataAbstract {
    /**
     * Bank account statuses that stay in scope when closed accounts are hidden; see
     * getAcctStatusFilter.
     */
    private static final Set<String> acctStatus = Sets.newHashSet("normal", "freeze", "closing");
    /**
     * Sentinel id added to each cash and bank scope set, so a set is never empty, even when the
     * category excludes that kind of account or no account matches.
     */
    private static final Long nullId = -111111L;
    /**
     * Set by query from getCapitalSumParam and overwritten on every call.
     */
    protected CapitalSumParam params;
    protected static final int iniSize = 16;

    protected static final String REPORTTYPE = "reporttype";

    protected static final String LOGTIP = "CapitalReportData:";

    protected static final Log log = LogFactory.getLog(CapitalDataAbstract.class);
    //金额单位
    protected String unit = "";

    protected DataSet query(ReportQueryParam queryParam, Object sumData, boolean isQing) {
        DataSet ds = null;
        try {
            this.params = getCapitalSumParam(queryParam);
            unit = getUnit(params);
            // The order matters: params and unit must be assigned before the data is fetched and
            // processed, because later steps read them.
            ds = getQueryData(this.params);
            ds = dealDataSet(this.params, ds, isQing);
            return ds;
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error("{}query_error:{}", LOGTIP, ex);
            throw new KDBizException(String.format(ResManager.loadKDString("资金汇总表查询发生异常，请联系管理员查看日志“traceId:%1$s”。", "CapitalDataAbstract_1", "fi-cas-report", new Object[0]), RequestContext.get().getTraceId()));
        }
    }

    //传递取数参数
    protected CapitalSumParam getCapitalSumParam(ReportQueryParam queryParam) {
        return null;
    }

    //汇总数据处理
    private DataSet getQueryData(CapitalSumParam param) throws Exception {
        // Both scopes are resolved before the balance query, because the balance service receives
        // them as id sets.
        Set<Long> cashAcctScope = getCashAcctScope(param);
        Set<Long> bankAcctScope = getBankAcctScope(param);
        return getReportData(param, cashAcctScope, bankAcctScope);
    }

    private DataSet dealDataSet(CapitalSumParam param, DataSet ds, boolean isQing) {
        // 金额处理
        ds = dealAmtDecimal(param, dealExchangeRate(param, ds, isQing));
        // 分组处理
        ds = dealTotal(param, ds);

        Long rptCurrencyId = param.getCalcCurrency().getLong("id");
        String rptSign = param.getCalcCurrency().getString("sign");
        // The sign is wrapped in quotes so it is added as a string literal; the currency id is
        // added as a numeric constant.
        ds = ds.addField("'" + rptSign + "'", "frptsign")
                .addField(rptCurrencyId + "", "frptcurrency1");
        return ds;
    }

    /**
     * Reads amtprecision of the given currency from bd_currency, and falls back to 10 when no row
     * matches.
     */
    private int getRptCurrencyDecimal(Long id) {
        DynamicObject cnyDynamicObj = QueryServiceHelper.queryOne("bd_currency", "amtprecision", new QFilter[]{new QFilter("id", "=", id)});
        if (cnyDynamicObj != null) {
            return cnyDynamicObj.getInt("amtprecision");
        }
        return 10;
    }

    /**
     * 汇率计算
     *
     * @param ds
     * @return
     */
    private DataSet dealExchangeRate(CapitalSumParam param, DataSet ds, boolean isQing) {
        Long rptCurrencyId = param.getCalcCurrency().getLong("id");
        Long exchangeRateTableId = param.getExrateTable() == null ? null : param.getExrateTable().getLong("id");
        Date conversionDate = param.getExchangedate();
        int rptCurryDecimal = getRptCurrencyDecimal(rptCurrencyId);
        // Columns taken from the rate data set in the join: the rate itself, plus the report
        // precision and report currency as constant columns.
        String[] fields = new String[]{"fexchgRate", rptCurryDecimal + " as frptamtdecimal", rptCurrencyId + " as frptcurrency"};
        ExchangeRateService exchgService = new ExchangeRateService();
        DataSet exchgDs = exchgService.getExchgRateDs(ds, rptCurrencyId, exchangeRateTableId, conversionDate, isQing);
        // Joins rates to balance rows on fcurrencyid, and exchgDs is closed once the join is
        // built.
        ds = DealDsUtil.getLeftJoinDs(ds, exchgDs, "fcurrencyid", "fcurrencyid", fields);
        closeDS(exchgDs);
        return ds;
    }

    /**
     * 金额处理
     *
     * @param ds
     * @return
     */
    private DataSet dealAmtDecimal(CapitalSumParam param, DataSet ds) {
        String cashType = ResManager.loadKDString("'现金'", "CapitalDataAbstract_2", "fi-cas-report", new Object[0]);
        String bankType = ResManager.loadKDString("'银行存款'", "CapitalDataAbstract_3", "fi-cas-report", new Object[0]);
        ds = ds.select(new String[]{"forgid", "facctid", "fcurrencyid", "fperiod", "fperiodname", "sumlevel",
                "fcurrencyname", "forgname", "frptcurrency", "frptamtdecimal", "fexchgRate", "fsign",
                "famtdecimal", String.format("case when ftype = '1' then %1$s else %2$s end as ftype", cashType, bankType),
                "case when facctname = null then '' else facctname end as facctname",
                "case when facctshortname = null then '' else facctshortname end as facctshortname",
                "case when facctnumber = null then '' else facctnumber end as facctnumber",
                "case when facctpurpose = null then '' else facctpurpose end as facctpurpose",
                "case when facctstyle = null then '' else facctstyle end as facctstyle",
                "case when faccttype = null then '' else faccttype end as faccttype",
                "case when fbankname = null then '' else fbankname end as fbankname",
                "case when frptbanktype = null then '' else frptbanktype end as frptbanktype",
                "case when fbalance = null then 0 else fbalance end as fbalance",
                "case when fbalance = null then 0 else fbalance * fexchgRate end as fbalancerpt",
                "case when fdebitamount = null then 0 else fdebitamount end as fdebitamount",
                "case when fdebitamount = null then 0 else fdebitamount * fexchgRate end as fdebitamountrpt",
                "case when fcreditamount = null then 0 else fcreditamount end as fcreditamount",
                "case when fcreditamount = null then 0 else fcreditamount * fexchgRate end as fcreditamountrpt",
                "case when fyearbalance = null then 0 else fyearbalance end as fyearbalance",
                "case when fyearbalance = null then 0 else fyearbalance * fexchgRate end as fyearbalancerpt",
                "case when fyeardebitamount = null then 0 else fyeardebitamount end as fyeardebitamount",
                "case when fyeardebitamount = null then 0 else fyeardebitamount * fexchgRate end as fyeardebitamountrpt",
                "case when fyearcreditamount = null then 0 else fyearcreditamount end as fyearcreditamount",
                "case when fyearcreditamount = null then 0 else fyearcreditamount * fexchgRate end as fyearcreditamountrpt"
        });
        return ds;
    }

    private DataSet dealTotal(CapitalSumParam param, DataSet ds) {
        List<String> groupFields_sum = getGroupFields(param);
        // With no grouping fields, no total rows are added and the data is returned as is.
        if (groupFields_sum == null || groupFields_sum.size() == 0) {
            return ds;
        }

        // Report-currency amounts and both precision columns are aggregated on total rows;
        // original-currency amounts are not listed.
        List<String> sumFields = Arrays.asList("fbalancerpt",
                "fdebitamountrpt", "fcreditamountrpt", "fyearbalancerpt",
                "fyeardebitamountrpt", "fyearcreditamountrpt",
                "frptamtdecimal", "famtdecimal");

        TotalRowService totalRowService = new TotalRowService();
        // Total rows are marked through the sumlevel column, and subtotals depend on the
        // showsubtotal flag.
        ds = totalRowService.addTotalRowAndSort(groupFields_sum, sumFields, ds, "sumlevel", param.getShowsubtotal());
        return ds;
    }

    /**
     * Grouping columns for total rows; a null or empty list leaves dealTotal doing nothing.
     */
    protected List<String> getGroupFields(CapitalSumParam param) {
        return null;
    }


    private DataSet getReportData(CapitalSumParam param, Set<Long> cashAcctScope, Set<Long> bankAcctScope) throws Exception {
        ReportBalanceService balanceService = ReportBalanceService.getInstance();
        // Requests opening balances plus period movements; a missing period bound is passed as id
        // 0, and null currency or org collections become empty sets.
        return balanceService.getBalances(param.getDatasource(), param.getCategory(), param.getTimeType(),
                BalanceQueryType.BEGINDATE_ENDOCCUR.getValue(), param.getDateFrom(), param.getDateTo(),
                param.getPeriodFrom() == null ? 0L : param.getPeriodFrom().getLong("id"),
                param.getPeriodTo() == null ? 0L : param.getPeriodTo().getLong("id"),
                cashAcctScope, bankAcctScope, filterSet(param.getCurrencys()), filterSet(param.getOrgs()));
    }


    /**
     * Collects cash account ids for the balance query. A bank-only category skips the lookup and
     * yields only the sentinel id.
     */
    private Set<Long> getCashAcctScope(CapitalSumParam param) {
        Set<Long> returns = new HashSet<Long>(iniSize);
        if (CategoryEnum.BANK.getValue().intValue() == param.getCategory()) {
            returns.add(nullId);
            return returns;
        }
        List<QFilter> filters = new ArrayList<>(iniSize);
        // Under a company-type query the orgs are matched against the opening org; otherwise they
        // are matched against the owning org.
        addFilter(param.getOrgs(), filters, QueryTypeEnum.COMPANY.getValue().equals(param.getQueryOrgType()) ? "openorg.id" : "org.id");
        addFilter(param.getAccountcashs(), filters, "id");
        addFilter(param.getCurrencys(), filters, "currency.fbasedataid");

        QFilter acctStatusFilter = getCashAcctStatusFilter(param);
        if (acctStatusFilter != null)
            filters.add(acctStatusFilter);

        DynamicObjectCollection cashAccs = QueryServiceHelper.query("cas_accountcash", "id,openorg,currency", filters.toArray(new QFilter[0]));
        cashAccs.forEach(e -> {
            returns.add(e.getLong("id"));
        });
        // The sentinel is added even when accounts were found.
        returns.add(nullId);
        return returns;
    }

    /**
     * Collects bank account ids. A cash-only category yields only the sentinel id.
     */
    private Set<Long> getBankAcctScope(CapitalSumParam param) {
        Set<Long> returns = new HashSet<Long>(iniSize);
        if (CategoryEnum.CASH.getValue().intValue() == param.getCategory()) {
            returns.add(nullId);
            return returns;
        }
        List<QFilter> filters = new ArrayList<>(iniSize);
        if (QueryTypeEnum.ORG.getValue().equals(param.getQueryOrgType())) {
            // For an org-type query the shared account filter list replaces the new list, and the
            // filters below are appended to it.
            filters = CapitalSumListDataRpt.qFilterAccs(param, null);
        } else {
            // This org filter is added even when the org set is empty, unlike the addFilter calls.
            filters.add(new QFilter("openorg.id", QCP.in, filterSet(param.getOrgs())));
            addFilter(param.getBankaccounts(), filters, "id");
        }

        addFilter(param.getCurrencys(), filters, "currency.fbasedataid");
        addFilter(param.getBank(), filters, "bank.id");
        addFilter(param.getBanktypes(), filters, "bank.bank_cate.id");
        addFilter(param.getAccountProperty(), filters, "acctproperty.id");
        QFilter acctStatusFilter = getAcctStatusFilter(param);
        if (acctStatusFilter != null)
            filters.add(acctStatusFilter);

        DynamicObjectCollection bankAccs = QueryServiceHelper.query("bd_accountbanks", "id,number,company,acctstatus,currency", filters.toArray(new QFilter[0]));
        bankAccs.forEach(e -> returns.add(e.getLong("id")));
        returns.add(nullId);
        return returns;
    }

    /**
     * With closed accounts hidden, only accounts whose acctstatus is normal, freeze or closing
     * remain.
     */
    private QFilter getAcctStatusFilter(CapitalSumParam param) {
        if (!param.getShowCloseAcct())
            return new QFilter("acctstatus", QCP.in, acctStatus);
        return null;
    }

    /**
     * Cash accounts use a boolean closestatus flag instead of a status set.
     */
    private QFilter getCashAcctStatusFilter(CapitalSumParam param) {
        if (!param.getShowCloseAcct())
            return new QFilter("closestatus", QCP.equals, false);
        return null;
    }

    /**
     * Adds an IN filter only when the collection has ids, so an unset filter field does not
     * restrict the query.
     */
    private void addFilter(DynamicObjectCollection cols, List<QFilter> filters, String filterField) {
        Set<Long> ids = filterSet(cols);
        if (ids != null && ids.size() > 0)
            filters.add(new QFilter(filterField, QCP.in, ids));
    }

    /**
     * Maps each row's id into a set; a null collection gives an empty set.
     */
    private Set<Long> filterSet(DynamicObjectCollection cols) {
        if (cols != null)
            return (Set) cols.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        return new HashSet<Long>();
    }


    protected void closeDS(DataSet ds) {
        if (ds != null) {
            ds.close();
        }
    }

    /**
     * Maps the unit code or its numeric form to a divisor suffix: "Thousand" or "1000" gives
     * "/1000", so an amount of 25000 becomes 25. Unknown codes fall back to "/1".
     */
    public String getUnit(CapitalSumParam param) {
        switch (param.getStatisticUnit()) {
            case "Billion":
            case "100000000":
                return "/100000000";
            case "Million":
            case "1000000":
                return "/1000000";
            case "TenThousand":
            case "10000":
                return "/10000";
            case "Thousand":
            case "1000":
                return "/1000";
            case "Original":
            case "1":
                return "/1";
            default:
                return "/1";
        }
    }
}
