/*
 * Defines the daily capital balance analysis for the Qing page by declaring its columns and
 * handing the query to CapitalDataDayQing. The base class reads the cached filter map, passes it
 * to getDataSet and copies each returned row into the sixteen columns listed here, so the DataSet
 * field names must match these keys. It also offers helpers that build account and organization
 * QFilters from organization ids or from the filter map.
 */
package kd.fi.cas.report.qing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.report.capitalreport.qing.CapitalDataDayQing;

public class CapitalDayQingAnlsPlugin extends  AbstractQingAnlsDataPlugin{
    private static Log logger = LogFactory.getLog(CapitalDayQingAnlsPlugin.class);

   @Override
    protected List<Object[]> getColumnItems() {
        // This one value serves as the hide flag for every column, so all sixteen columns are
        // visible.
        boolean isFalse = false;
        List<Object[]> field = new LinkedList<Object[]>();
        // The first eight columns are string dimensions: organization, capital category, opening
        // bank, account short name, account number, account name, account usage and currency.
        // Their display names load from the fi-cas-report resource by key.
        field.add(new Object[] { "company", ResManager.loadKDString("资金组织", "CapitalDayQingAnlsPlugin_0", "fi-cas-report", new Object[0]),
                QingFieldType.String.toNumber(), isFalse });
        field.add(new Object[] { "capital_type", ResManager.loadKDString("资金类别", "CapitalDayQingAnlsPlugin_1", "fi-cas-report", new Object[0]),
                QingFieldType.String.toNumber(), isFalse });
        field.add(new Object[] { "finorginfo", ResManager.loadKDString("开户行", "CapitalDayQingAnlsPlugin_2", "fi-cas-report", new Object[0]),
                QingFieldType.String.toNumber(), isFalse });
        field.add(new Object[] { "account", ResManager.loadKDString("账户简称", "CapitalDayQingAnlsPlugin_3", "fi-cas-report", new Object[0]),
                QingFieldType.String.toNumber(), isFalse });
        field.add(new Object[] { "acctnumber", ResManager.loadKDString("账号", "CapitalDayQingAnlsPlugin_21", "fi-cas-report", new Object[0]),
                QingFieldType.String.toNumber(), isFalse });
        field.add(new Object[] { "acctname", ResManager.loadKDString("账户名称", "CapitalDayQingAnlsPlugin_19", "fi-cas-report", new Object[0]),
                QingFieldType.String.toNumber(), isFalse });
        field.add(new Object[] { "acctusege", ResManager.loadKDString("账户用途", "CapitalDayQingAnlsPlugin_20", "fi-cas-report", new Object[0]),
                QingFieldType.String.toNumber(), isFalse });
        field.add(new Object[] { "currency", ResManager.loadKDString("币种", "CapitalDayQingAnlsPlugin_18", "fi-cas-report", new Object[0]),
                QingFieldType.String.toNumber(), isFalse });
        // The remaining eight columns are numeric and pair an original-currency amount with a
        // report-currency amount for previous-day balance, day income, day expenditure and day
        // balance. None of them is a date, so the base class date conversion never applies here.
        field.add(new Object[] { "yest_original", ResManager.loadKDString("上日余额-原币", "CapitalDayQingAnlsPlugin_4", "fi-cas-report", new Object[0]),
                QingFieldType.Number.toNumber(), isFalse });
        field.add(new Object[] { "yest_report", ResManager.loadKDString("上日余额-报告币", "CapitalDayQingAnlsPlugin_5", "fi-cas-report", new Object[0]),
                QingFieldType.Number.toNumber(), isFalse });
        field.add(new Object[] { "income_original", ResManager.loadKDString("本日收入-原币", "CapitalDayQingAnlsPlugin_6", "fi-cas-report", new Object[0]),
                QingFieldType.Number.toNumber(), isFalse });
        field.add(new Object[] { "income_report", ResManager.loadKDString("本日收入-报告币", "CapitalDayQingAnlsPlugin_7", "fi-cas-report", new Object[0]),
                QingFieldType.Number.toNumber(), isFalse });
        field.add(new Object[] { "expend_original", ResManager.loadKDString("本日支出-原币", "CapitalDayQingAnlsPlugin_8", "fi-cas-report", new Object[0]),
                QingFieldType.Number.toNumber(), isFalse });
        field.add(new Object[] { "expend_report", ResManager.loadKDString("本日支出-报告币", "CapitalDayQingAnlsPlugin_9", "fi-cas-report", new Object[0]),
                QingFieldType.Number.toNumber(), isFalse });
        field.add(new Object[] { "balan_original", ResManager.loadKDString("本日余额-原币", "CapitalDayQingAnlsPlugin_10", "fi-cas-report", new Object[0]),
                QingFieldType.Number.toNumber(), isFalse });
        field.add(new Object[] { "balan_report", ResManager.loadKDString("本日余额-报告币", "CapitalDayQingAnlsPlugin_11", "fi-cas-report", new Object[0]),
                QingFieldType.Number.toNumber(), isFalse });
        return field;
    }
    /**
     * Combines the bank account filter for the given organizations with a filter that excludes
     * virtual accounts, and returns a two-element array in that order.
     */
    protected QFilter[] getAcctFilter(List<Long> orgPks) {
        QFilter[] accountFilter = null;
        accountFilter = new QFilter[] { AccountBankHelper.getAccountBankFilterByOrg(orgPks) };
        // The list is sized for exactly the two filters.
        ArrayList<QFilter> qFilterArrayList = new ArrayList(2);
    	Collections.addAll(qFilterArrayList, accountFilter);
    	qFilterArrayList.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
    	accountFilter = qFilterArrayList.toArray(new QFilter[qFilterArrayList.size()]);
        return accountFilter;
    }
    /**
     * 组织范围过滤
     */
    public static QFilter initOrgFilter(Map<String,Object> paramMap){
    	// The value under "filter_company" is used as-is as the operand of the in condition on
    	// org.id, so its contents decide which organizations match.
    	return new QFilter("org.id", "in", paramMap.get("filter_company"));
    }
    
    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap)
    {
        // A new query object is created on each call and receives the deserialized filter map
        // unchanged. Its result rows feed the base class copy loop.
        return new CapitalDataDayQing().query(paramMap);
    }
}
