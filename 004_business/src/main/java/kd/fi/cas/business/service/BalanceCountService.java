/*
 * Computes cash journal, bank statement and cash account balances for an org, account, currency
 * and end date. It draws on cash management init records (cas_cashmgtinit), reconciliation
 * settings (cas_rec_edc), reconciliation init records (cas_rec_init), balance rows
 * (cas_journalbalance) and transfer balances, with the roll-forward itself left to
 * BalanceCountHelper. Journal methods first choose a starting period from the init's start and
 * current periods, or fall back to amounts typed on an unfinished init. Statement methods find an
 * opening amount and then roll it forward to the end date. The batch statement method mutates the
 * caller's account set, and the last methods delegate to the balance model and report services.
 */
package kd.fi.cas.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.tmc.balancemodel.BalanceValue;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalances;
import kd.fi.cas.business.balancemodel.calculate.service.CalculateBalanceServiceService;
import kd.fi.cas.business.balancemodel.calculate.service.ICalculateBalanceService;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.service.BalanceDataService;
import kd.fi.cas.business.balancemodel.service.balance.BalanceQueryType;
import kd.fi.cas.business.balancemodel.service.report.ReportBalanceService;
import kd.fi.cas.business.helper.BalanceCountHelper;
import kd.fi.cas.business.pojo.CalcuteBalancerRequestParam;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 计算余额或者初始化余额
 */
public class BalanceCountService  implements IBalanceCountService{

    private static final Log logger = LogFactory.getLog(BalanceCountService.class);
    ICalculateBalanceService calculateBalanceService = CalculateBalanceServiceService.getInstance();

    /**
     * JOURNAL and STATM are the two keys of the map built by getInitBalance; getJournalBalance
     * reads the JOURNAL entry when the org's init is not finished.
     */
    private static String JOURNAL = "journal";
    private static String STATM = "statm";

    /**
     * 计算组织下某银行账号的现金日记账余额
     * @param accountId 银行账号
     * @param currencyId 币别
     * @return
     */
    @Override
    public BigDecimal getJournalBalanceByAccount(Long accountId, Long currencyId, Date endDate) {
        // Passing null makes the four-argument overload derive the org set from the account
        // itself.
        return getJournalBalanceByAccount(accountId, currencyId,endDate,null);
    }

    /**
     * 计算组织下某银行账号的现金日记账余额
     * @param accountId 银行账号
     * @param currencyId 币别
     * @return
     */
    @Override
    public BigDecimal getJournalBalanceByAccount(Long accountId, Long currencyId, Date endDate, Set<Long> userAuthorityOrgs) {
        // A caller-supplied org set skips this lookup and decides on its own which orgs' init
        // records are summed.
        if(userAuthorityOrgs == null) {
            //根据银行账号找到对应的组织ID列表
            userAuthorityOrgs = AccountBankHelper.getUserAuthorityOrgs(accountId);
        }

        //根据org到资金管理组织初始化查询一条记录
        DynamicObject[] inits = BusinessDataServiceHelper.load("cas_cashmgtinit","org,isfinishinit,startperiod,currentperiod,entrybank.bank_journalbalance",
                new QFilter[]{new QFilter("org", "in", userAuthorityOrgs)});
        //如果用户没有查询到授权的资金管理组织初始化记录
        BigDecimal balanceSum = BigDecimal.ZERO;
        // The result is a sum over every loaded init record whose isfinishinit flag is set. Orgs
        // with an unfinished init add nothing here, unlike getJournalBalance, which falls back to
        // the typed initial amount. With no matching init record, the sum stays zero.
        if(inits != null && inits.length > 0) {
            DynamicObject org;
            DynamicObject startPeriod;
            DynamicObject currentPeriod;
            for(DynamicObject init : inits) {
                if(init.getBoolean("isfinishinit")) {//已完成初始化
                    // orgBalance is reset to zero for each org and handed to the helper as its
                    // starting amount, so each org adds only what the helper computes from zero.
                    BigDecimal orgBalance = BigDecimal.ZERO;
                    org = init.getDynamicObject("org");
                    startPeriod = init.getDynamicObject("startperiod");
                    currentPeriod = init.getDynamicObject("currentperiod");
                    if (startPeriod != null && currentPeriod != null) {
                        Date beginDate = startPeriod.getDate("begindate");
                        // An end date before the org's first period begin date leaves that org out
                        // of the sum, so it adds zero and is only logged.
                        if (endDate.before(beginDate)) { //day精度，此处不用比较日期值
                            logger.info("===BalanceCountService===getJournalBalanceByAccount==endDate before beginDate. " +
                                    "endDate:{}, beginDate:{}", endDate, beginDate);
                        } else {
                            // The day-normalised date is used only to find the starting period.
                            // The helper below still receives the caller's raw endDate.
                            Date date = DateUtils.getDataFormat(endDate, true);
                            //查询日记账所在期间，区间为[初始化期间,查询日期)
                            DynamicObject beginPeriod = PeriodHelper.getBeginPeriod(org.getLong("id"), currentPeriod, date);
                            // The period search covers the range from the init's current period up
                            // to the query date. An org with no such period adds nothing.
                            if (beginPeriod == null) {
                                logger.info("===BalanceCountService===getJournalBalanceByAccount==get journal period is null");
                            } else {
                                BigDecimal journalBalamt = BalanceCountHelper.getJournalBalamt(orgBalance, beginPeriod, org.getLong("id"), accountId,
                                        currencyId, endDate);
                                balanceSum = balanceSum.add(journalBalamt);
                            }
                        }
                    } else {
                        logger.info("===BalanceCountService===getJournalBalanceByAccount==initcash of startperiod or currentperiod is null");
                    }
                }
            }
        }

        logger.info("===BalanceCountService===getJournalBalanceByAccount==result balance:{}", balanceSum);

        return balanceSum;
    }


