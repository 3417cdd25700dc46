/*
 * Builds the capital summary report rows. query adds a reporttype filter and runs the inherited
 * query. It then maps raw columns to report field names, computes day, month and year start,
 * debit, credit and balance amounts in original and report currency, and finally blanks the
 * original-currency amounts on non-detail rows. getGroupFields chooses the grouping columns from
 * the time type and the selected dimension. getCapitalSumParam fills in the default query org type
 * and narrows the org list to orgs whose cash management initialization uses the requested period
 * type.
 */
package kd.fi.cas.report.capitalreport.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.TimeTypeEnum;
import kd.fi.cas.report.CapitalSumListDataRpt;
import kd.fi.cas.report.CapitalSumParam;
import kd.fi.cas.report.capitalreport.enums.QueryTypeEnum;
import kd.fi.cas.util.EmptyUtil;

public class CapitalDataSum extends CapitalDataAbstract {
    /**
     * 资金汇总表，设置reportType为0后查询，并按期间或日期整理金额列
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object extraParam, boolean isQing) {

        // The item is added to the caller's own filter object, so it stays on queryParam after
        // this method returns. It is added before super.query runs so that call receives it.
        queryParam.getFilter().addFilterItem("reporttype", "0");
        // The isQing argument is not passed on; the parent query always gets false here.
        DataSet ds = super.query(queryParam, extraParam, false);
        // Both precision columns are used as the digit count in every round(...) below, so they
        // are cast to Integer first.
        ds= ds.updateField("famtdecimal", "CAST(famtdecimal AS Integer)")
                .updateField("frptamtdecimal", "CAST(frptamtdecimal AS Integer)");
        // 期间查询时，总计行（sumlevel = 3）的月、年金额列置为0
        if(queryParam.getFilter().getInt("timetype") == TimeTypeEnum.BYPERIOD.getValue().intValue()){

            // Period branch: it selects the same columns as the other branch, except that month
            // start and month balance and every year column become 0 on rows with sumlevel 3.
            // Month debit and month credit keep their values. Each balance is start + debit -
            // credit, for example fbalance 100, fdebitamount 30, fcreditamount 20 gives 110. The
            // inherited unit text is appended to each amount expression inside round.
            ds = ds.select(new String[]{
                    "fbankname as finorginfo",
                    "frptcurrency1 as currencyfield",
                    "frptcurrency1 as calccurrency1",
                    "fcurrencyid as currencyfield1",
                    "fsign as sign",
                    "frptsign",
                    "fperiod as period",
                    "ftype",
                    "fperiodname",
                    "fperiodname as periodname",
                    "forgid as orgid",
                    "forgname as orgname",
                    "forgname",
                    "frptbanktype as rptbanktype",
                    "ftype as capitaltype",
                    "facctid as accountcash",
                    "facctshortname as accountbank",
                    "facctname as acctname",
                    "facctpurpose as acctpurpose",
                    "facctstyle as acctstyle",
                    "faccttype as accttype",
                    "facctnumber as accountnumber",
                    "fcurrencyid as currencyid",
                    "fcurrencyname as currencyname",
                    "fbankname as bankid",
                    "sumlevel",
                    "round(fbalance" + unit + ",famtdecimal) as daystart",
                    "round(fbalancerpt" + unit + ",frptamtdecimal) as daystartcalc",
                    "round(fdebitamount" + unit + ",famtdecimal) as daydebitamount",
                    "round(fdebitamountrpt" + unit + ",frptamtdecimal) as daydebitamountcalc",
                    "round(fcreditamount" + unit + ",famtdecimal) as daycreditamount",
                    "round(fcreditamountrpt" + unit + ",frptamtdecimal) as daycreditamountcalc",
                    "round((fbalance + fdebitamount - fcreditamount)" + unit + ",famtdecimal) as daybalance",
                    "round((fbalancerpt + fdebitamountrpt - fcreditamountrpt)" + unit + ",frptamtdecimal) as daybalancecalc",
                    "case when sumlevel = 3 then 0 else round(fbalance" + unit + ",famtdecimal) end as monthstart",
                    "case when sumlevel = 3 then 0 else round(fbalancerpt" + unit + ",frptamtdecimal) end as monthstartcalc",
                    "round(fdebitamount" + unit + ",famtdecimal) as debitamount",
                    "round(fdebitamountrpt" + unit + ",frptamtdecimal) as debitamountcalc",
                    "round(fcreditamount" + unit + ",famtdecimal) as creditamount",
                    "round(fcreditamountrpt" + unit + ",frptamtdecimal) as creditamountcalc",
                    "case when sumlevel = 3 then 0 else round((fbalance + fdebitamount - fcreditamount)" + unit + ",famtdecimal) end as monthbalance",
                    "case when sumlevel = 3 then 0 else round((fbalancerpt + fdebitamountrpt - fcreditamountrpt)" + unit + ",frptamtdecimal) end as monthbalancecalc",
                    "case when sumlevel = 3 then 0 else round(fyearbalance" + unit + ",famtdecimal) end as yearstart",
                    "case when sumlevel = 3 then 0 else round(fyearbalancerpt" + unit + ",frptamtdecimal) end as yearstartcalc",
                    "case when sumlevel = 3 then 0 else round(fyeardebitamount" + unit + ",famtdecimal) end as yeardebit",
                    "case when sumlevel = 3 then 0 else round(fyeardebitamountrpt" + unit + ",frptamtdecimal) end as yeardebitcalc",
                    "case when sumlevel = 3 then 0 else round(fyearcreditamount" + unit + ",famtdecimal) end as yearcredit",
                    "case when sumlevel = 3 then 0 else round(fyearcreditamountrpt" + unit + ",frptamtdecimal) end as yearcreditcalc",
                    "case when sumlevel = 3 then 0 else round((fyearbalance + fyeardebitamount - fyearcreditamount)" + unit + ",famtdecimal) end as yearbalance",
                    "case when sumlevel = 3 then 0 else round((fyearbalancerpt + fyeardebitamountrpt - fyearcreditamountrpt)" + unit + ",frptamtdecimal) end as yearbalancecalc"
                    });
        }else{
            // Date branch: no level is zeroed, and the month columns use the same expressions as
            // the day columns, so monthstart always equals daystart and monthbalance equals
            // daybalance.
            ds = ds.select(new String[]{
                    "fbankname as finorginfo",
                    "frptcurrency1 as currencyfield",
                    "frptcurrency1 as calccurrency1",
                    "fcurrencyid as currencyfield1",
                    "fsign as sign",
                    "frptsign",
                    "fperiod as period",
                    "ftype",
                    "fperiodname",
                    "fperiodname as periodname",
                    "forgid as orgid",
                    "forgname as orgname",
                    "forgname",
                    "frptbanktype as rptbanktype",
                    "ftype as capitaltype",
                    "facctid as accountcash",
                    "facctshortname as accountbank",
                    "facctname as acctname",
                    "facctpurpose as acctpurpose",
                    "facctstyle as acctstyle",
                    "faccttype as accttype",
                    "facctnumber as accountnumber",
                    "fcurrencyid as currencyid",
                    "fcurrencyname as currencyname",
                    "fbankname as bankid",
                    "sumlevel",
                    "round(fbalance" + unit + ",famtdecimal) as daystart",
                    "round(fbalancerpt" + unit + ",frptamtdecimal) as daystartcalc",
                    "round(fdebitamount" + unit + ",famtdecimal) as daydebitamount",
                    "round(fdebitamountrpt" + unit + ",frptamtdecimal) as daydebitamountcalc",
                    "round(fcreditamount" + unit + ",famtdecimal) as daycreditamount",
                    "round(fcreditamountrpt" + unit + ",frptamtdecimal) as daycreditamountcalc",
                    "round((fbalance + fdebitamount - fcreditamount)" + unit + ",famtdecimal) as daybalance",
                    "round((fbalancerpt + fdebitamountrpt - fcreditamountrpt)" + unit + ",frptamtdecimal) as daybalancecalc",
                    "round(fbalance" + unit + ",famtdecimal) as monthstart",
                    "round(fbalancerpt" + unit + ",frptamtdecimal) as monthstartcalc",
                    "round(fdebitamount" + unit + ",famtdecimal) as debitamount",
                    "round(fdebitamountrpt" + unit + ",frptamtdecimal) as debitamountcalc",
                    "round(fcreditamount" + unit + ",famtdecimal) as creditamount",
                    "round(fcreditamountrpt" + unit + ",frptamtdecimal) as creditamountcalc",
                    "round((fbalance + fdebitamount - fcreditamount)" + unit + ",famtdecimal) as monthbalance",
                    "round((fbalancerpt + fdebitamountrpt - fcreditamountrpt)" + unit + ",frptamtdecimal) as monthbalancecalc",
                    "round(fyearbalance" + unit + ",famtdecimal) as yearstart",
                    "round(fyearbalancerpt" + unit + ",frptamtdecimal) as yearstartcalc",
                    "round(fyeardebitamount" + unit + ",famtdecimal) as yeardebit",
                    "round(fyeardebitamountrpt" + unit + ",frptamtdecimal) as yeardebitcalc",
                    "round(fyearcreditamount" + unit + ",famtdecimal) as yearcredit",
                    "round(fyearcreditamountrpt" + unit + ",frptamtdecimal) as yearcreditcalc",
                    "round((fyearbalance + fyeardebitamount - fyearcreditamount)" + unit + ",famtdecimal) as yearbalance",
                    "round((fyearbalancerpt + fyeardebitamountrpt - fyearcreditamountrpt)" + unit + ",frptamtdecimal) as yearbalancecalc"
            });
        }
        // 仅明细行（sumlevel = 0）保留原币金额
        ds =  ds.updateField("daystart", "case when sumlevel = 0 then daystart else null end")
                .updateField("daydebitamount", "case when sumlevel = 0 then daydebitamount else null end")
                .updateField("daycreditamount", "case when sumlevel = 0 then daycreditamount else null end")
                .updateField("daybalance", "case when sumlevel = 0 then daybalance else null end")
                .updateField("monthstart", "case when sumlevel = 0 then monthstart else null end")
                .updateField("debitamount", "case when sumlevel = 0 then debitamount else null end")
                .updateField("creditamount", "case when sumlevel = 0 then creditamount else null end")
                .updateField("monthbalance", "case when sumlevel = 0 then monthbalance else null end")
                .updateField("yearstart", "case when sumlevel = 0 then yearstart else null end")
                .updateField("yeardebit", "case when sumlevel = 0 then yeardebit else null end")
                .updateField("yearcredit", "case when sumlevel = 0 then yearcredit else null end")
                .updateField("yearbalance", "case when sumlevel = 0 then yearbalance else null end");
        // After the update above, only the original-currency columns are nulled on rows whose
        // sumlevel is not 0; every *calc report-currency column keeps its value at all levels. The
        // zeros set for sumlevel 3 in the period branch therefore remain visible only in the *calc
        // columns.
        return ds;
    }

    /**
     * groupFields=期间名称（仅期间查询）+组织+类型+所选维度字段
     */
    @Override
    protected List<String> getGroupFields(CapitalSumParam param) {
        // Result order is the grouping order: optional period name, then forgname and ftype, then
        // at most one dimension column.
        List<String> groupFields = new ArrayList<>(16);
        //期间查询才有这个字段
        if(TimeTypeEnum.BYPERIOD.getValue().intValue() == param.getTimeType()){
            // The period name is added first, so for period queries it becomes the outermost
            // grouping column.
            groupFields.add("fperiodname");
        }

        // Example: a period query with dimension 2 yields [fperiodname, forgname, ftype,
        // fbankname]. A date query with dimension 1, or any unlisted value, yields [forgname,
        // ftype].
        switch (param.getSelDimension()){
            case 1:
                groupFields.addAll(Arrays.asList("forgname", "ftype"));
                break;
            case 2:
                groupFields.addAll(Arrays.asList("forgname", "ftype", "fbankname"));
                break;
            case 3:
                groupFields.addAll(Arrays.asList("forgname", "ftype", "facctpurpose"));
                break;
            case 4:
                groupFields.addAll(Arrays.asList("forgname", "ftype", "fcurrencyname"));
                break;
            case 5:
                groupFields.addAll(Arrays.asList("forgname", "ftype", "frptbanktype"));
                break;
            default://默认按组织维度展示
                groupFields.addAll(Arrays.asList("forgname", "ftype"));
                break;
        }
        return groupFields;
    }

