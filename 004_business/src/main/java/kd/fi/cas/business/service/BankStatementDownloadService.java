/*
 * Turns bank transaction detail rows whose isDownToBankState is "0" into cas_bankstatement
 * records, for given organizations and accounts over a date range. The single-org entry point
 * turns downloadDay into a start and end date and passes them to the list-based download. That
 * method takes a mutex per organization and queries the detail rows. It loads each organization's
 * status record, offset period, parameters and last balance adjustments, then filters and converts
 * each row. Surviving statements are saved in chunks of MAX_SAVE_COUNT. Each chunk's save flags
 * its source details as downloaded and queues an audit on a pool thread. periodCache is plain
 * HashMap instance state that getPeriod fills as rows are converted.
 */
package kd.fi.cas.business.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.business.balancemodel.log.helper.BalanceModelLogHelper;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.DownloadDayEnum;
import kd.fi.cas.helper.BalanceAccHelper;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.FieldMapFillHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.cas.extpoint.statement.IBankStatementField;

/**
 * 根据银企云流水，生成银行对账单数据(cas_bankstatement)
 */
public class BankStatementDownloadService {
    private static final Log logger = LogFactory.getLog(BankStatementDownloadService.class);
    /**
     * Upper bound on statements per chunk in batchProcess; the last chunk holds the remainder.
     */
    private static final int MAX_SAVE_COUNT = 3000;
    
    /**
     * 下载天数
     */
    private String downloadDay = "";

    /**
     * Leaves downloadDay empty, which download(long, long) passes unchanged to
     * DownloadDayEnum.toEnum.
     */
    public BankStatementDownloadService() {
    }
    
    /**
     * downloadDay is a code read by DownloadDayEnum.toEnum; a null value is turned into an empty
     * string in download.
     */
    public BankStatementDownloadService(String downloadDay) {
        this.downloadDay = downloadDay;
    }

    /**
     * Accounting periods found so far, keyed by organization id; getPeriod searches here before
     * calling PeriodHelper and appends each new hit, so entries last as long as this service
     * instance.
     */
    private Map<Long,List<DynamicObject>> periodCache = new HashMap<>();

    /**
     * Wraps one organization and one account into lists and derives the date window from
     * downloadDay before delegating to the list-based download.
     */
    public List<Object> download(long orgId, long acctId) {
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(orgId);
        List<Long> acctIds = new ArrayList<>();
        acctIds.add(acctId);
        Date endDate = null;
        Date startDate = null;
        // Turns null into an empty string so toEnum always receives a string.
        if(downloadDay == null || StringUtils.isEmpty(downloadDay)) {
            downloadDay = "";
        }
        DownloadDayEnum downloadDayEnum = DownloadDayEnum.toEnum(downloadDay);
        // With no matching enum the start date stays null, so getTransDetailFilters adds no lower
        // bound on bizdate.
        if(downloadDayEnum == null) {
            endDate = DateUtils.getDataFormat(new Date(), false);
            startDate = null;
        } else {
            Date now = DateUtils.getDataFormat(new Date(), true);
            // The ranged cases count back from this shifted day, and the end date is derived from
            // it for every case except THE_MONTH.
            Date tomorrow = DateUtils.getFrontDay(now, 1);
            endDate = DateUtils.getDataFormat(tomorrow, false);
            switch (downloadDayEnum) {
                // 本月
                case THE_MONTH:
                    // THE_MONTH starts at the first of the current month and resets the end date
                    // from now rather than from tomorrow.
                    startDate = DateUtils.getMinMonthDate(now);
                    endDate = DateUtils.getDataFormat(now, false);
                    break;
                // 近一月
                case LAST_MONTH:
                    // Each ranged case passes its own enum's getDay() value to getPreMonth,
                    // counting back from tomorrow.
                    startDate  = DateUtils.getPreMonth(tomorrow, DownloadDayEnum.LAST_MONTH.getDay());
                    break;
                // 近三月
                case LAST_THREE_MONTH:
                    startDate = DateUtils.getPreMonth(tomorrow, DownloadDayEnum.LAST_THREE_MONTH.getDay());
                    break;
                // 近半年
                case HALF_YEAR:
                    startDate = DateUtils.getPreMonth(tomorrow, DownloadDayEnum.HALF_YEAR.getDay());
                    break;
                // 近一年
                case YEAR:
                    startDate = DateUtils.getPreMonth(tomorrow, DownloadDayEnum.YEAR.getDay());
                    break;
                // Any other enum value keeps a null start date with the end date derived from
                // tomorrow.
                default:
                    break;
            }
        }
        logger.info("###BankStatementDownloadService###start to download.begin time: {}, end time :{}", startDate, endDate);
        return download(orgIds, acctIds, startDate, endDate);
    }

