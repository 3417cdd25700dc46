/*
 * Posts cash and bank journals generated from business bills, and reverses such postings, in two
 * phases on one instance. A validate call builds and checks journals and stores them in instance
 * maps: journalMap4Book, journalMapBatchBook, journalMap4CancelBook and journalEntityName. The
 * later book, bookBatch, cancelBook or cancelBooks call reads those maps, so validation must run
 * first on the same object. Single-bill and list booking take per-bill mutex locks, release only
 * the locks they obtained, and raise all failures as one KDBizException. Reverse validation finds
 * journals through BOTP links and by source bill id, and hasBooked reports whether any journal
 * already points at a bill.
 */
package kd.fi.cas.business.journal;

import com.alibaba.fastjson.JSON;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.CasBankJournalHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.pojo.book.BookInfo;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class JournalServiceAdapter {

    // 保存需要登账的流水
    private Map<Object, List<DynamicObject>> journalMap4Book = new HashMap<>();
    /**
     * Journals grouped by bill id from the last validateBooks call that produced any. The whole
     * map is replaced on each such call, and bookBatch reads a filtered copy of it.
     */
    private Map<Long, List<DynamicObject>> journalMapBatchBook = new HashMap<>();


    private static final Log logger = LogFactory.getLog(JournalServiceAdapter.class);

    /**
     * Used only by validateCancelBooks for its org-init and period checks. When true, a failed
     * check is recorded in errorResult. When false, the voucher is skipped with no error. Set
     * through setConsistency.
     */
    protected boolean isConsistency = false;

    /**
     * 校验登账
     *
     * @param builder
     * @param bizBill
     */
    public void validateBook(IBookJournalBuilder builder, DynamicObject bizBill) {
        // Each journal is validated one at a time. The list is stored under the bill object
        // itself, which is the key book(DynamicObject) looks up later. When the builder returns no
        // journals, nothing is stored, and a later book call posts nothing for this bill.
        JournalBookImpl journalBookImpl = new JournalBookImpl();
        List<DynamicObject> journalList = builder.getJournalList(bizBill);
        if (journalList != null && !journalList.isEmpty()) {
            for (DynamicObject journal : journalList) {
                journalBookImpl.validate(journal);
            }
            journalMap4Book.put(bizBill, journalList);
        } else {
            logger.info("journalList is null");
        }
    }

    /**
     * 校验登账(批量)
     *
     * @param builder
     * @param bizBills
     */
    public void validateBook(IBookJournalBuilder builder, DynamicObject[] bizBills) {
        // Null or empty input returns without touching the stored journals.
        if (bizBills == null || bizBills.length == 0) {
            return;
        }
        DynamicObjectCollection bizBillsCols = new DynamicObjectCollection();
        bizBillsCols.addAll(Arrays.asList(bizBills));
        List<DynamicObject> journalList = builder.getJournalList(bizBillsCols);
        if (journalList != null && !journalList.isEmpty()) {
            JournalBookImpl journalBookImpl = new JournalBookImpl();
            // validate 返回校验不过的错误信息
            Map<Long, String> results = journalBookImpl.validate(journalList.toArray(new DynamicObject[0]));
            if (results != null && results.size() > 0) {
                throw new KDBizException(results.values().toString());
            }
            // The journals of every bill in the batch are stored under the first bill only.
            // book(DynamicObject) finds them only when it is given that same first bill object.
            journalMap4Book.put(bizBills[0], journalList);
        } else {
            logger.info("journalList is null");
        }
    }


    /**
     * 统一校验数据，校验中的异常记录到result
     *
     * @param builder
     * @param bizBills
     * @param result
     */
    public Map<Long, List<DynamicObject>> validateBooks(IBookJournalBuilder builder, List<DynamicObject> bizBills, Map<Long, Exception> result) {
        JournalBookImpl journalBookImpl = new JournalBookImpl();

        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        dynamicObjectCollection.addAll(bizBills);

        // The builder groups journals by bill id and records build failures in result. validate
        // then adds validation failures to the same map. When the grouping is null or empty,
        // journalMapBatchBook keeps its previous content and the null or empty value is returned
        // as is.
        Map<Long, List<DynamicObject>> journalList = builder.getJournalList(dynamicObjectCollection, result);
        if (journalList != null && !journalList.isEmpty()) {
            journalBookImpl.validate(journalList, result);
            // The same map that is returned is also kept for bookBatch, so changes the caller
            // makes to it are visible there.
            journalMapBatchBook = journalList;
            return journalList;
        } else {
            logger.info("validateBooks journalList is null");
        }

        return journalList;
    }


    /**
     * 执行登账 (非批量)
     *
     * @param bizBill 业务单据
     */
    public void book(DynamicObject bizBill) {
        // 收付款单按结算方式判断是否需要登账
        String entityName = bizBill.getDynamicObjectType().getName();
        // Pay, receipt and agent-pay bills are posted only when their settlement type calls for
        // it. When the helper says no, the method returns before any locking and raises no error.
        if (Arrays.asList(new String[]{
                "cas_paybill",
                "cas_recbill",
                "cas_agentpaybill"}).contains(entityName)) {
            boolean book = CasBankJournalHelper.bookByBizBillSettleType(bizBill);
            if (!book){
                return;
            }
        }

        StringJoiner errorMsg = new StringJoiner(";");
        List<String> requestIds = new ArrayList<>();
        List<String> requestFailIds = new ArrayList<>();
        // The lock type is "booklock" plus the entity name, so two bookings of the same bill
        // exclude each other, while bills of other entities use separate lock types.
        String billType = "booklock" + bizBill.getDynamicObjectType().getName();
        String billno = bizBill.getString("billno");
        String billId = bizBill.getPkValue().toString();
        try {
            logger.info("billno is:{} and billType is: {} and id is:{}",billno, billType, billId);
            List<String> billids = new ArrayList<>();
            billids.add(billId);
            // batchRequest reports for each id whether the lock was obtained (true) or is held
            // elsewhere (false). Only obtained ids go into requestIds, which the finally block
            // releases, so a lock held by someone else is never released here.
            Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequest(billids, "fi-cas-business", billType);
            Iterator<Map.Entry<String, Boolean>> iterator = lockResultMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Boolean> next = iterator.next();
                String key = next.getKey();
                if (next.getValue()) {
                    requestIds.add(key);
                } else {
                    requestFailIds.add(key);
                }
            }
            // When the lock fails, processing is skipped and a "bill is locked, try again later"
            // message is queued instead.
            if (requestFailIds.size() > 0) {
                logger.info("requestFailIds:{}", ToStringBuilder.reflectionToString(requestFailIds, ToStringStyle.SHORT_PREFIX_STYLE));
                errorMsg.add(String.format(ResManager.loadKDString("单据“%s”已被锁定，请稍后再试。", "ReceivErrorCode_25", "fi-cas-business", new Object[0]), bizBill.getString("billno")));
            } else {
                JournalBookImpl journalBookImpl = new JournalBookImpl();
                // The lookup uses the bill object that validateBook stored. Without an earlier
                // validateBook on this instance for this object, the result is null and nothing is
                // posted, yet no error is raised.
                Collection<DynamicObject> journals = journalMap4Book.get(bizBill);
                if (journals != null) {
                    journalBookImpl.process(journals.toArray(new DynamicObject[0]));
                }
            }
        } catch (KDBizException e) {
            // A business exception keeps its own message. Any other exception is replaced by a
            // generic "bill failed to book" message with the bill number, and its detail goes only
            // to the log.
            logger.error("KDBizException is:",e);
            errorMsg.add(e.getMessage());
        } catch (Exception e1) {
            logger.error("Exception is:",e1);
            errorMsg.add(String.format(ResManager.loadKDString("单据“%s”登账失败。","ReceivErrorCode_30", "fi-cas-business", new Object[0]), bizBill.getString("billno")));
        } finally {
            logger.info("release lock：{},unlock lock：{}", ToStringBuilder.reflectionToString(requestIds, ToStringStyle.SHORT_PREFIX_STYLE)
                    , ToStringBuilder.reflectionToString(requestFailIds, ToStringStyle.SHORT_PREFIX_STYLE));
            // This runs even when processing throws, so obtained locks are freed before the
            // collected error is rethrown.
            MutexServiceHelper.batchRelease(requestIds, "fi-cas-business", billType);
        }

        // All queued messages are joined with ";" and raised only after the lock has been
        // released.
        if (errorMsg.length() > 0) {
            logger.info("eror is:{}", errorMsg);
            throw new KDBizException(errorMsg.toString());
        }
    }

    /**
     * 执行登账 (批量)
     *
     * @param errorResult 错误返回结果
     */
    public void book(Map<Long, Exception> errorResult,Map<Long, List<DynamicObject>> journalList) {
        // Only the map passed in is processed, for example the one returned by validateBooks.
        // errorResult is handed to processOfBatch to collect failures per bill id.
        if (journalList != null) {
            JournalBookImpl journalBookImpl = new JournalBookImpl();
            journalBookImpl.processOfBatch(errorResult,journalList);
        }
    }

    /**
     * 执行登账 (批量)
     */
    @SdkDeprecated
    public void bookBatch(Set<Long> ids) {
        // Works on a copy of journalMapBatchBook. retainAll on the copy's key set removes entries
        // whose ids are not in ids, and the stored map stays intact.
        Map<Long, Exception> errorResult = new HashMap<>();
        if (journalMapBatchBook != null) {
            JournalBookImpl journalBookImpl = new JournalBookImpl();
            Map<Long, List<DynamicObject>> tmpMap = new HashMap<>();
            tmpMap.putAll(journalMapBatchBook);
            tmpMap.keySet().retainAll(ids);
            journalBookImpl.processOfBatch(errorResult, tmpMap);
        }
    }

    /**
     * 反登账校验 (批量)
     *
     * @param voucherMapNew
     * @param errorResult
     * @param nullVoucherMap
     * @param needCheck
     */
    public void validateCancelBooks(Map<Long, DynamicObject> voucherMapNew, Map<Long, Exception> errorResult, Map<Long, Boolean> nullVoucherMap, boolean needCheck) {

        // The voucher objects are gathered, then their ids are grouped by entity name, because
        // each BOTP lookup takes one entity type at a time.
        List<DynamicObject> bizBills = new ArrayList<>(voucherMapNew.size());
        for (Map.Entry<Long, DynamicObject> voucherEntry : voucherMapNew.entrySet()) {
            bizBills.add(voucherEntry.getValue());
        }
        Map<String, Set<Long>> dataTyprMap = bizBills.stream().collect(Collectors.groupingBy(e -> e.getDataEntityType().getName(), Collectors.mapping(o -> o.getLong("id"), Collectors.toSet())));
        HashSet<Long> bankTargetBills = new HashSet<>();
        HashSet<Long> cashTargetBills = new HashSet<>();
        //通过源单据获取银行与现金日记账
        getBankAndCashBotpData(dataTyprMap, bankTargetBills, cashTargetBills);
        JournalAntiBookImpl journalAntiBookImpl = new JournalAntiBookImpl();
        // One shared selector list from JournalAntiBookImpl is used for every journal load below.
        String journalSelectors = String.join(",", journalAntiBookImpl.getSelector());
        //获取银行与现金日记账单据
        Map<String, Map<Long, List<DynamicObject>>> bankCashJournalsByBotpMap = getBankCashDataByBotp(bankTargetBills, cashTargetBills, journalSelectors);
        // Maps voucher id to bill number. Its key set drives the sourcebillid filter below. toMap
        // throws when two vouchers carry the same id.
        Map<Long, String> voucherAndJouridMap = bizBills.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("billno")));

        //余额调整-组织
        Set<Long> orgidsOfBalance = new HashSet<>();
        //银行账户
        Set<Long> setOfBankAccIds = new HashSet<>();
        //余额调整-银行币种
        Set<Long> setOfBankCurrIds = new HashSet<>();

        // This is the second route to the journals: rows whose sourcebillid is one of the
        // vouchers. Both journal entities are loaded with this one filter.
        QFilter qFilter = new QFilter("sourcebillid", "in", voucherAndJouridMap.keySet());
        DynamicObject[] bankJournalArr = BusinessDataServiceHelper.load("cas_bankjournal", journalSelectors, new QFilter[]{qFilter});

        DynamicObject[] cashJournalArr = BusinessDataServiceHelper.load("cas_cashjournal", journalSelectors, new QFilter[]{qFilter});

        Set<Long> setOfCashOrgids = Arrays.stream(cashJournalArr).map(e -> e.getLong("org.id")).collect(Collectors.toSet());
        Set<Long> setOfCashAccIds = Arrays.stream(cashJournalArr).map(e -> e.getLong("accountcash.id")).collect(Collectors.toSet());

        Set<Long> allOrgIds = new HashSet<>(setOfCashOrgids);
        Set<Long> setOfBankOrgIds = Arrays.stream(bankJournalArr).map(e -> e.getLong("org.id")).collect(Collectors.toSet());
        allOrgIds.addAll(setOfBankOrgIds);
        // When neither journal entity has a row for these vouchers, the method returns before any
        // per-voucher step. Nothing is then added to errorResult or journalMap4CancelBook.
        if (allOrgIds.isEmpty()) {
            return;
        }
        //查询组织和参数集合
        Map<String, Map<String, Object>> systemParamsMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(allOrgIds));

        // The same rows, grouped by source voucher id, for lookups inside the per-voucher loop.
        Map<Long, List<DynamicObject>> bankJournalMap = Arrays.stream(bankJournalArr)
                .collect(Collectors.groupingBy(e -> e.getLong("sourcebillid")));
        Map<Long, List<DynamicObject>> cashJournalMap = Arrays.stream(cashJournalArr)
                .collect(Collectors.groupingBy(e -> e.getLong("sourcebillid")));

        //余额调整-银行账户
        Set<Long> setOfBankAccIdsForBala = new HashSet<>();

        //key--银行账户id  value--关联的组织id集合
        Map<Long, Set<Long>> accBankIdAndOrgIdMap = new HashMap<>();

        // For each bank journal, a journal without an account is skipped completely. A journal
        // with a currency and a book date, in an org whose cs095 parameter reads false, adds its
        // org, account and currency to the sets for the last-balance-adjustment query. Every
        // account is mapped to all orgs that use it, for the entrust check.
        for (DynamicObject bankJournal : bankJournalArr) {
            long orgId = DynamicObjectHelper.getPk(bankJournal,"org");
            Long accountBankId = DynamicObjectHelper.getPk(bankJournal,"accountbank");
            Long currencyBankId = DynamicObjectHelper.getPk(bankJournal,"currency");
            if (CasHelper.isEmpty(accountBankId)) {
                continue;
            }
            setOfBankAccIds.add(accountBankId);
            if (!CasHelper.isEmpty(currencyBankId) && null != bankJournal.getDate("bookdate")) {

                // Parameters are keyed by the org id as a string, matching how the org ids were
                // passed to getSystemParamsByOrgIds.
                Object value = systemParamsMap.get(String.valueOf(orgId)).get("cs095");
                boolean parameterBooleans = SystemParameterHelper.getBoolean(value);
                if (!parameterBooleans){
                    orgidsOfBalance.add(orgId);
                    setOfBankCurrIds.add(currencyBankId);
                    setOfBankAccIdsForBala.add(accountBankId);
                }
            }

            Set<Long> orgIds = accBankIdAndOrgIdMap.computeIfAbsent(accountBankId, v -> new HashSet<>(16));
            orgIds.add(orgId);
        }
        Map<String, DynamicObject> orgInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(allOrgIds);
        // For each org, takes the current period id, or the start period id when no current period
        // is set, and loads those periods for validates.
        Set<Long> currentperiods = orgInitMap.values().stream().map(e -> {
            return e.getDynamicObject("currentperiod") == null ? e.getDynamicObject("startperiod").getLong("id") : e.getDynamicObject("currentperiod").getLong("id");
        }).collect(Collectors.toSet());

        Map<Object, DynamicObject> periodsMap = PeriodHelper.getPeriodsByIds(currentperiods, false);

        // These lookups run once for all vouchers, so the loop below only reads maps.
        Map<String, DynamicObject> balanceResultMap = BalanceAdjustHelper.getLastBalanceAdjust(orgidsOfBalance, setOfBankAccIdsForBala, setOfBankCurrIds);
        Map<String, Boolean> bankResultMap = AccountBankHelper.isEntrustCanUseAccounts(setOfBankOrgIds, setOfBankAccIds, accBankIdAndOrgIdMap);
        // Ids of the given cash accounts whose closestatus is not "0".
        Set<Long> cashResultMap = getBankAndCashResult(setOfCashAccIds);
        logger.info("validateCancelBooks perform data nullVoucherMap:{}" ,SerializationUtils.toJsonString(nullVoucherMap));
        for (Map.Entry<Long, DynamicObject> voucherEntry : voucherMapNew.entrySet()) {
            DynamicObject bizBill = voucherEntry.getValue();
            try {
                boolean isNullVoucher = false;
                // A voucher listed in nullVoucherMap with any non-null value skips the org-init
                // and period checks but still has its journals validated.
                if(null != nullVoucherMap && !nullVoucherMap.isEmpty()){
                    long voucherPkId = bizBill.getLong("id");
                    if(null != nullVoucherMap.get(voucherPkId)){
                        isNullVoucher = true;
                    }
                }
                if(!isNullVoucher){
                    // 获取出纳组织启用
                    DynamicObject orgInit = orgInitMap.get(bizBill.getDynamicObject("org").get("id").toString());
                    if (null == orgInit) {
                        String error = String.format(ResManager.loadKDString("出纳组织启用期间为空。%s", "JournalServiceAdapter_0", "fi-cas-business", new Object[0]), bizBill.getString("billno"));
                        // With isConsistency false the voucher is skipped silently; with it true
                        // the error is recorded. In both cases none of its journals are validated
                        // or marked for cancel.
                        if (isConsistency) {
                            errorResult.put(voucherEntry.getKey(), new KDBizException(error));
                        }
                        continue;
                    }
                    // 获取启用期间
                    DynamicObject startPeriod = orgInit.getDynamicObject("startperiod");
                    if (null == startPeriod || null == startPeriod.getDate("begindate")) {
                        String error = String.format(ResManager.loadKDString("出纳组织启用期间为空。%s", "JournalServiceAdapter_0", "fi-cas-business", new Object[0]), bizBill.getString("billno"));
                        if (isConsistency) {
                            errorResult.put(voucherEntry.getKey(), new KDBizException(error));
                        }
                        continue;
                    }
                    String formId = bizBill.getDynamicObjectType().getName();
                    // Cash bills are exempt. Any other voucher is rejected when its period ends
                    // before the begin date of the org's start period; a period ending on that
                    // begin date passes.
                    if (!"cas_recbill".equals(formId)
                            && !"cas_paybill".equals(formId)
                            && !"cas_agentpaybill".equals(formId)
                            && !"cas_cash_verification".equals(formId)) {
                        // 凭证所在期间最后一天不能早于资金组织启用期间第一天
                        Date voucherEnddate = bizBill.getDynamicObject("period").getDate("enddate");
                        Date orgStartPeriodStartdate = startPeriod.getDate("begindate");
                        if (voucherEnddate.before(orgStartPeriodStartdate)) {
                            String error = String.format(ResManager.loadKDString("凭证所在期间最后一天不能早于资金组织启用期间第一天！%s", "JournalServiceAdapter_1", "fi-cas-business", new Object[0]), bizBill.getString("billno"));
                            if (isConsistency) {
                                errorResult.put(voucherEntry.getKey(), new KDBizException(error));
                            }
                            continue;
                        }
                    }

                }

                // Journal ids already marked for this voucher by an earlier call are kept, so the
                // set grows across calls.
                Collection<Long> validatedJournals = journalMap4CancelBook.get(voucherEntry.getKey());
                if (validatedJournals == null) {
                    validatedJournals = new HashSet<>();
                }
                String[] journalEntityKeys = new String[]{"cas_bankjournal", "cas_cashjournal"};
                for (String journalEntity : journalEntityKeys) {

                    // 通过BOTP关联找到的下游日记账
                    Map<Long, List<DynamicObject>> botpMap = bankCashJournalsByBotpMap.get(journalEntity);
                    // BOTP-linked journals were grouped by their own sourcebillid, so this finds
                    // only the linked journals whose source id equals the voucher id.
                    if (null != botpMap) {
                        List<DynamicObject> journalsList = botpMap.get(voucherEntry.getKey());
                        if (journalsList != null) {
                            for (DynamicObject journal : journalsList) {

                                // Any exception validates throws goes to the catch below and is
                                // recorded for the whole voucher. Journals validated before it
                                // stay in the set.
                                journalAntiBookImpl.validates(periodsMap, orgInitMap, journal,
                                        bankResultMap, systemParamsMap, balanceResultMap, cashResultMap, needCheck);

                                validatedJournals.add((Long) journal.getPkValue());
                            }
                            journalMap4CancelBook.put((Long) bizBill.getPkValue(), validatedJournals);
                            // journalEntityName is one value for the whole adapter. It ends up as
                            // the last entity in which journals were found, and the cancel methods
                            // load every stored id as that entity first.
                            journalEntityName = journalEntity;
                        }
                    }

                    //按来源单据id直接找下游流水
                    List<DynamicObject> journalsListOfDatabase;
                    if (journalEntity.equalsIgnoreCase("cas_bankjournal")){
                        journalsListOfDatabase = bankJournalMap.get(bizBill.getLong("id"));
                    } else {
                        journalsListOfDatabase = cashJournalMap.get(bizBill.getLong("id"));
                    }
                    if (null != journalsListOfDatabase && !journalsListOfDatabase.isEmpty()) {
                        for (DynamicObject journal : journalsListOfDatabase) {
                            // A journal already validated through BOTP is skipped, so a journal
                            // found by both routes is checked once.
                            if (!validatedJournals.contains(journal.getPkValue())){

                                journalAntiBookImpl.validates(periodsMap, orgInitMap, journal,
                                        bankResultMap, systemParamsMap, balanceResultMap, cashResultMap, needCheck);

                                validatedJournals.add((Long) journal.getPkValue());
                            }

                        }
                        journalMap4CancelBook.put((Long) bizBill.getPkValue(), validatedJournals);
                        journalEntityName = journalEntity;
                    }
                }
            } catch (Exception e) {
                // Failures are recorded per voucher, so one voucher's exception does not stop the
                // remaining vouchers.
                logger.error("validateCancelBooks perform data exception:",e);
                errorResult.put(voucherEntry.getKey(), e);
            }
        }
    }

    /**
     * 保存反登账的流水id
     */
    private Map<Long, Collection<Long>> journalMap4CancelBook = new HashMap<>();
    /**
     * Bank or cash journal entity set during cancel validation. The cancel methods load stored ids
     * as this entity first and then fall back to the other entity.
     */
    private String journalEntityName = "";

    /**
     * 验证反登账校验
     *
     * @param bizBill
     */
    public void validateCancelBook(DynamicObject bizBill) {

        // Same two-route search as validateCancelBooks, but for one bill. Each journal is checked
        // by validate(journal) without prefetched context, and each route queries the database
        // once per journal entity.
        Collection<Long> validatedJournals = journalMap4CancelBook.get(bizBill.getPkValue());
        if (validatedJournals == null) {
            validatedJournals = new HashSet<>();
        }
        String entityName = bizBill.getDataEntityType().getName();
        // BOTP target bills keyed by entity name; only the two journal entities are read from it.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(entityName, new Long[]{(Long) bizBill.getPkValue()});
        JournalAntiBookImpl journalAntiBookImpl = new JournalAntiBookImpl();
        String journalSelectors = String.join(",", journalAntiBookImpl.getSelector());
        String[] journalEntityKeys = new String[]{"cas_bankjournal", "cas_cashjournal"};

        for (String journalEntity : journalEntityKeys) {

            // 通过BOTP关联找到的下游日记账
            HashSet<Long> journalPks = targetBills.get(journalEntity);
            if (journalPks != null) {
                DynamicObject[] journals = BusinessDataServiceHelper.load(journalEntity, journalSelectors, new QFilter[]{new QFilter("id", "in", journalPks)});
                for (DynamicObject journal : journals) {
                    journalAntiBookImpl.validate(journal);
                    validatedJournals.add((Long) journal.getPkValue());
                }
                journalMap4CancelBook.put((Long) bizBill.getPkValue(), validatedJournals);
                journalEntityName = journalEntity;
            }

            // 付款单按单据类型确定日记账上的来源单据类型
            if ("cas_paybill".equals(entityName)) {
                // Paybill journals record the synonym or cash variant as their source type, chosen
                // by the bill type id. The new entityName also stays in effect for the second pass
                // of the loop.
                DynamicObject billType = bizBill.getDynamicObject("billtype");
                if (billType != null) {
                    long type;
                    type = billType.getLong("id");
                    if (BillTypeConstants.PAYBILL_SYN.equals(type)) {
                        entityName = "cas_paybill_synonym";
                    }
                    if (BillTypeConstants.PAYBILL_CASH.equals(type)) {
                        entityName = "cas_paybill_cash";
                    }
                }
            }

            // Second route: journals whose source type and source id point at this bill.
            QFilter filter = new QFilter("sourcebilltype", "=", entityName)
                    .and("sourcebillid", "=", bizBill.getPkValue());
            DynamicObject[] journals = BusinessDataServiceHelper.load(journalEntity, journalSelectors, new QFilter[]{filter});
            if (journals != null && journals.length > 0) {
                for (DynamicObject journal : journals) {
                    // Journals already found through BOTP are not validated twice.
                    if (!validatedJournals.contains(journal.getPkValue())){
                        journalAntiBookImpl.validate(journal);
                        validatedJournals.add((Long) journal.getPkValue());
                    }

                }
                journalMap4CancelBook.put((Long) bizBill.getPkValue(), validatedJournals);
                journalEntityName = journalEntity;
            }
        }

    }

    /**
     * 执行反登账
     *
     * @param bizBill
     */
    public void cancelBook(DynamicObject bizBill) {
        // Every stored id is first loaded as journalEntityName, although the set can hold both
        // bank and cash ids. For bank journals, rows with ischeck set are dropped before
        // processing.
        JournalAntiBookImpl journalAntiBookImpl = new JournalAntiBookImpl();
        Collection<Long> journalIds = journalMap4CancelBook.get(bizBill.getPkValue());
        if (journalIds != null && journalIds.size() > 0) {
            DynamicObject[] journalBills = BusinessDataServiceHelper.load(journalIds.toArray(), EntityMetadataCache.getDataEntityType(journalEntityName));
            if("cas_bankjournal".equals(journalEntityName)) {
                journalBills = Arrays.stream(journalBills).filter(s -> !s.getBoolean("ischeck")).toArray(DynamicObject[]::new);
            }
            journalAntiBookImpl.process(journalBills);

            // When fewer rows come back than there are ids, all ids are loaded again as the other
            // entity and processed. For example, with 3 ids and 2 bank rows loaded, the same 3 ids
            // are loaded as cash journals. A bank row dropped because ischeck is set also lowers
            // the count and starts this fallback.
            if(journalBills == null || journalIds.size() > journalBills.length){
                String journalType = "cas_bankjournal".equals(journalEntityName) ? "cas_cashjournal" : "cas_bankjournal";
                journalBills = BusinessDataServiceHelper.load(journalIds.toArray(), EntityMetadataCache.getDataEntityType(journalType));
                if("cas_bankjournal".equals(journalType)) {
                    journalBills = Arrays.stream(journalBills).filter(s -> !s.getBoolean("ischeck")).toArray(DynamicObject[]::new);
                }
                journalAntiBookImpl.process(journalBills);
            }
        }
    }

    /**
     * 判断单据是否已经登账
     *
     * @param bizBill 单据
     * @return true/false
     */
    public boolean hasBooked(DynamicObject bizBill) {

        // A paybill's source type is mapped the same way as in validateCancelBook before querying.
        String entityName = bizBill.getDataEntityType().getName();
        // 付款单按单据类型确定日记账上的来源单据类型
        if ("cas_paybill".equals(entityName)) {
            DynamicObject billType = bizBill.getDynamicObject("billtype");
            if (billType != null) {
                long type;
                type = billType.getLong("id");
                if (BillTypeConstants.PAYBILL_SYN.equals(type)) {
                    entityName = "cas_paybill_synonym";
                }
                if (BillTypeConstants.PAYBILL_CASH.equals(type)) {
                    entityName = "cas_paybill_cash";
                }
            }
        }
        Long[] bizBillPks = new Long[]{(Long) bizBill.getPkValue()};
        return hasBooked(entityName, bizBillPks);
    }

    /**
     * 判断单据是否已经登账
     *
     * @param entityKey
     * @param bizBillPks
     * @return true/false
     */
    public boolean hasBooked(String entityKey, Long[] bizBillPks) {
        // Returns true when any bank journal, or failing that any cash journal, has this source
        // type and one of the ids. Only the id field is loaded.
        QFilter qFilter = new QFilter("sourcebilltype", "=", entityKey);
        qFilter.and(new QFilter("sourcebillid", "in", bizBillPks));
        DynamicObject[] bankJournals = BusinessDataServiceHelper.load("cas_bankjournal", "id",
                new QFilter[]{qFilter});
        if (bankJournals != null && bankJournals.length > 0) {
            return true;
        }
        DynamicObject[] cashJournals = BusinessDataServiceHelper.load("cas_cashjournal", "id",
                new QFilter[]{qFilter});
        if (cashJournals != null && cashJournals.length > 0) {
            return true;
        }
        return false;
    }


    /**
     * 获取错误日志表单对象
     *
     * @param voucherId    单据ID
     * @param errorType    错误类型
     * @param businessType 业务类型
     * @param error        异常信息
     * @return 错误日志表单对象
     */
    public static DynamicObject getVoucherBook(Long voucherId, String errorType, String businessType, Exception error) {
        // 若业务类型为空，则不需要记录日志
        if (EmptyUtil.isEmpty(businessType)) {
            // Callers get null and must handle it when no business type is given.
            return null;
        }

        // 新建日志表单对象
        DynamicObject voucherBook = BusinessDataServiceHelper.newDynamicObject("cas_voucherbook");
        // The log object is only built here; saving it is left to the caller.
        voucherBook.set("sourcebillid", voucherId);
        voucherBook.set("errortype", errorType);
        voucherBook.set("businesstype", businessType);
        voucherBook.set("createtime", new Date());
        String errorMsg = error.getMessage();
        // The message is cut to 255 characters; for example, a 300-character message keeps its
        // first 255. The full stack trace goes into errormsg_tag.
        if (errorMsg != null && errorMsg.length() > 255) {
            errorMsg = errorMsg.substring(0, 255);
        }
        voucherBook.set("errormsg", errorMsg);
        voucherBook.set("errormsg_tag", getStackTraceMessage(error));

        return voucherBook;
    }

    /**
     * 获取异常堆栈信息
     * @param e
     * @return
     */
    private static String getStackTraceMessage(Exception e) {
        // Writes the full stack trace, including causes, into a string.
        StringWriter sw = new StringWriter();
        PrintWriter writer = new PrintWriter(sw);
        e.printStackTrace(writer);
        writer.flush();
        return sw.toString();
    }

    private void getBankAndCashBotpData(Map<String, Set<Long>> dataTyprMap, HashSet<Long> bankTargetBills, HashSet<Long> cashTargetBills) {
        // One BOTP lookup per source entity type. Only bank and cash journal targets are kept, and
        // they are merged into the two sets supplied by the caller.
        for (Map.Entry<String, Set<Long>> dataType : dataTyprMap.entrySet()) {
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(dataType.getKey(), dataType.getValue().toArray(new Long[0]));
            if (targetBills.containsKey("cas_bankjournal")) {
                bankTargetBills.addAll(targetBills.get("cas_bankjournal"));
            }
            if (targetBills.containsKey("cas_cashjournal")) {
                cashTargetBills.addAll(targetBills.get("cas_cashjournal"));
            }
        }
    }

    private Map<String, Map<Long, List<DynamicObject>>> getBankCashDataByBotp(HashSet<Long> bankTargetBills, HashSet<Long> cashTargetBills, String journalSelectors) {
        // Loads the linked journals of each entity and groups them by sourcebillid, so the caller
        // can look them up by voucher id.
        DynamicObject[] bankJournalsByBotp = BusinessDataServiceHelper.load("cas_bankjournal", journalSelectors, new QFilter[]{new QFilter("id", "in", bankTargetBills)});
        DynamicObject[] cashJournalsByBotp = BusinessDataServiceHelper.load("cas_cashjournal", journalSelectors, new QFilter[]{new QFilter("id", "in", cashTargetBills)});
        Map<Long, List<DynamicObject>> bankJournalsByBotpMap = Arrays.stream(bankJournalsByBotp).collect(Collectors.groupingBy(e -> (e.getLong("sourcebillid"))));
        Map<Long, List<DynamicObject>> cashJournalsByBotpMap = Arrays.stream(cashJournalsByBotp).collect(Collectors.groupingBy(e -> (e.getLong("sourcebillid"))));
        Map<String, Map<Long, List<DynamicObject>>> bankCashJournalsByBotpMap = new HashMap<>();
        bankCashJournalsByBotpMap.put("cas_bankjournal", bankJournalsByBotpMap);
        bankCashJournalsByBotpMap.put("cas_cashjournal", cashJournalsByBotpMap);
        return bankCashJournalsByBotpMap;
    }

    public Set<Long> getBankAndCashResult(Set<Long> setOfCashAccIds) {
        // Returns the subset of the given cash account ids whose closestatus is not "0". Null or
        // empty input returns an empty set without a query.
        Set<Long> cashResultSet = new HashSet<>();
        if (null == setOfCashAccIds || setOfCashAccIds.size() == 0) {
            return cashResultSet;
        }
        QFilter qFilterOfClosestatus = new QFilter("closestatus", "!=", "0");
        QFilter qFilterOfId = new QFilter("id", "in", setOfCashAccIds);
        QFilter qFilterAll = qFilterOfClosestatus.and(qFilterOfId);
        DynamicObjectCollection accountCashs = QueryServiceHelper.query("cas_accountcash", "id", new QFilter[]{qFilterAll});
        cashResultSet = accountCashs.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        return cashResultSet;
    }

    public void cancelBooks(List<Long> bizBillIds) {
        // Batch form of cancelBook. Ids stored for all the given bills are merged and processed
        // together through processes, which also gets the entity name. Bills with nothing stored
        // add nothing.
        JournalAntiBookImpl journalAntiBookImpl = new JournalAntiBookImpl();
        List<Long> journalIds = new ArrayList<>();
        for (Long bizBillId : bizBillIds) {
            Collection<Long> journalIdsByBillId = this.journalMap4CancelBook.get(bizBillId);
            if (null != journalIdsByBillId) {
                journalIds.addAll(journalIdsByBillId);
            }
        }
        if (journalIds.size() > 0) {
            DynamicObject[] journalBills = BusinessDataServiceHelper.load(journalIds.toArray(), EntityMetadataCache.getDataEntityType(journalEntityName));
            if("cas_bankjournal".equals(journalEntityName)) {
                journalBills = Arrays.stream(journalBills).filter(s -> !s.getBoolean("ischeck")).toArray(DynamicObject[]::new);
            }

            // Uses the same first-entity, then fallback logic as cancelBook. As there, bank rows
            // with ischeck set are dropped, and this can start the fallback.
            journalAntiBookImpl.processes(journalBills,journalEntityName);

            if(journalBills == null || journalIds.size() > journalBills.length){
                String journalType = "cas_bankjournal".equals(journalEntityName) ? "cas_cashjournal" : "cas_bankjournal";
                journalBills = BusinessDataServiceHelper.load(journalIds.toArray(), EntityMetadataCache.getDataEntityType(journalType));
                if("cas_bankjournal".equals(journalType)) {
                    journalBills = Arrays.stream(journalBills).filter(s -> !s.getBoolean("ischeck")).toArray(DynamicObject[]::new);
                }
                // Unlike cancelBook, the fallback calls processes only when it loaded at least one
                // row.
                if(EmptyUtil.isNoEmpty(journalBills)){
                    journalAntiBookImpl.processes(journalBills,journalType);
                }
            }
        }
    }

    public void setConsistency(boolean consistency) {
        // Must be set before validateCancelBooks for that method to record its org-init and period
        // errors.
        this.isConsistency = consistency;
    }


    public void book(List<DynamicObject> bizBills, List<BookInfo> okBookInfos) {

        // Empty or null bills or booking infos return silently, with no lock taken.
        if (bizBills == null || bizBills.size() == 0) {
            return;
        }

        if (okBookInfos == null || okBookInfos.size() == 0) {
            return;
        }

        // Keeps only the booking infos whose bizId belongs to one of the given bills; their book
        // objects are the journals to post.
        Set<Long> _retainbillIds = bizBills.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
        List<BookInfo> _retains = okBookInfos.stream().filter(o -> _retainbillIds.contains(o.getBizId())).collect(Collectors.toList());

        // Maps id string to bill number. The keys are the lock ids, and the values name the locked
        // bills in the error. toMap throws on a duplicate id.
        Map<String, String> _retainMaps = bizBills.stream().collect(Collectors.toMap(o -> o.getPkValue().toString(), o -> o.getString("billno")));

        List<DynamicObject> journals = new ArrayList<>();
        _retains.forEach(o -> journals.addAll(o.getBookObjs()));

        if (journals.size() == 0) {
            return;
        }
        StringJoiner errorMsg = new StringJoiner(";");
        List<String> requestIds = new ArrayList<>();
        List<String> requestFailIds = new ArrayList<>();
        List<String> requestFailNums = new ArrayList<>();
        // One lock type for the whole batch, taken from the bill type of the first kept info.
        String billType = "booklock" + _retains.get(0).getBizBillType();

        try {
            // Locks are requested for every given bill, not only for those with kept infos. If any
            // lock fails, no journal is posted, and the message lists every locked bill number.
            Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequest(new ArrayList<>(_retainMaps.keySet()), "fi-cas-business", billType);
            for (Map.Entry<String, Boolean> lockResult : lockResultMap.entrySet()) {
                String id = lockResult.getKey();
                Boolean isNotLock = lockResult.getValue();
                if (isNotLock) {
                    requestIds.add(id);
                } else {
                    requestFailIds.add(id);
                    requestFailNums.add(_retainMaps.get(id));
                }
            }
            if (requestFailIds.size() > 0) {
                logger.info("requestFailIds:" + JSON.toJSONString(requestFailIds));
                errorMsg.add(String.format(ResManager.loadKDString("单据“%s”已被锁定，请稍后再试。", "ReceivErrorCode_25", "fi-cas-business", new Object[0]), requestFailNums.toString()));
            } else {
                if (journals != null && journals.size() > 0) {
                    JournalBookImpl journalBookImpl = new JournalBookImpl();
                    journalBookImpl.process(journals.toArray(new DynamicObject[0]));
                }
            }
        } catch (KDBizException e) {
            logger.error("KDBizException is:",e);
            errorMsg.add(e.getMessage());
        } catch (Exception e1) {
            logger.error("Exception is:",e1);
            // Other exceptions become a message carrying the request trace id, so the detail can
            // be found in the log.
            errorMsg.add(String.format(ResManager.loadKDString("登账失败，请联系管理员查看日志“tranceid：%s”。", "JournalServiceAdapter_2", "fi-cas-business", new Object[0]), RequestContext.get().getTraceId()));
        } finally {
            logger.info("release lock：{},unlock lock：{}", JSON.toJSONString(requestIds), JSON.toJSONString(requestFailIds));
            // Only obtained locks are released, and this happens before any error is thrown.
            MutexServiceHelper.batchRelease(requestIds, "fi-cas-business", billType);
        }

        if (errorMsg.length() > 0) {
            logger.info("eror is:" + errorMsg);
            throw new KDBizException(errorMsg.toString());
        }
    }

    public Map<Object, List<DynamicObject>> getJournalMap4Book() {
        // Returns the field itself, not a copy, so callers see and can change the stored journals.
        return journalMap4Book;
    }

    public Map<Long, List<DynamicObject>> getJournalMapBatchBook() {
        // Returns the field itself, the same map bookBatch reads.
        return journalMapBatchBook;
    }
}