    /**
     * 计算组织下某银行账号的现金日记账余额
     *
     * @param initObj
     * @param orgId
     * @param accountId
     * @param currencyId
     * @param endDate
     * @return
     */
    @Override
    public BigDecimal getJournalBalance(DynamicObject initObj, Long orgId, Long accountId,
                                        Long currencyId,
                                        Date endDate) {
        // Zero is the fallback result when there is no init, when a finished init lacks either
        // period, or when the end date falls before the start period.
        BigDecimal journalbalamt = new BigDecimal("0");

        if (initObj == null) {
            return journalbalamt;
        }

        // On an unfinished init, the amount typed on the init entry for this org, account and
        // currency is returned without any roll-forward. It is zero when no entry row matches.
        if (!initObj.getBoolean("isfinishinit")) {
            Map<String, BigDecimal> initBalMap = getInitBalance(orgId, accountId, currencyId);
            journalbalamt = initBalMap.get(JOURNAL);
            return journalbalamt;
        }

        DynamicObject startperiod = initObj.getDynamicObject("startperiod");
        DynamicObject currentperiod = initObj.getDynamicObject("currentperiod");

        // This test always holds here, because the unfinished case has already returned above.
        if (initObj.getBoolean("isfinishinit")) {
            if (startperiod == null || currentperiod == null) {
                return journalbalamt;
            }

            // Period choice works like this. If the start period begins on Jan 1 and the current
            // period ends on Jun 30, then Aug 15 uses the current period, a December date of the
            // prior year returns zero, and Mar 10 uses the leaf period containing Mar 10. after
            // and before are strict here, so an end date equal to either boundary goes to the leaf
            // lookup. The batch methods use inclusive comparisons instead.
            DynamicObject period = startperiod;
            Date currentEndDate = currentperiod.getDate("enddate");
            Date startDate = startperiod.getDate("begindate");
            if(endDate.after(currentEndDate)){
                period = currentperiod;
            }else if(endDate.before(startDate)){
            	return journalbalamt;
            }else{
                //找到叶子期间
                period = PeriodHelper.getPeriodByDate(orgId, endDate);
            }
            // The leaf lookup can find no period, and the balance then stays zero.
            if(period != null){
            	journalbalamt = BalanceCountHelper.getJournalBalamt(journalbalamt, period, orgId, accountId, currencyId, endDate);
            }
        }
        return journalbalamt;
    }


    /**
     * 计算组织下某银行账号的银行对账单最新余额
     *
     * @param orgId
     * @param accountId
     * @param currencyId
     * @param endDate
     * @return
     */
    @Override
    public BigDecimal getStatmBalance(Long orgId, Long accountId, Long currencyId, Date endDate) {
        BigDecimal statmntbalamt = new BigDecimal("0");
        // The same org filter limits both the reconciliation setting query and the reconciliation
        // init query.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        //查询银行对账单期初
        DynamicObject recEdc = BusinessDataServiceHelper.loadSingle("cas_rec_edc", "id, recperiod,startperiod,currentperiod", new QFilter[]{orgFilter});
        // An org without a reconciliation setting has no statement balance, so zero is returned.
        if (recEdc == null) {
            logger.info("===getStatmBalance***the balance setting is null");
            return statmntbalamt;
        }

        //期间为能用的叶子期间
        DynamicObject recPeriod = recEdc.getDynamicObject("recperiod");
        if (recPeriod == null) {
            logger.info("===getStatmBalance***the balance setting recPeriod is null");
            return statmntbalamt;
        }

        // Only finished reconciliation inits whose init period equals the setting's reconciliation
        // period are considered.
        QFilter periodFilter = new QFilter("initperiod", "=", recPeriod.getPkValue());
        QFilter finishinitFilter = new QFilter("isfinishinit", "=", "1");

        DynamicObject[] recInitObject = BusinessDataServiceHelper.load("cas_rec_init",
                "id, org, entrybank, entrybank.bank_currency, initperiod, entrybank.bank_accountbank , entrybank.bank_statementbalance", new QFilter[]{orgFilter, periodFilter, finishinitFilter});

        // 没有已完成的对账初始化，返回零
        if (EmptyUtil.isEmpty(recInitObject)) {
            logger.info("===getStatmBalance===the init balance setting is null");
            return statmntbalamt;
        }
        //day精度，此处不用比较日期值
        Date beginDate = recPeriod.getDate("begindate");
        // An end date earlier than the reconciliation period gives zero before any balance table
        // lookup is made.
        if (endDate.before(beginDate)) {
            logger.info("===getStatmBalance===end date before begin data. end Data:{}, begin date:{}", endDate, beginDate);
            return new BigDecimal("0");
        } else {
            // The starting period is searched from the reconciliation period up to the end date.
            // The balance table lookup and the roll-forward below both use it.
            DynamicObject period = PeriodHelper.getBeginPeriod(orgId, recPeriod, endDate);
            //先通过期初余额表找
            statmntbalamt = BalanceCountHelper.getStatemMonthStart(orgId, accountId, currencyId, period);
            // When the balance table has no row for this account, currency and period, the opening
            // amount comes from the entries of the first loaded init record instead. If several
            // entries match the account and currency, the last one wins. If none match, the value
            // from getStatemMonthStart is kept.
            if (!BalanceCountHelper.isExistBalnce(orgId, accountId, currencyId, period)) {
                DynamicObjectCollection entryBank = recInitObject[0].getDynamicObjectCollection("entrybank");
                for (DynamicObject recInit : entryBank) {
                    Long account = recInit.getDynamicObject("bank_accountbank").getLong("id");
                    Long currency = recInit.getDynamicObject("bank_currency").getLong("id");
                    if (accountId.equals(account) && currencyId.equals(currency)) {
                        statmntbalamt = recInit.getBigDecimal("bank_statementbalance");
                    }
                }
            }
            // A zero or null opening amount is replaced here by a transfer balance. The returned
            // object also carries the minimum start date that the roll-forward needs.
            BalanceCountHelper.ReturnData returnData = getTransferStatementBalance(accountId, currencyId, endDate, statmntbalamt);
            statmntbalamt = returnData.getBalance();
            // The opening amount is rolled forward from the starting period to the end date, with
            // the minimum start date passed along so the helper can limit which movements it
            // counts.
            statmntbalamt = BalanceCountHelper.getStatmntBalamt(statmntbalamt, period, accountId, currencyId, endDate, returnData.getMiniStartDate());
        }
        logger.info("===getStatmBalance===start balance:{}", statmntbalamt);
        return statmntbalamt;
    }

