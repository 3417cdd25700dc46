/*
 * Books bank and cash journals from serialized journal data, and reverses or pre-checks the
 * reversal of journals that belong to source bills. The two booking paths, book and validateBook,
 * prepare data the same way. Each parses the JSON into JournalInfo objects, resolves referenced
 * base data through a per-call LocalDynamicObjectCache, and lets an anonymous
 * AbstractBookJournalBuilder turn that list into journal objects. book then reverses any existing
 * journals for the same source bill entries and books the new ones, all inside one new
 * transaction. The cancel and validate methods find journals in two ways: through BOTP tracking
 * links (findTargetBills), or through sourcebilltype and sourcebillid filters. They check each
 * journal with JournalAntiBookImpl.validate, collect per-journal KDBizException messages as
 * (source bill id, message) pairs, and process only the journals that passed. The only shared
 * state is the static rpTypeMap, which is filled once and then only read.
 */
package kd.fi.cas.business.journal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.cas.helper.LocalDynamicObjectCache;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 流水账接口
 *
 */
public class TmcBookService {

    private static final Log LOGGER = LogFactory.getLog(TmcBookService.class);
    /**
     * Maps a JournalInfo rpBaseType to the entity its rpTypeId is loaded from. book and
     * validateBook reset any rpBaseType that is not a key here to null.
     */
    private static final Map<String, String> rpTypeMap = new HashMap<>(16);

    static {
        rpTypeMap.put("pay", "cas_paymentbilltype");
        rpTypeMap.put("receive", "cas_receivingbilltype");
    }

    /**
     * 根据指定的业务数据生成流水.
     *
     * @param serializedJournalInfos 需要记账的业务数据
     * @return 记录记账错误的单据Id和错误信息，如{<1001, "xxx错误">, <1002, "yyy错误">, ...}.
     */
    public List<Pair<Long, String>> book(String serializedJournalInfos) {
        // Passes a null resultInfo, so addJournalDate and addJournalDateError return at once and
        // only the error list comes back.
        return book(serializedJournalInfos, null);
    }

    /**
     * 根据指定的业务数据生成流水,记录每条记账的处理结果信息
     * 格式统一<pk,<分录pk或"noEntryData"或"error",记账日期或错误信息>>
     * @param serializedJournalInfos 需要记账的业务数据
     */
    public Map<String,Map<String,Object>> bookJournal(String serializedJournalInfos) {
        // The error list from book is dropped; failures show up in resultInfo instead. Example:
        // bill 1001 with entry 55 booked on date D gives {"1001": {"55": D}}, and a failing bill
        // 1002 gives {"1002": {"error": message}}. If book throws, the exception propagates and no
        // map is returned.
        Map<String,Map<String,Object>> resultInfo=new HashMap<>(16);
        book(serializedJournalInfos, resultInfo);
        return resultInfo;
    }

