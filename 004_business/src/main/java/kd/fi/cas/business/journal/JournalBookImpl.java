/*
 * Books cash and bank journal rows, either as a single row or as batches grouped by voucher id. In
 * the batch path, validate checks each voucher against bulk-loaded lookups, records the first
 * failure per voucher in the result map, and strips virtual-bank rows. processOfBatch then runs
 * inside a required transaction. It rejects vouchers whose source bill type, id and entry id
 * already exist, assigns ids, copies source-bill fields, updates source bills and balances, saves
 * each entity type, and records relations. After each stage, deleteJournalByVoucherId drops failed
 * vouchers from the shared map, so later stages only see the survivors. The journalRelationBuilder
 * collects relations until its save() call.
 */
package kd.fi.cas.business.journal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.errorcode.CasErrorCode;
import kd.fi.cas.business.errorcode.JournalErrorCode;
import kd.fi.cas.business.opservice.AbstractOpService;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.errorcode.KDBatchDealDBException;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.CasBankJournalHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * 日记账登账
 */
public class JournalBookImpl extends AbstractOpService {

    private static Log logger = LogFactory.getLog(JournalBookImpl.class);
    /**
     * Shared by every process path of this instance. Relations gathered with addRelation are only
     * written when save() is called, so each path calls save() after adding all its rows.
     */
    private JournalRelationBuilder journalRelationBuilder;

    /**
     * Creates its own fresh relation builder, so relations from this instance never mix with
     * another instance's.
     */
    public JournalBookImpl() {
        this(new JournalRelationBuilder());
    }

    /**
     * Lets the caller supply the relation builder that every process path adds to and saves.
     */
    public JournalBookImpl(JournalRelationBuilder journalRelationBuilder) {
        this.journalRelationBuilder = journalRelationBuilder;
    }

    @Override
    public List<String> getSelector() {
        // A new empty list is returned on each call.
        return new ArrayList<>();
    }

    /**
     * 日记账数据校验
     *
     * @param journalListMap 按凭证分组的日记账数据
     * @param result         返回错误等数据
     */
    public void validate(Map<Long, List<DynamicObject>> journalListMap, Map<Long, Exception> result) {
        logger.info("validate perform data start");
        long startTimeTobook = System.currentTimeMillis();
        // Flattens every voucher's rows so the lookups below run once for the whole input instead
        // of once per voucher.
        List<DynamicObject> journalList = new ArrayList(64);
        //获取行数据源
        for (Map.Entry<Long, List<DynamicObject>> vouvherId : journalListMap.entrySet()) {
            journalList.addAll(vouvherId.getValue());
        }
        // The distinct org ids drive the system-parameter, status and period lookups.
        Set<Long> orgids = journalList.stream().map(e -> DynamicObjectHelper.getPk(e, "org")).collect(Collectors.toSet());
        // 获取系统参数
        Map<String, Map<String, Object>> systemParamsMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<Long>(orgids));
        // The three "ForBala" style sets (orgidsOfBalance, setOfBankAccIdsForBala,
        // setOfBankCurrIds) only gather bank rows whose org has cs095 not true. They feed the
        // single balance-adjust query.
        Set<Long> orgidsOfBalance = new HashSet<>();
        Set<Long> setOfBankOrgIds = new HashSet<>();
        Set<Long> setOfBankAccIds = new HashSet<>();
        Set<Long> setOfBankAccIdsForBala = new HashSet<>();
        Set<Long> setOfBankCurrIds = new HashSet<>();
        Set<Long> setOfCashAccIds = new HashSet<>();