    /**
     * A non-null, non-zero opening amount is returned as is, wrapped without a minimum start date.
     * Only a zero or null amount triggers the transfer balance search, which runs for this single
     * account and currency.
     */
    private BalanceCountHelper.ReturnData getTransferStatementBalance(Long accountId, Long currencyId, Date endDate, BigDecimal statmntbalamt) {

        if (statmntbalamt != null && BigDecimal.ZERO.compareTo(statmntbalamt) != 0) {
        	BalanceCountHelper.ReturnData returnData = new BalanceCountHelper.ReturnData();
            returnData.setBalance(statmntbalamt);
            return returnData;
        } else {
            //初始化上的未达账余额
            Set<Long> currencyIds = new HashSet<>(16);
            currencyIds.add(currencyId);

            Set<Long> accountIds = new HashSet<>(16);
            accountIds.add(accountId);
            Map<Long, Set<Long>> currencyMap = new HashMap<>(16);
            currencyMap.put(accountId, currencyIds);
            BalanceCountHelper.ReturnData returnData = BalanceCountHelper.searchOriginBalance(accountIds, currencyMap, endDate);
            Map<String, DynamicObject> statementBalances = returnData.getReturnData();
            // A non-empty search result is read by the account-currency key built below, and its
            // monthstart becomes the opening amount.
            if (statementBalances.size() > 0) {
                String getKey = StringUtils.joinKeyString("-", accountId, currencyId);
                DynamicObject statement = statementBalances.get(getKey);
                statmntbalamt = statement.getBigDecimal("monthstart");
            }
            // A missing monthstart is normalised to zero, so callers never get a null balance.
            if (statmntbalamt == null) {
                statmntbalamt = BigDecimal.ZERO;
            }
            // The balance is stored on the search's own result object, so any minimum start date
            // it set travels back to the caller together with the amount.
            returnData.setBalance(statmntbalamt);
            return returnData;
        }

    }


    /**
     * 计算组织下某银行账号的初始期初余额
     *
     * @param orgId
     * @param accountId
     * @param currencyId
     * @return
     */
    @Override
    public Map<String, BigDecimal> getInitBalance(Long orgId, Long accountId, Long currencyId) {
        // Both keys are always present in the result and default to zero. Matching rows come back
        // ordered by id, and the loop keeps the values of the last row, so with several matches
        // the last one by id decides.
        Map<String, BigDecimal> map = new HashMap<>();
        BigDecimal journalbalamt = new BigDecimal("0");
        BigDecimal statmntbalamt = new BigDecimal("0");
        QFilter[] initFilters = new QFilter[]{
                new QFilter("org", "=", orgId),
                new QFilter("entrybank.bank_accountbank", "=", accountId),
                new QFilter("entrybank.bank_currency", "=", currencyId)
        };
        DynamicObjectCollection cashmgtinitColls = QueryServiceHelper.query("cas_cashmgtinit",
                "id, entrybank.bank_journalbalance, entrybank.bank_statementbalance, entrybank.bank_accountbank, " +
                        "entrybank.bank_currency", initFilters, "id");
        if (cashmgtinitColls != null && cashmgtinitColls.size() > 0) {
            for (DynamicObject cashmgtinit : cashmgtinitColls) {
                journalbalamt = cashmgtinit.getBigDecimal("entrybank.bank_journalbalance");
                statmntbalamt = cashmgtinit.getBigDecimal("entrybank.bank_statementbalance");
            }
        }
        map.put(JOURNAL, journalbalamt);
        map.put(STATM, statmntbalamt);
        return map;
    }


    /**
     * 批量计算组织下银行账号的现金日记账余额
     *
     * @param orgIds
     * @param acctIds
     * @param currencyIds
     * @param endDate
     * @return
     */
    public Map<String, BigDecimal> getJournalBalanceBatch(Set<Long> orgIds, List<Long> acctIds, List<Long> currencyIds,
                                                          Date endDate) {
        // Null rather than an empty map is returned when no orgs are given.
        if (orgIds == null || orgIds.size() == 0) {
            return null;
        }
        Map<String, BigDecimal> journalMap = new HashMap<>();
        Set<Long> notFinishinitOrg = new HashSet<>();

        for (Long orgId : orgIds) {
            DynamicObject initObj = PeriodHelper.getCasInitInfo(orgId);

            // Orgs without an init record add nothing, not even their typed init amounts.
            if (EmptyUtil.isEmpty(initObj)) {
                continue;
            }
            DynamicObject startperiod = initObj.getDynamicObject("startperiod");
            DynamicObject currentperiod = initObj.getDynamicObject("currentperiod");
            // Orgs without a current period are skipped entirely.
            if (CasHelper.isEmpty(currentperiod)) {
                continue;
            }
            // Only a finished init with both periods gets a roll-forward. A finished init lacking
            // a start period falls to the else branch and is treated like an unfinished one.
            if (initObj.getBoolean("isfinishinit") && startperiod != null && currentperiod != null) {
                //查询该组织下符合条件的银行存款账号
                DynamicObjectCollection acctColl = BalanceCountHelper.getAcctColl(orgId, acctIds, currencyIds);
                Set<String> acountCurrByOrgs = BalanceCountHelper.getAccountKey(String.valueOf(orgId), acctColl);
                DynamicObject period = startperiod;
                Date currentEndDate = currentperiod.getDate("enddate");
                Date startDate = startperiod.getDate("begindate");
                // These comparisons are inclusive. An end date on the current period's end day
                // uses the current period. An end date on or before the start period's begin date
                // skips the org entirely, so it gets no init amount either.
                if (endDate.compareTo(currentEndDate) >= 0) {
                    period = currentperiod;
                } else if (endDate.compareTo(startDate) <= 0) {
                    continue;
                } else {
                    //找到叶子期间
                    period = PeriodHelper.getPeriodByDate(orgId, endDate);
                }
                //根据期间开始日期到业务日期所在月份的日记账中获取数据
                BalanceCountHelper.getJournalMapByOrg(journalMap, orgId, period, endDate, acountCurrByOrgs);
            } else {
                // Unfinished orgs are collected here so that one helper call after the loop can
                // add their typed init journal amounts to the same map.
                notFinishinitOrg.add(orgId);
            }
        }
        //根据组织获取初始化中日记账的金额
        BalanceCountHelper.getJournalInit(journalMap, notFinishinitOrg, true);
        // The map holds entries written by both helpers: rolled-forward balances for finished orgs
        // and init amounts for unfinished ones.
        return journalMap;
    }

    /**
     * 批量计算组织下银行账号的银行对账余额
     *
     * @param accounts
     * @param endDate
     * @return
     */
    @Override
    @SdkDeprecated
    public Map<String, BigDecimal> getStatmBalanceBatch(Set<Long> accounts, Date endDate) {
    	// A null currency map means no currency filter, so every currency of each account is
    	// computed.
    	return getStatmBalanceBatch(accounts, null, endDate);
    }
    