    /**
     * 根据指定的业务数据生成流水.
     *
     * @param serializedJournalInfos 需要记账的业务数据
     * @param resultInfo 用于记录每条记账的处理信息的容器
     * @return 记录记账错误的单据Id和错误信息，如{<1001, "xxx错误">, <1002, "yyy错误">, ...}.
     */
    public List<Pair<Long, String>> book(String serializedJournalInfos,Map<String,Map<String,Object>> resultInfo) {
        // Every JournalInfo must have a non-null entry list, because the loop at the end of this
        // block iterates getEntry() without a check.
        List<JournalInfo> journalInfos = SerializationUtils.fromJsonStringToList(serializedJournalInfos, JournalInfo.class);
        // 按主键从缓存加载关联的基础资料
        LocalDynamicObjectCache dataCache = new LocalDynamicObjectCache();
        for(JournalInfo journalInfo : journalInfos) {
            // All base-data references are resolved by id through the single dataCache built for
            // this call, and the loaded objects are set back onto the same JournalInfo.
            journalInfo.setOrg(dataCache.getCachedData(journalInfo.getOrgId(), "bos_org"));
            journalInfo.setAccountBank(dataCache.getCachedData(journalInfo.getAccountBankId(), "bd_accountbanks"));
            journalInfo.setCurrency(dataCache.getCachedData(journalInfo.getCurrencyId(), "bd_currency"));
            journalInfo.setAccountCash(dataCache.getCachedData(journalInfo.getAccountCashId(), "cas_accountcash"));
            journalInfo.setCashier(dataCache.getCachedData(journalInfo.getCashierId(), "bos_user"));
            journalInfo.setSettlementType(dataCache.getCachedData(journalInfo.getSettlementTypeId(), "bd_settlementtype"));

            final String rpBaseType = journalInfo.getRpBaseType();
            // rpType is only resolved when rpBaseType is "pay" or "receive" and rpTypeId is
            // non-empty. Any other value, for example "transfer", is cleared to null. rpType then
            // keeps whatever was deserialized.
            if (EmptyUtil.isNoEmpty(rpBaseType) && EmptyUtil.isNoEmpty(rpTypeMap.get(rpBaseType))) {
                final String entity = rpTypeMap.get(rpBaseType);
                if (EmptyUtil.isNoEmpty(journalInfo.getRpTypeId())) {
                    journalInfo.setRpType(dataCache.getCachedData(journalInfo.getRpTypeId(), entity));
                }
            } else {
                journalInfo.setRpBaseType(null);
            }

            for(JournalEntryInfo entry : journalInfo.getEntry()) {
                entry.setFundFlowItem(dataCache.getCachedData(entry.getFundFlowItemId(), "cas_fundflowitem"));
            }
        }

        // Both getJournalInfoList overloads ignore their argument and return the prepared
        // journalInfos, and getJournalInfoLists returns an empty map. This is how the builder is
        // made to work from already-parsed data instead of from a bill.
        AbstractBookJournalBuilder journalBuilder = new AbstractBookJournalBuilder() {
            @Override
            public List<JournalInfo> getJournalInfoList(DynamicObject billObject) {
                return journalInfos;
            }

            @Override
            public List<JournalInfo> getJournalInfoList(DynamicObjectCollection billColl) {
                return journalInfos;
            }

            @Override
            public Map<Long, List<JournalInfo>> getJournalInfoLists(DynamicObjectCollection billColl, Map<Long, Exception> errorResult) {
                return new HashMap<>();
            }
        };

        List<Pair<Long, String>> result = new LinkedList<>();
        // The cast picks the single-object overload, so the null argument is never read by the
        // anonymous builder. An empty or null result returns an empty list before any transaction
        // is opened.
        final List<DynamicObject> journalList = journalBuilder.getJournalList((DynamicObject) null);
        if(null == journalList || journalList.isEmpty()) {
            return result;
        }

        // The bill type is read from the first journal only, and the reversal filter in
        // cancelEntryBook uses only this type. All journals in one call are expected to share one
        // sourcebilltype.
        String sourceBillType = journalList.get(0).getString("sourcebilltype");
        // Distinct source bill and entry ids. Example: journals from bill 7 entries 1 and 2, plus
        // bill 8 entry 3, give [7, 8] and [1, 2, 3].
        List<Long> sourceIdList = journalList.stream().map(j -> j.getLong("sourcebillid")).distinct().collect(Collectors.toList());
        List<Long> sourceEntryIdList = journalList.stream().map(j -> j.getLong("sourcebillentryid")).distinct().collect(Collectors.toList());

        // 先对已生成的流水进行反记账，再重新记账
        try (TXHandle tx = TX.requiresNew()) {
            // requiresNew opens an independent transaction. cancelEntryBook joins it through
            // TX.required, so the reversal and the new booking commit or roll back together.
            // KDBizException from validate is caught per journal and does not trigger rollback.
            try {
                // Previously booked journals for these bills and entries are reversed first, so
                // that rebooking does not duplicate them. The returned list of reversal validation
                // failures is not merged into result.
                this.cancelEntryBook(sourceBillType, sourceIdList, sourceEntryIdList);

                // 执行记账操作
                JournalBookImpl journalBookImpl = new JournalBookImpl();
                // 先验证是否能执行记账，存在不能执行的则只记录错误信息
                List<DynamicObject> validJournals = new LinkedList<>();
                for (DynamicObject journal : journalList) {
                    try {
                        // Throws KDBizException for a journal that cannot be booked. The loop then
                        // records the message and moves on to the next journal.
                        journalBookImpl.validate(journal);
                        validJournals.add(journal);
                        //记录处理日期
                        this.addJournalDate(resultInfo,journal);
                    } catch (KDBizException bizExc) {
                        // One pair is added per failing journal, so a bill id can appear more than
                        // once when several of its journals fail.
                        result.add(new MutablePair(journal.getLong("sourcebillid"), bizExc.getMessage()));
                        //记录异常信息
                        this.addJournalDateError(resultInfo,journal,bizExc);
                        LOGGER.info("book error:{}, error message:{}", bizExc, bizExc.getMessage());
                    }
                }

                // Only journals that passed validation are booked. When all of them failed, an
                // empty array is passed.
                journalBookImpl.process(validJournals.toArray(new DynamicObject[0]));
            } catch (Exception ex) {
                // Any other exception, including one from process or cancelEntryBook, rolls back
                // both the reversal and the booking before it is rethrown.
                tx.markRollback();
                throw ex;
            }
        }
        return result;
    }