        // Maps each bank account id to the set of orgs that book on it, so the permission query
        // can check every account/org pair at once.
        Map<Long, Set<Long>> accBankIdAndOrgIdMap = new HashMap<>();
        for (DynamicObject journal : journalList) {
            String entityName = journal.getDynamicObjectType().getName();
            long orgId = DynamicObjectHelper.getPk(journal, "org");
            // Rows of the bank journal entity go to the bank lookups; any other entity type is
            // treated as a cash journal.
            if ("cas_bankjournal".equals(entityName)) {
                setOfBankOrgIds.add(orgId);
                Long accountBankId = DynamicObjectHelper.getPk(journal, "accountbank");
                Long currencyBankId = DynamicObjectHelper.getPk(journal, "currency");
                // Bank rows without an account id are left out of both the balance and the
                // permission lookups.
                if (!CasHelper.isEmpty(accountBankId)) {
                    setOfBankAccIds.add(accountBankId);
                    if (!CasHelper.isEmpty(currencyBankId) && (null != journal.getDate("bookdate"))) {
                        // systemParamsMap is keyed by the org id as a string, so the long id is
                        // converted before the lookup.
                        Object value = systemParamsMap.get(String.valueOf(orgId)).get("cs095");
                        Boolean parameterBooleans = getBooleanOfSysPara(value);
                        // getBooleanOfSysPara treats a missing cs095 as false, so such orgs also
                        // take part in the balance-adjust lookup.
                        if (!parameterBooleans) {
                            orgidsOfBalance.add(orgId);
                            setOfBankCurrIds.add(currencyBankId);
                            setOfBankAccIdsForBala.add(accountBankId);
                        }
                    }

                    // Adds the org to the account's set, creating the set the first time the
                    // account is seen.
                    Set<Long> orgIdSet = accBankIdAndOrgIdMap.get(accountBankId);
                    if (orgIdSet != null) {
                        orgIdSet.add(orgId);
                    } else {
                        Set<Long> longSet = new HashSet<>();
                        longSet.add(orgId);
                        accBankIdAndOrgIdMap.put(accountBankId, longSet);
                    }
                }
            } else {
                Long accountCashId = DynamicObjectHelper.getPk(journal, "accountcash");
                setOfCashAccIds.add(accountCashId);
            }

        }
        // 获取最后一条平账数据
        Map<String, DynamicObject> balanceResultMap =
                BalanceAdjustHelper.getLastBalanceAdjust(orgidsOfBalance, setOfBankAccIdsForBala, setOfBankCurrIds);
        // 银行账户是否有使用权限
        Map<String, Boolean> bankResultMap = AccountBankHelper.isEntrustCanUseAccounts(setOfBankOrgIds, setOfBankAccIds, accBankIdAndOrgIdMap);
        //虚拟银行账户不用登日记账
        Set<Long> virtualBankIds = AccountBankHelper.getVirtualBankIds(setOfBankAccIds);
        // 是否已关闭
        Set<Long> cashResultMap = getBankAndCashResult(setOfCashAccIds);
        // The result is keyed by org id as a string; validation below looks it up with orgIdStr.
        Map<String, DynamicObject> orgInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(orgids);
        //获取当前期间
        Map<Object, DynamicObject> periodsMap = getAdjustperiodData(orgInitMap);

        //是否初始化
        Map<Long, Boolean> initEnableBatch = SystemStatusCtrolHelper.isInitEnable(orgInitMap.keySet().stream().map(o -> Long.valueOf(o)).collect(Collectors.toSet()));

