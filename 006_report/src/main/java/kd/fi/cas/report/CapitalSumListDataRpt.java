/*
 * Serves the capital daily summary report by handing the whole query to CapitalDataSum. It also
 * exposes two static helpers. getCapitalSumParam copies the report's filter panel values into a
 * CapitalSumParam. qFilterAccs turns such a parameter object into a list of bank-account QFilters:
 * an organization restriction, an exclusion of virtual accounts, and an optional restriction to
 * explicitly chosen accounts.
 */
package kd.fi.cas.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.report.capitalreport.report.CapitalDataSum;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 资金日报汇总表
 */
public class CapitalSumListDataRpt extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(CapitalSumListDataRpt.class);

    @Override
    @SdkDeprecated
    public DataSet query(ReportQueryParam queryParam, Object info) throws Throwable {
        // Delegates the entire query to CapitalDataSum and passes false in the third argument, the
        // slot that CapitalDataDayQing fills with true for its Qing path.
        return new CapitalDataSum().query(queryParam, info, false);
    }

    /**
     * 账户再过滤
     *
     * @param param
     * @param orgId
     * @return
     */
    public static List<QFilter> qFilterAccs(CapitalSumParam param, Long orgId) {
        // Filters are appended in a fixed order: the organization filter first, then the
        // non-virtual-account filter, then the optional account-id filter. The returned list
        // therefore holds two or three entries.
        List<QFilter> filters = new ArrayList<>(10);
        List<Long> orgList = new ArrayList<Long>(param.getOrgs().size());
        orgList = OrgHelper.getIdList(param.getOrgs());
        QFilter orgf = null;
        QFilter currencyfs = new QFilter("currency", "in", OrgHelper.getIdList(param.getCurrencys()));
        // A non-null orgId narrows the organization filter to that single organization, and the
        // organizations in param are ignored. Only when orgId is null is orgList, built from
        // param's organizations, used instead.
        if (orgId != null) {
            orgf = AccountBankHelper.getAccountBankFilterByOrg(orgId);
            filters.add(orgf);
        } else {
            orgf = AccountBankHelper.getAccountBankFilterByOrg(orgList);
            filters.add(orgf);
        }
        filters.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
        // 过滤账号后面增加过滤银行账号
        DynamicObjectCollection accts = param.getBankaccounts();
        // A null or empty account selection adds no id filter, so every non-virtual account that
        // matches the organization filter stays in scope.
        if (accts != null && accts.size() > 0) {
            // The "in" list is built from the "id" value of each selected account object.
            QFilter qFilter = new QFilter("id", "in",
                    accts.stream().map(o -> o.getLong("id")).toArray());
            filters.add(qFilter);
        }
        return filters;
    }

    /**
     * 封装查询条件实体
     *
     * @param queryParam
     * @return
     */
    public static CapitalSumParam getCapitalSumParam(ReportQueryParam queryParam) {
        // Copies the filter panel values into a new CapitalSumParam. It returns null when a period
        // range is chosen and its end period falls before its start, so callers must check for
        // null before using the result.
        FilterInfo filterInfo = queryParam.getFilter();

        CapitalSumParam param = new CapitalSumParam();
        //资金组织
        DynamicObjectCollection orgs = filterInfo.getDynamicObjectCollection("org");
        param.setShowsubtotal(filterInfo.getBoolean("showsubtotal")); // 是否显示小计
        param.setDefaulttime(filterInfo.getBoolean("defaulttime"));// 是否使用默认时区
        param.setExchangedate(filterInfo.getDate("exchangedate")); //汇率日期
        param.setBanktypes(filterInfo.getDynamicObjectCollection("banktype"));
        param.setDatasource(filterInfo.getInt("datasource"));
        param.setAccountcashs(filterInfo.getDynamicObjectCollection("filter_accountcash"));
        param.setBankaccounts(filterInfo.getDynamicObjectCollection("filter_bankaccountnumber"));

        //统计维度
        int category = filterInfo.getInt("category");
        //日期从
        Date dateFrom = filterInfo.getDate("datefrom");
        //日期至
        Date dateTo = filterInfo.getDate("dateto");
        //时间维度
        int timeType = filterInfo.getInt("timetype");

        //银行
        DynamicObjectCollection banks = filterInfo.getDynamicObjectCollection("bank");

        // 账户属性
        DynamicObjectCollection accountPropertys = filterInfo.getDynamicObjectCollection("accountproperty");

        //账户币别
        DynamicObjectCollection currencys = filterInfo.getDynamicObjectCollection("currency");
        // 币别为空，则查询所有币别
        if (EmptyUtil.isEmpty(currencys)) {
            // An empty currency selection is replaced by the ids of every bd_currency record, so
            // selecting no currency means querying all currencies.
            currencys = QueryServiceHelper.query("bd_currency", "id", null);
        }

        //单位维度
        int selDimension = filterInfo.getInt("seldimension");
        //单位
        String statisticUnit = filterInfo.getString("statisticunit");

        //汇率表
        DynamicObject exrateTable = filterInfo.getDynamicObject("exratetable");

        //统计币别
        DynamicObject calcCurrency = filterInfo.getDynamicObject("calccurrency");

        //不显示本期无发生额的
        boolean notShowZero = filterInfo.getBoolean("notshowzero");
        //显示已销户账户
        boolean showCloseAcct = filterInfo.getBoolean("showcloseacct");

        param.setOrgs(orgs);

        //统计维度
        param.setCategory(category);

        param.setTimeType(timeType);

        // Period type, start period and end period are read only when timeType is 1. For any other
        // time type these fields are left unset on param.
        if (param.getTimeType() == 1) {
            DynamicObject prdType = filterInfo.getDynamicObject("periodtype");
            DynamicObject prdFrom = filterInfo.getDynamicObject("periodfrom");
            DynamicObject prdTo = filterInfo.getDynamicObject("periodto");
            if (PeriodHelper.before(prdTo, prdFrom)) {
                return null;
            }

            param.setPeriodType(prdType);
            param.setPeriodFrom(prdFrom);
            param.setPeriodTo(prdTo);
        }

        // The date range is stored whatever the time type is, including when the period range was
        // read above.
        param.setDateFrom(dateFrom);
        param.setDateTo(dateTo);
        param.setBanks(banks);
        param.setAccountPropertys(accountPropertys);
        param.setCurrencys(currencys);
        param.setSelDimension(selDimension);
        param.setStatisticUnit(statisticUnit);
        param.setExrateTable(exrateTable);
        param.setCalcCurrency(calcCurrency);
        param.setNotShowZero(notShowZero);
        param.setShowCloseAcct(showCloseAcct);

        return param;
    }

}