    //记录处理异常到resultInfo中
    private void addJournalDateError(Map<String,Map<String, Object>> resultInfo, DynamicObject journal, KDBizException bizExc) {
        // A null map is the plain book(String) call, where per-journal results are not recorded.
        if(resultInfo==null){
            return;
        }
        //主键
        String sourceId=String.valueOf(journal.getLong("sourcebillid"));
        //错误信息的键
        String sourceEntry="error";
        // Shares the per-bill map with addJournalDate, using the single key "error". A later
        // failure for the same bill overwrites the earlier message, and a bill can hold both date
        // entries and an error.
        Map<String, Object> entryInfo = resultInfo.get(sourceId);
        if(entryInfo==null){
            entryInfo=new HashMap<>(16);
            resultInfo.put(sourceId, entryInfo);
        }
        entryInfo.put(sourceEntry,bizExc.getMessage());
    }

    //记录处理日期到resultInfo中
    private void addJournalDate(Map<String,Map<String, Object>> resultInfo, DynamicObject journal) {
        if(resultInfo==null){
            return;
        }
        //主键
        String sourceId=String.valueOf(journal.getLong("sourcebillid"));
        //分录id 或者默认值
        Long sourceEntryId=journal.getLong("sourcebillentryid");
        String sourceEntry= "";
        // An entry id of 0 or null is recorded under "noEntryData"; otherwise the id becomes the
        // key, for example 55 gives "55". Journals for the same bill and entry id share one key,
        // so the last date wins.
        if(sourceEntryId!=null&&!sourceEntryId.equals(0L)){
            sourceEntry=String.valueOf(sourceEntryId);
        }else{
            sourceEntry="noEntryData";
        }
        Map<String, Object> entryInfo = resultInfo.get(sourceId);
        if(entryInfo==null){
            entryInfo=new HashMap<>(16);
            resultInfo.put(sourceId, entryInfo);
        }
        Date bookDate=journal.getDate("bookdate");
        // The value is the journal's bookdate as produced by the builder, recorded after
        // validation passed but before process runs.
        entryInfo.put(sourceEntry,bookDate);
    }

