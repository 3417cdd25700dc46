/*
 * Feeds the daily capital data to Qing analysis. query(Map) stores the Qing filter map in
 * filterQing and runs the shared query with no ReportQueryParam and the Qing flag set. The
 * overridden getCapitalSumParam builds its parameters from that stored map, so filterQing must be
 * set before it runs. The inherited result has its decimal-precision columns cast to integers and
 * is projected to renamed columns. Each amount is rounded to its own precision, with the inherited
 * unit expression appended, and the rows are grouped by organization name only.
 */
package kd.fi.cas.report.capitalreport.qing;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.TimeTypeEnum;
import kd.fi.cas.report.CapitalSumParam;
import kd.fi.cas.report.capitalreport.enums.QueryTypeEnum;
import kd.fi.cas.report.capitalreport.report.CapitalDataAbstract;
import kd.fi.cas.util.EmptyUtil;

public class CapitalDataDayQing extends CapitalDataAbstract {

    /**
     * Shared between query(Map), which writes it, and getCapitalSumParam, which reads it. Each
     * call to query(Map) replaces the previous map.
     */
    private Map<String, Object> filterQing;

    public DataSet query(Map<String, Object> filterMap) {
        this.filterQing = filterMap;
        // queryParam is null because every filter value comes from filterQing instead.
        return query(null, null, true);
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object info, boolean isQing) {
        // The precision columns are cast to Integer so they can serve as round's digit count in
        // the projection below.
        DataSet ds = super.query(queryParam, info, isQing);
        // 精度字段转为整数后用于 round
        ds = ds.updateField("famtdecimal", "CAST(famtdecimal AS Integer)")
            .updateField("frptamtdecimal", "CAST(frptamtdecimal AS Integer)");
        // Closing balances are derived as opening plus debit minus credit. For example, fbalance
        // 100, fdebitamount 30 and fcreditamount 20 give balan_original 110 before the unit
        // expression and rounding are applied.
        return ds.select(new String[] {"forgname as company", "frptbanktype as rptbanktype", "ftype as capital_type",
            "facctshortname as account", "facctname as acctname", "facctpurpose as acctusege",
            "facctstyle as acctstyle", "faccttype as accttype", "facctnumber as acctnumber",
            "fcurrencyname as currency", "fbankname as finorginfo", "sumlevel",
            "round(fbalance" + unit + ",famtdecimal) as yest_original",
            "round(fbalancerpt" + unit + ",frptamtdecimal) as yest_report",
            "round(fdebitamount" + unit + ",famtdecimal) as income_original",
            "round(fdebitamountrpt" + unit + ",frptamtdecimal) as income_report",
            "round(fcreditamount" + unit + ",famtdecimal) as expend_original",
            "round(fcreditamountrpt" + unit + ",frptamtdecimal) as expend_report",
            "round((fbalance + fdebitamount - fcreditamount)" + unit + ",famtdecimal) as balan_original",
            "round((fbalancerpt + fdebitamountrpt - fcreditamountrpt)" + unit + ",frptamtdecimal) as balan_report"});
    }

    @Override
    protected List<String> getGroupFields(CapitalSumParam param) {
        return Collections.singletonList("forgname");
    }

    @Override
    protected CapitalSumParam getCapitalSumParam(ReportQueryParam queryParam) {
        CapitalSumParam param = new CapitalSumParam();

        // 查询类型
        String queryOrtType = (String)filterQing.get("queryorgtype");
        if (queryOrtType == null) {
            param.setQueryOrgType(QueryTypeEnum.ORG.getValue());
        } else {
            param.setQueryOrgType(queryOrtType);
        }

        // 资金组织
        List<String> orgIdStr = (List)filterQing.get("filter_company");
        // Ids arrive as strings and are parsed to Long; the HashSet drops duplicates. The key must
        // be present: a missing list throws NullPointerException on size(), and a non-numeric id
        // throws NumberFormatException.
        Set<Long> orgIds = new HashSet<>(orgIdStr.size());
        orgIdStr.forEach(e -> orgIds.add(Long.parseLong(e)));
        param.setOrgs(queryDyCols("bos_org", "id", orgIds));

        // 现金账户
        List<String> accCashIdStr = (List)filterQing.get("filter_accountcash");
        Set<Long> accCashIds = new HashSet<>(accCashIdStr.size());
        accCashIdStr.forEach(e -> accCashIds.add(Long.parseLong(e)));
        param.setAccountcashs(queryDyCols("cas_accountcash", "id", accCashIds));

        // 银行账户
        List<String> accBankIdStr = (List)filterQing.get("filter_bankaccountnumber");
        Set<Long> accBankIds = new HashSet<>(accBankIdStr.size());
        accBankIdStr.forEach(e -> accBankIds.add(Long.parseLong(e)));
        param.setBankaccounts(queryDyCols("bd_accountbanks", "id", accBankIds));

        // 查询币别
        DynamicObjectCollection currencys = QueryServiceHelper.query("bd_currency", "id", null);
        param.setCurrencys(currencys);
        // 统计币别
        Long repCurrency = Long.parseLong(filterQing.get("filter_currency").toString());
        param.setCalcCurrency(queryDyCols("bd_currency", "id,sign", Collections.singleton(repCurrency)).get(0));

        // 日期
        String strDate = filterQing.get("filter_date").toString();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        ParsePosition pos = new ParsePosition(0);
        // Parsing with a ParsePosition returns null instead of throwing on text that does not fit
        // yyyy-MM-dd. The same single day is used as both start and end of the range.
        Date dateFrom = formatter.parse(strDate, pos);
        param.setDateFrom(dateFrom);
        param.setDateTo(dateFrom);

        // Sets the ORG query type whatever value the queryorgtype branch above chose.
        param.setQueryOrgType(QueryTypeEnum.ORG.getValue());
        // 统计维度
        param.setCategory(3);
        // 时间颗粒度 = 按天
        param.setTimeType(TimeTypeEnum.BYDATE.getValue());
        // 单位维度
        param.setSelDimension(1);

        // 单位
        param.setStatisticUnit((String)filterQing.get("filter_currencyunit"));
        // 汇率表
        String exRateTable = ((Map)filterQing.get("exratetable")).get("id").toString();
        param.setExrateTable(queryDyCols("bd_exratetable", "id", Collections.singleton(Long.parseLong(exRateTable)))
            .get(0));

        param.setNotShowZero(true);// 不显示本期无发生额账户
        param.setShowCloseAcct(false);// 不显示已销户账户

        param.setShowsubtotal(true);// 显示小计
        param.setDefaulttime(true);// 使用默认时区

        Object exchangeDateStr = filterQing.get("exchangedate");
        Date exchangeDate = null;
        // exchangedate is optional: an empty value leaves the exchange date null, and unparsable
        // text also yields null.
        if (EmptyUtil.isNoEmpty(exchangeDateStr)) {
            exchangeDate = formatter.parse(exchangeDateStr.toString(), new ParsePosition(0));
        }
        param.setExchangedate(exchangeDate);

        param.setDatasource(1);// 数据来源

        return param;
    }

    private DynamicObjectCollection queryDyCols(String formId, String sel_fields, Set<Long> pkIds) {
        // A null or empty id set returns an empty collection without running a query, so a cleared
        // filter selects no records.
        if (pkIds == null || pkIds.size() == 0) {
            return new DynamicObjectCollection();
        }
        QFilter filter = new QFilter("id", "in", pkIds);
        return QueryServiceHelper.query(formId, sel_fields, filter.toArray());
    }

}
