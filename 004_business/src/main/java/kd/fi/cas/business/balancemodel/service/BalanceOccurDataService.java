/*
 * Reads occurrence rows, meaning debit and credit amounts per bill, for balance calculation and
 * can total them by dimension. For each request parameter, the type code picks the source form:
 * cash journal, bank journal, bank statement, or interconnection transaction details. A filter on
 * organizations, optional accounts and currencies, and the inclusive date range is built, and the
 * matching row count is checked against a two-million cap. The rows are then read into
 * OccurDataInfo objects tagged with their balance type. sumOccurDatas groups such objects by
 * BalanceModelCheckHelper.getKey and totals amounts and counts per group.
 */
package kd.fi.cas.business.balancemodel.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.check.BalanceModelCheckHelper;
import kd.fi.cas.business.balancemodel.log.bean.OccurDataInfo;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.log.type.BalanceModelLogUtil;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * 余额模式发生额服务
 */
public class BalanceOccurDataService {

	protected final static Log log = LogFactory.getLog(BalanceOccurDataService.class);
	
    /**
     * Holder class giving one shared instance, created on the first getInstance call.
     */
    static class Singleton {
        private static BalanceOccurDataService instance = new BalanceOccurDataService();
    }

    public static  BalanceOccurDataService getInstance() {
        return BalanceOccurDataService.Singleton.instance;
    }

    /**
     * 获取数据库发生额数据
     */
    public List<OccurDataInfo> buildOccurDatas(List<RequestBalanceParameter> balanceParams) {
       //发生额数据对象
        List<OccurDataInfo> returns = new ArrayList<>();
        // Each parameter gets its own query, and rows from all parameters end up in one list in
        // parameter order.
        for (RequestBalanceParameter balanceParam : balanceParams) {
            //发生额数据库查询对象
            try (DataSet datas = queryOccurDatas(balanceParam)) {
                for (Row row : datas) {
                    OccurDataInfo info = getInfoObj(row, balanceParam);
                    //设置余额类型
                    info.setType(getBalanceType(balanceParam.getType()));
                    returns.add(info);
                }
            }
        }

        return returns;
    }

    private BalanceType getBalanceType(String type) {
        // Type codes "4" and "10" both mean interconnection data; any other code yields null.
        switch (type) {
        case "1":
            return BalanceType.CASH;
        case "2":
            return BalanceType.JOURNAL;
        case "3":
            return BalanceType.STATE;
        case "4":
        case "10":
            return BalanceType.BEI;
        default:
            return null;
        }
    }

    /**
     * 汇总发生额，所有账户按指定维度汇总
     */
    public Map<String, OccurDataInfo> sumOccurDatas(List<OccurDataInfo> occurDatas) {
        //将发生额数据按余额维度分组
        Map<String, Set<OccurDataInfo>> occurObjs =
            occurDatas.stream().collect(Collectors.groupingBy(e -> BalanceModelCheckHelper.getKey(e),
                Collectors.mapping(o -> o, Collectors.toSet())));
        // Groups are sets, so infos that OccurDataInfo.equals treats as equal count once in the
        // totals; the result has one entry per distinct key.
        Map<String, OccurDataInfo> returns = new HashMap<>(occurObjs.size());
        for (Map.Entry<String, Set<OccurDataInfo>> entry : occurObjs.entrySet()) {
            //同组织,余额维度汇总数据
            OccurDataInfo sumdata = new OccurDataInfo();
            Set<OccurDataInfo> datas = entry.getValue();
            //组织,余额维度组织等信息
            OccurDataInfo _data = datas.iterator().next();
            sumdata.setOrgid(_data.getOrgid());
            sumdata.setAcctid(_data.getAcctid());
            sumdata.setCurrencyid(_data.getCurrencyid());
            sumdata.setCount(0);
            sumdata.setType(_data.getType());
            sumdata.setStartDate(_data.getStartDate());
            sumdata.setEndDate(_data.getEndDate());
            //按汇总维度汇总数据
            for (OccurDataInfo data : datas) {
                // Amounts accumulate over every member, and the count ends at the group size: a
                // group of three rows gives count 3.
                sumdata.setCreditamount(sumdata.getCreditamount().add(data.getCreditamount()));
                sumdata.setDebitamount(sumdata.getDebitamount().add(data.getDebitamount()));
                sumdata.setCount(sumdata.getCount() + 1);
            }
            returns.put(entry.getKey(), sumdata);
        }
        return returns;
    }


