/*
 * Builds unsaved bank balance adjustment bills (cas_balanceadjust) for the bank accounts and
 * currencies of each requested organization. calc runs doCalc, which filters each organization's
 * accounts and reads its current period from cas_cashmgtinit. It then works out a book balance per
 * account and currency, and a bank balance through getStatmMap, calculateInitBalance and
 * coaxTransferAccount, or takes both from BalanceDataService when the balance model is on.
 * getAdjustList turns these into bills carrying the unchecked statement and journal lines. Bills
 * pile up in adjustList and per-organization failure texts in errorMsgs. orgList and orgDynamic
 * must be filled before calc.
 */
package kd.fi.cas.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalances;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.service.BalanceDataService;
import kd.fi.cas.business.balancemodel.service.balance.BalanceQueryType;
import kd.fi.cas.business.helper.AcctBalanceHelper;
import kd.fi.cas.business.helper.BalanceCountHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SourceBillTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * 余额计算
 *
 */
public class BalanceCalculateService {

    private static final Log logger = LogFactory.getLog(BalanceCalculateService.class);

    /**
     * 组织
     */
    private List<Long> orgList;

    /**
     * 调整数据集
     */
    private List<DynamicObject> adjustList = new ArrayList<>();

    /**
     * With this constructor, setOrgList must be called before calc; otherwise doCalc finds orgList
     * null and throws IllegalStateException.
     */
    public BalanceCalculateService() {
    }

    /**
     * The list may hold the same organization more than once, because doCalc walks it through a
     * HashSet and handles each distinct id once.
     */
    public BalanceCalculateService(List<Long> orgList) {
        this.orgList = orgList;
    }

    /**
     * Appends this run's bills to the shared adjustList and returns that same list. A second call
     * adds its bills after the first run's without clearing, unless setAdjustList supplied a fresh
     * list in between.
     */
    public List<DynamicObject> calc(){
        this.doCalc();
        return adjustList;
    }

    public void setOrgList(List<Long> orgList) {
        this.orgList = orgList;
    }

    public List<Long> getOrgList() {
        return orgList;
    }

    /**
     * Each organization that owns accounts needs an entry here. doCalc reads the entry's "period"
     * to get the begin and end dates that decide which accounts are included, and dereferences it
     * without a null check.
     */
    public void setOrgDynamic(Map<Long, DynamicObject> orgDynamic) {
        this.orgDynamic = orgDynamic;
    }

    public Map<Long, DynamicObject> getOrgDynamic() {
        return orgDynamic;
    }

    /**
     * Organization id to a checkout-style object whose "period" reference gives the current
     * period; it is supplied by the caller and only read by doCalc.
     */
    private Map<Long, DynamicObject> orgDynamic = new HashMap<>(100);

    /**
     * Holds every bill produced so far; calc appends to it and returns the same instance.
     */
    public List<DynamicObject> getAdjustList() {
        return adjustList;
    }

    public void setAdjustList(List<DynamicObject> adjustList) {
        this.adjustList = adjustList;
    }

    /**
     * Filled only by addErrorMsgs. An organization appears here when an adjustment dated after its
     * period end already exists, and in that case it contributes no bills to adjustList.
     */
    public Map<Long, List<String>> getErrorMsgs() {
        return errorMsgs;
    }

    public void setErrorMsgs(Map<Long, List<String>> errorMsgs) {
        this.errorMsgs = errorMsgs;
    }

    /**
     *组织 :{该组织生成失败原因}
     */
    private Map<Long, List<String>> errorMsgs = new HashMap<>(10);