        //按凭证校验，并删除虚拟银行账户数据
        for (Map.Entry<Long, List<DynamicObject>> voucherId : journalListMap.entrySet()) {
            // This is the list object held in the caller's map, so the removeIf below changes what
            // later booking steps see.
            List<DynamicObject> journalListNew = voucherId.getValue();
            // Holds "accountId_orgId" keys of virtual bank rows to drop once the whole voucher has
            // passed validation.
            Set<String> removeJournals = new HashSet<>(journalListNew.size());
            // The first exception on any row stops checking that voucher and is stored under its
            // voucher id; other vouchers continue.
            try {
                for (DynamicObject journal : journalListNew) {
                    long orgId = DynamicObjectHelper.getPk(journal, "org");
                    String orgIdStr = String.valueOf(orgId);

                    DynamicObject orgInit = orgInitMap.get(orgIdStr);
                    Boolean initEnable = initEnableBatch.get(orgId);
                    // Booking needs both a system status record for the org and a true init flag;
                    // a missing flag counts as not initialised.
                    boolean isFinishInit = (EmptyUtil.isNoEmpty(orgInit) && initEnable != null && initEnable);
                    if (!isFinishInit) {
                        throw new KDBizException(SystemStatusCtrolHelper.getNotInitMsg(orgId));
                    }

                    String entityName = journal.getDynamicObjectType().getName();
                    //校验组织是否拥有银行账户的使用权限
                    if ("cas_bankjournal".equals(entityName)) {
                        Long accountBankId = DynamicObjectHelper.getPk(journal, "accountbank");
                        if (!CasHelper.isEmpty(accountBankId)) {
                            // bankResultMap keys use the same "accountId_orgId" form, and only the
                            // key's presence is checked. For example, account 1001 used by org 20
                            // gives "1001_20".
                            String keyStr = accountBankId + "_" + orgIdStr;
                            boolean isEntrustCanUse = bankResultMap.containsKey(keyStr);
                            if (!isEntrustCanUse) {
                                throw new KDBizException(new CasErrorCode().ORG_NOT_ACCTAUTH());
                            }
                            // Virtual accounts must still pass the permission check; they are only
                            // marked for removal, not rejected.
                            if (virtualBankIds.contains(accountBankId)) {
                                logger.info("虚拟账户不登日记账:orgId:{},accountId:{}", orgId, accountBankId);
                                removeJournals.add(keyStr);
                            }
                        }
                    } else {
                        Long accountCashId = DynamicObjectHelper.getPk(journal, "accountcash");
                        // cashResultMap holds only the ids of cash accounts whose closestatus is
                        // not "0".
                        boolean closestatus = cashResultMap.contains(accountCashId);
                        if (closestatus) {
                            // 现金账户已关闭
                            throw new KDBizException(new CasErrorCode().ACCT_IS_CLOSE());
                        }
                    }
                    //判断业务日期 与 登账日期
                    Object dataInt = systemParamsMap.get(orgIdStr).get("cs104");
                    // A missing cs104 counts as 0. Only the value 2 turns on the date check. A
                    // non-numeric value throws, which fails this voucher through the catch.
                    int CS104 = null == dataInt ? 0 : Integer.parseInt(dataInt.toString());
                    if (CS104 == 2) {
                        // The business date goes through DateUtils.truncateDate, while the booking
                        // date is compared as stored.
                        Date bizDate = DateUtils.truncateDate(journal.getDate("bizDate"));
                        //业务日期大于登账日期，不允许登账
                        if (bizDate.compareTo(journal.getDate("bookDate")) > 0) {
                            throw new KDBizException(new JournalErrorCode().BIZDATE_LARGETHAN_SYSDATE());
                        }
                    }
                    // A row with no period cannot be booked at all.
                    if (journal.get("period") == null) {
                        // 日记账找不到对应期间
                        throw new KDBizException(new JournalErrorCode().BEYONDPERIOD_CANNOT_BOOK());
                    }
                    // Falls back to the start period, the same rule getAdjustperiodData used, so
                    // the key is present in periodsMap.
                    DynamicObject orgPeriod = orgInit.getDynamicObject("currentperiod");
                    if (orgPeriod == null) {
                        orgPeriod = orgInit.getDynamicObject("startperiod");
                    }
                    // This checks the org's current period, not the period set on the journal row.
                    DynamicObject currentPeriod = periodsMap.get(orgPeriod.getPkValue());
                    if (currentPeriod.getBoolean("isadjustperiod")) {
                        // 调整期间不能生成日记账
                        throw new KDBizException(new JournalErrorCode().ADJUSTPERIOD_CANNOT_BOOK());
                    }
                    // cs095 is read again per row and passed to checkBalanceAdjust with the
                    // preloaded last balance adjustments. Any non-empty message it returns rejects
                    // the voucher.
                    Object value = systemParamsMap.get(orgIdStr).get("cs095");
                    Boolean parameterBooleans = getBooleanOfSysPara(value);
                    String errorMsg = AccountBankHelper.checkBalanceAdjust(journal, true, parameterBooleans, balanceResultMap);
                    // 平账校验
                    if (!CasHelper.isEmpty(errorMsg)) {
                        throw new KDBizException(errorMsg);
                    }
                }
                // Reached only when every row of the voucher passed, so a failed voucher keeps its
                // virtual-bank rows but is listed in result.
                if (removeJournals.size() > 0) {
                    logger.info("删除虚拟银行账户的数据......");
                    //过滤器,比较登日记账的账户是否为虚拟银行账户
                    journalListNew.removeIf(o -> removeJournals.contains(DynamicObjectHelper.getPk(o, "accountbank") + "_" + DynamicObjectHelper.getPk(o, "org")));
                }
            } catch (Exception e) {
                logger.error("Exception:", e);
                // Keyed by voucher id; the caller reads this map to learn which vouchers failed
                // validation.
                result.put(voucherId.getKey(), e);
            }
        }
        // Logs the elapsed milliseconds for the whole validation.
        logger.info("validate process data is end {}", System.currentTimeMillis() - startTimeTobook);
    }

    /**
     * 处理日记账数据，保存数据库
     *
     * @param errorResult  错误信息
     * @param journalsMap journal
     * @throws KDException it is exception
     */
    public void processOfBatch(Map<Long, Exception> errorResult, Map<Long, List<DynamicObject>> journalsMap) throws KDException {
        long startTimeTobook = System.currentTimeMillis();
        logger.info("processOfBatch start {}", startTimeTobook);
        // An empty or missing map returns before any transaction is opened.
        if (EmptyUtil.isEmpty(journalsMap)) {
            return;
        }
        JournalErrorCode journalErrorCode = new JournalErrorCode();
        // The flattened array is used only to gather source keys for the duplicate query.
        DynamicObject[] journals = getJournalArr(journalsMap);
        // Shared with the helper stages. Each stage adds failing voucher ids, and
        // deleteJournalByVoucherId removes those vouchers from the map and clears the set.
        Set<Long> errorVoucherIdSet = new HashSet<>();
        // Joins or opens a transaction. Any exception below marks it for rollback, so the batch is
        // committed or undone as one unit.
        try (TXHandle tx = TX.required()) {
            try {
                if (journals != null && journals.length > 0) {
                    // These three sets collect every source bill type, source bill id and entry id
                    // across all rows for one bulk duplicate query.
                    Set<String> sourcebilltypeSet = new HashSet<>(16);
                    Set<Long> sourcebillIdSet = new HashSet<>(16);
                    Set<Long> sourceBillEntryIds = new HashSet<>(16);
                    for (DynamicObject journal : journals) {
                        sourcebilltypeSet.add(journal.getString("sourcebilltype"));
                        sourcebillIdSet.add(journal.getLong("sourcebillid"));
                        sourceBillEntryIds.add(journal.getLong("sourcebillentryid"));
                    }
                    // The three IN filters are applied independently, so the query can match
                    // combinations that no single incoming row has. The key comparison below
                    // uses all three fields, so only exact matches count as duplicates.
                    QFilter filter = new QFilter("sourcebilltype", "in", sourcebilltypeSet)
                            .and("sourcebillid", "in", sourcebillIdSet)
                            .and("sourcebillentryid", "in", sourceBillEntryIds);

                    //查询已经存在的现金日记账单据
                    DynamicObjectCollection existsResults = new DynamicObjectCollection();
                    // Both journal entities are queried with the same filter, because a source
                    // line already booked as either cash or bank counts as a duplicate.
                    DynamicObjectCollection existsResultsOfCash = QueryServiceHelper.query("cas_cashjournal",
                            "sourcebilltype,sourcebillid,sourcebillentryid", new QFilter[]{filter});

                    //查询已经存在的银行日记账单据
                    DynamicObjectCollection existsResultsOfBank = QueryServiceHelper.query("cas_bankjournal",
                            "sourcebilltype,sourcebillid,sourcebillentryid", new QFilter[]{filter});

                    // Cash and bank matches are merged so that one keyed map covers both entities.
                    existsResults.addAll(existsResultsOfCash);
                    existsResults.addAll(existsResultsOfBank);
                    //Group
                    Map<String, List<DynamicObject>> existMap = existsResults.stream().collect(Collectors
                            .groupingBy(e -> e.getString("sourcebilltype") + "_" + e.getLong("sourcebillid")
                                    + "_" + e.getLong("sourcebillentryid")));

                    for (Map.Entry<Long, List<DynamicObject>> voucherId : journalsMap.entrySet()) {
                        for (DynamicObject journal : voucherId.getValue()) {
                            String keyStr = journal.getString("sourcebilltype") + "_" + journal.getLong("sourcebillid")
                                    + "_" + journal.getLong("sourcebillentryid");
                            // Duplicates are detected on source bill type, source bill id and
                            // source bill entry id. A duplicate row rejects the whole voucher,
                            // and the break leaves the voucher's remaining rows without ids.
                            if (existMap.containsKey(keyStr)) {
                                errorVoucherIdSet.add(voucherId.getKey());
                                errorResult.put(voucherId.getKey(),
                                        new KDBizException(journalErrorCode.JOURNAL_NOT_RE()));
                                logger.warn("====JournalBookImpl:exist journal keyStr: {}, key:{}, info:{}", keyStr, voucherId.getKey(), journalErrorCode.JOURNAL_NOT_RE());
                                break;
                            }
                            // Ids are assigned in memory here, before saving, so later stages and
                            // relation building can refer to rows that are not yet stored.
                            if (journal.getPkValue() == null || journal.getPkValue().equals(0L)) {
                                long pk = DBServiceHelper.genGlobalLongId();
                                journal.set("id", pk);
                            }
                        }
                    }
                }

                // Drops duplicate vouchers before source fields are copied onto the rows.
                deleteJournalByVoucherId(journalsMap, errorVoucherIdSet);
                // Vouchers whose field copy throws are added to errorVoucherIdSet and errorResult
                // inside this call.
                setPropsByEntityBatch(errorResult, journalsMap, errorVoucherIdSet);

                // Removes vouchers that failed the field copy before source bills are updated.
                deleteJournalByVoucherId(journalsMap, errorVoucherIdSet);
                //更新来源单据的值
                CasBankJournalHelper.updateBillValues(errorResult, journalsMap, errorVoucherIdSet);

                // Removes vouchers that failed the source-bill update, so their balances are not
                // touched.
                deleteJournalByVoucherId(journalsMap, errorVoucherIdSet);
                //更新银行账户余额
                CasBankJournalHelper.updateBalances(errorResult, journalsMap, errorVoucherIdSet);

                // Removes vouchers that failed the balance update before anything is saved.
                deleteJournalByVoucherId(journalsMap, errorVoucherIdSet);
                //保存日记账操作
                saveJournal(journalsMap);

                //组装关联关系
                for (Map.Entry<Long, List<DynamicObject>> voucherId : journalsMap.entrySet()) {
                    // A voucher whose relations cannot be built is marked failed, and the other
                    // vouchers continue.
                    dealRelationData(errorResult, errorVoucherIdSet, voucherId);
                }
                try {
                    // Writes every relation gathered for this batch in one call. A failure is
                    // rethrown as a batch error, which rolls back the transaction.
                    journalRelationBuilder.save();
                } catch (Exception e) {
                    logger.error(e);
                    throw new KDBatchDealDBException(
                            ResManager.loadKDString("关联关系数据保存失败。", "CasErrorCode_13", "fi-cas-business"));
                }
                // Vouchers whose relation building failed are removed from the map, so it ends up
                // holding only vouchers with no recorded error.
                deleteJournalByVoucherId(journalsMap, errorVoucherIdSet);
                logger.info("addRelation cost:{}", System.currentTimeMillis() - startTimeTobook);
            } catch (Exception e) {
                // The original exception is only logged. The caller gets a generic message
                // carrying the request trace id for finding the log entry.
                logger.error(e);
                tx.markRollback();
                throw new KDBizException(String.format(
                        ResManager.loadKDString("登账过程发生异常，请联系管理员查看日志“traceId:%1$s”。", "JournalBookImpl_1", "fi-cas-business"),
                        RequestContext.get().getTraceId()));
            }
        }
    }


    /**
     * Adds a relation for each row of one voucher. On failure the voucher is recorded in both the
     * error set and errorResult. Relations already added for its earlier rows are not removed
     * here.
     */
    private void dealRelationData(Map<Long, Exception> errorResult, Set<Long> errorVoucherIdSet, Map.Entry<Long, List<DynamicObject>> voucherId) {
        try {
            for (DynamicObject journal : voucherId.getValue()) {
                journalRelationBuilder.addRelation(journal);
            }
        } catch (Exception e) {
            errorVoucherIdSet.add(voucherId.getKey());
            errorResult.put(voucherId.getKey(), e);
            logger.error("error:", e);
        }
    }

    @Override
    public void validate(DynamicObject journal) throws KDException {

        // The single-row check uses the same rules as the batch validate, but each check here runs
        // its own query.
        long orgId = DynamicObjectHelper.getPk(journal, "org");

        // This overload checks only the init flag, not whether a system status record exists.
        if (!SystemStatusCtrolHelper.isInitEnable(orgId)) {
            throw new KDBizException(SystemStatusCtrolHelper.getNotInitMsg(orgId));
        }

        String entityName = journal.getDynamicObjectType().getName();
        //校验组织是否拥有银行账户的使用权限
        if ("cas_bankjournal".equals(entityName)) {
            Long accountBankId = DynamicObjectHelper.getPk(journal, "accountbank");
            logger.info("validate ORG_NOT_ACCTAUTH accountBankId ：{}", accountBankId);
            if (!CasHelper.isEmpty(accountBankId)) {
                logger.info("validate ORG_NOT_ACCTAUTH orgId ：{}", orgId);
                // Checks one account/org pair directly, instead of the preloaded key map used in
                // the batch path.
                boolean isEntrustCanUse = AccountBankHelper.isEntrustCanUseAccount(orgId, accountBankId);
                if (!isEntrustCanUse) {
                    throw new KDBizException(new CasErrorCode().ORG_NOT_ACCTAUTH());
                }
            }
        } else {
            Long accountCashId = DynamicObjectHelper.getPk(journal, "accountcash");

            DynamicObject accountCash = QueryServiceHelper.queryOne("cas_accountcash", "id,closestatus",
                    new QFilter[]{new QFilter("id", "=", accountCashId)});
            // A cash account that cannot be found passes this check; only a non-zero closestatus
            // rejects the row.
            if (accountCash != null && 0 != accountCash.getInt("closestatus")) {
                // 现金账户已关闭
                throw new KDBizException(new CasErrorCode().ACCT_IS_CLOSE());
            }
        }

        //判断业务日期 与 登账日期
        int CS104 = SystemParameterHelper.getParameterInteger(orgId, "cs104");

        // As in the batch path, only cs104 equal to 2 enables the business-date versus
        // booking-date check.
        if (CS104 == 2) {
            Date bizDate = DateUtils.truncateDate(journal.getDate("bizDate"));
            if (bizDate.compareTo(journal.getDate("bookDate")) > 0) {
                throw new KDBizException(new JournalErrorCode().BIZDATE_LARGETHAN_SYSDATE());
            }
        }
        if (journal.get("period") == null) {
            // 日记账找不到对应期间
            throw new KDBizException(new JournalErrorCode().BEYONDPERIOD_CANNOT_BOOK());
        }
        // The current period is reloaded by id so that its isadjustperiod flag can be read.
        DynamicObject currentPeriod = SystemStatusCtrolHelper.getCurrentPeriod(orgId);
        currentPeriod = PeriodHelper.getPeriodById(currentPeriod.getLong("id"));
        if (currentPeriod.getBoolean("isadjustperiod")) {
            // 调整期间不能生成日记账
            throw new KDBizException(new JournalErrorCode().ADJUSTPERIOD_CANNOT_BOOK());
        }
        // This overload of the balance-adjust check loads its own parameters and balance data.
        String errorMsg = AccountBankHelper.checkBalanceAdjust(journal, true);
        // 平账校验
        if (!CasHelper.isEmpty(errorMsg)) {
            throw new KDBizException(errorMsg);
        }

        // The duplicate filter always uses source bill type and id. The entry id is added only
        // when present, so a row with no entry id matches any existing journal of the same source
        // bill.
        Object sourcebillentryid = journal.get("sourcebillentryid");
        QFilter filter = new QFilter("sourcebilltype", "=", journal.get("sourcebilltype"));
        filter.and("sourcebillid", "=", journal.get("sourcebillid"));
        if (EmptyUtil.isNoEmpty(sourcebillentryid)) {
            filter.and("sourcebillentryid", "=", sourcebillentryid);
        }
        // Only the row's own entity type is searched, whereas the batch path checks both cash and
        // bank journals.
        boolean exists = QueryServiceHelper.exists(journal.getDataEntityType().getName(), new QFilter[]{filter});
        logger.info("filter：" + SerializationUtils.toJsonString(filter));
        logger.info("exists？：" + exists);
        if (exists) {
            JournalErrorCode journalErrorCode = new JournalErrorCode();
            throw new KDBizException(journalErrorCode.JOURNAL_NOT_RE());
        }
    }

    @Override
    public void process(DynamicObject info) throws KDException {
        // Saves the row as it is, then records its relation and writes it at once. It does not
        // assign ids, copy source fields or update balances.
        SaveServiceHelper.save(new DynamicObject[]{info});
        journalRelationBuilder.addRelation(info);
        journalRelationBuilder.save();
    }

    @Override
    public void process(DynamicObject[] journals) throws KDException {
        if (EmptyUtil.isEmpty(journals)) {
            return;
        }
        // The base class processing runs first, before ids are assigned.
        super.process(journals);
        if (journals.length > 0) {
            for (DynamicObject journal : journals) {
                // Only rows with no primary key, or a key of 0, get a new global id; existing ids
                // are kept.
                if (journal.getPkValue() == null || journal.getPkValue().equals(0L)) {
                    long pk = DBServiceHelper.genGlobalLongId();
                    journal.set("id", pk);
                }

            }
        }
        // The order matters: source fields are copied before the source bill and balance updates,
        // and the rows are saved only after both.
        setPropsByEntity(journals);
        // 更新来源单据的值
        CasBankJournalHelper.updateBillValue(journals);
        //更新银行账户余额
        CasBankJournalHelper.updateBalance(journals);

        if (journals != null && journals.length > 0) {
            // The "ishasright" variable is set to "true" on the save option, and rows are saved in
            // one call per journal entity type.
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            Map<String, List<DynamicObject>> needSaves =
                    Arrays.stream(journals).collect(Collectors.groupingBy(e -> e.getDataEntityType().getName()));
            for (Map.Entry<String, List<DynamicObject>> needSave : needSaves.entrySet()) {
                OperateServiceHelper.execOperate("save", needSave.getKey(),
                        needSave.getValue().toArray(new DynamicObject[0]), option);
            }
        }
        // 记录关系
        for (DynamicObject journal : journals) {
            // Relations are added only after saving, and then written together by the single
            // save() call.
            journalRelationBuilder.addRelation(journal);
        }
        journalRelationBuilder.save();
    }

    /**
     * 携带来源单据上的字段值 尤其是关联性质的字段
     *
     * @param journals 日记账
     */
    public void setPropsByEntity(DynamicObject[] journals) {
        for (DynamicObject journal : journals) {
            String sourceBillType = journal.getString("sourcebilltype");
            // Both pay-bill aliases are mapped to cas_paybill, so the property mapping and the
            // load use that entity.
            if ("cas_paybill_synonym".equals(sourceBillType) || "cas_paybill_cash".equals(sourceBillType)) {
                sourceBillType = "cas_paybill";
            }

            // These are the fields to copy from this source type onto this journal type; when none
            // are defined, the row is left unchanged.
            Set<String> props = EntityPropertyHelper.getEntryFieldProp(journal.getDataEntityType().getName(),
                    sourceBillType);

            if (props == null || props.size() == 0) {
                continue;
            }

            // Loads the row's source bill with only the mapped fields. Each field is copied onto
            // the journal under the same name, taken from the first result.
            DynamicObject[] bills = BusinessDataServiceHelper.load(sourceBillType,
                    StringUtils.join(props.toArray(), ","),
                    new QFilter[]{new QFilter("id", "=", journal.getLong("sourcebillid"))});
            if (!CasHelper.isEmpty(bills)) {
                DynamicObject bill = bills[0];
                props.forEach(prop -> journal.set(prop, bill.get(prop)));
            }
        }
    }

    /**
     * A null value gives false, a Boolean is used as is, and any other value is true only when it
     * equals the string "true". For example, "TRUE" gives false.
     */
    private Boolean getBooleanOfSysPara(Object value) {
        Boolean parameterBooleans = false;
        if (null != value) {
            if (value instanceof Boolean) {
                parameterBooleans = (Boolean) value;
            } else {
                parameterBooleans = "true".equals(value);
            }
        }
        return parameterBooleans;
    }

    /**
     * Returns the subset of the given cash account ids whose closestatus is not "0". A null or
     * empty input returns an empty set without running a query.
     */
    public Set<Long> getBankAndCashResult(Set<Long> setOfCashAccIds) {
        Set<Long> cashResultSet = new HashSet<>();
        if (null == setOfCashAccIds || setOfCashAccIds.size() == 0) {
            return cashResultSet;
        }
        QFilter qFilterOfClosestatus = new QFilter("closestatus", "!=", "0");
        QFilter qFilterOfId = new QFilter("id", "in", setOfCashAccIds);
        QFilter qFilterAll = qFilterOfClosestatus.and(qFilterOfId);
        DynamicObjectCollection accountCashs = QueryServiceHelper.query("cas_accountcash", "id,closestatus",
                new QFilter[]{qFilterAll});
        cashResultSet = accountCashs.stream().map(e -> (Long) e.getLong("id")).collect(Collectors.toSet());
        return cashResultSet;
    }

    /**
     * Collects one period id per org status record, using currentperiod or, when it is null,
     * startperiod. It then loads those periods keyed by id for validate to look up.
     */
    private Map<Object, DynamicObject> getAdjustperiodData(Map<String, DynamicObject> orgInitMap) {
        Set<Long> currentperiods = orgInitMap.values().stream().map(e -> (e.getDynamicObject("currentperiod") == null ?
                        e.getDynamicObject("startperiod").getLong("id") : e.getDynamicObject("currentperiod").getLong("id")))
                .collect(Collectors.toSet());
        return PeriodHelper.getPeriodsByIds(currentperiods, true);
    }

    /**
     * Groups the journals' source bill ids by source type and skips cas_recbill. For each other
     * type, it adds to sourceBillTypeMap the ids of cached bills whose payment channel equals the
     * BEI value.
     */
    private void getBeiPayChannelMap(List<DynamicObject> journalList, Map<String, Set<Object>> sourceBillTypeMap) {
        Map<String, Set<Long>> sourceBillIdMap = journalList.stream()
                .collect(Collectors.groupingBy(e -> e.getString("sourceBillType"),
                        Collectors.mapping(o -> o.getLong("sourceBillId"), Collectors.toSet())));

        for (Map.Entry<String, Set<Long>> sourceBillType : sourceBillIdMap.entrySet()) {
            if ("cas_recbill".equals(sourceBillType.getKey())) {
                continue;
            }
            QFilter idFilter = new QFilter("id", "in", sourceBillType.getValue().toArray());

            QFilter channelFilter = new QFilter("paymentchannel", "=", PaymentChannelEnum.BEI.getValue());

            QFilter qFilterAll = idFilter.and(channelFilter);

            try {
                Map<Object, DynamicObject> sourceBill = BusinessDataServiceHelper
                        .loadFromCache(sourceBillType.getKey(), "paymentchannel", new QFilter[]{qFilterAll});
                if (null != sourceBill && sourceBill.size() > 0) {
                    sourceBillTypeMap.put(sourceBillType.getKey(), sourceBill.keySet());
                }
            } catch (Exception e) {
                // A source type that makes the cached load throw is only logged and gets no entry
                // in the map.
                logger.error(sourceBillType.getKey() + "，：无支付渠道字段，不进行匹配判断");
            }

        }

    }

    private DynamicObject[] getJournalArr(Map<Long, List<DynamicObject>> journalsMap) {
        List<DynamicObject> journalsList = new ArrayList(64);
        // Rows are appended voucher by voucher, following the map's iteration order.
        for (Map.Entry<Long, List<DynamicObject>> voucherId : journalsMap.entrySet()) {
            journalsList.addAll(voucherId.getValue());
        }
        return journalsList.toArray(new DynamicObject[0]);
    }


    /**
     * Removing from keySet removes those vouchers' entries from the caller's map. The set is then
     * cleared so the next stage starts with no failures.
     */
    private void deleteJournalByVoucherId(Map<Long, List<DynamicObject>> journalsMap,
                                          Set<Long> errorVoucherIdSet) {
        if (errorVoucherIdSet.size() > 0) {
            logger.info("删除日记账前的凭证数：{}", journalsMap.size());
            journalsMap.keySet().removeIf(errorVoucherIdSet::contains);
            logger.info("删除完日记账还剩下的凭证数：{}", journalsMap.size());
            errorVoucherIdSet.clear();
        }
    }

    /**
     * Works in three phases. It first groups source bill ids and mapped fields by
     * "sourceType_entityName", then loads each group's bills with one query, and finally copies
     * fields onto rows voucher by voucher.
     */
    public void setPropsByEntityBatch(Map<Long, Exception> errorResult,
                                      Map<Long, List<DynamicObject>> journalsMap, Set<Long> errorVoucherIdSet) {
        List<DynamicObject> journalsListNew = new ArrayList<>();
        for (Map.Entry<Long, List<DynamicObject>> voucherId : journalsMap.entrySet()) {
            journalsListNew.addAll(voucherId.getValue());
        }
        // All three maps share the "sourceType_entityName" key, so a source type booked as both
        // cash and bank gets two separate groups.
        Map<String, Set<Long>> sourceBillIdMap = new HashMap<>();
        Map<String, Set<String>> sourceTypeAndPropsMap = new HashMap<>();
        Map<String, String> sourceTypeAndDataTypeMap = new HashMap<>();
        for (DynamicObject dynamicObject : journalsListNew) {
            String sourceBillType = dynamicObject.getString("sourceBillType");
            if ("cas_paybill_synonym".equals(sourceBillType) || "cas_paybill_cash".equals(sourceBillType)) {
                sourceBillType = "cas_paybill";
            }
            String dataEntityTypeName = dynamicObject.getDataEntityType().getName();
            String sourceTypeAndPropsKey = sourceBillType + "_" + dataEntityTypeName;
            Set<Long> srcBillIdSet = sourceBillIdMap.get(sourceTypeAndPropsKey);
            if (srcBillIdSet != null) {
                srcBillIdSet.add(dynamicObject.getLong("sourceBillId"));
            } else {
                Set<Long> sourceBillIdSet = new HashSet<>();
                sourceBillIdSet.add(dynamicObject.getLong("sourceBillId"));
                sourceBillIdMap.put(sourceTypeAndPropsKey, sourceBillIdSet);
            }

            if (!sourceTypeAndDataTypeMap.containsKey(sourceTypeAndPropsKey)) {
                sourceTypeAndDataTypeMap.put(sourceTypeAndPropsKey, sourceBillType);
            }

            // A group with no mapped fields is not cached, so the lookup repeats for later rows of
            // the same group, and the load and copy phases skip it.
            if (!sourceTypeAndPropsMap.containsKey(sourceTypeAndPropsKey)) {
                Set<String> props = EntityPropertyHelper.getEntryFieldProp(dataEntityTypeName, sourceBillType);
                if (props == null || props.size() == 0) {
                    continue;
                }
                sourceTypeAndPropsMap.put(sourceTypeAndPropsKey, props);
            }
        }
        Map<String, Map<Long, DynamicObject>> mapOfDataBase = new HashMap<>(16);
        for (Map.Entry<String, Set<String>> sourceTypeAndPropsKey : sourceTypeAndPropsMap.entrySet()) {
            String sourceBillType = sourceTypeAndDataTypeMap.get(sourceTypeAndPropsKey.getKey());
            Set<String> props = sourceTypeAndPropsKey.getValue();
            Set<Long> ids = sourceBillIdMap.get(sourceTypeAndPropsKey.getKey());
            // One load per group fetches every needed source bill with only the mapped fields.
            DynamicObject[] bills = BusinessDataServiceHelper.load(sourceBillType,
                    StringUtils.join(props.toArray(), ","),
                    new QFilter[]{new QFilter("id", "in", ids)});
            // Indexes the loaded bills by id, so each journal row finds its source bill without
            // another query.
            Map<Long, DynamicObject> mapOfDataBasePart =
                    Arrays.stream(bills).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
            mapOfDataBase.put(sourceTypeAndPropsKey.getKey(), mapOfDataBasePart);
        }

        for (Map.Entry<Long, List<DynamicObject>> voucherId : journalsMap.entrySet()) {
            // An exception on any row marks its whole voucher as failed. The other vouchers still
            // get their fields copied.
            try {
                for (DynamicObject journal : voucherId.getValue()) {
                    Long sourcebillid = journal.getLong("sourcebillid");
                    String sourceBillType = journal.getString("sourcebilltype");
                    if ("cas_paybill_synonym".equals(sourceBillType) || "cas_paybill_cash".equals(sourceBillType)) {
                        sourceBillType = "cas_paybill";
                    }
                    String dataTypeName = journal.getDataEntityType().getName();
                    String keyStr = sourceBillType + "_" + dataTypeName;
                    Set<String> props = sourceTypeAndPropsMap.get(keyStr);
                    if (props == null || props.size() == 0) {
                        continue;
                    }
                    Map<Long, DynamicObject> sourceIdBillMap = mapOfDataBase.get(keyStr);
                    if (sourceIdBillMap != null) {
                        DynamicObject bill = sourceIdBillMap.get(sourcebillid);
                        // A source bill missing from the load leaves the journal's fields as they
                        // were.
                        if (null != bill) {
                            props.forEach(prop -> journal.set(prop, bill.get(prop)));
                        }
                    }
                }
            } catch (Exception e) {
                errorVoucherIdSet.add(voucherId.getKey());
                errorResult.put(voucherId.getKey(), e);
                logger.error("error:", e);
            }
        }
    }

    /**
     * Saves all remaining rows in one save operation per journal entity type, with "ishasright"
     * set to "true".
     */
    private void saveJournal(Map<Long, List<DynamicObject>> journalsMap) {

        List<DynamicObject> journals = new ArrayList<>(64);
        for (Map.Entry<Long, List<DynamicObject>> voucherId : journalsMap.entrySet()) {
            journals.addAll(voucherId.getValue());
        }

        Map<String, List<DynamicObject>> dataTypeMap =
                journals.stream().collect(Collectors.groupingBy(e -> e.getDataEntityType().getName()));

        try {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            for (Map.Entry<String, List<DynamicObject>> dataType : dataTypeMap.entrySet()) {
                OperationResult op = OperateServiceHelper.execOperate("save", dataType.getKey(),
                        dataType.getValue().toArray(new DynamicObject[0]), option);
                // Any error reported by the save operation is raised as a batch error. Entity
                // types saved earlier rely on the caller's transaction rollback.
                if (null != op.getAllErrorInfo() && op.getAllErrorInfo().size() > 0) {
                    throw new KDBatchDealDBException(
                            ResManager.loadKDString("日记账保存失败。", "CasErrorCode_12", "fi-cas-business"));
                }
            }
        } catch (Exception e) {
            logger.error("Exception:", e);
            throw new KDBatchDealDBException(
                    ResManager.loadKDString("日记账保存失败。", "CasErrorCode_12", "fi-cas-business"));
        }
    }
}