    /**
     * 批量计算组织下银行账号的银行对账余额
     *
     * @param accounts
     * @param acctToCnyMap
     * @param endDate
     * @return
     */
    @Override
    public Map<String, BigDecimal> getStatmBalanceBatch(Set<Long> accounts, Map<Long, Set<Long>> acctToCnyMap, Date endDate) {
        // Null is returned for no accounts. Otherwise the caller's set is changed in place, since
        // settled and excluded accounts are removed from it, so it must be mutable.
        if (accounts == null || accounts.size() == 0) {
            logger.info("======BalanceCountService==getStatmBalanceBatch==account is null");
            return null;
        }
        Map<String, BigDecimal> statmMap = new HashMap<>();
        // An explicit iterator is kept so that an account whose balance rows were handled can be
        // removed from the set while the loop runs.
        Iterator<Long> iterator = accounts.iterator();
        // removeAccIds holds accounts excluded with a zeroDesc marker. removeAccountIds holds
        // accounts settled from init entries. recDecAccounts maps accounts missing from their
        // org's init to that org's reconciliation setting, for a later pass.
        Set<Long> removeAccIds = new HashSet<>(16);
        Set<Long> removeAccountIds = new HashSet<>(16);
        Map<Long, DynamicObject> recDecAccounts = new HashMap<>(16);
        // Each account's creating org is treated as its org for every reconciliation lookup that
        // follows.
        Map<Object, DynamicObject> accountBanks = AccountBankHelper.getAccountBankByIds(accounts);
        Set<Long> createOrgIds = new HashSet<>(16);
        for (DynamicObject account : accountBanks.values()) {
            Long createOrgId = account.getDynamicObject("createorg").getLong("id");
            createOrgIds.add(createOrgId);
        }
        // All reconciliation settings are loaded in one query and indexed by org. If an org had
        // several settings, the last one loaded would replace the earlier ones.
        DynamicObject[] initRecEdc = BusinessDataServiceHelper.load("cas_rec_edc", "org,isfinishinit,startperiod,currentperiod,recperiod", new QFilter[]{new QFilter("org", "in", createOrgIds)});
        Map<Long, DynamicObject> orgInits = new HashMap<>(initRecEdc.length);
        for (DynamicObject init : initRecEdc) {
            Long orgId = init.getDynamicObject("org").getLong("id");
            orgInits.put(orgId, init);
        }
        // Finished reconciliation inits are loaded once and keyed by org and init period. Each
        // account can then be matched to the init of its org's reconciliation period without a
        // query per account.
        QFilter finishInitFilter = new QFilter("isfinishinit", "=", "1");
        QFilter orgQFilter = new QFilter("org", "in", createOrgIds);
        //不查询未完成的
        DynamicObject[] casRecInits = BusinessDataServiceHelper.load("cas_rec_init",
                "id, org, entrybank, entrybank.bank_currency, initperiod, entrybank.bank_accountbank , " +
                        "entrybank.bank_statementbalance", new QFilter[]{orgQFilter, finishInitFilter});
        Map<String, DynamicObject> mapCasRecInits = new HashMap<>(casRecInits.length);
        for (DynamicObject casRecInit : casRecInits) {
            Long orgId = casRecInit.getDynamicObject("org").getLong("id");
            Long initPeriodId = casRecInit.getDynamicObject("initperiod").getLong("id");
            String strKey = StringUtils.joinKeyString("-", orgId, initPeriodId);
            mapCasRecInits.put(strKey, casRecInit);
        }
        while (iterator.hasNext()) {
            Long account = iterator.next();
            // Each account builds its own filter on balance rows of type "3". Org, period and,
            // when given, currency conditions are added to it further down.
            QFilter filter = new QFilter("accountbank", "=", account).and(new QFilter("type", "=", "3"));
            Set<Long> currencyIds = new HashSet<>(16);
            // When the map lists currencies for the account, they narrow both the balance query
            // and the transfer search. An absent or empty set leaves currencyIds empty, meaning
            // all currencies.
            if(acctToCnyMap != null){
            	Set<Long> cnyIdSet = acctToCnyMap.get(account);
            	if(!EmptyUtil.isEmpty(cnyIdSet)){
                    filter.and("currency", "in", cnyIdSet);
                    currencyIds.addAll(cnyIdSet);
            	}
            }

            DynamicObject accountBank = accountBanks.get(account);
            Long createOrgId = accountBank.getDynamicObject("createorg").getLong("id");
            DynamicObject init = orgInits.get(createOrgId);
            logger.info("======BalanceCountService==getStatmBalanceBatch==org:{}", accountBank.getDynamicObject("createorg"));
            //期初对账初始化未找到
            if (EmptyUtil.isEmpty(init)) {
                logger.info("======BalanceCountService==getStatmBalanceBatch==cas_rec_edc is null");
                String key = accountBank.getString("id") + "-zeroDesc";
                statmMap.put(key, BigDecimal.ONE);
                removeAccIds.add(account);
                continue;
            }

            DynamicObject recPeriod = init.getDynamicObject("recperiod");
            Long recPeriodId = null;
            // Without a usable reconciliation period, recPeriodId stays null and the init key
            // below is built with a null period.
            if (recPeriod == null || !EmptyUtil.isNoEmpty(recPeriod)) {
                logger.error("======BalanceCountService==getStatmBalanceBatch==recPeriod is null");

            } else {
                recPeriodId = recPeriod.getLong("id");
            }
            String getKey = StringUtils.joinKeyString("-", createOrgId, recPeriodId);
            DynamicObject recInit = mapCasRecInits.get(getKey);
            //未查询对账单期初表
            if (EmptyUtil.isEmpty(recInit)) {
                logger.info("======BalanceCountService==getStatmBalanceBatch==search cas_rec_init is null");
                String key = accountBank.getString("id") + "-zeroDesc";
                BigDecimal decimalNumb = new BigDecimal(2);
                statmMap.put(key, decimalNumb);
                removeAccIds.add(account);
                continue;
            }

            //day精度，此处不用比较日期值
            Date recPeriodBegin = recPeriod.getDate("begindate");
            // An end date before the reconciliation period's begin date gives marker value 3, and
            // the account is excluded.
            if (endDate.before(recPeriodBegin)) {
                logger.info("======BalanceCountService==getStatmBalanceBatch==end date before period begin date. " +
                        "end date:{}, begin date:{}", endDate, recPeriodBegin);
                String key = accountBank.getString("id") + "-zeroDesc";
                BigDecimal decimalNumb = new BigDecimal(3);
                statmMap.put(key, decimalNumb);
                removeAccIds.add(account);
                continue;
            } else {
                //month 为org accountbank currency + entity.period
                if (accountBank != null) {
                    filter.and(new QFilter("org", "=", accountBank.getDynamicObject("createorg").getPkValue()));
                }
                // When no starting period exists, the account is neither removed nor marked. It
                // stays in the set and is priced by getStatemMapByOrg after the loop.
                DynamicObject period = PeriodHelper.getBeginPeriod(accountBank.getDynamicObject("createorg").getLong("id"),
                        init.getDynamicObject("recperiod"), endDate);
                if (period == null) {
                    logger.info("======BalanceCountService==getStatmBalanceBatch==begin period is null");
                    continue;
                }
                filter.and(new QFilter("period", "=", period.getPkValue()));
                DynamicObject[] statemBalsArray = BusinessDataServiceHelper.load("cas_journalbalance", "id, org," +
                                "accountbank,period,currency,monthstart",
                        new QFilter[]{filter});
                // The rows are copied into a growable list because dealTransferAccount appends
                // transfer rows to it in place.
                List<DynamicObject> statemBals = new ArrayList<>(statemBalsArray.length);
                for (DynamicObject statem : statemBalsArray) {
                    statemBals.add(statem);
                }

                BalanceCountHelper.ReturnData returnData = dealTransferAccount(currencyIds, statemBals, account, endDate);

                //余额表 该账号币别都有余额
                if (!CasHelper.isEmpty(statemBals)) {
                    // Each row's monthstart is rolled forward from the reconciliation period to
                    // the end date. For example, an account 1001 with a currency 7 row is stored
                    // under "1001-7".
                    for (DynamicObject statemBal : statemBals) {
                        BigDecimal statmntBalamt = BalanceCountHelper.getStatmntBalamt(statemBal.getBigDecimal("monthstart"),
                                init.getDynamicObject("recperiod"), account,
                                statemBal.getDynamicObject("currency").getLong("id"), endDate, returnData.getMiniStartDate());
                        // An end date before the init's start period gives zero plus a
                        // per-currency marker value 3. A missing start or current period also
                        // forces zero.
                        if (init != null) {
                            DynamicObject startPeriod = init.getDynamicObject("startperiod");
                            DynamicObject currentPeriod = init.getDynamicObject("currentperiod");
                            if (startPeriod != null && currentPeriod != null) {
                                Date beginDate = startPeriod.getDate("begindate");
                                if (endDate.before(beginDate)) {
                                    String key = account + "-" + statemBal.getDynamicObject("currency").getString("id") + "-zeroDesc";
                                    BigDecimal decimalNumb = new BigDecimal(3);
                                    statmMap.put(key, decimalNumb);
                                    statmntBalamt = BigDecimal.ZERO;
                                }
                            } else {
                                statmntBalamt = BigDecimal.ZERO;
                            }
                        }
                        String acctCnykey = account + "-" + statemBal.getDynamicObject("currency").getString("id");
                        statmMap.put(acctCnykey, statmntBalamt);
                        logger.info("{}:statmntBalamt金额{}", acctCnykey, statmntBalamt);
                    }
                    // Accounts with balance rows leave the set here, so the fallback helper after
                    // the loop does not price them again.
                    iterator.remove();

                    //不为空为部分取值 补全余额与银行对账单期初账号保持一直
                    if (accountBank != null) {
                        // Fills in zero-based balances for currencies of the account that have no
                        // balance row but are requested in the currency map, or for all of them
                        // when none are listed.
                        Set<Long> cnySet = acctToCnyMap == null ? null : acctToCnyMap.get(account);
                        DynamicObjectCollection currencyCol = accountBank.getDynamicObjectCollection("currency");
                        for (DynamicObject cur : currencyCol) {
                            // Currency entries without base data are skipped.
                            DynamicObject baseData = cur.getDynamicObject("fbasedataid");
                            if(baseData == null){
                            	continue;
                            }
                            Long currencyId = baseData.getLong("id");
                            // A non-empty requested set limits the fill-in to those currencies.
                            if(!EmptyUtil.isEmpty(cnySet) && !cnySet.contains(currencyId)){
                            	continue;
                            }
                            String curTemp = account + "-" + currencyId;
                            // Only currencies still missing from the map are filled. They start
                            // from zero and roll forward from the init's start period, not from
                            // the reconciliation period used above.
                            if (null == statmMap.get(curTemp)) {
                                BigDecimal statmntBalamt = BalanceCountHelper.getStatmntBalamt(new BigDecimal("0"),
                                        init.getDynamicObject("startperiod"), account,
                                        cur.getDynamicObject("fbasedataid").getLong("id"), endDate, returnData.getMiniStartDate());
                                if (init != null) {
                                    DynamicObject startPeriod = init.getDynamicObject("startperiod");
                                    DynamicObject currentPeriod = init.getDynamicObject("currentperiod");
                                    if (startPeriod != null && currentPeriod != null) {
                                        Date beginDate = startPeriod.getDate("begindate");
                                        if (endDate.before(beginDate)) {
                                            String key = curTemp
                                                    + "-zeroDesc";
                                            BigDecimal decimalNumb = new BigDecimal(3);
                                            statmMap.put(key, decimalNumb);
                                            statmntBalamt = BigDecimal.ZERO;
                                        }
                                    } else {
                                        statmntBalamt = BigDecimal.ZERO;
                                    }
                                }
                                logger.info("{} statmntBalamt金额1::{}", curTemp, statmntBalamt);
                                statmMap.put(curTemp, statmntBalamt);
                            }
                        }

                    }
                }
                //币别都没有余额表中数据
                CalcuteBalancerRequestParam cbrp = new CalcuteBalancerRequestParam();
                // This runs for every account that reaches this point, but
                // calculateNoBalanceAccount acts only when the list is still empty, even after any
                // transfer rows were appended.
                cbrp.setStatemBals(statemBals.toArray(new DynamicObject[0]));
                cbrp.setRecInitObject(new DynamicObject[]{recInit});
                cbrp.setRemoveAccountIds(removeAccountIds);
                cbrp.setAccount(account);
                cbrp.setAcctToCnyMap(acctToCnyMap);
                cbrp.setRecDecAccounts(recDecAccounts);
                cbrp.setInits(new DynamicObject[]{init});
                cbrp.setStatmMap(statmMap);
                cbrp.setEndDate(endDate);
                calculateNoBalanceAccount(cbrp);
            }
        }
        // Excluded accounts are removed only after the loop, because removeAll during iteration
        // would break the live iterator.
        accounts.removeAll(removeAccIds);
        //计算没有制单的银行对账余额
        calculateNoInitAccountBalance(recDecAccounts, removeAccountIds, acctToCnyMap, statmMap, endDate);
        // Accounts settled from init entries, or by the deferred pass, leave the set as well.
        accounts.removeAll(removeAccountIds);

        // Whatever remains is priced by the helper with no org given. This covers, for example,
        // accounts whose starting period was not found, or whose init entry currency was not
        // requested.
        if (!accounts.isEmpty()) {
            BalanceCountHelper.getStatemMapByOrg(statmMap, null, endDate, accounts, acctToCnyMap);
        }
        return statmMap;
    }