    /**
     * Main pipeline run once per distinct organization: select eligible accounts, read the period
     * setup, build the book (journalMap) and bank (statmMap) balances keyed org-account-currency,
     * then hand everything to getAdjustList. Organizations with no eligible accounts are skipped
     * silently.
     */
    private void doCalc(){
        // orgList is the only input checked up front; an empty list passes and simply produces no
        // bills.
        if (orgList == null ) throw new IllegalStateException();
        //账户过滤，排除虚拟账户
        QFilter[] acctFilters = new QFilter[2];
        // Accounts are matched by creating organization, not by the company that uses them, and
        // virtual accounts are left out by the second filter.
        acctFilters[0] = new QFilter("createorg", "in", orgList);
        acctFilters[1] = new QFilter("isvirtual", "=", "0");
        DynamicObject[] accts = BusinessDataServiceHelper.load("bd_accountbanks",
                "id,currency,createorg,company,number, acctstatus, closedate, opendate, finorgtype", acctFilters);
        // Groups the loaded accounts by creating organization, so each org's list below contains
        // only accounts it created.
        Map<Long, List<DynamicObject>> createOrgAcctsMap = Arrays.stream(accts).collect(Collectors.groupingBy(acct ->  acct.getLong("createorg.id")));
        //是否使用余额模型
        boolean useBalanceModel = ExtendConfigHelper.useBalanceModel();
        //显示参数
        Map<String, Map<String, Object>> innerShowMap = SystemParameterHelper.loadBatchAppParameterByOrg(orgList);
        // The HashSet drops duplicate organization ids, so each organization contributes one set
        // of bills.
        for (Long orgId : new HashSet<>(orgList)) {
            //获取期初数据
            DynamicObject finalCheckout = orgDynamic.get(orgId);
            List<DynamicObject> accountbanks = createOrgAcctsMap.get(orgId);
            // An organization that created no non-virtual accounts is skipped before any queries
            // are run for it.
            if (EmptyUtil.isEmpty(accountbanks)){
                continue;
            }
            //创建组织和账户对应Map
            Map<Long, Set<Long>> orgAccsMap = new HashMap<>(10);
            Map<Long, Long> accOrg = new HashMap<>(10);
            // Keyed org-account-currency-period; holds the opening monthstart amounts gathered
            // from journal-balance rows and later gets zero entries for keys that only have flows.
            Map<String,BigDecimal> curMonthStartMap = new HashMap<>(10);
            //需生成余额调节表的账户
            Set<DynamicObject> bankAccts = new HashSet<>(accountbanks.size());
            //当前期间
            DynamicObject currentPeriod = finalCheckout.getDynamicObject("period");
            // Filters the accounts: closed ones need a close date on or after the period begin,
            // every account must open no later than the period end, and internal accounts must
            // pass the org's display parameter.
            for (DynamicObject acctbank : accountbanks) {
                // 关闭账户且关闭日期小于期初期间，不生成余额调整表
                if("closed".equals(acctbank.getString("acctstatus"))) {
                    // A closed account with no close date is always excluded. For example, with a
                    // period beginning on the 1st, an account closed on the 15th of the previous
                    // month is excluded, while one closed inside the period is kept.
                    Date closeDate = acctbank.getDate("closedate");
                    if (closeDate == null || EmptyUtil.isEmpty(closeDate)){ //未设置关闭日期
                        continue;
                    }
                    Date periodBeginDate = currentPeriod.getDate("begindate");
                    if (closeDate.getTime() < periodBeginDate.getTime()) {
                        continue;
                    }
                }
                //筛选开户日期小于当前期间
                Date openDate = acctbank.getDate("opendate");
                Date periodEndDate = currentPeriod.getDate("enddate");
                // Accounts opened after the current period ends are excluded; an open date equal
                // to the end date still passes.
                if (openDate.getTime() > periodEndDate.getTime()) {
                    continue;
                }
                //内部账户权限参数
                Map<String, Object> parameters = innerShowMap.get(String.valueOf(orgId));
                // When no parameters are stored for the organization, the internal-account check
                // is skipped and the account is kept.
                if (parameters != null && !parameters.isEmpty()){
                    boolean showInnerAccount = (Boolean) parameters.get("isshowinternalaccount");
                    // AcctBalanceHelper decides from the isshowinternalaccount flag whether this
                    // account may get an adjustment; a false result drops the account.
                    if(!AcctBalanceHelper.innerAccCreateAdjust(showInnerAccount, acctbank)){
                        continue;
                    }
                }
                // Only accounts that passed every filter reach the adjustment step through
                // bankAccts.
                bankAccts.add(acctbank);
                //创建组织--账户集合
                Long createOrgId = acctbank.getDynamicObject("createorg").getLong("id");
                Long acctId = acctbank.getLong("id");
                // Adds the account id to its organization's set, creating the set the first time
                // the organization is seen.
                Set<Long> acctSet = orgAccsMap.containsKey(createOrgId) ? orgAccsMap.get(createOrgId) : new HashSet<>();
                acctSet.add(acctId);
                orgAccsMap.put(createOrgId, acctSet);
                accOrg.put(acctId, createOrgId);
            }
            //无账户则跳过
            if (EmptyUtil.isEmpty(bankAccts)) continue;
            //当前期间期初金额和月初金额Map
            Map<String,BigDecimal> orgAccCurMap = new HashMap<>(10);
            Map<String,BigDecimal> accCurAllMap = new HashMap<>(10);
            //组织、第一周期Map
            Map<Long,Long> orgPeriodMap = new HashMap<>();
            //组织、第一周期结束日期Map
            Map<Long,Date> orgPeriodEndDateMap = new HashMap<>(10);
            // 票据中心参数初始化时间及期间
            Map<Long,Date> recOrgStartPeriodData = new HashMap<>(10);
            //组织，初始化期间(期末余额)id
            Map<Long, Long> recPeriodIds = new HashMap<>(10);
            //账户对应账户级别中心组织
            if (null == orgAccsMap.get(orgId)) continue;
            // Account ids of this organization; every query below is restricted to them.
            Set<Long> acctIds = orgAccsMap.get(orgId);
            DynamicObject orgDt = null ;
            //查询账户对应的用户有权限组织
            Set<Long> orgSet = AccountBankHelper.getUserOrgsByAccIds(acctIds.toArray());
            // Reads the cash management initialization of each related organization, which gives
            // the current period and decides whether a bill can be built.
            DynamicObject[] inits = BusinessDataServiceHelper.load("cas_cashmgtinit", "org,isfinishinit,startperiod,currentperiod,entrybank.bank_journalbalance",
                    new QFilter[]{new QFilter("org", "in", orgSet)});
            if (EmptyUtil.isNoEmpty(inits)){
                for (DynamicObject init: inits) {
                    Long orgID = init.getDynamicObject("org").getLong("id");
                    //当前选择组织
                    if (orgId.compareTo(orgID) == 0){
                        orgDt = init.getDynamicObject("org");
                    }
                    //判断是否现金管理中心是否开启
                    if (init.getBoolean("isfinishinit")){
                        DynamicObject startPeriod = init.getDynamicObject("startperiod");
                        DynamicObject initCurrentPeriod = init.getDynamicObject("currentperiod");
                        if (startPeriod != null && initCurrentPeriod != null){
                            // The init's current period, not the caller's checkout period, decides
                            // which journal balances are used and which period the bills are filed
                            // under.
                            orgPeriodMap.put(orgID, initCurrentPeriod.getLong("id"));
                            orgPeriodEndDateMap.put(orgID, initCurrentPeriod.getDate("enddate"));
                        }
                    }
                }
            }

            //初始化数据
            DynamicObject[] recStartInits = BusinessDataServiceHelper.load("cas_rec_edc", "id, recperiod,org", new QFilter[]{new QFilter("org", "in", orgSet)});
            // For each related organization, reads the reconciliation initialization period: its
            // begin date bounds the statement and journal searches, and its id selects opening
            // statement balances and initialization items.
            if (EmptyUtil.isNoEmpty(recStartInits)) {
                for (DynamicObject recStartInit : recStartInits) {
                    Long recOrgId = recStartInit.getDynamicObject("org").getLong("id");
                    DynamicObject recPeriod = recStartInit.getDynamicObject("recperiod");
                    // A later row for the same organization overwrites an earlier one, so only one
                    // start date and one period id are kept per organization.
                    recOrgStartPeriodData.put(recOrgId, recPeriod.getDate("begindate"));
                    recPeriodIds.put(recOrgId, recPeriod.getLong("id"));
                }
            }
            //查询日记账汇总数据
            Long curPeriodId = orgPeriodMap.get(orgId);
            QFilter[] qFilters = new QFilter[2];
            qFilters[0] = new QFilter("accountbank", "in", acctIds);
            // Only cas_journalbalance rows whose type is "2" are read here; getStatmMap reads the
            // type "3" rows of the same entity.
            qFilters[1] = new QFilter("type", "=", "2");
            // Sums monthstart per org, account, period and currency so that each key gets a single
            // opening amount.
            try (DataSet journalBalances = QueryServiceHelper.queryDataSet( "entity_journalbalance",
                    "cas_journalbalance",
                    "org,accountbank,period,currency,monthstart",
                    qFilters, "");
                 DataSet groupByDataSet = journalBalances.groupBy(new String[]{"org", "accountbank", "period", "currency"})
                    .sum("monthstart").finish()){
                groupByDataSet.forEach(row -> {
                    // Null grouping columns become 0, so such rows still form a key such as
                    // "0-10-5-0" rather than failing.
                    Long orgID = row.get("org") == null ? Long.valueOf("0") : (Long) row.get("org");
                    Long rowAcctBankId = row.get("accountbank") == null ? Long.valueOf("0") : (Long) row.get("accountbank");
                    Long rowCurrencyId = row.get("currency") == null ? Long.valueOf("0") : (Long)row.get("currency");
                    Long rowPeriodId = row.get("period") == null ? Long.valueOf("0") : (Long) row.get("period");
                    BigDecimal monthStart = row.get("monthstart") == null ? BigDecimal.ZERO : (BigDecimal)row.get("monthstart");
                    // Uses the row's own organization period, or 0 when that organization has
                    // none, so rows of other related organizations are judged against their own
                    // current period.
                    Long periodId = orgPeriodMap.get(orgID) == null ? Long.valueOf("0") : orgPeriodMap.get(orgID);
                    // rowPeriodId is never null after the defaults above; the check only matters
                    // for curPeriodId.
                    if (null != rowPeriodId && null != curPeriodId){
                        //当前期间大于等于组织期间
                        boolean tempBool = curPeriodId.compareTo(periodId) >= 0 && rowPeriodId.compareTo(periodId) == 0;
                        //组织、账户、币别、周期汇总数据
                        if (rowPeriodId.compareTo(curPeriodId) == 0 || tempBool){
                            // Keeps a row when its period is orgId's current period, or when
                            // orgId's current period is at or after the row organization's period
                            // and the row is in that organization's period.
                            curMonthStartMap.put(orgID + "-" + rowAcctBankId + "-" + rowCurrencyId + "-" + rowPeriodId, monthStart);
                        }
                    }

                });
            }
            // Cut-off date derived from orgId's current period end; the bank-journal flows and
            // both bank and book balances are limited by it.
            Date date = DateUtils.getDataFormat(orgPeriodEndDateMap.get(orgId),true);
            // Start date from the reconciliation start period; it is passed to the balance model
            // and to getStatmMap as the lower bound for statement flows.
            Date fistDate = DateUtils.getDataFormat(recOrgStartPeriodData.get(orgId),true);
            //查询当前期间日记账流水金额
            QFilter journalFilters = new QFilter("accountbank", "in", acctIds)
                    .and(new QFilter("bookdate", "<", DateUtils.getNextDay(date,1)))
                    .and(new QFilter("period", "!=", 0L));
            // Sums debit minus credit of bank journals per org, account, period and currency; the
            // filters keep only rows with a non-zero period booked before the day computed from
            // the cut-off.
            try (DataSet bankJournals = QueryServiceHelper.queryDataSet("entity_bankjournal",
                    "cas_bankjournal",
                    "org,accountbank,period,currency,debitamount-creditamount as factamt",
                    new QFilter[]{journalFilters}, null);
                 DataSet groupByDataSet = bankJournals.groupBy(new String[]{"org", "accountbank", "period", "currency"})
                    .sum("factamt").finish()){
                groupByDataSet.forEach(row -> {
                    Long orgID = row.get("org") == null ? Long.valueOf("0") : (Long) row.get("org");
                    Long rowAcctBankId = row.get("accountbank") == null ? Long.valueOf("0") : (Long) row.get("accountbank");
                    Long rowCurrencyId = row.get("currency") == null ? Long.valueOf("0") : (Long) row.get("currency");
                    Long rowPeriodId = row.get("period") == null ? Long.valueOf("0") : (Long) row.get("period");
                    BigDecimal actAmt = row.get("factamt") == null ? BigDecimal.ZERO : (BigDecimal)row.get("factamt");
                    // May be null for organizations without a finished init; then only rows in
                    // orgId's current period are kept.
                    Long periodId = orgPeriodMap.get(orgID);
                    if (null != rowPeriodId && null != curPeriodId){
                        // Keeps flows of the current period and of any period at or after the row
                        // organization's own current period.
                        if (rowPeriodId.compareTo(curPeriodId) == 0 || (null != periodId && rowPeriodId.compareTo(periodId) >= 0)){
                            String orgAccCurPerStr = orgID + "-" + rowAcctBankId + "-" + rowCurrencyId + "-" + rowPeriodId;
                            // The groupBy makes each key unique, so this put never overwrites an
                            // earlier flow.
                            orgAccCurMap.put(orgAccCurPerStr, actAmt);
                            BigDecimal curMonthStar = curMonthStartMap.get(orgAccCurPerStr);
                            // A zero opening is stored for keys that have flows but no
                            // journal-balance row, so the merge below still adds their flow.
                            if (null == curMonthStar) {
                                curMonthStartMap.put(orgAccCurPerStr, BigDecimal.ZERO);
                            }
                        }
                    }
                });
            }
            //计算汇总期间金额
            curMonthStartMap.forEach((orgAccCurStr, monthStart) -> {
                // Adds each key's flow to its opening and rolls the result up to account-currency
                // over all organizations and periods. Example: "1-10-5-100" with opening 1000 and
                // flow 200, plus "1-10-5-101" with opening 0 and flow 50, gives "10-5" = 1250.
                String[] split = orgAccCurStr.split("-");
                // Splitting on "-" assumes the ids carry no minus sign; the org and period parts
                // are dropped here.
                String accCurStr = split[1] + "-" + split[2];
                BigDecimal actAmt = orgAccCurMap.get(orgAccCurStr);
                actAmt = CasHelper.isEmpty(actAmt) ? BigDecimal.ZERO : actAmt;
                monthStart = monthStart.add(actAmt);
                if (accCurAllMap.containsKey(accCurStr)){
                    BigDecimal monthStartSum = accCurAllMap.get(accCurStr).add(monthStart);
                    accCurAllMap.put(accCurStr, monthStartSum);
                }else {
                    accCurAllMap.put(accCurStr, monthStart);
                }
            });
            //日记账余额Map
            Map<String, BigDecimal> journalMap = new HashMap<>(10);
            //银行余额Map
            Map<String, BigDecimal> statmMap = new HashMap<>(10);
            // When the balance model is on, both balances come from BalanceDataService and the
            // sums above are not used.
            if (useBalanceModel) {
                logger.info("useBalanceModel={}",useBalanceModel);
                // Book balance for this organization's accounts between the reconciliation start
                // date and the cut-off.
                journalMap = queryByBalanceModel(BalanceType.JOURNAL, orgId, acctIds, fistDate, date);
                // Bank balance over the same range; both maps are keyed org-account-currency like
                // the fallback maps.
                statmMap = queryByBalanceModel(BalanceType.STATE, orgId, acctIds, fistDate, date);
            } else {
                // Re-keys the account-currency totals to org-account-currency, using the account's
                // creating organization, which here is always orgId. Example: "10-5" = 1250
                // becomes "1-10-5" = 1250, the key getAdjustList looks up.
                for (Map.Entry<String, BigDecimal> entry : accCurAllMap.entrySet()) {
                    String[] acKeys = entry.getKey().split("-");
                    // acKeys[0] is the account id; accOrg holds every kept account, and the
                    // accounts queried are the kept ones.
                    String newKey = accOrg.get(Long.valueOf(acKeys[0])) + "-" + entry.getKey();
                    journalMap.put(newKey, entry.getValue());
                }
                // 获得银行余额
                statmMap = getStatmMap(acctIds,recPeriodIds,date, fistDate);
            }
            logger.info("getAdjustList(),params: journalMap={}",journalMap);
            logger.info("getAdjustList(),params: statmMap={}",statmMap);
            // Bills for this organization are appended to the shared adjustList. If the
            // organization already has an adjustment dated after its period end, none are added
            // and errorMsgs gets an entry instead.
            adjustList.addAll(getAdjustList(bankAccts.toArray(new DynamicObject[0]),
                    orgDt,orgPeriodEndDateMap,orgPeriodMap, journalMap, statmMap,
                    recOrgStartPeriodData, recPeriodIds));
        }
    }

