/*
 * Produces the daily capital summary by running the shared pipeline in CapitalDataAbstract for a
 * single date. It tags the filter as report type 1, then builds parameters from the filter form
 * with the start and end date both set to the chosen day. After that it renames the columns,
 * scales and rounds the amounts with the chosen unit, and derives closing balances. getGroupFields
 * decides how total rows are formed, and original-currency amounts are kept only on rows whose
 * sumlevel is 0.
 */
package kd.fi.cas.report.capitalreport.report;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.TimeTypeEnum;
import kd.fi.cas.report.CapitalSumParam;
import kd.fi.cas.report.capitalreport.enums.QueryTypeEnum;
import kd.fi.cas.util.EmptyUtil;

public class CapitalDataDay extends CapitalDataAbstract {

    @Override
    public DataSet query(ReportQueryParam queryParam, Object sumData, boolean isQing) {
        //资金汇总日报表报表类型为1
        queryParam.getFilter().addFilterItem(REPORTTYPE, "1");
        // The base query always runs with isQing false, whatever value the caller passed.
        DataSet ds = super.query(queryParam, sumData, false);

        // Precisions are cast to Integer so they can serve as the digit count in round below.
        ds = ds.updateField("famtdecimal", "CAST(famtdecimal AS Integer)")
                .updateField("frptamtdecimal", "CAST(frptamtdecimal AS Integer)");
        // Each amount is divided by the unit suffix, then rounded to the original or report
        // precision. The closing balance is the opening balance plus income minus expense. For
        // example, 1000 + 300 - 100 with unit "/1000" and precision 2 gives 1.2.
        ds = ds.select(new String[]{
                "ftype as capitaltype",
                "forgname orgname",
                "frptcurrency1 as currencyfield",
                "fcurrencyid as currencyfield1",
                "fsign as sign",
                "frptsign",
                "forgname as openorgfield",
                "forgname as company",
                "frptbanktype as rptbanktype",
                "ftype as capital_type",
                "facctshortname as account",
                "facctname as acctname",
                "facctpurpose as acctpurpose",
                "facctstyle as acctstyle",
                "faccttype as accttype",
                "facctnumber as accountnumber",
                "fcurrencyid as currencyid",
                "fcurrencyname as currencyname",
                "fbankname as finorginfo",
                "sumlevel",
                "round(fbalance" + unit + ",famtdecimal) as yest_original",
                "round(fbalancerpt" + unit + ",frptamtdecimal) as yest_report",
                "round(fdebitamount" + unit + ",famtdecimal) as income_original",
                "round(fdebitamountrpt" + unit + ",frptamtdecimal) as income_report",
                "round(fcreditamount" + unit + ",famtdecimal) as expend_original",
                "round(fcreditamountrpt" + unit + ",frptamtdecimal) as expend_report",
                "round((fbalance + fdebitamount - fcreditamount)" + unit + ",famtdecimal) as balan_original",
                "round((fbalancerpt + fdebitamountrpt - fcreditamountrpt)" + unit + ",frptamtdecimal) as balan_report"
        });
        //合计行
        ds = ds.updateField("yest_original", "case when sumlevel = 0 then yest_original else null end")
                .updateField("income_original", "case when sumlevel = 0 then income_original else null end")
                .updateField("expend_original", "case when sumlevel = 0 then expend_original else null end")
                .updateField("balan_original", "case when sumlevel = 0 then balan_original else null end");
        return ds;
    }

    @Override
    protected List<String> getGroupFields(CapitalSumParam param) {
        // Dimension 2 groups by org and report bank type; 1 and any other value group by org,
        // capital type and account purpose.
        switch (param.getSelDimension()) {
            case 1:
                return Arrays.asList("forgname", "ftype", "facctpurpose");
            case 2:
                return Arrays.asList("forgname", "frptbanktype");
            default:
                return Arrays.asList("forgname", "ftype", "facctpurpose");
        }
    }