    /**
     * 获取发生额数据
     */
    private DataSet queryOccurDatas(RequestBalanceParameter balanceParam) {
        //不同的模型取不同的发生额（现金，银行日记账，银行对账单，银企互联）
        switch (balanceParam.getType()) {
        // Each branch names the form, its account field and its date field, and aliases columns to
        // the common names getInfoObj reads: billid, billno, orgid, acctid, currencyid,
        // debitamount, creditamount and bizdate.
        case "1":
            return queryJournal(balanceParam, "cas_cashjournal", "accountcash", "bookdate",
                "id billid ,billno billno ,org orgid,accountcash acctid,currency currencyid,debitamount debitamount, creditamount creditamount,bookdate bizdate, 0 period ");
        case "2":
            return queryJournal(balanceParam, "cas_bankjournal", "accountbank", "bookdate",
                "id billid ,billno billno ,org orgid,accountbank acctid,currency currencyid,debitamount debitamount, creditamount creditamount,bookdate bizdate, 0 period ");
        case "3":
            return queryJournal(balanceParam, "cas_bankstatement", "accountbank", "bizdate",
                    "id billid ,billno billno ,org orgid,accountbank acctid,currency currencyid,debitamount debitamount, creditamount creditamount,bizdate bizdate, 0 period ");
        // Interconnection details use company as the organization and swap the amount columns: the
        // source credit amount is read as debit and the source debit amount as credit.
        case "4":
        case "10":         
            //银企互联流水明细表
            return queryBei(balanceParam,
                "id billid ,billno billno ,company orgid,accountbank acctid,currency currencyid,creditamount debitamount, debitamount creditamount,bizdate bizdate, 0 period ");
        default:
            return null;
        }

    }

    /**
     * Accounts and currencies narrow the filter only when supplied; an empty list places no
     * restriction on that dimension.
     */
    private DataSet queryJournal(RequestBalanceParameter balanceParam, String formId, String accountField,
        String dataField, String selectFields) {
        // 只查询有关联归属期间字段
        QFilter filters = new QFilter("org", "in", balanceParam.getOrgIds());
        if (EmptyUtil.isNoEmpty(balanceParam.getAccountIds())) {
            filters.and(new QFilter(accountField, "in", balanceParam.getAccountIds()));
        }
        if (EmptyUtil.isNoEmpty(balanceParam.getCurrencyIds())) {
            filters.and(new QFilter("currency", "in", balanceParam.getCurrencyIds()));
        }
        // 使用日期字段作为查询条件
        filters.and(new QFilter(dataField, ">=", balanceParam.getStartDate()));
        // The end date is truncated to midnight and moved one day on, with a strict less-than, so
        // every time on the end day is included: an end of 15:30 on day D gives the bound "before
        // midnight of D+1".
        filters.and(new QFilter(dataField, "<",
            BalanceModelLogUtil.getNextDay(DateUtils.truncateDate(balanceParam.getEndDate()))));
        // Only rows with a positive period reference are read; the interconnection query adds no
        // such condition.
        filters.and(new QFilter("period", ">", 0L));
        log.info("queryJournal_formID:{}, filter:{}", formId, filters.toString());
        // The count check runs the same filter before the real query, so an oversized range fails
        // before any rows are read.
        checkOccurDataCount(formId, filters.toArray());
        return QueryServiceHelper.queryDataSet("queryCash", formId, selectFields, filters.toArray(), null);
    }

    public static final Long MAX_OCCUR_DATA_COUNT = 2000000L;

    /**
     * Loads only the ids matching the filter and throws a business exception at two million or
     * more rows; an empty result passes.
     */
    public void checkOccurDataCount(String formId, QFilter[] qFilters) {
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(formId, "id", qFilters, null);
        if (EmptyUtil.isNoEmpty(dynamicObjects)) {
            if (dynamicObjects.size() >= MAX_OCCUR_DATA_COUNT) {
                throw new KDBizException(
                    ResManager.loadKDString("当前维度对应发生额数量超过上限200万，请调整缩小报表计算范围（如期间、组织、账户）。", "BalanceOccurDataService_1", "fi-cas-business", new Object[0]));
            }
        }
    }

    private OccurDataInfo getInfoObj(Row row, RequestBalanceParameter balanceParam) {
        // Each row becomes an OccurDataInfo carrying the parameter's start and end dates, a true
        // flag and a final 1, whatever the row's own date is.
        return BalanceModelLogUtil.buildDataInfo(row.getLong("billid"), row.getString("billno"), row.getLong("orgid"),
            row.getLong("acctid"), row.getLong("currencyid"), row.getBigDecimal("debitamount"),
            row.getBigDecimal("creditamount"), row.getDate("bizdate"), true, balanceParam.getStartDate(),
            balanceParam.getEndDate(), 1);
    }
    
    private DataSet queryBei(RequestBalanceParameter balanceParam, String selectFields) {
        // Filters use the id subfields of company, accountbank and currency.
        QFilter filters = new QFilter("company.id", "in", balanceParam.getOrgIds());
        if (EmptyUtil.isNoEmpty(balanceParam.getAccountIds())) {
            filters.and(new QFilter("accountbank.id", "in", balanceParam.getAccountIds()));
        }
        if (EmptyUtil.isNoEmpty(balanceParam.getCurrencyIds())) {
            filters.and(new QFilter("currency.id", "in", balanceParam.getCurrencyIds()));
        }
        // 使用业务日期作为查询条件
        filters.and(new QFilter("bizdate", ">=", balanceParam.getStartDate()));
        // Same end-of-day bound as the journal query, built with DateUtils.getNextDay and a
        // one-day step instead of BalanceModelLogUtil.
        filters.and(new QFilter("bizdate", "<",
            DateUtils.getNextDay(DateUtils.truncateDate(balanceParam.getEndDate()), 1)));
        String formId = "bei_transdetail";
        log.info("queryBei_formID:{}, filter:{}", formId, filters.toString());
        checkOccurDataCount(formId, filters.toArray());
        return QueryServiceHelper.queryDataSet("queryBei", formId, selectFields, filters.toArray(), null);
    }
    
}