	/**
	 * With no balance rows, all transfer balances for the account are appended and the search
	 * result is returned unchanged. Otherwise, rows already present are indexed by
	 * account-currency key, keeping the first row on duplicates, and only transfer balances for
	 * keys not yet present are appended. If any transfer key already has a row, the minimum start
	 * date is cleared. For example, with a row for currency 1 and transfers for currencies 1 and
	 * 2, the currency 2 transfer row is added and the date becomes null.
	 */
	private BalanceCountHelper.ReturnData dealTransferAccount(Set<Long> currencyIds, List<DynamicObject> statemBals, Long account, Date endDate) {
		//处理有序转移金额 根据余额表为pool下金额 如果没有这个取之前经历的金额，如果有拿期初时间
		//没有余额表取有序转移金额数据
        Set<Long> accountIds = new HashSet<>(16);
        accountIds.add(account);
        Map<Long, Set<Long>> currencyMap = new HashMap<>(16);
        currencyMap.put(account, currencyIds);
        // The same single-account currency map is used in both branches. An empty currencyIds set
        // is passed through unchanged.
        if (statemBals.size() == 0) {
            BalanceCountHelper.ReturnData returnData = BalanceCountHelper.searchOriginBalance(accountIds, currencyMap, endDate);
            Map<String, DynamicObject> statementBalances = returnData.getReturnData();
            if (!statementBalances.isEmpty()) {
                statemBals.addAll(statementBalances.values());
            }
            return returnData;
        }
        //将查询到的用map存储  数据量过大循环增加消耗时间
        Map<String, BigDecimal> existBalance = statemBals.stream().collect(Collectors.toMap(o -> StringUtils.joinKeyString("-", o.getDynamicObject("accountbank").getLong("id"),
                o.getDynamicObject("currency").getLong("id")), o -> o.getBigDecimal("monthstart"), (o1, o2) -> o1));
        //判断 余额表中是否有有序转移金额     （查询的记录和余额表中记录保持一致 没有的 补充 有的保持不变）
        BalanceCountHelper.ReturnData returnData = BalanceCountHelper.searchOriginBalance(accountIds, currencyMap, endDate);
        // The transfer search runs only after the existing rows are indexed, so the loop below can
        // tell new keys from keys that already have a row.
        Map<String, DynamicObject> statementBalances = returnData.getReturnData();
        for (Map.Entry<String, DynamicObject> statment : statementBalances.entrySet()) {
            String strKey = statment.getKey();
            if (!existBalance.containsKey(strKey)) {
                statemBals.add(statment.getValue());
            } else {
                returnData.setMiniStartDate(null);
            }
        }
        return returnData;
	}

