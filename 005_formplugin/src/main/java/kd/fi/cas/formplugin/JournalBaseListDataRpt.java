/*
 * Builds the rows of a bank or cash journal report. Each selected tree node
 * ('currency-account-org-name', several joined by '%') becomes a JournalParam, and one is built
 * only when the organization has finished initialization and the query range reaches its start
 * period. For each node, query first loads the audited balance-reset records. getRptListDataSet
 * then reads the journal entries, joins the receipt/payment type names and adds running balances,
 * while handleDataSet (or handleDataSetForOpenOrg for open-org queries) walks the same ordered
 * entries to emit year-begin, period-begin, day, period and year total rows. Detail and summary
 * rows share one column layout and are unioned and sorted by date and datatype. The fields param,
 * resetInitBalanceData and journalRptHandle hold per-node state written by query, getJournalParam
 * and fillParam and read later, so these calls must happen in that order.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.consts.JournalModel;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.InitCashHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class JournalBaseListDataRpt extends AbstractReportListDataPlugin {
    protected String acctPropertyName;  //账户的属性名称，银行为“accountbank”，现金为“accountcash”
    protected String journalEntity;     // 银行日记账和现金日记账的单据名称
    protected String type;              //用于区别银行、现金
    private JournalRptHandleByPeriod journalRptHandle;  //按期间或按日期取期初数据的处理器
    /**
     * JournalParam of the node being processed; query sets it before building that node's rows,
     * and getObjectRow reads currency, account name, account id and org from it for every summary
     * row.
     */
    private kd.fi.cas.param.JournalParam param;
    /**
     * Extra sort keys that getOrderBys places before the last base key; null counts as no extra
     * keys.
     */
    protected String[] orderBys;
    private DynamicObjectCollection resetInitBalanceData;   //存放重置余额数据
    //日志打印
    private static Log log = LogFactory.getLog(JournalBaseListDataRpt.class);

    /**
     * Processes each '%'-separated node in turn and concatenates their row arrays; nodes that
     * yield no JournalParam are counted, and when every node was skipped an empty data set with
     * the same row metadata is returned instead.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        String[] args = selectedObj.toString().split("%");
        DataSet dateSet = null;
        int count = 0;
        int argLen = args.length;
        int execute = 0;
        int i = 0;
        Long orgId = getOrgId(selectedObj);
        List<Object[]> datas = null;
        // Filled by the first getRptListDataSet call that produces rows; later calls see it
        // non-empty and leave it alone, so every node's arrays follow the first node's column
        // order.
        List<Field> fields = new ArrayList<>();
        for (String node : args) {
            kd.fi.cas.param.JournalParam param = getJournalParam(queryParam, node);

            this.param = param;
            if (null != param) {
                // Must be loaded before getRptListDataSet, because isReset reads this field while
                // the summary rows for this node are built.
                this.resetInitBalanceData = queryResetInitBalanceData(param);
                if (null == datas) {
                    datas = this.getRptListDataSet(param, orgId, fields);
                } else {

                    List<Object[]> data_temp = this.getRptListDataSet(param, orgId, fields);
                    if (data_temp != null)
                        datas.addAll(data_temp);
                }
            } else
                count++;
            // Progress is reported after each node except the last, as an integer percentage of
            // nodes done, e.g. 3 of 8 nodes gives floorDiv(300, 8) = 37.
            if (++execute != argLen)
                setProgress(Math.floorDiv(execute * 100, args.length));
            // Every 100 nodes all open algo data sets are closed; the rows already built for
            // earlier nodes were copied into datas and no longer depend on them.
            if (++i == 100) {
                i = 0;
                Algo.closeAllDataSet();
            }
        }
        // The metadata comes from the shared fields list, i.e. the layout of the first node that
        // produced rows.
        RowMeta field_meta = new RowMeta(fields.toArray(new Field[0]));
        dateSet = Algo.create(getAlgoKey("query")).createDataSet(datas, field_meta);
        return count != args.length ? dateSet : Algo.create(getAlgoKey("query")).createDataSet(new ArrayList<>(), field_meta);
    }

    /**
     * Reads the org id from the third '-' part of the first node only; the text 'null' maps to 0
     * and a node without '-' yields null.
     */
    private Long getOrgId(Object selectedObj) {
        //node的格式为  币种+-+银行账号+-+组织
        String[] paramIds = selectedObj.toString().split("%")[0].split("-");
        if (paramIds.length <= 1) {
            return null;
        }
        return Long.parseLong(paramIds[2].equals("null") ? "0" : paramIds[2]);
    }

    /**
     * 根据选中的节点和过滤条件组装日记账查询参数
     * <p>
     * 节点无效或组织未完成期初时返回null
     *
     * @return 查询参数
     */
    protected kd.fi.cas.param.JournalParam getJournalParam(ReportQueryParam queryParam, Object selectedObj) {
        //node的格式为  币种+-+银行账号+-+组织 + -+账户名称
        String[] paramIds = selectedObj.toString().split("-");
        // A node with no '-' is not an account node, so no parameters are built for it.
        if (paramIds.length <= 1) {
            return null;
        }
        FilterInfo filterInfo = queryParam.getFilter();
        kd.fi.cas.param.JournalParam param = new kd.fi.cas.param.JournalParam();
        // Query org type defaults to 'org'; the only other value branched on below is 'openorg'.
        String queryOrgType = filterInfo.getString("queryorgtype");
        if (StringUtils.isBlank(queryOrgType)) {
            queryOrgType = "org";
        }
        param.setQueryOrgType(queryOrgType);
        //节点中的值可能为"null"，统一按0处理
        long orgId = Long.parseLong(paramIds[2].equals("null") ? "0" : paramIds[2]);
        long acctId = Long.parseLong(paramIds[1].equals("null") ? "0" : paramIds[1]);
        long currencyId = Long.parseLong(paramIds[0].equals("null") ? "0" : paramIds[0]);
        param.setOrgid(orgId);

        //账户名称中可能含有"-"，需把第4段及之后的部分重新拼接
        String acctName = "";
        // Example: node '1-2-3-Cash-A' splits into five parts; parts 3 and 4 are rejoined as
        // 'Cash-A', dropping the trailing '-'.
        if (paramIds.length >= 4) {
            StringBuilder collect = new StringBuilder();
            for (int i = 3; i < paramIds.length; i++) {
                collect.append(paramIds[i]).append("-");
            }
            if (collect.length() > 0) {
                acctName = collect.substring(0, collect.lastIndexOf("-"));
            }
        }
        param.setAcctname(acctName);
        param.setAcctid(acctId);
        param.setAcctPropertyName(acctPropertyName);
        param.setJournalEntity(journalEntity);
        param.setType(type);
        param.setCurrencyid(currencyId);
        param.setCombine(filterInfo.getBoolean("iscombine"));
        param.setDateType(filterInfo.getInt("datetype"));
        // The form's common filter for the journal entity is carried in param and added to the
        // entry query by getQFilter.
        QFilter journalFilter = filterInfo.getCommFilter(journalEntity);
        param.setJournalFilter(journalFilter);
        Set<Date> initStartDates = new HashSet<>(8);
        // Read once per node and passed to every fillParam call, so all orgs of one node use the
        // same way of fetching opening data.
        boolean useBalanceModel = ExtendConfigHelper.useBalanceModel();
        if ("openorg".equals(queryOrgType)) {   // 开放组织查询
            //现金账户（银行账号）下的组织集合
            Set<Long> useOrgIds = AccountBankHelper.getUserAuthorityOrgs(acctId);
            // No authorized org means there is nothing to report for this account node.
            if (useOrgIds == null || useOrgIds.size() <= 0) {
                return null;
            }
            boolean hasInit = false;
            Map<Long, DynamicObject> cashInitInfo = InitCashHelper.getCashInitByOrgs(useOrgIds);
            // fillParam runs once per authorized org with orgid temporarily set to that org;
            // opening balances and period-begin amounts add up across the orgs, and initStartDates
            // collects each org's start date for date queries.
            for (Long useOrgId : useOrgIds) {
                param.setOrgid(useOrgId);
                if (fillParam(param, filterInfo, initStartDates, cashInitInfo, useBalanceModel)) {
                    hasInit = true;
                }
            }
            //计算最早的开启期初开始时间
            setBeginDate(initStartDates, filterInfo, param);
            // The node is skipped only when none of the authorized orgs has finished
            // initialization.
            if (!hasInit)
                return null;
        } else {
            //按组织查询，判断该组织是否已完成期初
            Set<Long> useOrgIds = new HashSet<>(8);
            useOrgIds.add(param.getOrgid());
            Map<Long, DynamicObject> cashInitInfo = InitCashHelper.getCashInitByOrgs(useOrgIds);
            // A throwaway set is passed because the earliest start date is only needed in open-org
            // mode; fillParam still clamps the begin date for this org itself.
            if (!fillParam(param, filterInfo, new HashSet<Date>(2), cashInitInfo, useBalanceModel)) {
                return null;
            }
        }
        //恢复为节点上的组织
        param.setOrgid(orgId);
        return param;
    }

    /**
     * 说明:设置账簿查询的开始时间
     * 查询开始日期早于最早的期初启用日期时，取最早的期初启用日期
     */
    private void setBeginDate(Set<Date> initStartDates, FilterInfo filterInfo, kd.fi.cas.param.JournalParam param) {
        // initStartDates is only filled for date-type queries, so period queries return here
        // without touching the begin date.
        if (initStartDates == null || initStartDates.size() == 0) {
            return;
        }
        Date searchDate = filterInfo.getDate("begindate");
        Date minDate = null;
        for (Date date : initStartDates) {
            if (minDate == null) {
                minDate = date;
            } else {
                if (date.before(minDate)) {
                    minDate = date;
                }
            }
        }
        // If the filter begins before every org's start date, the report starts at the earliest
        // start date; otherwise the filter's begin date is kept, replacing whatever per-org value
        // fillParam set.
        if (minDate != null && searchDate.before(minDate)) {
            param.setBeginDate(minDate);
        } else {
            param.setBeginDate(searchDate);
        }
    }

    /**
     * 说明:参数设置，组织未完成期初或查询区间早于启用期间时返回false <br>
     */
    protected boolean fillParam(kd.fi.cas.param.JournalParam param, FilterInfo filterInfo, Set<Date> initStartDates,
                                Map<Long, DynamicObject> cashInitInfo, boolean useBalanceModel) {
        // 按组织查看日记账，所以必须由组织们已启用期初
        DynamicObject casInitInfo = cashInitInfo.get(param.getOrgid());

        // An org without an init record, or whose init is not finished, returns false so the
        // caller skips it.
        if (casInitInfo == null || !casInitInfo.getBoolean("isfinishinit")) {
            return false;
        }
        param.setFinishInit(casInitInfo.getBoolean("isfinishinit"));
        DynamicObject startPeriod = casInitInfo.getDynamicObject("startperiod");
        param.setStartPeriod(startPeriod);
        DynamicObject currentPeriod = casInitInfo.getDynamicObject("currentperiod");
        param.setCurrentPeriod(currentPeriod);
        Map<String, BigDecimal> beginPeriodData;
        // Accounting-period range: an end period before the start period rejects the org, and a
        // begin period earlier than the start period is moved up to it.
        if (param.getDateType() == 1) { // 会计期间
            DynamicObject beginPeriod = filterInfo.getDynamicObject("beginperiod");
            DynamicObject endPeriod = filterInfo.getDynamicObject("endperiod");
            if (PeriodHelper.before(endPeriod, startPeriod)) {  //结束期间早于启用期间
                return false;
            }
            if (PeriodHelper.before(beginPeriod, startPeriod)) {
                beginPeriod = startPeriod;
            }
            param.setBeginPeriod(beginPeriod);
            param.setEndPeriod(endPeriod);
            // Each call replaces journalRptHandle; the handler from the last fillParam call stays
            // in the field and handleDataSet asks it again for the year-begin balance.
            journalRptHandle = new JournalRptHandleByPeriod(param);
            journalRptHandle.setUseBalanceModel(useBalanceModel);
        } else if (param.getDateType() == 2) {  //日期
            // Date range: a begin date before the start period's first day is moved to that day
            // with the start period as begin period, otherwise the begin period is the one
            // containing the date.
            param.setBeginDate(filterInfo.getDate("begindate"));
            param.setEndDate(filterInfo.getDate("enddate"));
            initStartDates.add(startPeriod.getDate("begindate"));
            if (param.getBeginDate().before(startPeriod.getDate("begindate"))) {
                param.setBeginPeriod(startPeriod);
                param.setBeginDate(startPeriod.getDate("begindate"));
            } else {
                param.setBeginPeriod(PeriodHelper.getPeriodByDate(casInitInfo, param.getBeginDate()));
            }
            // An end date before the start period means the whole range precedes initialization.
            if (param.getEndDate().before(startPeriod.getDate("begindate"))) {
                return false;
            }
            DynamicObject endPeriod = PeriodHelper.getPeriodByDate(casInitInfo, param.getEndDate());
            // An end date beyond every known period falls back to the last period of the init
            // record.
            if (endPeriod != null) {
                param.setEndPeriod(PeriodHelper.getPeriodByDate(casInitInfo, param.getEndDate()));
            } else {
                param.setEndPeriod(PeriodHelper.getLastPeriod(casInitInfo));
            }
            journalRptHandle = new JournalRptHandleByDate(param);
            journalRptHandle.setUseBalanceModel(useBalanceModel);
        }
        if (useBalanceModel) { // 判断不同模式，获取不同的初始值
            beginPeriodData = journalRptHandle.getBeginPeriodDataByBalanceModel();
        } else {
            beginPeriodData = journalRptHandle.getBeginPeriodData(); // 初始化期初期间数据
        }
        //累加期初余额
        param.setBeginBalance(param.getBeginBalance().add(beginPeriodData.get("beginBalance")));
        // Only date queries take the handler's period-begin debit and credit amounts, which
        // handleDataSet uses as the starting period totals; null amounts are left out.
        if (param.getDateType() == 2) { // =2，日期
            BigDecimal periodBeginDebitAmt = beginPeriodData.get("periodBeginDebitAmt");
            BigDecimal periodBeginCreditAmt = beginPeriodData.get("periodBeginCreditAmt");
            if (periodBeginDebitAmt != null) {
                param.setPeriodBeginDebitAmt(param.getPeriodBeginDebitAmt().add(periodBeginDebitAmt));
            }
            if (periodBeginCreditAmt != null) {
                param.setPeriodBeginCreditAmt(param.getPeriodBeginCreditAmt().add(periodBeginCreditAmt));
            }
        }
        // Year-to-date amounts and the year-begin balance are only used by handleDataSet, which
        // runs for org queries, so open-org queries skip them.
        if ("org".equals(param.getQueryOrgType())) {
            //本年从年初至开始日期各期之和
            Map<String, BigDecimal> beginYearData = journalRptHandle.getBeginYearData();
            param.setYearBeginDebitAmt(beginYearData.get("yearBeginDebitAmt"));
            param.setYearBeginCreditAmt(beginYearData.get("yearBeginCreditAmt"));
            if (EmptyUtil.isNoEmpty(param.getBeginPeriod()) && param.getBeginPeriod().getLong("id") == param.getStartPeriod().getLong("id")) {
                param.setYearBeginBalance(journalRptHandle.getYearBeginBalance()); //开始期间为启用期间时取年初余额
            }
        }
        return true;
    }


    /**
     * Closes each given data set and ignores nulls, so callers can pass sets that were never
     * created.
     */
    private void dsClose(DataSet... dataSets) {
        for (int i = 0, length = dataSets.length; i < length; i++) {
            if (dataSets[i] != null) {
                dataSets[i].close();
            }
        }
    }

    /**
     * Copies every row of ds into arrays whose positions follow fields; a null set gives null
     * instead of an empty list.
     */
    private List<Object[]> getDataLists(DataSet ds, List<Field> fields) {
        if (ds == null) {
            return null;
        }
        List<Object[]> dataList = new ArrayList<Object[]>(16);

        while (ds.hasNext()) {
            Row row = ds.next();
            dataList.add(rowToData(fields, row));
        }
        return dataList;
    }

    /**
     * Looks up each field by name, so the row may hold extra columns or a different order than
     * fields.
     */
    private Object[] rowToData(List<Field> fields, Row row) {
        Object[] rowData = new Object[fields.size()];
        int i = 0;
        for (Field field : fields) {
            String name = field.getName();
            rowData[i] = row.get(name);
            i++;
        }
        return rowData;
    }

    /**
     * 获取列头，根据选择币种的精度处理报表的金额类型精度
     *
     * @throws Throwable
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {

        // Collects one currency id per node ('null' as 0) and applies the amount precision of the
        // first currency record returned to the credit, debit and actual balance columns; with
        // several currencies only that one precision is used.
        String selectedNodeIds = getSelectedObj().toString();
        String[] nodeIds = selectedNodeIds.split("%");
        List<Long> currencyIds = new ArrayList<>();
        for (String nodeId : nodeIds) {
            String currency = nodeId.split("-")[0];
            if ("null".equalsIgnoreCase(currency)) {
                currencyIds.add(0L);
            } else {
                currencyIds.add(Long.valueOf(currency));
            }
        }
        DynamicObjectCollection currency = QueryServiceHelper.query("currency"
                , "bd_currency"
                , "id,amtprecision"
                , new QFilter[]{new QFilter("id", "in", currencyIds)}
                , null);
        // No matching currency record leaves the column scales unchanged.
        if (currency.size() > 0) {
            for (int i = 0; i < columns.size(); i++) {
                ReportColumn column = (ReportColumn) columns.get(i);
                String columnName = column.getFieldKey();
                if ("creditamount".equals(columnName)
                        || "debitamount".equals(columnName)
                        || "actualbalance".equals(columnName)) {
                    column.setScale(currency.get(0).getInt("amtprecision"));
                }
            }
        }
        return super.getColumns(columns);
    }

    /**
     * 查询流水明细，并与期初、合计等汇总行合并，返回报表行数据
     *
     * @param param
     * @return
     */
    private List<Object[]> getRptListDataSet(kd.fi.cas.param.JournalParam param, Long orgId, List<Field> out_Fields) {
        //获取收支事项类型数据集
        DataSet typeDataSet = getRpTypeDataset();

        // Reads the journal entries matching getQFilter with the columns from getQueryFiled; they
        // are joined with type names and sorted next.
        DataSet detailset = QueryServiceHelper.queryDataSet(getAlgoKey("getRptListDataSet"),
                // 日记账实体
                param.getJournalEntity(),
                // 查询的字段
                getQueryFiled(param),
                getQFilter(param),
                null);

        // 收支事项类型，左连接到明细数据集
        detailset = detailset.leftJoin(typeDataSet).on("rpbasetype", "entity").on("rptypeid", "id")
                .select(detailset.getRowMeta().getFieldNames(), new String[]{"name as rptype"})
                .finish();
        // Sorted by bookdate, then any extra orderBys, then createtime; handleDataSet relies on
        // this order to detect day and period changes one row after another.
        detailset = detailset.orderBy(getOrderBys(new String[]{"bookdate", "createtime"}, this.orderBys));
        // The copy is taken before handleDataSet iterates detailset, so the same entries are still
        // available to build the running balances below.
        DataSet copyDetailSet = detailset.copy();

        DataSet balanceData;
        // 按组织查看日记账
        if ("org".equals(param.getQueryOrgType())) {
            //生成 期初余额\期初\合计\本日\本期\本年 的集合数据
            balanceData = handleDataSet(param, detailset);
        } else {
            balanceData = handleDataSetForOpenOrg(param, detailset);
        }
        // Detail rows get datatype 3, a running total of debit minus credit in rowbalance, and
        // actualbalance = opening balance + rowbalance; e.g. opening 100 with rows +50 and -20
        // gives 150 then 130.
        copyDetailSet = copyDetailSet.select(getSelectedField())
                // 逐行累计余额
                .addBalanceField("balance", "rowbalance")
                .addField(param.getBeginBalance().toPlainString(), "beginBalance")
                //期初+累计余额
                .addField("rowbalance+beginBalance", "actualbalance");
        //存在重置期初时，按重置日期分段重新计算余额
        Map<String, BigDecimal> beginBalanceMap = param.getBeginBalanceMap();
        if (!beginBalanceMap.isEmpty()) {
            Set<String> beginBalanceDates = beginBalanceMap.keySet();
            // Keys use the 'yyyy-MM-dd HH:mm:ss' form, so sorting the strings sorts the dates.
            Set<String> treeSet = new TreeSet<String>(beginBalanceDates);
            List<String> balanceDateList = new ArrayList<>(treeSet);
            List<String> splits = new ArrayList<>();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            // Builds one filter before the first reset date, one per span between consecutive
            // dates, and one from the last date onward when there are two or more dates; e.g. d1,
            // d2 give 'bookdate < d1', 'd1 <= bookdate < d2' and 'bookdate >= d2', while a single
            // date yields only the 'before' filter.
            for (int i = 0; i < balanceDateList.size(); i++) {
                String dateStr1 = balanceDateList.get(i);
                Date date1 = DateUtils.stringToDate(dateStr1, "yyyy-MM-dd HH:mm:ss");
                if (i == 0) {
                    splits.add("bookdate < to_date('" + sdf.format(date1) + "','yyyy-MM-dd HH:mm:ss.SSS')");
                }
                if (i + 1 < balanceDateList.size()) {
                    String dateStr2 = balanceDateList.get(i + 1);
                    Date date2 = DateUtils.stringToDate(dateStr2, "yyyy-MM-dd HH:mm:ss");
                    String splitFilter = "bookdate >= to_date('" + sdf.format(date1) + "','yyyy-MM-dd HH:mm:ss.SSS') and bookdate < to_date('" + sdf.format(date2)
                            + "','yyyy-MM-dd HH:mm:ss.SSS')";
                    splits.add(splitFilter);
                    if ((i + 1) == (balanceDateList.size() - 1)) {
                        splits.add("bookdate >= to_date('" + sdf.format(date2) + "','yyyy-MM-dd HH:mm:ss.SSS')");
                    }
                }
            }
            // The loop below keeps split 0 as the base and handles splits 1 up to the number of
            // reset dates, pairing split i with reset date i-1.
            DataSet[] splitDs = copyDetailSet.splitByFilter(splits.toArray(new String[0]), true);
            //循环过滤的数据集
            for (int i = 0; i < splitDs.length; i++) {
                DataSet ds = splitDs[i];
                // Entries before the first reset keep the running balance that started from the
                // node's opening balance.
                if (i == 0) {
                    copyDetailSet = ds;
                } else if (i <= balanceDateList.size()) {
                    String dateStr1 = balanceDateList.get(i - 1);
                    BigDecimal beginBalance = beginBalanceMap.getOrDefault(dateStr1, BigDecimal.ZERO);
                    ds = ds.removeFields(new String[]{"rowbalance"})
                            .addBalanceField("balance", "rowbalance");
                    // select restores the base column order so the split lines up with
                    // copyDetailSet in the union.
                    ds = ds.updateField("actualbalance", "rowbalance+" + beginBalance.toPlainString()).
                            select(copyDetailSet.getRowMeta().getFieldNames());

                    copyDetailSet = copyDetailSet.union(ds);
                }
            }
        }
        //合并流水明细和汇总行
        DataSet totalSet = union(copyDetailSet, balanceData) != null ?
                union(copyDetailSet, balanceData).orderBy(getOrderBys(new String[]{"bookdate", "datatype", "createtime"}, this.orderBys)) : null;
        // totalSet is sorted by bookdate, datatype (1 year-begin, 2 period-begin, 3 entries, 4
        // day, 5 period, 6 year totals), the extra orderBys and createtime, so on each date
        // opening rows come before entries and totals after; the input sets are closed before
        // totalSet is read.
        dsClose(detailset, copyDetailSet, balanceData, typeDataSet);
        if (totalSet == null) {
            return null;
        }
        // Only the first node with rows fills the list shared by query, which fixes the output
        // column order.
        if (out_Fields == null || out_Fields.size() == 0) {
            Field[] fields = totalSet.getRowMeta().getFields();
            if (out_Fields == null)
                out_Fields = new ArrayList<>(10);
            out_Fields.addAll(Arrays.asList(fields));
        }
        return getDataLists(totalSet, out_Fields);
    }

    /**
     * 获取收支事项类型对应的基础资料数据集
     *
     * @return
     */
    private DataSet getRpTypeDataset() {
        List<OrmInput> inputs = new ArrayList<>(10);

        // Each item type allowed by the journal's rpbasetype property is queried for records with
        // status 'C', with the type name as a constant entity column; getRptListDataSet joins this
        // set on rpbasetype = entity and rptypeid = id.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(journalEntity);

        ItemClassTypeProp rpTypeProp = (ItemClassTypeProp) entityType.getProperty("rpbasetype");
        RowMeta typeRowMeta = new RowMeta(new String[]{"entity", "id", "number", "name"}, new DataType[]{DataType.StringType, DataType.LongType,
                DataType.StringType, DataType.StringType});
        // 每种基础资料类型查一次，并把类型名作为entity列，便于与明细的rpbasetype关联
        rpTypeProp.getItemTypes().keySet()
                .forEach(type -> inputs.add(new OrmInput(getAlgoKey("getRptListDataSet.ItemClassType")
                        , type, "'" + type + "' entity,id,number,name"
                        , new QFilter("status", "=", "C").toArray()
                        , typeRowMeta)));
        return Algo.create(getAlgoKey("getRptListDataSet.ItemClassType")).createDataSet(inputs.toArray(new OrmInput[0]));
    }

    /**
     * 方法：合并排序字段，second 插入到 first 的最后一个字段之前
     *
     * @param first  基础排序字段
     * @param second 追加的排序字段
     * @return String
     */
    private String[] getOrderBys(String[] first, String[] second) {
        if (first == null) {
            first = new String[0];
        }
        if (second == null) {
            second = new String[0];
        }

        String[] tOrderBys = new String[first.length + second.length];

        // Example: first {bookdate, createtime} and second {amount} give {bookdate, amount,
        // createtime}; first needs at least one element or the copy lengths go negative.
        int last_idx = 1;

        System.arraycopy(first, 0, tOrderBys, 0, first.length - last_idx);
        System.arraycopy(second, 0, tOrderBys, first.length - last_idx, second.length);
        System.arraycopy(first, first.length - last_idx, tOrderBys, second.length + first.length - last_idx, last_idx);
        return tOrderBys;
    }


    /**
     * 处理查询引擎对象 生成 期初余额\本期初\本期合计\本日\本期\本年 的集合数据
     *
     * @param param
     * @param totalDataSet 本次查询的流水，符合查询条件的
     * @return
     */
    private DataSet handleDataSet(kd.fi.cas.param.JournalParam param, DataSet totalDataSet) {
        List<Object[]> dataList = new ArrayList<>();
        // balance is carried through every summary row and becomes its actualbalance; rows are
        // added in walk order and resorted later with the entries.
        BigDecimal balance = param.getBeginBalance();   //初始余额

        BigDecimal tmpDayDebitTotal = BigDecimal.ZERO;
        BigDecimal tmpDayCreditTotal = BigDecimal.ZERO;
        //这两个是本期累计的借方、贷方金额
        BigDecimal tmpPeriodDebitTotal = param.getPeriodBeginDebitAmt();
        BigDecimal tmpPeriodCreditTotal = param.getPeriodBeginCreditAmt();
        //年度累计的 借方、贷方
        BigDecimal tmpYearDebitTotal = param.getYearBeginDebitAmt();
        BigDecimal tmpYearCreditTotal = param.getYearBeginCreditAmt();

        // A year-begin row is added only when the range starts at the start period, using the
        // handler's year-begin balance; it is then the first row, which the date-type fix-up at
        // the end checks for.
        if (EmptyUtil.isNoEmpty(param.getBeginPeriod()) && param.getBeginPeriod().getLong("id") == param.getStartPeriod().getLong("id")) {
            param.setYearBeginBalance(journalRptHandle.getYearBeginBalance()); //年初余额，启用期间取期初数据
            dataList.add(getObjectRow(param.getStartPeriod().getDate("begindate"), param.getYearBeginBalance(), ResManager.loadKDString("年初余额", "JournalBaseListDataRpt_0", "fi-cas-formplugin", new Object[0]), 1));
        }
        // 日期类型：1-期间，2-日期
        Iterator<Row> it = totalDataSet.iterator();
        // 没有流水时，只补充各期间的期初、合计行
        if (!it.hasNext()) {
            // For date queries the begin period's period-begin amounts also count toward the year
            // totals, as no period change will add them later.
            if (param.getDateType() == 2) {     //日期
                tmpYearCreditTotal = tmpYearCreditTotal.add(tmpPeriodCreditTotal);
                tmpYearDebitTotal = tmpYearDebitTotal.add(tmpPeriodDebitTotal);
            }
            addRow4NoData(param, dataList, param.getBeginPeriod(), param.getEndPeriod(), tmpPeriodCreditTotal, tmpPeriodDebitTotal, balance, tmpYearCreditTotal, tmpYearDebitTotal);
        } else {
            Row row = it.next();
            Date bookDate = row.getDate("bookdate");
            // Period number, year and id of the current period are tracked so that each later row
            // can be tested for a new day, period or year.
            int periodNumber = row.getInteger("periodnumber");
            int periodYear = row.getInteger("year");
            long periodId = row.getLong("periodid");
            DynamicObject period = PeriodHelper.getPeriodById(periodId);
            Date endDate = period.getDate("enddate");
            // 第一条流水所属期间晚于开始期间时，补充中间无流水期间的数据
            if (PeriodHelper.before(param.getBeginPeriod(), period)) {
                if (param.getDateType() == 2) {
                    tmpYearCreditTotal = tmpYearCreditTotal.add(tmpPeriodCreditTotal);
                    tmpYearDebitTotal = tmpYearDebitTotal.add(tmpPeriodDebitTotal);
                }
                //添加此条数据之前 到这一条之间的 空期间数据
                balance = addRow4NoData(param, dataList, param.getBeginPeriod(),
                        PeriodHelper.getPrevPeriod(period.getLong("id")),   //上一期间
                        tmpPeriodCreditTotal, tmpPeriodDebitTotal, balance, tmpYearCreditTotal, tmpYearDebitTotal);
                // Period totals were already reported in the filled periods, so the first entry's
                // period starts from zero.
                tmpPeriodDebitTotal = BigDecimal.ZERO;
                tmpPeriodCreditTotal = BigDecimal.ZERO;
                // When the first entry falls in a later year than the begin period, year totals
                // restart, and a year-begin row is added if that entry is in period 1.
                if (EmptyUtil.isNoEmpty(param.getBeginPeriod()) && param.getBeginPeriod().getInt("periodyear") != period.getInt("periodyear")) {
                    tmpYearCreditTotal = BigDecimal.ZERO;
                    tmpYearDebitTotal = BigDecimal.ZERO;
                    if (periodNumber == 1) {
                        dataList.add(getObjectRow(period.getDate("begindate"), balance, ResManager.loadKDString("年初余额", "JournalBaseListDataRpt_0", "fi-cas-formplugin",
                                new Object[0]), 1));
                    }
                }
            }
            //检查该期间是否重置期初
            Pair<Boolean, BigDecimal> pair = isReset(period.getDate("begindate"), balance);
            // A reset is applied only the first time its date is met, recording the amount in
            // beginBalanceMap for the detail split; a repeat match still marks the row with source
            // 7 but keeps the balance.
            if (pair.getLeft() && !param.getBeginBalanceMap().containsKey(resetFormatDate(period.getDate("begindate")))) {
                param.getBeginBalanceMap().put(resetFormatDate(period.getDate("begindate")), pair.getRight());
                balance = pair.getRight();
            }
            //重置期初时，来源标记为7
            dataList.add(getObjectRow(period.getDate("begindate"), balance, ResManager.loadKDString("期初余额", "JournalBaseListDataRpt_1", "fi-cas-formplugin",
                    new Object[0]), 2, pair.getLeft() ? ("7") : ""));

            // Each entry's balance column is debitamount minus creditamount, as built in
            // getQueryFiled.
            balance = balance.add(row.getBigDecimal("balance"));    //余额就是借方-贷方
            tmpDayDebitTotal = tmpDayDebitTotal.add(row.getBigDecimal("debitamount"));
            tmpDayCreditTotal = tmpDayCreditTotal.add(row.getBigDecimal("creditamount"));
            while (it.hasNext()) {
                row = it.next();
                // 判断是否为同一天的数据
                if (org.apache.commons.lang.time.DateUtils.isSameDay(bookDate, row.getDate("bookdate"))) {
                    tmpDayDebitTotal = tmpDayDebitTotal.add(row.getBigDecimal("debitamount"));
                    tmpDayCreditTotal = tmpDayCreditTotal.add(row.getBigDecimal("creditamount"));
                } else {
                    //累计本期 借方、贷方
                    tmpPeriodDebitTotal = tmpPeriodDebitTotal.add(tmpDayDebitTotal);
                    tmpPeriodCreditTotal = tmpPeriodCreditTotal.add(tmpDayCreditTotal);
                    //本日合计
                    if (param.isShowDayTotal()) {
                        //此时余额尚未计入当前记录
                        dataList.add(getObjectRow(bookDate, balance, ResManager.loadKDString("本日合计", "JournalBaseListDataRpt_2", "fi-cas-formplugin",
                                new Object[0]), 4, tmpDayCreditTotal, tmpDayDebitTotal));
                    }
                    // The new day's totals start from this row's amounts.
                    tmpDayDebitTotal = row.getBigDecimal("debitamount");
                    tmpDayCreditTotal = row.getBigDecimal("creditamount");
                }
                // 期间不同
                if (periodNumber != row.getInteger("periodnumber")) {
                    //期间变了，就累计到年
                    tmpYearDebitTotal = tmpYearDebitTotal.add(tmpPeriodDebitTotal);
                    tmpYearCreditTotal = tmpYearCreditTotal.add(tmpPeriodCreditTotal);
                    //本期合计
                    if (param.isShowPeriodTotal()) {
                        //期间合计 的时间 固定为当期最后一天
                        dataList.add(getObjectRow(endDate, balance,
                                ResManager.loadKDString("本期合计", "JournalBaseListDataRpt_3", "fi-cas-formplugin",
                                        new Object[0]), 5, tmpPeriodCreditTotal, tmpPeriodDebitTotal));
                    }
                    tmpPeriodDebitTotal = BigDecimal.ZERO;
                    tmpPeriodCreditTotal = BigDecimal.ZERO;
                    // 本年累计
                    if (param.isShowYearTotal()) {
                        dataList.add(getObjectRow(endDate, balance,
                                ResManager.loadKDString("本年累计", "JournalBaseListDataRpt_4", "fi-cas-formplugin",
                                        new Object[0]), 6, tmpYearCreditTotal, tmpYearDebitTotal));

                        // A missing next period ends the report here, skipping the remaining rows
                        // and the date-type fix-ups at the end.
                        DynamicObject temNextPeriodInfo = PeriodHelper.getNextPeriod(periodId);
                        //没有下一期间时直接返回
                        if (temNextPeriodInfo == null) {
                            return Algo.create("cas.cashjournal.total").createDataSet(dataList, this.getRowMeta());
                        }
                        //下一期间跨年且不晚于结束期间时，添加年初余额
                        if ((!PeriodHelper.after(temNextPeriodInfo, param.getEndPeriod()))
                                && periodYear < temNextPeriodInfo.getInt("periodyear")) {
                            dataList.add(getObjectRow(temNextPeriodInfo.getDate("begindate"), balance, ResManager.loadKDString("年初余额", "JournalBaseListDataRpt_0",
                                    "fi-cas-formplugin", new Object[0]), 1));
                            tmpYearDebitTotal = BigDecimal.ZERO;
                            tmpYearCreditTotal = BigDecimal.ZERO;
                        }
                    }

                    // 期间不连续：补充中间无流水的期间
                    balance = addRow4NoData(param, dataList, PeriodHelper.getNextPeriod(period.getLong("id")),
                            PeriodHelper.getPrevPeriod(row.getLong("periodid")), tmpPeriodCreditTotal, tmpPeriodDebitTotal, balance, tmpYearCreditTotal, tmpYearDebitTotal);
                    // When the new row's period directly follows the old one, the fill range is
                    // empty; e.g. old period 3 and new period 6 add rows for periods 4 and 5.
                    tmpPeriodDebitTotal = BigDecimal.ZERO;
                    tmpPeriodCreditTotal = BigDecimal.ZERO;
                    // 年度不同：年初余额
                    if (period.getInt("periodyear") != row.getInteger("year").intValue()) {
                        tmpYearCreditTotal = BigDecimal.ZERO;
                        tmpYearDebitTotal = BigDecimal.ZERO;
                        //新年度第一期且上一期不是第12期时，补充年初余额
                        if (row.getInteger("periodnumber").intValue() == 1) {
                            if (periodNumber != 12) {
                                dataList.add(getObjectRow(row.getDate("begindate"), balance, ResManager.loadKDString("年初余额", "JournalBaseListDataRpt_0",
                                        "fi-cas-formplugin", new Object[0]), 1));
                            }
                        }
                    }
                }

                // After any gap rows, the new period gets its own period-begin row, checked for a
                // reset the same way as the first one.
                if (periodNumber != row.getInteger("periodnumber")) {
                    //期初 ：检查该期间是否已重置，已重置则以重置金额作为期初余额
                    pair = isReset(row.getDate("begindate"), balance);
                    if (pair.getLeft() && (!param.getBeginBalanceMap().containsKey(resetFormatDate(row.getDate("begindate"))))) {
                        log.info("发生初始余额重置，paramMap：{}，begindate：{}", param.getBeginBalanceMap(), row.getDate("begindate"));
                        param.getBeginBalanceMap().put(resetFormatDate(row.getDate("begindate")), pair.getRight());
                        balance = pair.getRight();
                    }
                    //重置期初时，来源标记为7
                    dataList.add(getObjectRow(row.getDate("begindate"), balance, ResManager.loadKDString("期初余额", "JournalBaseListDataRpt_1", "fi-cas-formplugin",
                            new Object[0]), 2, pair.getLeft() ? ("7") : ""));
                    tmpPeriodDebitTotal = BigDecimal.ZERO;
                    tmpPeriodCreditTotal = BigDecimal.ZERO;
                }
                // bookDate and endDate always follow the latest row, so the next day or period
                // total is dated by the day or period that just ended.
                bookDate = row.getDate("bookdate");
                endDate = row.getDate("enddate");
                // The period record is reloaded only when the period id changes.
                if (periodId != row.getLong("periodid")) {
                    periodNumber = row.getInteger("periodnumber");
                    periodYear = row.getInteger("year");
                    periodId = row.getLong("periodid");
                    period = PeriodHelper.getPeriodById(periodId);
                }
                //累计余额
                balance = balance.add(row.getBigDecimal("balance"));
            }
            // After the last entry, the final day's, period's and year's totals are emitted,
            // followed by any trailing periods without entries.
            if (param.isShowDayTotal()) {
                dataList.add(getObjectRow(bookDate, balance, ResManager.loadKDString("本日合计", "JournalBaseListDataRpt_2", "fi-cas-formplugin",
                        new Object[0]), 4, tmpDayCreditTotal, tmpDayDebitTotal));
            }
            // The last day's amounts are added into the period here, whether or not period totals
            // are shown.
            tmpPeriodCreditTotal = tmpPeriodCreditTotal.add(tmpDayCreditTotal);
            tmpPeriodDebitTotal = tmpPeriodDebitTotal.add(tmpDayDebitTotal);
            if (param.isShowPeriodTotal()) {
                dataList.add(getObjectRow(endDate, balance, ResManager.loadKDString("本期合计", "JournalBaseListDataRpt_3", "fi-cas-formplugin",
                        new Object[0]), 5, tmpPeriodCreditTotal, tmpPeriodDebitTotal));
            }
            if (param.isShowYearTotal()) {
                tmpYearCreditTotal = tmpYearCreditTotal.add(tmpPeriodCreditTotal);
                tmpYearDebitTotal = tmpYearDebitTotal.add(tmpPeriodDebitTotal);
                dataList.add(getObjectRow(endDate, balance, ResManager.loadKDString("本年累计", "JournalBaseListDataRpt_4", "fi-cas-formplugin",
                        new Object[0]), 6, tmpYearCreditTotal, tmpYearDebitTotal));

                tmpPeriodCreditTotal = BigDecimal.ZERO;
                tmpPeriodDebitTotal = BigDecimal.ZERO;

                DynamicObject temNextPeriodInfo = PeriodHelper.getNextPeriod(periodId);
                if (temNextPeriodInfo == null) {
                    return Algo.create("cas.cashjournal.total").createDataSet(dataList, this.getRowMeta());
                }
                //下一期间跨年且不晚于结束期间时，添加年初余额
                if ((!PeriodHelper.after(temNextPeriodInfo, param.getEndPeriod()))
                        && periodYear < temNextPeriodInfo.getInt("periodyear")) {
                    dataList.add(getObjectRow(temNextPeriodInfo.getDate("begindate"), balance, ResManager.loadKDString("年初余额", "JournalBaseListDataRpt_0",
                            "fi-cas-formplugin", new Object[0]), 1));
                    tmpYearDebitTotal = BigDecimal.ZERO;
                    tmpYearCreditTotal = BigDecimal.ZERO;
                }
            }
            if (PeriodHelper.before(period, param.getEndPeriod())) {    //当前的期间小于 截止期间
                // Periods after the last entry's period up to the end period still get opening and
                // total rows, continuing from the current balance and totals.
                addRow4NoData(param, dataList, PeriodHelper.getNextPeriod(period.getLong("id")), param.getEndPeriod(),
                        tmpPeriodCreditTotal, tmpPeriodDebitTotal, balance, tmpYearCreditTotal, tmpYearDebitTotal);
            }
        }
        if (param.getDateType() == 2) { // 日期型，首行改为开始日期的当日期初
            if (dataList.size() > 0) {
                // Index 1 is bookdate and index 3 description in getRowMeta's layout; when a
                // year-begin row comes first, the second row is the one relabelled as the opening
                // balance of the begin date.
                Object[] obj = dataList.get(0);
                if (new JournalModel().DESC_YEARBEGINBALANCE().equals(obj[3])) {
                    obj[1] = param.getBeginDate();
                    Object[] secondRow = dataList.get(1);
                    secondRow[1] = param.getBeginDate();
                    secondRow[3] = new JournalModel().DESC_DAYBEGINBALANCE();
                } else {
                    obj[1] = param.getBeginDate();
                    obj[3] = new JournalModel().DESC_DAYBEGINBALANCE();
                }
            }
            //处理末尾年累计、期间累计的日期
            if (param.getEndPeriod().getDate("enddate").after(param.getEndDate()) && dataList.size() >= 2) {
                Object[] objYearTotal = dataList.get(dataList.size() - 1);
                Object[] objPeriodTotal = dataList.get(dataList.size() - 2);
                objYearTotal[1] = param.getEndDate();
                objPeriodTotal[1] = param.getEndDate();
            }
        }
        return Algo.create("cas.cashjournal.total").createDataSet(dataList, this.getRowMeta());
    }

    /**
     * Key format of beginBalanceMap; getRptListDataSet parses the keys with the same pattern and
     * sorts them as strings.
     */
    private String resetFormatDate(Date begindate) {
        return DateUtils.formatString(begindate, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 说明:检查该期间是否存在重置期初<br>
     *
     * @param begindate
     * @param balance
     * @return
     */
    private Pair<Boolean, BigDecimal> isReset(Date begindate, BigDecimal balance) {
        // Reset records arrive ordered by modifytime descending, so when several share the
        // period's begin day the most recently modified one's initbalance is returned; with no
        // match the given balance comes back with false.
        if (EmptyUtil.isNoEmpty(this.resetInitBalanceData)) {
            for (DynamicObject resetInitBalance : this.resetInitBalanceData) {
                Date resetDate = resetInitBalance.getDate("resetinitbalperiod.begindate");
                if (org.apache.commons.lang.time.DateUtils.isSameDay(resetDate, begindate)) {
                    balance = resetInitBalance.getBigDecimal("entryentity.initbalance");
                    return Pair.of(true, balance);
                }
            }
        }
        return Pair.of(false, balance);
    }


    /**
     * 方法描述：开放组织查询时生成期初余额及本日合计数据
     */
    private DataSet handleDataSetForOpenOrg(kd.fi.cas.param.JournalParam param, DataSet totalDataSet) {
        List<Object[]> dataList = new ArrayList<>();
        // Starts from the opening balance summed over all authorized orgs by fillParam; only one
        // opening row and day totals are produced from entries here.
        BigDecimal balance = param.getBeginBalance();

        BigDecimal tmpDayDebitTotal = BigDecimal.ZERO;
        BigDecimal tmpDayCreditTotal = BigDecimal.ZERO;

        Iterator<Row> it = totalDataSet.iterator();
        // Without entries, addRow4NoData adds the per-period rows with zero period and year
        // totals.
        if (!it.hasNext()) {
            addRow4NoData(param, dataList, param.getBeginPeriod(), param.getEndPeriod(), BigDecimal.ZERO, BigDecimal.ZERO, balance, BigDecimal.ZERO, BigDecimal.ZERO);
        } else {
            Row row = it.next();
            Date bookDate = row.getDate("bookdate");

            dataList.add(getObjectRow(param.getBeginDate(), balance, new JournalModel().DESC_DAYBEGINBALANCE(), 2));

            balance = balance.add(row.getBigDecimal("balance"));
            tmpDayDebitTotal = tmpDayDebitTotal.add(row.getBigDecimal("debitamount"));
            tmpDayCreditTotal = tmpDayCreditTotal.add(row.getBigDecimal("creditamount"));

            while (it.hasNext()) {
                row = it.next();
                if (org.apache.commons.lang.time.DateUtils.isSameDay(bookDate, row.getDate("bookdate"))) {
                    tmpDayDebitTotal = tmpDayDebitTotal.add(row.getBigDecimal("debitamount"));
                    tmpDayCreditTotal = tmpDayCreditTotal.add(row.getBigDecimal("creditamount"));
                } else {

                    if (param.isShowDayTotal()) {
                        dataList.add(getObjectRow(bookDate, balance, ResManager.loadKDString("本日合计", "JournalBaseListDataRpt_2", "fi-cas-formplugin",
                                new Object[0]), 4, tmpDayCreditTotal, tmpDayDebitTotal));
                    }
                    tmpDayDebitTotal = row.getBigDecimal("debitamount");
                    tmpDayCreditTotal = row.getBigDecimal("creditamount");
                }

                bookDate = row.getDate("bookdate");
                balance = balance.add(row.getBigDecimal("balance"));

            }
            if (param.isShowDayTotal()) {
                dataList.add(getObjectRow(bookDate, balance, ResManager.loadKDString("本日合计", "JournalBaseListDataRpt_2", "fi-cas-formplugin",
                        new Object[0]), 4, tmpDayCreditTotal, tmpDayDebitTotal));
            }
        }
        return Algo.create("cas.cashjournal.total").createDataSet(dataList, this.getRowMeta());
    }

    /**
     * 说明:为无流水的期间补充期初、本期合计、本年累计和年初余额行，返回最新余额
     */
    private BigDecimal addRow4NoData(kd.fi.cas.param.JournalParam param, List<Object[]> dataList, DynamicObject beginPeriod,
                                     DynamicObject endPeriod, BigDecimal tmpPeriodCreditTotal, BigDecimal tmpPeriodDebitTotal, BigDecimal balance, BigDecimal tmpYearCreditTotal,
                                     BigDecimal tmpYearDebitTotal) {
        // A null bound, e.g. from getNextPeriod or getPrevPeriod returning null, adds nothing and
        // keeps the balance.
        if (beginPeriod == null || endPeriod == null) {
            return balance;
        }
        DynamicObject temNextPeriodInfo = null;
        // Example: from period 11 of one year to period 2 of the next, rows are added for periods
        // 11 and 12, a year-begin row, then periods 1 and 2.
        DynamicObject temPeriodInfo = beginPeriod;
        JournalModel journalModel = new JournalModel();
        //比较年度大小，当年度相同时，比较期间大小
        while (temPeriodInfo.getInt("periodyear") < endPeriod.getInt("periodyear")
                || (temPeriodInfo.getInt("periodyear") == endPeriod.getInt("periodyear")
                && endPeriod.getInt("periodnumber") >= temPeriodInfo.getInt("periodnumber"))) {
            //期初 ：检查该期间是否已重置，已重置则以重置金额作为期初余额
            if (param.isShowBeginBalance()) {
                Pair<Boolean, BigDecimal> pair = isReset(temPeriodInfo.getDate("begindate"), balance);
                if (pair.getLeft() && !param.getBeginBalanceMap().containsKey(resetFormatDate(temPeriodInfo.getDate("begindate")))) {
                    param.getBeginBalanceMap().put(resetFormatDate(temPeriodInfo.getDate("begindate")), pair.getRight());
                    balance = pair.getRight();
                }
                //重置期初时，来源标记为7
                dataList.add(getObjectRow(temPeriodInfo.getDate("begindate"), balance,
                        journalModel.DESC_BEGINBALANCE(), 2, pair.getLeft() ? ("7") : ""));
            }
            // 期间合计
            if (param.isShowPeriodTotal()) {
                // Only the first filled period reports the passed period totals; they are zeroed
                // afterwards, so later periods report zero.
                dataList.add(getObjectRow(temPeriodInfo.getDate("enddate"), balance,
                        journalModel.DESC_PERIODTOTAL(), 5, tmpPeriodCreditTotal, tmpPeriodDebitTotal));
                tmpPeriodCreditTotal = BigDecimal.ZERO;
                tmpPeriodDebitTotal = BigDecimal.ZERO;
            }
            // 本年累计合计
            if (param.isShowYearTotal()) {
                // Year totals stay as passed until a year boundary zeroes them, so each filled
                // period of the same year repeats them.
                dataList.add(getObjectRow(temPeriodInfo.getDate("enddate"), balance,
                        journalModel.DESC_YEARTOTAL(), 6, tmpYearCreditTotal, tmpYearDebitTotal));
            }
            //取下一期间
            temNextPeriodInfo = PeriodHelper.getNextPeriod(temPeriodInfo.getLong("id"));
            //没有下一期间，退出循环
            if (temNextPeriodInfo == null) {
                // Running out of periods ends the fill early with the current balance.
                return balance;
            }
            //跨年了，添加年初余额，年度累计归0
            if ((!PeriodHelper.after(temNextPeriodInfo, endPeriod))
                    && temPeriodInfo.getInt("periodyear") < temNextPeriodInfo.getInt("periodyear")) {
                dataList.add(getObjectRow(temNextPeriodInfo.getDate("begindate"), balance,
                        journalModel.DESC_YEARBEGINBALANCE(), 1));
                tmpYearCreditTotal = BigDecimal.ZERO;
                tmpYearDebitTotal = BigDecimal.ZERO;
            }
            temPeriodInfo = temNextPeriodInfo;
        }
        // The returned balance includes any reset applied, so callers continue from it.
        return balance;
    }

    /**
     * Opening rows carry no debit or credit amounts and an empty source.
     */
    protected Object[] getObjectRow(Date bookdate, BigDecimal balance, String desc, int dataType) {
        return this.getObjectRow(bookdate, balance, desc, dataType, null, null, "");
    }

    /**
     * Used for period-begin rows, whose source is '7' when the balance comes from a reset.
     */
    protected Object[] getObjectRow(Date bookdate, BigDecimal balance, String desc, int dataType, String source) {
        return this.getObjectRow(bookdate, balance, desc, dataType, null, null, source);
    }

    /**
     * Used for day, period and year total rows, which carry credit and debit totals and an empty
     * source.
     */
    protected Object[] getObjectRow(Date bookdate, BigDecimal balance, String desc, int dataType, BigDecimal totalCredit, BigDecimal totalDedit) {
        return this.getObjectRow(bookdate, balance, desc, dataType, totalCredit, totalDedit, "");
    }


    /**
     * 说明:按报表行结构生成一行汇总数据<br>
     *
     * @param bookdate
     * @param balance
     * @param desc
     * @return
     */
    protected Object[] getObjectRow(Date bookdate, BigDecimal balance, String desc, int dataType,
                                    BigDecimal totalCredit, BigDecimal totalDedit, String source) {
        // Fills columns by name in getRowMeta's order; columns not listed below stay null, and
        // account, currency and org come from this.param, which must already hold the node being
        // processed.
        Field[] fields = this.getRowMeta().getFields();
        Object[] rowData = new Object[fields.length];
        int direction = getDirection(balance);
        for (int i = 0; i < fields.length; i++) {
            String name = fields[i].getName();
            switch (name) {
                case "bookdate":
                    rowData[i] = bookdate;
                    break;
                case "actualbalance":
                    rowData[i] = balance;
                    break;
                case "description":
                    rowData[i] = desc;
                    break;
                case "debitamount":
                    rowData[i] = totalDedit;
                    break;
                case "creditamount":
                    rowData[i] = totalCredit;
                    break;
                case "datatype":
                    rowData[i] = dataType;
                    break;
                case "source":
                    rowData[i] = source;
                    break;
                case "direction":
                    rowData[i] = direction;
                    break;
                case "currencyfield":
                    rowData[i] = this.param.getCurrencyid();
                    break;
                case "acctname":
                    rowData[i] = this.param.getAcctname();
                    break;
                case "cashacct":
                case "bankno":
                    rowData[i] = this.param.getAcctid();
                    break;
                case "orgid":
                    rowData[i] = this.param.getOrgid();
                    break;
                default:
                    rowData[i] = null;
                    break;
            }
        }
        return rowData;
    }

    /**
     * Direction is 1 for a positive balance, 2 for negative and 3 for zero; e.g. -0.01 gives 2.
     */
    protected int getDirection(BigDecimal balance) {
        int result = balance.compareTo(BigDecimal.ZERO);
        int direction;
        if (result > 0) {
            direction = 1;
        } else if (result < 0) {
            direction = 2;
        } else {
            direction = 3;
        }
        return direction;
    }

    /**
     * Unions the non-null sets in the order given; the result is null only when all of them are
     * null.
     */
    private DataSet union(DataSet base, DataSet... others) {
        DataSet left = null;
        if (base != null) {
            left = base;
        }
        for (DataSet other : others) {
            if (left == null) {
                left = other;
            } else if (other != null) {
                left = left.union(other);
            }
        }
        return left;
    }

    /**
     * Appends to the shared base layout the three balance columns that detail rows gain in
     * getRptListDataSet, in the same order.
     */
    private RowMeta getRowMeta() {
        List<Field> field = this.getRowMetaField();
        field.add(new Field("rowbalance", DataType.BigDecimalType));
        field.add(new Field("beginbalance", DataType.BigDecimalType));
        field.add(new Field("actualbalance", DataType.BigDecimalType));
        return new RowMeta(field.toArray(new Field[0]));
    }

    /**
     * Column layout of summary rows; it matches getShowFields name for name and in order, so
     * summary and entry rows line up when unioned, and an override of one must keep the other in
     * step.
     */
    protected List<Field> getRowMetaField() {
        List<Field> field = new ArrayList<Field>(20);
        field.add(new Field("id", DataType.LongType));
        field.add(new Field("bookdate", DataType.TimestampType));
        field.add(new Field("orgname", DataType.StringType));
        field.add(new Field("description", DataType.StringType));
        field.add(new Field("bizdate", DataType.TimestampType));
        field.add(new Field("acctname", DataType.StringType));      //账户名称
        field.add(new Field("sourcebilltype", DataType.StringType));
        field.add(new Field("sourcebillid", DataType.LongType));
        field.add(new Field("sourcebillnumber", DataType.StringType));
        field.add(new Field("debitamount", DataType.BigDecimalType));
        field.add(new Field("creditamount", DataType.BigDecimalType));
        field.add(new Field("direction", DataType.StringType));
        field.add(new Field("balance", DataType.BigDecimalType));
        field.add(new Field("cashier", DataType.StringType));
        field.add(new Field("source", DataType.StringType));
        field.add(new Field("datatype", DataType.IntegerType));
        field.add(new Field("currencyfield", DataType.LongType));

        field.add(new Field("oppunit", DataType.StringType));
        field.add(new Field("oppacctnumber", DataType.StringType));
        field.add(new Field("fee", DataType.BigDecimalType));

        // 收支事项类型
        field.add(new Field("rptype", DataType.StringType));

        // 业务组织
        field.add(new Field("orgid", DataType.LongType));
        return field;
    }

    /**
     * 说明:获取日记账的查询字段<br>
     *
     * @param param
     * @return
     */
    protected String getQueryFiled(kd.fi.cas.param.JournalParam param) {
        // The period.* aliases (begindate, enddate, year, periodid, periodnumber) are what
        // handleDataSet reads from each entry, and rpbasetype and rptypeid feed the type-name
        // join.
        String queryFields = "id,bookdate,tracedate,org.name as orgname,description,bizdate,"
                + param.getAcctPropertyName() + ".name as acctname,sourcebilltype,sourcebillid,sourcebillnumber,cashier.name as cashier,creditamount,"
                + "debitamount,direction,debitamount-creditamount as balance,source," + "period.begindate as begindate" + ",period.enddate as enddate"
                + ",period.periodyear as year,period.id as periodid,period.periodnumber as periodnumber,currency as currencyfield,oppunit,"
                + "oppacctnumber,fee," + "rpbasetype, rptype.id as rptypeid, org.id as orgid ";
        return queryFields;
    }

    private String[] getSelectedField() {
        return this.getShowFields().toArray(new String[0]);
    }

    /**
     * Entry columns kept after the join; '3 as datatype' marks entry rows so the final sort puts
     * them between opening rows (1, 2) and total rows (4 to 6) of the same date.
     */
    protected List<String> getShowFields() {
        List<String> showFields = new ArrayList<String>(20);
        showFields.add("id");
        showFields.add("bookdate");
        showFields.add("orgname");
        showFields.add("description");
        showFields.add("bizdate");
        showFields.add("acctname");
        showFields.add("sourcebilltype");
        showFields.add("sourcebillid");
        showFields.add("sourcebillnumber");
        showFields.add("debitamount");
        showFields.add("creditamount");
        showFields.add("direction");
        showFields.add("balance");
        showFields.add("cashier");
        showFields.add("source");
        showFields.add("3 as datatype");
        showFields.add("currencyfield");
        showFields.add("oppunit");
        showFields.add("oppacctnumber");
        showFields.add("fee");
        // 收支事项类型
        showFields.add("rptype");
        // 业务组织
        showFields.add("orgid");

        return showFields;
    }

    /**
     * 方法：查询已审核的重置期初数据，按组织、币种、账户、日期过滤
     *
     * @param param
     * @return kd.bos.dataentity.entity.DynamicObjectCollection
     */

    private DynamicObjectCollection queryResetInitBalanceData(kd.fi.cas.param.JournalParam param) {
        // Mirrors getQFilter's org, currency, account and range conditions, but on the reset
        // record's entry fields and its period begin date; the account field depends on whether
        // the report uses accountbank or accountcash.
        List<QFilter> filters = new ArrayList<>(10);
        //过滤已审核的单据
        filters.add(new QFilter("billstatus", "=", "C"));
        if (param.getQueryOrgType() != null && "org".equals(param.getQueryOrgType())) {
            filters.add(new QFilter("org", "=", param.getOrgid()));
        }
        //币种
        if (param.getCurrencyid() != 0) {
            filters.add(new QFilter("entryentity.currency", "=", param.getCurrencyid()));
        }
        //银行、现金账户
        if (param.getAcctid() != 0) {
            filters.add(new QFilter("accountbank".equals(this.acctPropertyName) ?
                    "entryentity.bank_accountbank" : "entryentity.cash_accountcash", "=", param.getAcctid()));
        }
        // 期间维度
        if (param.getDateType() == 1 && param.getBeginPeriod() != null & param.getEndPeriod() != null) {
            filters.add(new QFilter("resetinitbalperiod.begindate", ">=", param.getBeginPeriod().getDate("begindate"))
                    .and(new QFilter("resetinitbalperiod.begindate", "<=", param.getEndPeriod().getDate("enddate"))));
        } else if (param.getBeginDate() != null && param.getEndDate() != null) {
            filters.add(new QFilter("resetinitbalperiod.begindate", ">=", param.getBeginDate())
                    .and(new QFilter("resetinitbalperiod.begindate", "<=", param.getEndDate())));
        }

        // Sorted by modifytime descending, which isReset relies on to pick the newest record for a
        // date.
        return QueryServiceHelper.query("cas_resetinitbalance", "id,resetinitbalperiod.begindate,entryentity.initbalance"
                , filters.toArray(new QFilter[0]), "modifytime desc");
    }

    /**
     * Builds the entry filters: org for org queries, currency and account when not 0, the period
     * or date range, the amount condition, the form's journal filter, and a non-empty period,
     * which handleDataSet needs to look up each entry's period.
     */
    public QFilter[] getQFilter(kd.fi.cas.param.JournalParam param) {
        String filterAmtType = param.getFilterAmtType();
        String filterType = param.getFilterType();
        BigDecimal amt = param.getAmt();
        QFilter amtFilter = null;
        if (!StringUtils.isEmpty(filterAmtType) && !StringUtils.isEmpty(filterType) &&
                amt != null) {
            // Example: debitamount >= 100 becomes 'debitamount >= 100 and debitamount > 0'; an
            // amount of 0 or the '=' operator adds no positive condition.
            amtFilter = new QFilter(filterAmtType, filterType, amt);
            if (BigDecimal.ZERO.compareTo(amt) != 0 && !filterType.equals("=")) {
                amtFilter = amtFilter.and(new QFilter(filterAmtType, ">", BigDecimal.ZERO));
            }
        }

        List<QFilter> filters = new ArrayList<>(10);
        if (param.getQueryOrgType() != null && "org".equals(param.getQueryOrgType())) {
            filters.add(new QFilter("org", "=", param.getOrgid()));
        }
        if (param.getCurrencyid() != 0) {
            filters.add(new QFilter("currency", "=", param.getCurrencyid()));
        }
        if (param.getAcctid() != 0) {
            filters.add(new QFilter(this.acctPropertyName, "=", param.getAcctid()));
        }

        // Period queries use the begin period's first day to the end period's last day; otherwise
        // the begin and end dates are used when both are set.
        if (param.getDateType() == 1 && param.getBeginPeriod() != null & param.getEndPeriod() != null) {
            filters.add(new QFilter("bookdate", ">=", param.getBeginPeriod().getDate("begindate"))
                    .and(new QFilter("bookdate", "<=", param.getEndPeriod().getDate("enddate"))));
        } else if (param.getBeginDate() != null && param.getEndDate() != null) {
            filters.add(new QFilter("bookdate", ">=", param.getBeginDate())
                    .and(new QFilter("bookdate", "<=", param.getEndDate())));
        }

        if (amtFilter != null) {
            filters.add(amtFilter);
        }

        //日记账过滤定义的条件
        filters.add(param.getJournalFilter());
        //过滤期间为空的数据
        filters.add(new QFilter("period", "!=", 0L));

        return filters.toArray(new QFilter[0]);
    }

    /**
     * Uses the runtime class name, so each subclass gets its own keys, e.g. '<class name>.query'.
     */
    protected String getAlgoKey(String methodName) {
        return this.getClass().getName() + "." + methodName;
    }
}