    /**
     * 获得银行余额
     */
    private Map<String, BigDecimal> getStatmMap(Set<Long> accountBanks, Map<Long, Long> recPeriodIds, Date date, Date fistDate) {
        // Bank-side balance per org-account-currency: an opening amount from the type "3"
        // journal-balance rows of the reconciliation period, initialization balances for gaps,
        // amounts copied along account relations, plus credit-minus-debit of bank statements up to
        // the cut-off. Example: opening 500 and statement credits 300 with debits 100 give 700.
        Map<String, BigDecimal> orgAccStamMap = new HashMap<>(10);
        Map<String, BigDecimal> statmMap = new HashMap<>(10);
        Map<String,BigDecimal> stmMonthStartMap = new HashMap<>(10);
        //查询余额数据
        QFilter[] filterStm = new QFilter[2];
        filterStm[0] = new QFilter("accountbank", "in", accountBanks);
        // Type "3" rows of cas_journalbalance supply the statement opening amounts.
        filterStm[1] = new QFilter("type", "=", "3");
        try (DataSet bankAcctSet = QueryServiceHelper.queryDataSet("entity_journalbalance", "cas_journalbalance", "org,accountbank,period,currency,monthstart",
                filterStm, null);
             DataSet groupByDataSet = bankAcctSet.groupBy(new String[]{"org", "accountbank", "period", "currency"}).sum("monthstart").finish()){
            groupByDataSet.forEach(row -> {
                Long orgID = row.get("org") == null ? Long.valueOf("0") : (Long) row.get("org");
                Long rowAcctBankId = row.get("accountbank") == null ? Long.valueOf("0") : (Long) row.get("accountbank");
                Long rowCurrencyId = row.get("currency") == null ? Long.valueOf("0") : (Long)row.get("currency");
                BigDecimal monthStart = row.get("monthstart") == null ? BigDecimal.ZERO : (BigDecimal)row.get("monthstart");
                Long rowPeriodId = row.get("period") == null ? Long.valueOf("0") : (Long) row.get("period");
                // Only rows in the organization's reconciliation initialization period count as
                // the opening; organizations with no such period contribute no opening.
                Long periodId = recPeriodIds.get(orgID);
                if (null != rowPeriodId && null != periodId && rowPeriodId.compareTo(periodId) == 0){
                    // The period is dropped from the key, so the opening is one amount per
                    // org-account-currency.
                    stmMonthStartMap.put(orgID + "-" + rowAcctBankId + "-" + rowCurrencyId, monthStart);
                }
            });
        }
        //补充初始化的对账单余额
        calculateInitBalance(recPeriodIds,stmMonthStartMap);
        //纠正账户ID
        BalanceCountHelper.ReturnData returnData = coaxTransferAccount(accountBanks, date, stmMonthStartMap);
        Map<String, String> relations = returnData.getRelations();
        // When the helper reports an earliest start date, it replaces the reconciliation start
        // date as the lower bound for statement flows.
        if (returnData.getMiniStartDate() != null){
            fistDate = returnData.getMiniStartDate();
        }
        //查询银行流水金额
        QFilter statmntFilters = new QFilter("accountbank", "in", accountBanks)
                .and(new QFilter("bizdate", "<", DateUtils.getNextDay(date,1)))
                .and(new QFilter("isbank", "=", "1").and(new QFilter("period", "!=", 0L)));
        //票据日期存在
        if (null != fistDate){
            statmntFilters.and(new QFilter("bizdate", ">=", fistDate));
        }
        // Statement flows are credit minus debit, the opposite sign of the journal flows in
        // doCalc, and only statements flagged isbank with a non-zero period are read.
        try (DataSet statementSet = QueryServiceHelper.queryDataSet("entity_bankstatement",
                "cas_bankstatement",
                "org,accountbank,currency,creditamount-debitamount as factamt",
                new QFilter[]{statmntFilters}, null);
             DataSet groupByDataSet = statementSet.groupBy(new String[]{"org", "accountbank", "currency"})
                .sum("factamt").finish()){
            groupByDataSet.forEach(row -> {
                Long orgID = row.get("org") == null ? Long.valueOf("0") : (Long) row.get("org");
                Long rowAcctBankId = row.get("accountbank") == null ? Long.valueOf("0") : (Long) row.get("accountbank");
                Long rowCurrencyId = row.get("currency") == null ? Long.valueOf("0") : (Long)row.get("currency");
                BigDecimal actAmt = row.get("factamt") == null ? BigDecimal.ZERO : (BigDecimal)row.get("factamt");
                // The key has no period because the groupBy leaves period out, which matches the
                // opening keys.
                String orgAccCurStr = orgID + "-" + rowAcctBankId + "-" + rowCurrencyId;
                // The groupBy already makes the key unique, so this adds to an amount that is
                // normally absent.
                if (orgAccStamMap.containsKey(orgAccCurStr)){
                    BigDecimal getAmount = orgAccStamMap.get(orgAccCurStr);
                    actAmt = actAmt.add(getAmount);
                }
                orgAccStamMap.put(orgAccCurStr, actAmt);
                // When the row's key is related to another key, its flow is also added to the
                // related key. Example: related key already at 40 plus this row's 60 makes the
                // related key 100.
                if (!relations.isEmpty() && relations.containsKey(orgAccCurStr)){
                    String relate = relations.get(orgAccCurStr);
                    if (orgAccStamMap.containsKey(relate)){
                        BigDecimal getAmount = orgAccStamMap.get(relate);
                        actAmt = actAmt.add(getAmount);
                    }
                    orgAccStamMap.put(relate, actAmt);
                }
                // Keys with flows but no opening get a zero opening so the final loop still
                // reports them.
                BigDecimal curMonthStar = stmMonthStartMap.get(orgAccCurStr);
                if (null == curMonthStar) {
                    stmMonthStartMap.put(orgAccCurStr, BigDecimal.ZERO);
                }
            });
        }
        // Final bank balance is opening plus flow; keys that only appear as related targets in
        // orgAccStamMap, without an opening entry, are not reported.
        stmMonthStartMap.forEach((orgAccCurStr, monthStart) -> {
            BigDecimal actAmt = orgAccStamMap.get(orgAccCurStr);
            actAmt = CasHelper.isEmpty(actAmt) ? BigDecimal.ZERO : actAmt;
            monthStart = monthStart.add(actAmt);
            statmMap.put(orgAccCurStr, monthStart);
        });
        return statmMap;
    }