    @Override
    protected CapitalSumParam getCapitalSumParam(ReportQueryParam queryParam) {
        // The base parameters come from the shared static builder on CapitalSumListDataRpt; this
        // override only adjusts orgs and the org type.
        CapitalSumParam param = CapitalSumListDataRpt.getCapitalSumParam(queryParam);
        if(param.getQueryOrgType() == null ){
            // When no query org type is given, it defaults to the ORG value.
            param.setQueryOrgType(QueryTypeEnum.ORG.getValue());
        }
        // 指定了期间类型时，只保留资金初始化中期间类型一致的组织，没有则组织置空
        if(param.getPeriodType() != null && EmptyUtil.isNoEmpty(param.getOrgs())){
            // The filter keeps only initialization records for the selected org ids whose
            // periodtype equals the requested period type's primary key.
            QFilter[] qFilters = {
                    new QFilter("org", "in", param.getOrgs().stream().map(o -> o.getLong("id")).collect(Collectors.toList())),
                    new QFilter("periodtype", "=", param.getPeriodType().getPkValue())
            };
            // Only the org.id column is read from cas_cashmgtinit.
            DynamicObjectCollection cmis = QueryServiceHelper.query("cas_cashmgtinit", "org.id", qFilters);
            if(EmptyUtil.isNoEmpty(cmis)){
                // An org can appear in more than one matching record. Repeated ids are harmless in
                // the in-filter below.
                List<Long> ids = cmis.stream().map(e -> e.getLong("org.id")).collect(Collectors.toList());
                // The reloaded bos_org rows carry only the id column, not the other fields of the
                // original org objects.
                DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id", new QFilter[]{
                        new QFilter("id", "in", ids)
                });
                // Example: selected orgs A, B and C, where only A and C are initialized with this
                // period type, leaves orgs as {A, C}.
                param.setOrgs(orgs);
            }else {
                // If no org matches, the list becomes an empty collection rather than null.
                param.setOrgs(new DynamicObjectCollection());
            }

        }
        // Without a period type, or with no orgs selected, the org list is returned exactly as the
        // builder produced it.
        return param;
    }
}