    /**
     * 流水转银行对账单
     *
     * @param orgIds
     * @param acctIds
     * @param beginDate 开始日期
     * @param endDate   结束日期
     * @return 下载的对账单的id
     */
    @SdkDeprecated
    public List<Object> download(List<Long> orgIds, List<Long> acctIds, Date beginDate, Date endDate) {
        // Holds the ids of the saved statements; it stays empty when no row survives conversion.
        List<Object> idList = new ArrayList<>();
        List<String> orgIdStrList = orgIds.stream().map(String::valueOf).collect(Collectors.toList());
        // 根据 组织 和 请求ID 尝试获取锁
        List<String> requestIds = new ArrayList<>(orgIds.size());
        // Organizations whose lock request did not return TRUE; they are only logged and their
        // rows are not queried.
        List<Long> requestFailIds = new ArrayList<>(orgIds.size());
        // One mutex per organization id string under am_acctbank_schedule/downbankstatement. The
        // finally block releases only those that were acquired.
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(orgIdStrList, "am_acctbank_schedule", "downbankstatement");
        try {
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                String key = entry.getKey();
                if (Boolean.TRUE.equals(entry.getValue())) {
                    requestIds.add(key);
                    continue;
                }
                requestFailIds.add(Long.valueOf(key));
            }
            logger.info("加锁成功的组织：{}", requestIds);
            logger.info("加锁失败的组织：{}", requestFailIds);

            // Only organizations that got the lock enter the detail filter, while the lookups
            // below still use every id in orgIds.
            List<Long> lockSucceedOrgIds = requestIds.stream().filter(StringUtils::isNotBlank).map(Long::valueOf).collect(Collectors.toList());
            QFilter[] filters = getTransDetailFilters(lockSucceedOrgIds, acctIds, beginDate, endDate);

            Map<String, String> extFieldMap = getExtFieldMap();
            // Base columns plus the values of the extension field map, merged by
            // FieldMapFillHelper into one select list.
            String queryProps = FieldMapFillHelper.getQueryField("id,billno,company,accountbank,currency,bizdate,description,debitamount,creditamount,transbalance,oppunit,oppbanknumber,oppbank,biztype,bankcheckflag,detailid,sortno,bizrefno,businessbillnum,biztime,bankdetailno", new HashSet<>(extFieldMap.values()));
            // Rows come back ordered by bizdate.
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bei_transdetail_cas",
                    queryProps, filters, "bizdate");

            // Keyed by organization id as a string; it supplies startperiod and currentperiod for
            // the date checks in conversion.
            Map<String, DynamicObject> casInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(new HashSet(orgIds));
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cas_bankstatement");
            List<DynamicObject> bankStates = new ArrayList<>();
            // Builds a map from each organization to its recperiod from the balance accounting
            // records. A later record for the same organization overwrites an earlier one, and
            // getValid compares against this period.
            DynamicObject[] recDecArray = BalanceAccHelper.balanceAccByOrgIds(new HashSet<>(orgIds));
            Map<Long, DynamicObject> orgRecDecPeriod = new HashMap<>(16);
            for (DynamicObject recDec : recDecArray) {
                DynamicObject org = recDec.getDynamicObject("org");
                DynamicObject period = recDec.getDynamicObject("recperiod");
                Long orgId = org.getLong("id");
                orgRecDecPeriod.put(orgId, period);
            }
            // Keyed by organization id string; conversion skips a row only when the value equals
            // the literal "false".
            Map<String, String> paramCS095 = SystemParameterHelper.getBatchParameterString(orgIds, "cs095");
            Map<String,String> paramCS096 = SystemParameterHelper.getBatchParameterString(orgIds, "cs096");
            // Keyed as orgId_accountbank_currency, matching the key built in conversion.
            Map<String, DynamicObject> lastBalanceAdjustBatch = BalanceAdjustHelper.getLastBalanceAdjustBatch(orgIds, acctIds, null);