    /**
     * 纠正账户ID
     *
     * @param accountBanks 账户
     * @param date 截止日期
     * @param stmMonthStartMap 对账单期初余额，按关联关系补充
     * @return 关联关系及最小开始日期
     */
    public BalanceCountHelper.ReturnData coaxTransferAccount(Set<Long> accountBanks, Date date, Map<String,BigDecimal> stmMonthStartMap){
        //组织id、账户id、币别id、期间Map
        BalanceCountHelper.ReturnData returnData = BalanceCountHelper.searchOriginBalance(accountBanks,null,date);
        // BalanceCountHelper.searchOriginBalance supplies key-to-key relations and an earliest
        // start date; each opening whose key has a relation is copied to the related key when that
        // key has no opening yet. Otherwise the earliest start date is cleared, so getStatmMap
        // keeps its own start date. The map passed in is changed in place.
        Map<String, String> relations = returnData.getRelations();
        if (relations != null && !relations.isEmpty()){
            Map<String,BigDecimal> addAmount = new HashMap<>(relations.size());
            for (Map.Entry<String, BigDecimal> statement : stmMonthStartMap.entrySet()) {
                String strKey = statement.getKey();
                if (relations.containsKey(strKey)){
                    String currencyKey = relations.get(strKey);
                    BigDecimal amount = statement.getValue();
                    // Copies go through addAmount so stmMonthStartMap is not changed while it is
                    // being iterated.
                    if (!stmMonthStartMap.containsKey(currencyKey)){
                        addAmount.put(currencyKey, amount);
                    }else {
                        returnData.setMiniStartDate(null);
                    }
                }
            }
            if (!addAmount.isEmpty()){
                stmMonthStartMap.putAll(addAmount);
            }
            return returnData;
        }
        return returnData;

    }
    /**
     * Builds one cas_balanceadjust per kept account and currency for this organization. It gathers
     * the unchecked statement and journal lines up to the period end, skips pairs already billed
     * for the period, and computes adjusted balances on both sides. It returns nothing when the
     * org has no init row or a later adjustment exists.
     */
    private List<DynamicObject> getAdjustList(DynamicObject[] bankAccts,
                                                  DynamicObject orgDt,
                                                  Map<Long, Date> orgPeriodEndDateMap,
                                                  // 组织id--期间主键id
                                                  Map<Long,Long> orgPeriodMap,
                                                  Map<String, BigDecimal> journalMap,
                                                  Map<String, BigDecimal> startbalamtMap,
                                                  //银行启用期间
                                                  Map<Long,Date> recOrgStartPeriodData,
                                                  Map<Long,Long> recOrgIds) {
        logger.info("--->> BalanceCalculateService.getAdjustList(),bankAccts.size()={}",bankAccts.length);
        List<Long> balanceAdjustIdList = new ArrayList<>(10);
        List<DynamicObject> balAdjusts = new ArrayList<>(10);
        // orgDt is null when orgId has no cas_cashmgtinit row, so no bills are built.
        if (null == orgDt) return balAdjusts;
        Long orgId = orgDt.getLong("id");
        //原因
        Map<Object, String> reasonMap = new HashMap<>(10);
        //当前期间
        QFilter filter = new QFilter("org.id", "=", orgId).and(new QFilter("bankaccount", "!=", 0))
                .and("period", "<=", orgPeriodMap.get(orgId));
        DataSet currentPeriodDs = QueryServiceHelper.queryDataSet("entity_balanceadjust",
                "cas_balanceadjust", "id,bankaccount,currency", new QFilter[]{filter}, null)
                .groupBy(new String[]{"bankaccount", "currency"}).max("id").finish();
        currentPeriodDs.forEach(row -> balanceAdjustIdList.add(row.getLong("id")));
        QFilter[] reasonFilters = new QFilter[] {new QFilter("id", "in", balanceAdjustIdList)};
        String reasonSelProp = "enter_entry.billid, enter_entry.enter_reason";
        DynamicObjectCollection reasonColl = QueryServiceHelper.query("cas_balanceadjust", reasonSelProp, reasonFilters, null);
        for (DynamicObject reason : reasonColl) {
            Long billid = reason.getLong("enter_entry.billid");
            if(CasHelper.isNotEmpty(billid)){
                // Reasons are keyed by the entry's billid only, so a statement and a journal with
                // the same id would share one reason.
                reasonMap.put(billid, reason.getString("enter_entry.enter_reason"));
            }
        }
        Set<Object> accountBanks = Arrays.stream(bankAccts).map(acct -> acct.getPkValue())
                .collect(Collectors.toSet());
        List<Long> stateIds = new ArrayList<>();
        List<Long> journalIds = new ArrayList<>();
        Date endDate = orgPeriodEndDateMap.get(orgId);
        // Loads the checked results of these accounts with one row per entry, then groups the rows
        // by result id so each reconciliation match is judged as a whole.
        DynamicObjectCollection checkedResultList = QueryServiceHelper.query("cas_checkedresult", "id,accountbank,entry.bizdate as bizdate,entry.bizobjectid as bizobjectid,entry.bizobject as bizobject",
                new QFilter[]{new QFilter("accountbank", "in", accountBanks)});
        Map<Long, List<DynamicObject>> checkedResultMap = checkedResultList.stream().collect(Collectors.groupingBy(checked -> checked.getLong("id")));
        for (List<DynamicObject> entryCol : checkedResultMap.values()) {
            boolean boolTemp = false;
            boolean boolTempDate = false;
            // Flags whether the match has entries after and before the period end; an entry dated
            // exactly on the end date sets neither flag.
            for (DynamicObject entry : entryCol) {
                Date bizDate = entry.getDate("bizdate");
                if (bizDate == null) {
                    logger.error("get bank balance that bizDate is null。。。");
                    continue;
                }
                if (bizDate.after(endDate)) {
                    boolTemp = true;
                } else if (bizDate.before(endDate)) {
                    boolTempDate = true;
                }
            }
            // A match that spans the period end is treated as unchecked for this period: its
            // entries dated before the end date are listed again. Example: a statement on the 28th
            // matched to a journal on the 2nd of the next month puts the statement back into the
            // list.
            if (boolTemp && boolTempDate){
                for (DynamicObject entry : entryCol) {
                    Date bizDate = entry.getDate("bizdate");
                    if (bizDate != null && bizDate.before(endDate)) {
                        if ("cas_bankstatement".equals(entry.getString("bizobject"))){
                            stateIds.add(entry.getLong("bizobjectid"));
                        }else {
                            journalIds.add(entry.getLong("bizobjectid"));
                        }
                    }
                }
            }
        }
        // Start of the reconciliation period and its id for this organization; both are null when
        // the organization has no reconciliation initialization.
        Date beginDate = recOrgStartPeriodData.get(orgId);
        Long recId = recOrgIds.get(orgId);
        // Unchecked, valid bank-side statements of these accounts dated within the reconciliation
        // start and the period end.
        QFilter statementFilters = new QFilter("accountbank", "in", accountBanks)
                .and(new QFilter("bizdate", "<=", endDate))
                .and(new QFilter("bizdate", ">=", beginDate))
                .and(new QFilter("ischeck","=","0"))
                .and(new QFilter("isbank","=","1"))
                .and(new QFilter("isvalid","=","1"));
        DynamicObjectCollection statementCol = QueryServiceHelper.query("cas_bankstatement",
                "id",
                new QFilter[]{statementFilters});
        List<Long> statementIdList = statementCol.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
        statementIdList.addAll(stateIds);
        //初始化数据
        if(EmptyUtil.isNoEmpty(recId)){
            QFilter recFilter = new QFilter("recinitperiod", "=", recId)
                    .and(new QFilter("isvalid","=","1"))
                    .and(new QFilter("ischeck","=","0"))
                    .and(new QFilter("accountbank", "in", accountBanks));
            statementCol = QueryServiceHelper.query("cas_bankstatement", "id", new QFilter[]{recFilter});
            List<Long> recStatementIdList = statementCol.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
            statementIdList.addAll(recStatementIdList);
        }
        // Same selection for bank journals, using bookdate instead of bizdate and without the
        // isbank flag.
        QFilter journalColFilters = new QFilter("accountbank", "in", accountBanks)
                .and(new QFilter("bookdate", "<=", endDate))
                .and(new QFilter("bookdate", ">=", beginDate))
                .and(new QFilter("ischeck","=","0"))
                .and(new QFilter("isvalid","=","1"));
        DynamicObjectCollection journalCol = QueryServiceHelper.query("cas_bankjournal",
                "id",
                new QFilter[]{journalColFilters});
        List<Long> journalIdList = journalCol.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
        journalIdList.addAll(journalIds);
        //初始化数据
        if(EmptyUtil.isNoEmpty(recId)){
            QFilter recFilter = new QFilter("recinitperiod", "=", recId)
                    .and(new QFilter("isvalid","=","1"))
                    .and(new QFilter("ischeck","=","0"))
                    .and(new QFilter("accountbank", "in", accountBanks));
            journalCol = QueryServiceHelper.query("cas_bankjournal", "id", new QFilter[]{recFilter});
            List<Long> recJournalIdList = journalCol.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
            journalIdList.addAll(recJournalIdList);
        }
        // Loads the full statement rows sorted by account; each account-currency loop below scans
        // all of them.
        DynamicObject[] statementDt = BusinessDataServiceHelper.load("cas_bankstatement",
                "id,accountbank,currency,description,settlementtype.name,settlementnumber,bizdate,debitamount,creditamount,ratesdate,bankvouvherno,tradenumber,source,balanceamt",
                new QFilter[] { new QFilter("id", "in", statementIdList) },
                "accountbank");
        DynamicObject[] journalDt = BusinessDataServiceHelper.load("cas_bankjournal",
                "id,accountbank,currency,sourcebilltype,sourcebillnumber,sourcebillid,,bookdate,bizdate,description,settlementtype.name,settlementnumber,"
                +"debitamount,creditamount,pddate,avddate,preparationdate,createtime,source,cashier.name,feepayer",
                new QFilter[] { new QFilter("id", "in", journalIdList) });
        //只需加载银行账号
        Set<Long> acctBankIdSet = Arrays.stream(bankAccts).map(bankAcct -> {
            return bankAcct.getLong("id");
        }).collect(Collectors.toSet());
        List<Long> periods = new ArrayList<>();
        // The current period of the organization from cash management; when absent, the duplicate
        // check below has no period to match.
        Long periodId = orgPeriodMap.get(orgId);
        if (periodId != null){
            periods.add(periodId);
        }
        Date largeDate = DateUtils.getDataFormat(endDate,true);
        Date lessDate = DateUtils.getDataFormat(endDate,false);
        // Existing bills of this organization that are past the saved state, in the current period
        // and for these accounts, within the date range derived from the period end; a match stops
        // a new bill from being generated.
        DynamicObject[] balanceAdjustS = BusinessDataServiceHelper.load("cas_balanceadjust",
                "org,bizdate,period,bankaccount,bankaccountnumber,currency",
                new QFilter[] {
                        new QFilter("org", "=", orgDt.getPkValue()),
                        //剔除暂存
                        new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue()),
                        new QFilter("period", "in", periods),
                        new QFilter("bankaccount", "in", acctBankIdSet),
                        new QFilter("bizdate", "<=", lessDate),
                        new QFilter("bizdate", ">=", largeDate)
                });
        //构建有错单据源
        DynamicObjectCollection largerDateBalances = QueryServiceHelper.query("cas_balanceadjust",
                "org,bizdate,bankaccount.number,currency.name",
                new QFilter[] {
                        new QFilter("org", "=", orgDt.getPkValue()),
                        new QFilter("bizdate", ">", lessDate)
                });
        if (EmptyUtil.isNoEmpty(largerDateBalances)){
            addErrorMsgs(orgId, largerDateBalances, endDate);
            // Returns an empty list, so no bill is built for any account of the organization while
            // such later adjustments exist.
            return balAdjusts;
        }
        // Voucher data per journal primary key; journals without voucher data get no voucher
        // fields on their entry.
        Map<Object,String[]> result = BalanceAdjustHelper.getBankJournalVoucher(journalDt);
        for (DynamicObject bankAcct : bankAccts) {
            // Currencies an account supports are a multi-value field; an account with none gets no
            // bill.
            DynamicObjectCollection currencys = bankAcct.getDynamicObjectCollection("currency");
            String bankNumber = bankAcct.getString("number");
            Long bankAcctId = bankAcct.getLong("id");

            if (CollectionUtils.isEmpty(currencys)) {
                continue;
            }
            for (DynamicObject currency : currencys) {
                    //调节后银行余额（对账单）
                    BigDecimal staAdjustamt = BigDecimal.ZERO;
                    //调节后余额调节表余额
                    BigDecimal journalAdjustamt = BigDecimal.ZERO;
                    //银行未收
                    BigDecimal staCreditSum = BigDecimal.ZERO;
                    //银行未付
                    BigDecimal staDebitSum = BigDecimal.ZERO;
                    //企业未收
                    BigDecimal journalCreditSum = BigDecimal.ZERO;
                    //企业未付
                    BigDecimal journalDebitSum = BigDecimal.ZERO;
                    // Currency rows without a referenced currency record are skipped.
                    if (currency == null ||  currency.getDynamicObject("fbasedataid") == null) {
                        continue;
                    }
                    Long currencyId = currency.getDynamicObject("fbasedataid").getLong("id");
                    Long period = orgPeriodMap.get(orgId);
                    // 数据已存在则不生成
                    Optional<DynamicObject> billOptional = Arrays.stream(balanceAdjustS).filter(balanceAdj -> EmptyUtil.isNoEmpty(balanceAdj.getDynamicObject("currency")))
                            .filter(
                                    bill ->
                                    bill.getLong("period.id") == period
                                    && bill.getLong("bankaccount.id") == bankAcctId
                                    && bill.getLong("currency.id") == currencyId
                            ).findFirst();
                    // A bill already exists for this period, account and currency, so this pair is
                    // skipped rather than duplicated.
                    if (billOptional.isPresent()) {
                        continue;
                    }

                    // A new bill in submitted status dated at the period end; it is only built
                    // here and returned, not saved.
                    DynamicObject balAdjust = BusinessDataServiceHelper.newDynamicObject("cas_balanceadjust");
                    BasedataProp orgProp = (BasedataProp) balAdjust.getDynamicObjectType().getProperties().get("org");
                    balAdjust.set("org", BusinessDataServiceHelper.loadSingleFromCache(orgDt.getPkValue(), (DynamicObjectType) orgProp.getComplexType()));
                    balAdjust.set("period_id", period != null ? period :"");
                    balAdjust.set("bankaccount_id", bankAcct.getPkValue());
                    balAdjust.set("currency_id", currencyId);
                    balAdjust.set("bizdate", endDate);
                    balAdjust.set("billstatus", BillStatusEnum.SUBMIT.getValue());
                    String userID = RequestContext.get().getUserId();
                    // The current user id is parsed to a long for the creator field.
                    balAdjust.set("creator_id", Long.valueOf(userID));
                    balAdjust.set("createtime", new Date());
                    balAdjust.set("bankaccountnumber", bankNumber);
                    // The bill number comes from the coding rule of cas_balanceadjust for this
                    // organization and is assigned before any entry is added.
                    String number = CodeRuleServiceHelper.getNumber("cas_balanceadjust", balAdjust, String.valueOf(orgId));
                    balAdjust.set("billno", number);

                    // 银行流水
                    for (DynamicObject statement : statementDt) {
                        Long bankAcctIds = statement.getDynamicObject("accountbank").getLong("id");
                        Long currencyIds = statement.getDynamicObject("currency").getLong("id");
                        if (bankAcctId.compareTo(bankAcctIds) == 0 && currencyId.compareTo(currencyIds) == 0){
                            // 银行对账流水列表
                            DynamicObject balAdjustEntry = balAdjust.getDynamicObjectCollection("enter_entry").addNew();
                            balAdjustEntry.set("sourcetype", "cas_bankstatement");
                            balAdjustEntry.set("billid", statement.getLong("id"));
                            balAdjustEntry.set("enter_reason", reasonMap.get(statement.get("id")));
                            balAdjustEntry.set("enter_description", EmptyUtil.isEmpty(statement.get("description")) ? " " : statement.get("description"));
                            balAdjustEntry.set("enter_settletype", EmptyUtil.isEmpty(statement.get("settlementtype.name")) ? " " : statement.get("settlementtype.name"));
                            balAdjustEntry.set("enter_settlenumber", EmptyUtil.isEmpty(statement.get("settlementnumber")) ? " " : statement.get("settlementnumber"));
                            balAdjustEntry.set("enter_bizdate", statement.get("bizdate"));
                            balAdjustEntry.set("enter_debitamount", EmptyUtil.isEmpty(statement.get("debitamount")) ? BigDecimal.ZERO : statement.get("debitamount"));
                            balAdjustEntry.set("enter_creditamount", EmptyUtil.isEmpty(statement.get("creditamount")) ? BigDecimal.ZERO : statement.get("creditamount"));
                            balAdjustEntry.set("ratesdate", statement.get("ratesdate"));
                            balAdjustEntry.set("bankvouvherno", EmptyUtil.isEmpty(statement.get("bankvouvherno")) ? " " : statement.get("bankvouvherno"));
                            balAdjustEntry.set("tradenumber", EmptyUtil.isEmpty(statement.get("tradenumber")) ? " " : statement.get("tradenumber"));
                            balAdjustEntry.set("source", EmptyUtil.isEmpty(statement.get("source")) ? " " : statement.get("source"));
                            balAdjustEntry.set("balanceamt", EmptyUtil.isEmpty(statement.get("balanceamt")) ? BigDecimal.ZERO : statement.get("balanceamt"));
                            // Statement credits and debits are summed as the bank's unrecorded
                            // receipts and payments.
                            staCreditSum = staCreditSum.add(statement.getBigDecimal("creditamount"));
                            staDebitSum = staDebitSum.add(statement.getBigDecimal("debitamount"));
                        }

                    }

                    // 日记账流水
                    for (DynamicObject journal : journalDt) {
                        Long bankAcctIds = journal.getDynamicObject("accountbank").getLong("id");
                        Long currencyIds = journal.getDynamicObject("currency").getLong("id");
                        if (bankAcctId.compareTo(bankAcctIds) == 0 && currencyId.compareTo(currencyIds) == 0) {
                            DynamicObject balAdjustEntry = balAdjust.getDynamicObjectCollection("bank_entry").addNew();
                            balAdjustEntry.set("bank_org", journal.getDynamicObject("accountbank").getDynamicObject("openorg"));
                            balAdjustEntry.set("banksourcetype", "cas_bankjournal");
                            balAdjustEntry.set("bankbillid", journal.getLong("id"));
                            balAdjustEntry.set("bank_reason", reasonMap.get(journal.get("id")));
                            balAdjustEntry.set("bank_bookdate", journal.get("bookdate"));
                            balAdjustEntry.set("bank_bizdate", journal.get("bizdate"));
                            balAdjustEntry.set("bank_description", EmptyUtil.isEmpty(journal.get("description")) ? " " : journal.get("description"));
                            //银行未达款关联凭证信息
                            String[] voucherInfo = result.get(journal.getPkValue());
                            if (voucherInfo != null){
                                balAdjustEntry.set("bank_vouchertype", EmptyUtil.isEmpty(voucherInfo[3]) ? " " : voucherInfo[3]);
                                balAdjustEntry.set("bank_vouchernumber", EmptyUtil.isEmpty(voucherInfo[1]) ? " " : voucherInfo[1]);
                                balAdjustEntry.set("bank_billnumber", EmptyUtil.isEmpty(voucherInfo[2]) ? " " : voucherInfo[2]);
                            }

                            balAdjustEntry.set("bank_billtype", SourceBillTypeEnum.getName(journal.getString("sourcebilltype")));
                            balAdjustEntry.set("bank_settletype", EmptyUtil.isEmpty(journal.get("settlementtype.name")) ? " " : journal.get("settlementtype.name"));
                            balAdjustEntry.set("bank_settlenumber", EmptyUtil.isEmpty(journal.get("settlementnumber")) ? " " : journal.get("settlementnumber"));
                            balAdjustEntry.set("bank_debitamount", EmptyUtil.isEmpty(journal.get("debitamount")) ? BigDecimal.ZERO : journal.get("debitamount"));
                            balAdjustEntry.set("bank_creditamount", EmptyUtil.isEmpty(journal.get("creditamount")) ? BigDecimal.ZERO : journal.get("creditamount"));
                            balAdjustEntry.set("pddate", journal.get("pddate"));
                            balAdjustEntry.set("avddate", journal.get("avddate"));
                            balAdjustEntry.set("preparationdate", journal.get("preparationdate"));
                            balAdjustEntry.set("sysdate", journal.get("createtime"));
                            balAdjustEntry.set("banksource", EmptyUtil.isEmpty(journal.get("source")) ? " " : journal.get("source"));
                            balAdjustEntry.set("cashier", EmptyUtil.isEmpty(journal.get("cashier.name")) ? " " : journal.get("cashier.name"));
                            balAdjustEntry.set("feepayer", EmptyUtil.isEmpty(journal.get("feepayer")) ? " " : journal.get("feepayer"));
                            // The hihn_ fields are filled only when
                            // BalanceAdjustHelper.isHWProperty is true; otherwise they stay unset.
                            if (BalanceAdjustHelper.isHWProperty()){
                                //凭证批次号及付款编号
                                if (voucherInfo != null) {
                                    balAdjustEntry.set("hihn_voucherbatchnum", EmptyUtil.isEmpty(voucherInfo[4]) ? " " : voucherInfo[4]);
                                } else {
                                    balAdjustEntry.set("hihn_voucherbatchnum", " ");
                                }
                                balAdjustEntry.set("hihn_paynum", EmptyUtil.isEmpty(journal.get("hihn_paynum")) ? " " : journal.get("hihn_paynum"));
                            }

                            // Journal credits and debits are summed as the enterprise's unrecorded
                            // items.
                            journalCreditSum = journalCreditSum.add(journal.getBigDecimal("creditamount"));
                            journalDebitSum = journalDebitSum.add(journal.getBigDecimal("debitamount"));
                        }
                    }
                    //调节后银行余额（对账单）= 日记账余额 + 银行未收 - 银行未付
                    BigDecimal journalAmt = journalMap.get(orgId + "-" + bankAcctId + "-" +currencyId);
                    journalAmt = null == journalAmt? BigDecimal.ZERO : journalAmt;
                    staAdjustamt = journalAmt.add(staCreditSum).subtract(staDebitSum);
                    balAdjust.set("journalbalamt", journalAmt);
                    balAdjust.set("bankgotamt", staCreditSum);
                    balAdjust.set("bankpayedamt", staDebitSum);
                    balAdjust.set("adjustjournalamt", staAdjustamt);

                    //调节后余额调节表余额
                    BigDecimal startbalamt = startbalamtMap.get(orgId + "-" + bankAcctId + "-" + currencyId);
                    startbalamt = null == startbalamt? BigDecimal.ZERO : startbalamt;
                    journalAdjustamt = startbalamt.add(journalDebitSum).subtract(journalCreditSum);
                    balAdjust.set("statmntbalamt", startbalamt);
                    balAdjust.set("entprgotamt", journalDebitSum);
                    balAdjust.set("entprpayedamt", journalCreditSum);
                    balAdjust.set("adjuststatementamt", journalAdjustamt);
                    logger.info("====日记账余额：{},企业未收：{},企业未付：{},日记账调整后余额金额：{},====对账单余额：{},银行未收：{},银行未付：{},对账单调整后余额金额：{}", journalAmt, staCreditSum, staDebitSum, staAdjustamt, startbalamt, journalDebitSum, journalCreditSum, journalAdjustamt);
                    balAdjusts.add(balAdjust);
            }
        }
        return balAdjusts;
    }

    /***
     * 无法保存的原因
     * @param orgId
     * @param largerDateBalances
     * @param endDate
     */
    private void addErrorMsgs(long orgId, DynamicObjectCollection largerDateBalances, Date endDate) {
        // One message per distinct account number and currency name, with the period end written
        // as yyyy-MM-dd in both places of the localized text. The list replaces any earlier list
        // stored for the organization.
        String dateStr = DateUtils.formatString(endDate,"yyyy-MM-dd");
        List<String> errorList = new ArrayList<>(largerDateBalances.size());
        List<String> exsitBalanceList = new ArrayList<>(largerDateBalances.size());
        for (DynamicObject balance : largerDateBalances) {
            String accountNumber = balance.getString("bankaccount.number");
            String currencyName = balance.getString("currency.name");
            // The dedup key concatenates the account number and currency name without a separator.
            String key = accountNumber + currencyName;
            if (exsitBalanceList.contains(key)){
                continue;
            }
            exsitBalanceList.add(key);
            String error = String.format(ResManager.loadKDString("%1$s（%2$s）生成失败。系统中已存在%3$s之后的余额调节表，如需继续，请将%4$s之后的余额调节表删除后再进行操作。", "BalanceCalculateService_0", "fi-cas-business"), accountNumber, currencyName, dateStr, dateStr);
            errorList.add(error);
        }
        errorMsgs.put(orgId,errorList);
    }


    /**
     *  按初始化数据补充对账单期初余额
     * @param recPeriodIds
     * @param stmMonthStartMap
     */
    private void calculateInitBalance(Map<Long, Long> recPeriodIds, Map<String, BigDecimal> stmMonthStartMap) {
        // For organizations that have a reconciliation period, fills in statement openings from
        // finished cas_rec_init rows of that period. Keys already present from journal-balance
        // rows keep their value; only missing keys are added.
        QFilter finishInitFilter = new QFilter("isfinishinit", "=", "1");
        QFilter orgFilter = new QFilter("org" ,"in", recPeriodIds.keySet());
        // 所有组织的初始化期间
        DynamicObject[] recEdcs = BusinessDataServiceHelper.load("cas_rec_edc", "id, org, recperiod,startperiod,currentperiod", new QFilter[]{ orgFilter});
        // With no cas_rec_edc rows for these organizations nothing is added.
        if (recEdcs == null || recEdcs.length == 0) {
            return;
        }
        Set<Long> recEdcOrgIds = new HashSet<>(recEdcs.length);
        for (DynamicObject recEdc : recEdcs) {
            DynamicObject orgDynamic = recEdc.getDynamicObject("org");
            Long orgId = orgDynamic.getLong("id");
            recEdcOrgIds.add(orgId);
        }
        DynamicObject[] recInits = BusinessDataServiceHelper.load("cas_rec_init", "id, org, entrybank, entrybank.bank_currency, initperiod, entrybank.bank_accountbank , entrybank.bank_statementbalance", new QFilter[]{ orgFilter, finishInitFilter});
        if (recInits == null || recInits.length == 0) {
            return;
        }
        for (DynamicObject recInit : recInits) {
            DynamicObject initPeriod = recInit.getDynamicObject("initperiod");
            if (initPeriod == null) {
                continue;
            }
            Long initPeriodId = initPeriod.getLong("id");
            DynamicObject org = recInit.getDynamicObject("org");
            if (org == null) {
                continue;
            }
            Long orgId = org.getLong("id");
            // Initialization rows of organizations without a cas_rec_edc row are logged and
            // ignored.
            if (!recEdcOrgIds.contains(orgId)) {
                logger.warn("=====BalanceCalculateService==the organization didn't init balance of account。");
                continue;
            }
            Long periodId = recPeriodIds.get(orgId);
            // Only the initialization of the organization's current reconciliation period is used.
            if (periodId == null || ! initPeriodId.equals(periodId)) {
                continue;
            }
            DynamicObjectCollection entryBank = recInit.getDynamicObjectCollection("entrybank");
            for (DynamicObject bank : entryBank) {
                // 获取期末余额
                DynamicObject bankDynamic = bank.getDynamicObject("bank_accountbank");
                if (bankDynamic == null) {
                    continue;
                }
                Long bankId = bankDynamic.getLong("id");
                Long currencyId = bank.getDynamicObject("bank_currency").getLong("id");
                String keyStr = orgId + "-" + bankId + "-" + currencyId;
                // An existing opening wins over the initialization balance.
                if (stmMonthStartMap.containsKey(keyStr)) {
                    continue;
                }
                BigDecimal monthStart = bank.getBigDecimal("bank_statementbalance");
                stmMonthStartMap.put(keyStr, monthStart);
            }
        }
    }

    /**
     * Asks BalanceDataService for one balance per account and currency of this organization, typed
     * by balanceType, between startDate and endDate. Each key built from org, account and currency
     * starts at zero, so pairs without a response still yield zero. Returned monthStart values
     * overwrite those zeros.
     */
    private Map<String, BigDecimal> queryByBalanceModel(BalanceType balanceType, long orgId, Set<Long> acctIds, Date startDate, Date endDate) {
        Map<String, BigDecimal> balanceMap = new HashMap<>(10);
        List<RequestBalanceParameter> parameterList = new ArrayList<>(10);
        for (Long acctId : acctIds) {
            // One request is built per currency the account holds; an account with no currencies
            // adds no request and no key.
            Set<Long> curIds = AccountBankHelper.getCurrencyPks(acctId);
            Set<Long> tmpAccIds = new HashSet<>();
            tmpAccIds.add(acctId);
            for (Long curId : curIds) {
                RequestBalanceParameter parameter = new RequestBalanceParameter();
                parameter.setOrgIds(Collections.singleton(orgId));
                parameter.setEndDate(endDate);
                parameter.setStartDate(startDate);
                parameter.setType(balanceType.getValue());
                parameter.setCurrencyIds(Collections.singleton(curId));
                parameter.setAccountIds(tmpAccIds);
                parameterList.add(parameter);

                String oacKey = StringUtils.joinKeyString("-", orgId, acctId, curId);
                balanceMap.put(oacKey, BigDecimal.ZERO);
            }
        }
        try {
            // All requests go out in one batch and are answered as of the end date.
            List<ResponseBalances> monthBalances = BalanceDataService.getInstance().getBalances(parameterList, BalanceQueryType.ENDDATE);
            for (ResponseBalances monthBalance : monthBalances) {
                Long accountId = monthBalance.getAccountId();
                Long currencyId = monthBalance.getCurrencyId();
                String oacKey = StringUtils.joinKeyString("-", orgId, accountId, currencyId);
                BigDecimal balance = monthBalance.getBalance().getMonthStart();
                balanceMap.put(oacKey, balance);
            }

        } catch (Exception e) {
            logger.error("BalanceDataService.getBalances() error:", e);
            throw new RuntimeException(e);
        }
        return balanceMap;
    }


}