    /**
     * The org filter may hold either loaded objects or a plain list of ids. Ids are turned into
     * bos_org rows that carry only id, which is all filterSet reads.
     */
    private DynamicObjectCollection getDyobj(FilterInfo filterInfo, String field) {
        Object fieldValue = filterInfo.getValue(field);
        if (fieldValue instanceof DynamicObjectCollection) {
            return filterInfo.getDynamicObjectCollection(field);
        } else {
            List<Long> orgIds = (List<Long>) filterInfo.getValue(field);
            return queryDyCols("bos_org", orgIds);
        }
    }

    @Override
    protected CapitalSumParam getCapitalSumParam(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        CapitalSumParam param = new CapitalSumParam();
        String queryOrtType = filterInfo.getString("queryorgtype");
        // An absent query org type falls back to the org type.
        if (queryOrtType == null)
            param.setQueryOrgType(QueryTypeEnum.ORG.getValue());
        else
            param.setQueryOrgType(queryOrtType);

        DynamicObjectCollection orgs = null;
        if (QueryTypeEnum.ORG.getValue().equals(param.getQueryOrgType())) {
            orgs = getDyobj(filterInfo, "filter_company");
            param.setCategory(filterInfo.getInt("category"));
        } else {
            orgs = getDyobj(filterInfo, "openorg");
            // Under the other query org type the category is fixed at 2, not read from the filter.
            param.setCategory(2);
        }
        param.setOrgs(orgs);
        param.setAccountcashs(filterInfo.getDynamicObjectCollection("filter_accountcash"));
        param.setBankaccounts(filterInfo.getDynamicObjectCollection("filter_bankaccountnumber"));
        param.setBanks(filterInfo.getDynamicObjectCollection("bank"));
        param.setAccountPropertys(filterInfo.getDynamicObjectCollection("accountproperty"));
        DynamicObjectCollection currencys = filterInfo.getDynamicObjectCollection("orgcurrency");
        // When no currency is chosen, every bd_currency id is used, so the currency filters cover
        // all currencies.
        if (EmptyUtil.isEmpty(currencys))
            currencys = QueryServiceHelper.query("bd_currency", "id", null);
        param.setCurrencys(currencys);
        Date dateFrom = filterInfo.getDate("filter_date");
        param.setDateFrom(dateFrom);
        // The end date equals the start date, giving a single-day range for the by-date balance
        // query.
        param.setDateTo(dateFrom);
        param.setTimeType(TimeTypeEnum.BYDATE.getValue());
        param.setSelDimension(filterInfo.getInt("seldimension"));
        param.setStatisticUnit(filterInfo.getString("filter_currencyunit"));
        DynamicObject exrateTable = filterInfo.getDynamicObject("exratetable");
        param.setExrateTable(exrateTable);
        DynamicObject calcCurrency = filterInfo.getDynamicObject("filter_currency");
        param.setCalcCurrency(calcCurrency);
        // Zero rows are always marked to be hidden in this report.
        param.setNotShowZero(true);
        param.setShowCloseAcct(filterInfo.getBoolean("isshowclose"));
        param.setShowsubtotal(filterInfo.getBoolean("showsubtotal"));
        param.setDefaulttime(filterInfo.getBoolean("defaulttime"));
        param.setExchangedate(filterInfo.getDate("exchangedate"));
        param.setBanktypes(filterInfo.getDynamicObjectCollection("banktype"));
        param.setDatasource(filterInfo.getInt("datasource"));

        return param;
    }

    private DynamicObjectCollection queryDyCols(String formId, List<Long> pkIds) {
        // A null or empty id list returns an empty collection without querying.
        if (pkIds == null || pkIds.size() == 0)
            return new DynamicObjectCollection();
        QFilter filter = new QFilter("id", QCP.in, pkIds);
        return QueryServiceHelper.query(formId, "id", filter.toArray());
    }

}