    /**
     * 给没有余额币别补上金额
     *
     * @param cbrp
     */
    private void calculateNoBalanceAccount(CalcuteBalancerRequestParam cbrp) {
        // The parameter object carries shared collections. Writes to statmMap, removeAccountIds
        // and recDecAccounts here are seen by getStatmBalanceBatch.
        DynamicObject[] statemBals = cbrp.getStatemBals();
        DynamicObject[] recInitObject = cbrp.getRecInitObject();
        Set<Long> removeAccountIds = cbrp.getRemoveAccountIds();
        Long account = cbrp.getAccount();
        Map<Long, DynamicObject> recDecAccounts = cbrp.getRecDecAccounts();
        DynamicObject[] inits = cbrp.getInits();
        Map<String, BigDecimal> statmMap = cbrp.getStatmMap();
        Date endDate = cbrp.getEndDate();
        //如果余额表没有余额找初始化记录
        if (statemBals == null || statemBals.length == 0) {
            // 取原表银行对账单余额
            DynamicObjectCollection entryBank = recInitObject[0].getDynamicObjectCollection("entrybank");

            //如果对账初始化上含有该账号 则获取对账期初中取对应账号和币别金额值
            //如果不含有 则记录该账号，之后按对账期初计算
            if (!EmptyUtil.isEmpty(entryBank) && entryBank.size() > 0) {
                //如果没有找到对应银行账号  则比如是余额表数据
                Map<Long, DynamicObject> entryBanks = new HashMap<>(entryBank.size());
                // Entries are indexed by account with putIfAbsent, so an account with several
                // currency entries is represented only by its first one.
                for (DynamicObject recInit : entryBank) {
                    DynamicObject bankAccount = recInit.getDynamicObject("bank_accountbank");
                    Long initAccountBank = bankAccount.getLong("id");
                    entryBanks.putIfAbsent(initAccountBank, recInit);
                }
                // An account found on the init gets the balance of that entry's currency and is
                // marked as settled. An account that is not found is deferred, paired with its
                // reconciliation setting.
                if (entryBanks.containsKey(account)) {
                    DynamicObject bank = entryBanks.get(account);
                    DynamicObject reccur = bank.getDynamicObject("bank_currency");
                    Long currencyId = reccur.getLong("id");
                    Map<Long, Set<Long>> acctToCnyMap = cbrp.getAcctToCnyMap();
                    Set<Long> cnySet = acctToCnyMap == null ? null : acctToCnyMap.get(account);
                    // Only that entry's currency is filled in, and only if it was requested or no
                    // currencies are listed for the account.
                    if (EmptyUtil.isEmpty(cnySet) || cnySet.contains(currencyId)) {
                        // The entry's statement balance is rolled forward and zeroed when the end
                        // date precedes the init's start period.
                        BigDecimal statmntBalamt = getStatementBalamt(bank, account, endDate, inits[0]);
                        String strKey = account + "-" + currencyId;
                        statmMap.put(strKey, statmntBalamt);
                        removeAccountIds.add(account);
                    }
                } else {
                    // putIfAbsent keeps the first setting recorded for an account that reaches
                    // this branch more than once.
                    recDecAccounts.putIfAbsent(account, inits[0]);
                }
            }
        }
    }