            // detailids are gathered from a copy, so dataSet itself can still be iterated by the
            // conversion loop below.
            DataSet copyDataSet = dataSet.copy();
            Set<String> detailIdSet = new HashSet<>(dataSet.copy().count("detailid", false));
            try {
                copyDataSet.forEach(row -> detailIdSet.add(row.getString("detailid")));
            } finally {
                if (copyDataSet != null) {
                    copyDataSet.close();
                }
            }
            //若detailId已经生成过对账单，则本次同步不生成对账单
            if (EmptyUtil.isNoEmpty(detailIdSet)) {
                // Detail ids already stored as bankvouvherno are removed, leaving only the ids
                // that still need a statement.
                QFilter qFilter = new QFilter("bankvouvherno", "in", detailIdSet);
                DynamicObjectCollection existBankStatementList = QueryServiceHelper.query("cas_bankstatement", "bankvouvherno", qFilter.toArray());
                Set<String> bankVoucherNoSet = existBankStatementList.stream().map(existBankStatement -> existBankStatement.getString("bankvouvherno")).collect(Collectors.toSet());
                detailIdSet.removeAll(bankVoucherNoSet);
            }

            // Conversion removes each detailid it uses from detailIdSet, so a second row with the
            // same detailid in this run is skipped.
            for (Row data : dataSet) {
                DynamicObject bankStatement = conversionToBankStatement(data, entityType, casInitMap, orgRecDecPeriod, paramCS095, paramCS096, lastBalanceAdjustBatch, detailIdSet, extFieldMap);
                if (null != bankStatement) {
                    bankStates.add(bankStatement);
                }
            }
            if (EmptyUtil.isNoEmpty(bankStates)) {
                idList = batchProcess(bankStates);
            }
        } catch (Exception e) {
            // Logs and rethrows; the finally block still releases the acquired locks.
            logger.error(e);
            throw e;
        } finally {
            // Releases only requestIds, the keys that were locked; failed organizations were never
            // held.
            MutexServiceHelper.batchRelease(requestIds, "am_acctbank_schedule", "downbankstatement");
        }
        return idList;
    }

    /**
     * 银企云下载 银行对账单标记：下载的流水日期应不早于已轧差的期间（历史数据）
     *
     * @param orgRecDecPeriod
     * @param orgId
     * @param bookDate
     * @return
     */
    public Boolean getValid(Map<Long, DynamicObject> orgRecDecPeriod, Long orgId, Date bookDate) {
        // Returns false only when the organization has a recperiod and the period of bookDate is
        // before it according to PeriodHelper.before. It returns true when there is no recperiod
        // or no period for the date.
        Boolean isValid = true;
        DynamicObject recPeriod = orgRecDecPeriod.get(orgId);
        if (EmptyUtil.isNoEmpty(recPeriod)) {
            // Goes through getPeriod, so it shares periodCache with the conversion.
            DynamicObject periodByDate = getPeriod(orgId, bookDate);
            if (EmptyUtil.isNoEmpty(periodByDate) && PeriodHelper.before(periodByDate, recPeriod)) {
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * 流水Filter
     *
     * @param beginDate
     * @param endDate
     * @return
     */
    private QFilter[] getTransDetailFilters(List<Long> orgIds, List<Long> acctIds, Date beginDate, Date endDate) {
        // 尚未下载到对账单的流水
        QFilter downloadStatusFilter = new QFilter("isDownToBankState", "=", "0");
        // acctFilter and the two date filters stay null when their input is empty or null, and the
        // returned array keeps those null slots.
        QFilter orgFilter = new QFilter("company", "in", orgIds);
        QFilter acctFilter = null;
        if (!acctIds.isEmpty()) {
            acctFilter = new QFilter("accountbank", "in", acctIds);
        }
        QFilter beginBizDateFilter = null;
        if (beginDate != null) {
            beginBizDateFilter = new QFilter("bizdate", ">=", beginDate);
        }
        QFilter endBizDateFilter = null;
        if (endDate != null) {
            endBizDateFilter = new QFilter("bizdate", "<=", endDate);
        }
        return new QFilter[]{orgFilter, downloadStatusFilter, beginBizDateFilter, endBizDateFilter, acctFilter};
    }

    /**
     * @param data
     * @param entityType
     * @param casInitMap
     * @param orgRecDecPeriod  组织、轧差期间
     * @param paramCS095Map    主动下载并补充未来未启用组织-银行账号启用日期之前流水下载上去 参数
     * @param paramCS096Map    主动下载并补充轧差期间之前流水下载上去  参数
     * @param lastBalanceAdjustMap 同步流水期间不能存在期间调整记录，即比最后一次调整期间早的银企云流水不能生成对账单
     * @return
     */
    private DynamicObject conversionToBankStatement(Row data, MainEntityType entityType, Map<String, DynamicObject> casInitMap, Map<Long, DynamicObject> orgRecDecPeriod, Map<String, String> paramCS095Map, Map<String, String> paramCS096Map, Map<String, DynamicObject> lastBalanceAdjustMap, Set<String> detailIdSet, Map<String, String> extFieldMap) {
        // Returns null for every row to be skipped. In order, it checks org and date present,
        // status record with startperiod, date on or after startperiod's begin, a period for the
        // date, a currentperiod begin, cs096, the last balance adjustment with cs095, then a
        // non-empty detailid not yet used.
        Date beginDate = data.getDate("bizdate");
        // The entity is created before the checks and is discarded whenever the method returns
        // null.
        DynamicObject bankState = new DynamicObject(entityType);
        Long orgId = data.getLong("company");
        Date bizDate = data.getDate("bizdate");
        if (orgId != null && bizDate != null) {
            // A missing status record or startperiod for the organization falls through to a null
            // return.
            DynamicObject casInit = casInitMap.get(String.valueOf(orgId));
            if (!EmptyUtil.isEmpty(casInit) && !EmptyUtil.isEmpty(casInit.getDynamicObject("startperiod"))) {
                Date startperiodBeginDate = casInit.getDynamicObject("startperiod").getDate("begindate");
                if (null != beginDate && beginDate.before(startperiodBeginDate)) {
                    //加判断使被管控的过滤掉，
                    return null;
                }
                if (bizDate.before(startperiodBeginDate)) {
                    return null;
                }

				// Looked up through periodCache; the same period object is stored on the
				// statement.
				DynamicObject period = getPeriod(orgId,bizDate);
				if(period ==null){
					logger.info(String.format(ResManager.loadKDString("日期“%s”没有对应的会计期间，请先维护会计期间。", "BankStatementDownloadService_0", "fi-cas-business", new Object[0]), data.get("bizdate")));
					return null;
				}

                // Without a currentperiod begin date the row is skipped.
                if (!EmptyUtil.isEmpty(casInit.getDynamicObject("currentperiod")) && !EmptyUtil.isEmpty(casInit.getDynamicObject("currentperiod").getDate("begindate"))) {
                    Date currentperiodBeginDate  = casInit.getDynamicObject("currentperiod").getDate("begindate");
                    // 主动下载并补充轧差期间之前流水下载上去（默认不勾选）
                    String paramCS096 = paramCS096Map.get(orgId + "");
                    // Example: if currentperiod begins on the first of a month, a row dated the
                    // day before is skipped when cs096 is "false"; any other value lets it
                    // through.
                    if (null != beginDate && beginDate.before(currentperiodBeginDate) && paramCS096.equals(Boolean.FALSE.toString())) {
                        return null;
                    }

                    /*
                     *  同步流水期间不能存在期间调整记录，即比最后一次调整期间早的银企云流水不能生成对账单
                     *  主动下载并补充未来未启用组织/账号启用日期之前流水下载上去（默认不勾选）
                     */
                    String paramCS095 = paramCS095Map.get(orgId + "");
                    // Key example: organization 100, account 200 and currency 1 give "100_200_1".
                    DynamicObject lastBalanceAdjust = lastBalanceAdjustMap.get(orgId + "_" + data.get("accountbank") + "_" + data.get("currency"));
                    // A row dated before the last adjustment's bizdate is skipped when cs095 is
                    // "false".
                    if (EmptyUtil.isNoEmpty(lastBalanceAdjust) && EmptyUtil.isNoEmpty(lastBalanceAdjust.get("bizdate")) && null != beginDate && beginDate.before(lastBalanceAdjust.getDate("bizdate")) && paramCS095.equals(Boolean.FALSE.toString())) {
                        return null;
                    }
                    String detailId = data.getString("detailid");
                    // Rows with an empty detailid yield no statement.
                    if (EmptyUtil.isNoEmpty(detailId)) {
                        // 若detailId已经生成过对账单，则本次同步不生成对账单
                        if (!detailIdSet.remove(detailId)) {
                            return null;
                        }
                        DynamicObjectHelper.setValue(bankState, "period", period);
                        DynamicObjectHelper.setValue(bankState, "org", orgId);
                        // billno comes from DB.genStringId on the statement table name.
                        DynamicObjectHelper.setValue(bankState, "billno", DB.genStringId("T_cas_BankStatement"));
                        DynamicObjectHelper.setValue(bankState, "billstatus", "B");
                        DynamicObjectHelper.setValue(bankState, "accountbank", data.get("accountbank"));
                        DynamicObjectHelper.setValue(bankState, "currency", data.get("currency"));
                        DynamicObjectHelper.setValue(bankState, "bizdate", bizDate);
                        String description = data.getString("description");
                        if(description != null) {
                            // Truncates to at most 255 characters; a null description stays null.
                            description = description.substring(0, Math.min(255, description.length()));
                        }
                        DynamicObjectHelper.setValue(bankState, "description", description);
                        DynamicObjectHelper.setValue(bankState, "settlementtype", null);
                        DynamicObjectHelper.setValue(bankState, "settlementnumber", data.get("businessbillnum"));
                        DynamicObjectHelper.setValue(bankState, "debitamount", data.get("debitamount"));
                        DynamicObjectHelper.setValue(bankState, "creditamount", data.get("creditamount"));
                        // Direction is 1 when debitamount is present and nonzero, otherwise 2; for
                        // example, debit 0 with credit 50 gives 2.
                        int direction = data.getBigDecimal("debitamount") != null && (data.getBigDecimal("debitamount").doubleValue() != 0) ? 1 : 2;
                        DynamicObjectHelper.setValue(bankState, "direction", direction);
                        DynamicObjectHelper.setValue(bankState, "balanceamt", data.get("transbalance"));
                        DynamicObjectHelper.setValue(bankState, "sortno", data.get("sortno"));
                        DynamicObjectHelper.setValue(bankState, "tradenumber", data.get("bizrefno"));
                        DynamicObjectHelper.setValue(bankState, "cashier", null);
                        DynamicObjectHelper.setValue(bankState, "vouchernumber", data.get("businessbillnum"));
                        DynamicObjectHelper.setValue(bankState, "oppunit", data.get("oppunit"));
                        DynamicObjectHelper.setValue(bankState, "oppaccountnumber", data.get("oppbanknumber"));
                        DynamicObjectHelper.setValue(bankState, "oppbank", data.get("oppbank"));
                        DynamicObjectHelper.setValue(bankState, "biztype", data.get("biztype"));
                        DynamicObjectHelper.setValue(bankState, "ischeck", 0);
                        DynamicObjectHelper.setValue(bankState, "source", 1);
                        // sourcebillid keeps the detail row's id, which saveAndDispose later uses
                        // to flag that detail as downloaded.
                        DynamicObjectHelper.setValue(bankState, "sourcebillid", data.get("id"));
                        DynamicObjectHelper.setValue(bankState, "createtime", new Date());
                        DynamicObjectHelper.setValue(bankState, "bankcheckflag", data.get("bankcheckflag"));
                        // bankvouvherno holds the detailid; it is the key for the duplicate check
                        // in download and for BankStatementUpdateService.
                        DynamicObjectHelper.setValue(bankState, "bankvouvherno", data.get("detailid"));
                        DynamicObjectHelper.setValue(bankState, "bankdetailno", data.get("bankdetailno"));
                        DynamicObjectHelper.setValue(bankState, "transtime", data.get("biztime"));
                        // Marks statements whose period lies before the organization's recperiod
                        // as not valid.
                        DynamicObjectHelper.setValue(bankState, "isvalid", getValid(orgRecDecPeriod, orgId, bizDate));
                        // Copies extension fields from the row according to extFieldMap.
                        FieldMapFillHelper.fillExtField(bankState, data, extFieldMap);
                        return bankState;
                    }
                    return null;
                }
                return null;
            }
            return null;
        }
        return null;
    }

    /**
     * 不分页，分批处理
     *
     * @param bankStates
     * @return
     */
    private List<Object> batchProcess(List<DynamicObject> bankStates) {
        // Splits the list into chunks and passes each one to saveAndDispose, which opens a new
        // transaction per call; ids are appended in chunk order.
        List<Object> result = new LinkedList<>();
        List<DynamicObject> onceSaveList = new ArrayList<>(MAX_SAVE_COUNT);
        for (int i = 0; i < bankStates.size(); i++) {
            // The flush runs before element i is added, so the first flush at i=2999 saves items 0
            // to 2998 and later ones hold 3000 each. For example, 7000 items give chunks of 2999,
            // 3000 and 1001.
            if ((i + 1) % MAX_SAVE_COUNT == 0) {
                List<Object> onceSaveResult = saveAndDispose(onceSaveList.toArray(new DynamicObject[0]));
                result.addAll(onceSaveResult);
                onceSaveList = new ArrayList<>(MAX_SAVE_COUNT);
            }
            onceSaveList.add(bankStates.get(i));
        }
        // Saves the remainder left after the last full chunk.
        if (!onceSaveList.isEmpty()) {
            List<Object> onceSaveResult = saveAndDispose(onceSaveList.toArray(new DynamicObject[0]));
            result.addAll(onceSaveResult);
        }
        return result;
    }

    /**
     * 保存对账单，更新流水下载状态，并异步提交审核
     *
     * @param bankStates
     */
    private List<Object> saveAndDispose(DynamicObject[] bankStates) {
        // The save, the log and the detail flagging all run inside this requiresNew transaction.
        // Any exception marks it for rollback and is rethrown to batchProcess.
        try(TXHandle tx = TX.requiresNew()) {
            try {
                Object[] result = SaveServiceHelper.save(bankStates);
                //处理日志
                BalanceModelLogHelper.doBalanceModelLog(bankStates, OperateType.ADD);
                // The downloaded flag is written through a nested requiresNew transaction on the
                // TMC route.
                try (TXHandle tmcTx = TX.requiresNew()) {
                    List<Object[]> transIds = new LinkedList<>();
                    for (DynamicObject statement : bankStates) {
                        // 保存后将下载状态更新为已下载
                        transIds.add(new Object[]{statement.getLong("sourcebillid")});
                    }
                    // Uses one batch parameter array per statement, holding its source detail id.
                    String sql = "update t_bei_transdetail set FisDownToBankState=1 where fid = ?";
                    DB.executeBatch(DBRouteConst.TMC, sql, transIds);
                }

                // Ids are read from the objects returned by save, in the order of that array.
                List<Object> savedPks = new LinkedList<>();
                for (int j = 0; j < result.length; j++) {
                    DynamicObject obj = ((DynamicObject) result[j]);
                    savedPks.add((obj.getLong("id")));
                }
                // The audit is queued once on a pool thread that carries the request context, and
                // execOperateWithoutThrow runs it there. Its outcome does not change the ids this
                // method returns.
                ThreadPools.executeOnceIncludeRequestContext(ResManager.loadKDString("对账单电子归档", "BankStatementDownloadService_1", "fi-cas-business", new Object[0]),
                        () -> OperateServiceHelper.execOperateWithoutThrow("audit", "cas_bankstatement", savedPks.toArray(), OperateOption.create()));
                return savedPks;
            } catch (Exception e) {
                logger.error("saveAndDispose", e);
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Searches the organization's cached list for a period whose begindate to enddate range holds
     * bizDate, both ends inclusive. Otherwise it asks PeriodHelper and caches a non-null result. A
     * date PeriodHelper cannot resolve is not cached, so it is looked up again each time.
     */
    private DynamicObject getPeriod(Long orgId, Date bizDate) {
        List<DynamicObject> periodList = periodCache.get(orgId);
        if (periodList != null) {
            for (DynamicObject period : periodList) {
                if (period == null) continue;
                Date beginDate = period.getDate("begindate");
                Date endDate = period.getDate("enddate");
                if (bizDate.compareTo(beginDate) >= 0 && bizDate.compareTo(endDate) <=0) {
                    return period;
                }
            }
        }
        DynamicObject period = PeriodHelper.getPeriodByDate(orgId, bizDate);
        // Creates the organization's list on its first lookup, even when PeriodHelper returns
        // null.
        if (periodList == null) {
            periodList = new ArrayList<>();
            periodCache.put(orgId, periodList);
        }
        if (period != null)
            periodList.add(period);
        return period;
    }

    /**
     * Calls IBankStatementField plugins through callReplace and uses only the first returned map.
     * An absent or empty map yields an empty map, so no extra columns are queried or filled.
     */
    private Map<String, String> getExtFieldMap() {
        PluginProxy<IBankStatementField> pluginProxy = PluginProxy.create(IBankStatementField.class, "kd.sdk.fi.cas.extpoint.statement.IBankStatementField.getExtDownloadFieldMap");
        List<Map<String, String>> extFieldMaps = pluginProxy.callReplace(pluginInstance -> pluginInstance.getExtDownloadFieldMap());
        if (EmptyUtil.isNoEmpty(extFieldMaps)) {
            Map<String, String> extFieldMap = extFieldMaps.get(0);
            if (extFieldMap != null && !extFieldMap.isEmpty()) {
                return extFieldMap;
            }
        }
        return Collections.emptyMap();
    }

}