    /**
     * 将原始单据对应的流水取消记账
     *
     * @param sourceEntity 原始单据实体编码
     * @param sourcePks 原始单据主键
     * @return 执行失败的单据id和错误信息
     */
    public List<Pair<Long, String>> cancelBook(String sourceEntity, Collection<Long> sourcePks) {
        // 获取取消记账实现
        JournalAntiBookImpl journalAntiBookImpl = new JournalAntiBookImpl();

        // Finds downstream bills linked to the source bills through BOTP tracking, grouped by
        // target entity key. Only the bank and cash journal groups are read below.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(sourceEntity, sourcePks.toArray(new Long[0]));
        final String journalSelectors = String.join(",", journalAntiBookImpl.getSelector());
        final String[] journalEntityKeys = new String[] {"cas_bankjournal", "cas_cashjournal"};

        // 逐条验证，验证失败的不影响其它条目
        List<DynamicObject> validatedJournals = new LinkedList<>();
        // Runs the reversal in its own new transaction. Validation failures are returned, while
        // any other exception rolls everything back.
        try(TXHandle tx = TX.requiresNew()) {
            try {
                List<Pair<Long, String>> result = new LinkedList<>();
                for(String journalEntity : journalEntityKeys) {
                    HashSet<Long> journalPks = targetBills.get(journalEntity);
                    if(journalPks == null) {
                        continue;
                    }

                    DynamicObject[] journals = BusinessDataServiceHelper.load(journalEntity, journalSelectors, new QFilter[] {new QFilter("id", "in", journalPks)});
                    for(DynamicObject journal : journals) {
                        final long sourcebillid = journal.getLong("sourcebillid");
                        // Only journals whose own sourcebillid is one of sourcePks are kept;
                        // tracked targets that point at other source bills are skipped.
                        if(!sourcePks.contains(sourcebillid)) {
                            continue;
                        }

                        try {
                            journalAntiBookImpl.validate(journal);
                            validatedJournals.add(journal);
                        } catch(KDBizException bizExc) {
                            // A failing journal is left out of processing but does not stop the
                            // others, so part of a bill's journals may be reversed while others
                            // are not.
                            result.add(new MutablePair(sourcebillid, bizExc.getMessage()));
                        }
                    }
                }

                journalAntiBookImpl.process(validatedJournals.toArray(new DynamicObject[0]));
                return result;
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * 将对应的原始单据分录的流水取消记账
     *
     * @param sourceBillType 原始单据类型
     * @param sourceIdList 原始单据主键
     * @param sourceEntryIdList 原始单据分录主键
     * @return 执行失败的单据id和错误信息
     */
    public List<Pair<Long, String>> cancelEntryBook(String sourceBillType, List<Long> sourceIdList, List<Long> sourceEntryIdList) {
        LOGGER.info("TmcBookService cancelEntryBook :sourceBillType{},sourceIdList:{},sourceEntryIdList:{}", sourceBillType, sourceIdList, sourceEntryIdList);
        List<Pair<Long, String>> result = new LinkedList<>();
        // A null or empty bill list returns an empty result, after logging and before any query or
        // transaction.
        if(null == sourceIdList || sourceIdList.isEmpty()){
            return result;
        }

        // 获取取消记账实现
        JournalAntiBookImpl journalAntiBookImpl = new JournalAntiBookImpl();
        final String journalSelectors = String.join(",", journalAntiBookImpl.getSelector());
        final String[] journalEntityKeys = new String[] {"cas_bankjournal", "cas_cashjournal"};

        // 逐条验证，验证失败的不影响其它条目
        List<DynamicObject> validatedJournals = new LinkedList<>();
        // Filters in the database by bill type and bill ids only; the entry ids are applied in
        // memory below.
        QFilter filter = new QFilter("sourcebilltype", "=", sourceBillType);
        filter.and("sourcebillid", "in", sourceIdList);
        // TX.required joins an active transaction such as the one opened in book, or starts one
        // when called on its own.
        try(TXHandle tx = TX.required()) {
            try {
                for(String journalEntity : journalEntityKeys) {
                    DynamicObject[] journals = BusinessDataServiceHelper.load(journalEntity, journalSelectors, filter.toArray());
                    for(DynamicObject journal : journals) {
                        Long sourceBillEntryId = journal.getLong("sourcebillentryid");
                        Long sourceBillId = journal.getLong("sourcebillid");
                        // Journals with no entry id (as EmptyUtil judges it) are always reversed;
                        // otherwise only those whose entry id is listed are. sourceEntryIdList
                        // must be non-null whenever a loaded journal has an entry id.
                        if(EmptyUtil.isEmpty(sourceBillEntryId) || sourceEntryIdList.contains(sourceBillEntryId)) {
                            try {
                                journalAntiBookImpl.validate(journal);
                                validatedJournals.add(journal);
                            }catch (KDBizException bizExc){
                                LOGGER.error("journalAntiBookImpl validate error", bizExc);
                                result.add(new MutablePair(sourceBillId, bizExc.getMessage()));
                            }
                        }
                    }
                }

                journalAntiBookImpl.process(validatedJournals.toArray(new DynamicObject[0]));
                return result;
            } catch (Exception ex) {
                LOGGER.error("TmcBookService cancelEntryBook error", ex);
                // Rolls back the reversal and, when joined, the caller's transaction, then
                // rethrows.
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * 验证所有的原始单据是否可以反记账操作
     *
     * @param sourceEntity 原始单据实体编码
     * @param sourcePks 原始单据主键
     * @return 验证失败的单据id和错误信息
     */
    public List<Pair<Long, String>> validateBeforeCancelBook(String sourceEntity, Collection<Long> sourcePks) {
        // 获取取消记账实现
        JournalAntiBookImpl journalAntiBookImpl = new JournalAntiBookImpl();

        // Same journal lookup and sourcebillid check as cancelBook, but with no transaction and no
        // processing. Every failure is reported.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(sourceEntity, sourcePks.toArray(new Long[0]));
        final String journalSelectors = String.join(",", journalAntiBookImpl.getSelector());
        final String[] journalEntityKeys = new String[] {"cas_bankjournal", "cas_cashjournal"};

        List<Pair<Long, String>> result = new LinkedList<>();
        for(String journalEntity : journalEntityKeys) {
            HashSet<Long> journalPks = targetBills.get(journalEntity);
            if(journalPks == null) {
                continue;
            }

            DynamicObject[] journals = BusinessDataServiceHelper.load(journalEntity, journalSelectors,
                    new QFilter[] {new QFilter("id", "in", journalPks)});
            for(DynamicObject journal : journals) {
                if(!sourcePks.contains(journal.getLong("sourcebillid"))) {
                    continue;
                }
                try {
                    journalAntiBookImpl.validate(journal);
                } catch(KDBizException bizExc) {
                    result.add(new MutablePair(journal.getLong("sourcebillid"), bizExc.getMessage()));
                }
            }
        }
        return result;
    }

    /**
     * 验证所有的原始单据是否可以反记账操作
     *
     * @param map 原始单据实体编码，对应的主键
     * @return 验证失败的单据id和错误信息
     */
    public List<Pair<Long, String>> validateBeforeCancel(HashMap<String, Collection<Long>> map) {
        // 获取取消记账实现
        JournalAntiBookImpl journalAntiBookImpl = new JournalAntiBookImpl();

        List<Pair<Long, String>> result = new LinkedList<>();
        //map为空，直接返回
        if(map.isEmpty()) {
            // A null map would throw on isEmpty; an empty one returns an empty list.
            return result;
        }
        for (Map.Entry<String, Collection<Long>> entry : map.entrySet()) {
            // Each entry pairs a source entity with its bill ids, and each is looked up through
            // BOTP tracking separately.
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(entry.getKey(), entry.getValue().toArray(new Long[0]));
            final String journalSelectors = String.join(",", journalAntiBookImpl.getSelector());
            final String[] journalEntityKeys = new String[] {"cas_bankjournal", "cas_cashjournal"};

            for (String journalEntity : journalEntityKeys) {
                HashSet<Long> journalPks = targetBills.get(journalEntity);
                if(journalPks == null) {
                    continue;
                }
                DynamicObject[] journals = BusinessDataServiceHelper.load(journalEntity, journalSelectors,
                        new QFilter[] {new QFilter("id", "in", journalPks)});
                // Unlike validateBeforeCancelBook, every tracked journal is validated, without
                // checking its sourcebillid against the given ids.
                for(DynamicObject journal : journals) {
                    try {
                        journalAntiBookImpl.validate(journal);
                    } catch(KDBizException bizExc) {
                        result.add(new MutablePair(journal.getLong("sourcebillid"), bizExc.getMessage()));
                        // Stops at the first failure across all entities, so the result holds at
                        // most one pair.
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 原始单据删除验证所有的原始单据是否可以删除分录操作
     *
     * @param sourceBillType 原始单据类型
     * @param sourceIdList 原始单据主键
     * @param sourceEntryIdList 原始单据分录主键
     * @return 验证失败的单据id和错误信息
     */
    public List<Pair<Long, String>> validateDeleteEntryJournal(String sourceBillType, List<Long> sourceIdList, List<Long> sourceEntryIdList) {
        // A null or empty entry list skips validation and returns an empty list, so nothing blocks
        // the deletion.
        if(null == sourceEntryIdList || sourceEntryIdList.isEmpty()){
            return new LinkedList<>();
        }

        return this.validateCancelBook(sourceBillType, sourceIdList, sourceEntryIdList);
    }

    /**
     * 原始单据删除验证所有的原始单据是否可以删除操作
     *
     * @param sourceBillType 原始单据类型
     * @param sourceIdList 原始单据主键
     * @return 验证失败的单据id和错误信息
     */
    public List<Pair<Long, String>> validateDeleteJournal(String sourceBillType, List<Long> sourceIdList) {
        if(null == sourceIdList || sourceIdList.isEmpty()){
            return new LinkedList<>();
        }

        // A null entry list makes validateCancelBook filter by bill type and bill ids only, so
        // every journal of those bills is checked.
        return this.validateCancelBook(sourceBillType, sourceIdList, null);
    }

    private List<Pair<Long, String>> validateCancelBook(String sourceBillType, List<Long> sourceIdList, List<Long> sourceEntryIdList) {
        LOGGER.info("TmcBookService validateCancelBook :sourceBillType{}, sourceIdList:{}, sourceEntryIdList:{}", sourceBillType, sourceIdList, sourceEntryIdList);
        JournalAntiBookImpl journalAntiBookImpl = new JournalAntiBookImpl();

        // The bill type condition is always applied, while bill and entry id conditions are only
        // added when their lists are non-empty. With both lists empty, every journal of that bill
        // type would be loaded.
        QFilter filter = new QFilter("sourcebilltype", "=", sourceBillType);
        if(null != sourceIdList && !sourceIdList.isEmpty()){
            filter.and("sourcebillid", "in", sourceIdList);
        }
        if(null != sourceEntryIdList && !sourceEntryIdList.isEmpty()){
            filter.and("sourcebillentryid", "in", sourceEntryIdList);
        }
        final String journalSelectors = String.join(",", journalAntiBookImpl.getSelector());
        // Bank journals are loaded and validated before cash journals, so their failures come
        // first in the result.
        DynamicObject[] bankJournals = BusinessDataServiceHelper.load("cas_bankjournal", journalSelectors, filter.toArray());
        DynamicObject[] cashJournals = BusinessDataServiceHelper.load("cas_cashjournal", journalSelectors, filter.toArray());

        List<DynamicObject> journalList = new ArrayList<>(10);
        journalList.addAll(Arrays.asList(bankJournals));
        journalList.addAll(Arrays.asList(cashJournals));

        List<Pair<Long, String>> result = new LinkedList<>();
        for (DynamicObject journal : journalList) {
            try {
                // Only checks whether reversal is allowed; nothing is processed, so no transaction
                // is opened.
                journalAntiBookImpl.validate(journal);
            } catch(KDBizException bizExc) {
                result.add(new MutablePair(journal.getLong("sourcebillid"), bizExc.getMessage()));
            }
        }
        return result;
    }

    /**
     * 第三方记账前校验
     *
     * @param serializedJournalInfos 需要记账的业务数据
     * @return 记录记账错误的单据Id和错误信息，如{<1001, "xxx错误">, <1002, "yyy错误">, ...}.
     */
    public List<Pair<Long, String>> validateBook(String serializedJournalInfos) {
        // Prepares the journal data exactly as book does, so both methods validate the same built
        // journals.
        List<JournalInfo> journalInfos = SerializationUtils.fromJsonStringToList(serializedJournalInfos, JournalInfo.class);
        // 按主键从缓存加载关联的基础资料
        LocalDynamicObjectCache dataCache = new LocalDynamicObjectCache();
        for (JournalInfo journalInfo : journalInfos) {
            journalInfo.setOrg(dataCache.getCachedData(journalInfo.getOrgId(), "bos_org"));
            journalInfo.setAccountBank(dataCache.getCachedData(journalInfo.getAccountBankId(), "bd_accountbanks"));
            journalInfo.setCurrency(dataCache.getCachedData(journalInfo.getCurrencyId(), "bd_currency"));
            journalInfo.setAccountCash(dataCache.getCachedData(journalInfo.getAccountCashId(), "cas_accountcash"));
            journalInfo.setCashier(dataCache.getCachedData(journalInfo.getCashierId(), "bos_user"));
            journalInfo.setSettlementType(dataCache.getCachedData(journalInfo.getSettlementTypeId(), "bd_settlementtype"));

            final String rpBaseType = journalInfo.getRpBaseType();
            if (EmptyUtil.isNoEmpty(rpBaseType) && EmptyUtil.isNoEmpty(rpTypeMap.get(rpBaseType))) {
                final String entity = rpTypeMap.get(rpBaseType);
                if (EmptyUtil.isNoEmpty(journalInfo.getRpTypeId())) {
                    journalInfo.setRpType(dataCache.getCachedData(journalInfo.getRpTypeId(), entity));
                }
            } else {
                journalInfo.setRpBaseType(null);
            }

            for (JournalEntryInfo entry : journalInfo.getEntry()) {
                entry.setFundFlowItem(dataCache.getCachedData(entry.getFundFlowItemId(), "cas_fundflowitem"));
            }
        }

        AbstractBookJournalBuilder journalBuilder = new AbstractBookJournalBuilder() {
            @Override
            public List<JournalInfo> getJournalInfoList(DynamicObject billObject) {
                return journalInfos;
            }

            @Override
            public List<JournalInfo> getJournalInfoList(DynamicObjectCollection billColl) {
                return journalInfos;
            }

            @Override
            public Map<Long, List<JournalInfo>> getJournalInfoLists(DynamicObjectCollection billColl, Map<Long, Exception> errorResult) {
                return new HashMap<>();
            }
        };

        List<Pair<Long, String>> result = new LinkedList<>();
        final List<DynamicObject> journalList = journalBuilder.getJournalList((DynamicObject) null);
        if (null == journalList || journalList.isEmpty()) {
            return result;
        }

        // 校验是否能执行记账
        JournalBookImpl journalBookImpl = new JournalBookImpl();
        // Unlike book, existing journals for these entries are not reversed first, and no
        // transaction or processing takes place; only the validation failures are collected.
        for (DynamicObject journal : journalList) {
            try {
                journalBookImpl.validate(journal);
            } catch (KDBizException bizExc) {
                result.add(new MutablePair(journal.getLong("sourcebillid"), bizExc.getMessage()));
                LOGGER.info("book error:{}, error message:{}", bizExc, bizExc.getMessage());
            }
        }
        return result;
    }
}