    /**
     * 计算初始化没有制单的银行账户余额
     *
     * @param recDecAccounts
     * @param removeAccountIds
     * @param acctToCnyMap
     * @param statmMap
     * @param endDate
     */
    private void calculateNoInitAccountBalance(Map<Long, DynamicObject> recDecAccounts, Set<Long> removeAccountIds,
                                               Map<Long, Set<Long>> acctToCnyMap,
                                               Map<String, BigDecimal> statmMap, Date endDate) {

        // Nothing was deferred, so no accounts need loading.
        if (recDecAccounts.size() <= 0) {
            return;
        }

        //查询跨组织账号
        Map<Object, DynamicObject> accountBankMap = BusinessDataServiceHelper.loadFromCache("bd_accountbanks",
                new QFilter[]{new QFilter("id", "in", recDecAccounts.keySet())});

        // Only accounts that the cache load returns are handled. Each is marked settled before its
        // currencies are priced.
        for (DynamicObject accountBank : accountBankMap.values()) {
            Long account = accountBank.getLong("id");
            DynamicObject initRecDec = recDecAccounts.get(account);
            //得到币别id
            Set<Long> cnySet = acctToCnyMap == null ? null : acctToCnyMap.get(account);
            if (EmptyUtil.isEmpty(cnySet)) {
                // Without listed currencies every currency of the account is computed.
                cnySet = accountBank.getDynamicObjectCollection("currency").stream()
                        .filter(cur -> cur.getDynamicObject("fbasedataid") != null)
                        .map(cur -> cur.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            }
            // Marking happens even when the currency set is empty, so such an account is removed
            // from the batch with no balance written.
            removeAccountIds.add(account);
            for (Long currencyId : cnySet) {
                //从对账单初始化中获取期初余额
                BigDecimal statmentAmount = getStatementBalanceAmount(initRecDec, account, currencyId, endDate);
                String strKey = account + "-" + currencyId;
                statmMap.put(strKey, statmentAmount);
            }
        }
    }

    /**
     * 从银行余额表期初获取期初余额
     *
     * @param bank
     * @param account
     * @param endDate
     * @return
     */
    private BigDecimal getStatementBalamt(DynamicObject bank, Long account, Date endDate,
                                          DynamicObject initRecDec) {
        // The entry's bank_statementbalance, in the entry's currency, is rolled forward from the
        // reconciliation period without a minimum start date. The result is then zeroed when the
        // end date falls before the start period's begin date, or when a period is missing. For
        // example, an entry balance of 500 with an end date before the start period returns 0.
        BigDecimal statmntBalamt = BalanceCountHelper.getStatmntBalamt(bank.getBigDecimal("bank_statementbalance"),
                initRecDec.getDynamicObject("recperiod"), account, bank.getDynamicObject("bank_currency").getLong("id"), endDate);
        if (EmptyUtil.isNoEmpty(initRecDec)) {
            DynamicObject startPeriod = initRecDec.getDynamicObject("startperiod");
            DynamicObject currentPeriod = initRecDec.getDynamicObject("currentperiod");
            if (startPeriod != null && currentPeriod != null) {
                Date beginDate = startPeriod.getDate("begindate");
                if (endDate.before(beginDate)) {
                    statmntBalamt = BigDecimal.ZERO;
                }
            } else {
                statmntBalamt = BigDecimal.ZERO;
            }
        }
        logger.info("从对账初始化期初余额计算余额 ：{}", statmntBalamt);
        return statmntBalamt;
    }

    /**
     * 从银行余额表期初获取期初余额
     *
     * @param initRecDec
     * @param account
     * @param currency
     * @param endDate
     * @return
     */
    private BigDecimal getStatementBalanceAmount(DynamicObject initRecDec,
                                                 Long account, Long currency, Date endDate) {
        // Works like getStatementBalamt, but starts from zero for a currency given by the caller
        // rather than from an init entry amount.
        BigDecimal statmntBalamt = BalanceCountHelper.getStatmntBalamt(BigDecimal.ZERO,
                initRecDec.getDynamicObject("recperiod"), account, currency, endDate);
        if (EmptyUtil.isNoEmpty(initRecDec)) {
            DynamicObject startPeriod = initRecDec.getDynamicObject("startperiod");
            DynamicObject currentPeriod = initRecDec.getDynamicObject("currentperiod");
            if (startPeriod != null && currentPeriod != null) {
                Date beginDate = startPeriod.getDate("begindate");
                if (endDate.before(beginDate)) {
                    statmntBalamt = BigDecimal.ZERO;
                }
            } else {
                statmntBalamt = BigDecimal.ZERO;
            }
        }
        logger.info("从对账初始化期初余额计算余额 ：{}", statmntBalamt);
        return statmntBalamt;
    }

    /**
     * 计算组织下某现金账号的现金日记账余额
     * @param orgId
     * @param accountId
     * @param currencyId
     * @param endDate
     * @return
     */
    @Override
    @SdkDeprecated
    public BigDecimal getCashbankBalance(Long orgId, Long accountId, Long currencyId, Date endDate) {
        // Period choice mirrors getJournalBalance: an unfinished init returns the typed cash
        // amount, and strict before/after tests pick the current, leaf or no period. The
        // roll-forward here uses the cash helper instead of the journal helper.
        DynamicObject casInit = PeriodHelper.getCasInitInfo(orgId);
        BigDecimal cashBalamt = new BigDecimal("0");

        if (casInit == null) {
            return cashBalamt;
        }
        if (!casInit.getBoolean("isfinishinit")) {
            cashBalamt = getInitCashBalance(orgId, accountId, currencyId);
            return cashBalamt;
        }

        DynamicObject startperiod = casInit.getDynamicObject("startperiod");
        DynamicObject currentperiod = casInit.getDynamicObject("currentperiod");

        // Only the null period checks matter here, since the unfinished case has already returned.
        if (casInit.getBoolean("isfinishinit") && currentperiod != null && startperiod != null) {

            DynamicObject period = startperiod;
            Date currentEndDate = currentperiod.getDate("enddate");
            Date startDate = startperiod.getDate("begindate");
            if(endDate.after(currentEndDate)){
                period = currentperiod;
            }else if(endDate.before(startDate)){
                return cashBalamt;
            }else{
                //找到叶子期间
                period = PeriodHelper.getPeriodByDate(orgId, endDate);
            }
            // The period is logged only when one was found.
            if(period != null){
                logger.info("========现金日记账余额计算的期初期间为：" + period.getString("number"));
            	cashBalamt = BalanceCountHelper.getCashBalamt(cashBalamt, period, accountId, currencyId, endDate);
            }
        }
        return cashBalamt;
    }

    /**
     * 获取现金初始化时录入的期初数
     * @param orgId
     * @param accountId
     * @param currencyId
     * @return
     */
    public BigDecimal getInitCashBalance(Long orgId, Long accountId, Long currencyId) {
        // Init cash entries are matched on cash account and currency. Rows are ordered by id and
        // the last one wins, so zero remains only when no row matches.
        BigDecimal cashBalamt = new BigDecimal("0");

        QFilter[] initFilters = new QFilter[]{
                new QFilter("entrycash.cash_accountcash", "=", accountId),
                new QFilter("entrycash.cash_currency", "=", currencyId)
        };

        DynamicObjectCollection cashmgtinitColls = QueryServiceHelper.query("cas_cashmgtinit", "id, entrycash.cash_balance", initFilters, "id");
        if (cashmgtinitColls != null && cashmgtinitColls.size() > 0) {
            for (DynamicObject cashmgtinit : cashmgtinitColls) {
                cashBalamt = cashmgtinit.getBigDecimal("entrycash.cash_balance");
            }
        }
        return cashBalamt;
    }


	@SdkDeprecated
    public Map<String, BigDecimal> getJournalBalanceBatch(Set<Long> orgIds, Date endDate) {
		// Null is returned for no orgs. The candidate account keys are computed once for all orgs,
		// not per org as in the other batch overload.
		if(orgIds == null || orgIds.size() == 0){
			return null;
		}
		Map<String, BigDecimal> journalMap = new HashMap<>();
		//该组织列表所属的银行账号列表
		Set<String> acountCurrByOrgs = BalanceCountHelper.getAcountCurrByOrgs(orgIds);
		Set<Long> notFinishinitOrg = new HashSet<Long>();

		for(Long orgId : orgIds){
			DynamicObject initObj = PeriodHelper.getCasInitInfo(orgId);
			if (EmptyUtil.isEmpty(initObj)) {
				continue;
			}
			// The start period is used without a null check.
			DynamicObject startperiod = initObj.getDynamicObject("startperiod");
			DynamicObject currentperiod = initObj.getDynamicObject("currentperiod");
			if(CasHelper.isEmpty(currentperiod)){
				continue;
			}
			// Only the finished flag is tested here. Period selection uses the same inclusive
			// comparisons as the other batch overload, so an end date on or before the start
			// period's begin date skips the org.
			if(initObj.getBoolean("isfinishinit")){
				DynamicObject period = startperiod;
				Date currentEndDate = currentperiod.getDate("enddate");
				Date startDate = startperiod.getDate("begindate");
				if(endDate.compareTo(currentEndDate) >= 0){
					period = currentperiod;
				}else if(endDate.compareTo(startDate) <= 0){
					continue;
				}else{
					//找到叶子期间
					period = PeriodHelper.getPeriodByDate(orgId, endDate);
				}
				//根据期间开始日期到业务日期所在月份的日记账中获取数据
				BalanceCountHelper.getJournalMapByOrg(journalMap, orgId, period, endDate, acountCurrByOrgs);
			}else{
				// Unfinished orgs receive their typed init journal amounts after the loop.
				notFinishinitOrg.add(orgId);
			}
		}
		//根据组织获取初始化中日记账的金额
		BalanceCountHelper.getJournalInit(journalMap, notFinishinitOrg,true);
		// The returned map mixes rolled-forward balances and init amounts, as in the other batch
		// overload.
		return journalMap;
	}

    /**
     * Zero is returned when the day-normalised business date is before the org's start period
     * begin date. Otherwise the journal balance model is queried with the same day as both start
     * and end.
     */
    public BigDecimal getBizDateBalance(long orgId, long bankacctId, long currencyId, Date bizDate) {
        BigDecimal balanceAmout = BigDecimal.ZERO;
        DynamicObject startPeriod = SystemStatusCtrolHelper.getStartPeriod(orgId);
        if (startPeriod.getDate("begindate").after(DateUtils.getDataFormat(bizDate, true))) {
            return balanceAmout;
        }
        Date bookDate = DateUtils.getDataFormat(bizDate, true);
        try {
            // Failures from the balance model are logged and swallowed, so the caller sees zero.
            balanceAmout = this.queryByBalanceModel(BalanceType.JOURNAL, orgId, bankacctId, currencyId, bookDate, bookDate);
        } catch (Exception e) {
            logger.error("error:", e);
        }
        return balanceAmout;
    }


    /**
     * Each filter set holds exactly one org, account and currency. Only the first response is
     * read, and its monthstart is returned.
     */
    public BigDecimal queryByBalanceModel(BalanceType balanceType, long orgId, long acctId, long curId, Date startDate
            , Date endDate) {
        BigDecimal balance = BigDecimal.ZERO;
        RequestBalanceParameter parameter = new RequestBalanceParameter();
        parameter.setType(balanceType.getValue());
        parameter.setCurrencyIds(Collections.singleton(curId));
        parameter.setOrgIds(Collections.singleton(orgId));
        parameter.setStartDate(startDate);
        parameter.setEndDate(endDate);
        parameter.setAccountIds(Collections.singleton(acctId));
        try {
            // The query runs in end-date mode. An empty or null response list leaves the balance
            // at zero.
            List<ResponseBalances> balances = BalanceDataService.getInstance().getBalances(Collections.singletonList(parameter), BalanceQueryType.ENDDATE);

            if (balances != null && balances.size() > 0) {
                balance = balances.get(0).getBalance().getMonthStart();
            }
        } catch (Exception exception) {
			// Any exception is logged, and zero is returned instead of being rethrown.
			logger.error("BalanceCountService.getMonthBalance(),error:", exception);
		}
		return balance;
	}

	public List<BalanceValue> getBankJournalBal(int balanceType, int timeType, int balanceQueryType, Date startDate, Date endDate, Long peirodFrom, Long periodTo, Set<Long> cashAcctIds, Set<Long> bankAcctIds, Set<Long> currencyIds, Set<Long> orgIds) throws Exception {
		// All arguments are passed straight to the report balance service with a fixed leading
		// argument of 1. Unlike the methods above, exceptions propagate to the caller.
		return ReportBalanceService.getInstance().getJournalBalances(1, balanceType, timeType, balanceQueryType, startDate, endDate, peirodFrom, periodTo, cashAcctIds, bankAcctIds, currencyIds, orgIds);
	}

}
