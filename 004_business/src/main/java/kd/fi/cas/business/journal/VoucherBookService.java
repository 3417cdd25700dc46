/*
 * Books general-ledger vouchers into cash and bank journals and reverses that booking. Both
 * directions are validated through JournalServiceAdapter, and per-voucher failures are stored as
 * cas_voucherbook rows. Booking and its validation read voucher rows ordered by id, one row per
 * entry, and rebuild lightweight voucher objects in memory with auxiliary groups loaded
 * separately. Those vouchers go to a callback in batches, and after booking, callback services
 * chosen by source name update booking dates on the source bills. Reversal loads a few voucher
 * fields, skips vouchers whose ischeck is c and cancels the rest; getSourceNumbers and
 * queryVouchers turn journals back into voucher numbers.
 */
package kd.fi.cas.business.journal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.extplugin.PluginProxy;
import kd.bos.isv.ISVService;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.journal.callback.CallBackServiceFactory;
import kd.fi.cas.business.journal.callback.ICallBackService;
import kd.fi.cas.business.journal.callback.VoucherSourceBillInfo;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.fi.cas.extpoint.journal.IJournalVoucherBookInterface;

/**
 * 凭证登账相关的服务
 */
public class VoucherBookService {

    /**
     * 凭证登账时查询的凭证及分录字段
     */
    private static final String SELECTFIELDSMORE = "id,billno,sourcebilltype.number,org.id,entries.id,entries.account,entries.account.isbank,entries.account.iscash,entries.account.iscashequivalent,entries.account.isjournal,booktype.name,booktype" +
            ".accounttype,sourcetype,sourcebill,period.enddate,vouchertype.name,bizdate,bookeddate,createtime,entries.debitori,entries.creditlocal,entries.debitlocal,entries.creditori,entries.currency,entries.localrate," +
            "entries.edescription,ischeck";
    /**
     * Field list for a separate full load of the vouchers, used only to get each entry's auxiliary
     * group object, which the row query in process does not select.
     */
    private static final String SELECTFIELDS = "id,entries.id,entries.assgrp,entries.assgrp.value";
    private static final Log logger = LogFactory.getLog(VoucherBookService.class);
    /**
     * Passed to the builder in book and to the adapter in delete; validate does not read it. Being
     * protected, subclasses can also set it directly instead of through setConsistency.
     */
    protected boolean isConsistency = false;

    /**
     * 登账或反登账前的业务校验
     */
    public Map<Long, String> validate(Long[] voucherPks, String action, String opkey) {
        // Maps voucher id to an error message; vouchers missing from it passed. Any action other
        // than book or delete leaves it empty.
        Map<Long, String> result = new HashMap<>();

        if ("book".equals(action)) {
            // Validation reuses the batched row reading of process, so each batch is checked on
            // its own and errors gather in the shared result map.
            process(voucherPks, (vouchers) -> {
                Map<Long, Exception> errorResult = new HashMap();
                // Messages are prefixed with the bill number, e.g. an exception "period closed" on
                // voucher 0005 becomes "0005:period closed". Duplicate ids keep the first bill
                // number.
                Map<Long, String> mapOfIdAndBillno = vouchers.stream().collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getString("billno"), (e1, e2) -> e1));

                JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();
                VoucherBookJournalBuilder builder = new VoucherBookJournalBuilder();
                // The builder is put in validation mode here; book() instead sets the consistency
                // flag and then writes the journals.
                builder.setIsValidata(Boolean.TRUE);
                journalServiceAdapter.validateBooks(builder, vouchers, errorResult);

                if(errorResult.size() > 0){
                    for (Map.Entry<Long, Exception> voucherError : errorResult.entrySet()) {
                        String billno = mapOfIdAndBillno.get(voucherError.getKey());
                        result.put(voucherError.getKey(),billno+":"+voucherError.getValue().getMessage());
                    }
                }

            });

        } else if ("delete".equals(action)) {

            // String ids are needed for the lock check, and the Long set is what locked vouchers
            // are removed from before loading.
            List<String> ids = new ArrayList<>(voucherPks.length);
            Set<Long> voucherPksSet = new HashSet<>(voucherPks.length);

            for (Long id : voucherPks) {
                ids.add(String.valueOf(id));
                voucherPksSet.add(id);
            }
            //过滤被加锁的数据
            List<String> lockedIds = TxCheckUtil.getLocked(ids);
            // Each locked voucher gets a message and is dropped from the set, so it is neither
            // loaded nor validated again below.
            if (lockedIds.size() > 0) {
                for (String id : lockedIds) {
                    Long removeId = Long.valueOf(id);
                    voucherPksSet.remove(removeId);
                    String error = ResManager.loadKDString("“%1$s”还在分布式事务中，不能反复核。",
                            "VoucherBookService_01", "fi-ai-common",new Object[0]);
                    result.put(removeId,error);
                    //对象被锁定，不能反复核。
                    logger.info("validateBook error:【{}】,{}", removeId, error);
                }
            }

            Map<Long, Exception> errorResult = new HashMap<>();
            QFilter qFilter = new QFilter("id", "in", voucherPksSet);
            // Only id, org, bill number and period end are loaded, which is all the cancel
            // validation receives on this path.
            DynamicObject[] voucherDeletes = BusinessDataServiceHelper.load("gl_voucher", "id,org.id,billno,period.enddate", new QFilter[]{qFilter});

            JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();

            Map<Long, DynamicObject> vouvcherMap = Arrays.stream(voucherDeletes).collect(Collectors.toMap(e ->{ return e.getLong("id");},e-> {return e;}));
            // The stricter cancel checks apply only when the operation key is delete or disable.
            boolean needCheck = "delete".equals(opkey) || "disable".equals(opkey);
            // The empty map marks no voucher as missing here, unlike delete(), which passes the
            // ids it replaced with placeholders.
            journalServiceAdapter.validateCancelBooks(vouvcherMap, errorResult,new HashMap<>(),needCheck);

            if(errorResult.size() > 0){
                for (Map.Entry<Long, Exception> voucherError : errorResult.entrySet()) {
                    result.put(voucherError.getKey(),voucherError.getValue().getMessage());
                    logger.info("validateCancelBooks error:{},{}", voucherError.getKey(), voucherError.getValue().getMessage());
                }
            }

        }
        return result;
    }


    /**
     * 获取分录已勾兑的凭证分录
     */
    public Map<Long, Set<Long>> getCheckedVoucherEntryIds(Map<Long, Collection<Long>> voucherData) {

        // Only vouchers with at least one checked bank journal appear in the result; the others
        // are absent rather than mapped to an empty set.
        Set<Long> voucherIds = voucherData.keySet();
        Set<Long> voucherEntryIds = new HashSet<>(16);
        voucherData.values().forEach(voucherEntryIds::addAll);

        // 查询已勾兑的银行日记账
        QFilter qFilter = new QFilter("ischeck", "=", "1");
        // Both filters take whole sets, so a journal matches when its voucher id and its entry id
        // each appear somewhere in the input, not necessarily as a pair.
        qFilter.and("sourcebillid", "in", voucherIds);
        qFilter.and("sourcebillentryid", "in", voucherEntryIds);
        DynamicObjectCollection bankJournals = QueryServiceHelper.query("cas_bankjournal"
                , "sourcebillid,sourcebillentryid", qFilter.toArray());
        // Groups the matched journals by voucher id, e.g. journals (10, 101) and (10, 102) give
        // {10=[101, 102]}.
        return bankJournals.stream().collect(Collectors.groupingBy(s -> s.getLong("sourcebillid")
                , Collectors.mapping(s -> s.getLong("sourcebillentryid"), Collectors.toSet())));
    }


    /**
     * 批量登账，将分录中涉及到银行会计科目的数据登记到银行日记账及银行资金流水中，
     * 将分录中涉及到现金会计科目的数据登记到现金日记账中
     *
     * @param voucherPks 凭证主键
     */
    public Set<DynamicObject> book(Long[] voucherPks) {

        // Shared by every batch of process, so each batch's save and the returned set also include
        // errors from earlier batches.
        Set<DynamicObject> errorBooks = new HashSet<>();

        process(voucherPks, (vouchers) -> {

            JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();
            VoucherBookJournalBuilder builder = new VoucherBookJournalBuilder();
            // The consistency flag from setConsistency reaches the builder before any journal is
            // built.
            builder.setConsistency(isConsistency);

            // 只处理ischeck为c的凭证
            List<DynamicObject> voucherPksNew = vouchers.stream().filter(e->e.getString("ischeck").equalsIgnoreCase("c")).collect(Collectors.toList());
            // Passed to validateBooks and book, then read for failures keyed by voucher id;
            // vouchers whose ischeck is not c never get that far.
            Map<Long, Exception> errorResult = new HashMap();

            // Returns the journal rows to write per voucher id; the builder is read afterwards for
            // the source-bill info that drives the callbacks below.
            Map<Long, List<DynamicObject>> journalList = journalServiceAdapter.validateBooks(builder, voucherPksNew,errorResult);
            journalServiceAdapter.book(errorResult,journalList);
            //登账成功后之前通过事件拿到的日期要回传给源头
            List<DynamicObject> journals = new ArrayList<>(10);
            // Flattens every voucher's journals into one list, which each callback receives in
            // full.
            for (Map.Entry<Long, List<DynamicObject>> journal : journalList.entrySet()) {
                journals.addAll(journal.getValue());
            }

            //回写源单的入账日期
            List<VoucherSourceBillInfo> voucherSourceBillInfoList = builder.getVoucherSourceBillInfoList();
            if(voucherSourceBillInfoList != null &&!voucherSourceBillInfoList.isEmpty()){
                // Source-bill infos are grouped by source name, and one callback service per name
                // updates the booking dates for its group.
                Map<String, List<VoucherSourceBillInfo>> voucherSourceBills = voucherSourceBillInfoList.stream().collect(Collectors.groupingBy(VoucherSourceBillInfo::getSourceName));
                for (Map.Entry<String, List<VoucherSourceBillInfo>> voucherSourceBill : voucherSourceBills.entrySet()) {
                    ICallBackService callBackService = CallBackServiceFactory.getInstance().callBackBean(voucherSourceBill.getKey());
                    // Names with no registered callback service are skipped without error.
                    if (null == callBackService) {
                        continue;
                    }
                    //因为是在循环中，为了防止日记账源头数据拆分,需要把日记账数据传递过去
                    callBackService.updateBookDate(journals, voucherSourceBill.getValue());
                }
            }
            //如果有错误的话，构造错误记录
            if(errorResult.size() > 0){
                for (Map.Entry<Long, Exception> voucherError : errorResult.entrySet()) {
                    // Each failure becomes a cas_voucherbook record with business type BOOK.
                    errorBooks.add(JournalServiceAdapter.getVoucherBook(voucherError.getKey(),"KD","BOOK",voucherError.getValue()));
                }
            }
            // Saving inside the batch callback replaces earlier BOOK records for the same source
            // ids with the set collected so far.
            voucherBookSave(errorBooks,true);
        });

        return errorBooks;
    }

    /**
     * Reads voucher rows, one per entry and ordered by id, folds consecutive rows with the same id
     * into one voucher object, and calls service with the collected vouchers. A flush happens when
     * the row counter reaches the number of entries loaded into resultMap, or when the voucher
     * being built reaches MAX_BOOT_COUNT entries. Because currentIndex resets on every change of
     * voucher, a mid-stream flush splits one long voucher. Example with limit 5000: a voucher of
     * 12000 entries goes out as parts of 5000 and 5000, with the remaining 2000 kept for a later
     * batch.
     */
    private void process(Long[] voucherPks, VoucherProcessService service) {
        QFilter qFilterIds = new QFilter("id", "in", voucherPks);
        Map<String, DynamicObject> resultMap = getVoucherEntryIdMap(qFilterIds);
        // voucherSize counts voucher-entry keys, not vouchers; the final flush fires only when the
        // row counter reaches it.
        int voucherSize = resultMap.size();
        logger.info("resultMap size:{}",voucherSize);
        DynamicObjectCollection voucherColl = new DynamicObjectCollection();
        // 0 means no voucher is open, both at the start and after each flush.
        Long currentId = 0L;
        int currentIndex = 1;
        int index = 0;
        DynamicObject glVoucherDy = null;
        // Entry threshold per voucher part, raised to 20000 when more than 1000000 entries are
        // loaded.
        int MAX_BOOT_COUNT = 5000;

        if (resultMap.size() > 1000000) {
            MAX_BOOT_COUNT = 20000;
        }
        //现金账户id扩展字段
        String cashAccountExt = voucherBookCashAccountExt(true);
        // With an extension field, the select list gains entries.<field> so each row carries the
        // cash account id.
        String selectFields = EmptyUtil.isEmpty(cashAccountExt)? SELECTFIELDSMORE : SELECTFIELDSMORE +","+ cashAccountExt;
        // Sorting by id keeps each voucher's entry rows adjacent, which the grouping below depends
        // on.
        try (DataSet vouchers = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_voucher", selectFields, new QFilter[]{qFilterIds}, "id")) {
            for (Row voucher : vouchers) {
                index++;
                if (!currentId.equals(voucher.getLong("id"))) {
                    //第一次时结果集合为0，就不用去设置了
                    if (currentId != 0L) {
                        // The previous voucher joins the batch only when one was open; after a
                        // flush currentId is 0, so nothing is added twice.
                        voucherColl.add(glVoucherDy);
                        currentIndex = 1;
                    }
                    currentId = voucher.getLong("id");
                    // Header values come from the first row of a voucher; later rows only add
                    // entries.
                    glVoucherDy = buildVoucher(voucher);
                    buildVoucherEntry(voucher, glVoucherDy, resultMap);
                } else {
                    // 此条分录和上一条是同一张单据,给同一个单据累加上分录
                    currentIndex++;
                    if (glVoucherDy == null) {
                        glVoucherDy = buildVoucher(voucher);
                    }
                    buildVoucherEntry(voucher, glVoucherDy, resultMap);
                }
                if (index == voucherSize || currentIndex >= MAX_BOOT_COUNT) {
                    voucherColl.add(glVoucherDy);
                    currentId = 0L;
                    currentIndex = 1;
                    // The callback gets the batch before it is cleared, so it must not hold on to
                    // the collection itself.
                    service.process(voucherColl);
                    voucherColl.clear();
                    // A fresh header object from this row; the next row replaces it, since
                    // currentId is now 0.
                    glVoucherDy = buildVoucher(voucher);
                }
            }
        }
    }

    /**
     * Builds an unsaved gl_voucher holding only the header values read from the row, wrapping each
     * reference (period, source bill type, org, book type, voucher type) in a new object that
     * carries just the queried properties.
     */
    private DynamicObject buildVoucher(Row voucher) {
        DynamicObject glVoucherDy = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        glVoucherDy.set("id", voucher.getLong("id"));
        glVoucherDy.set("billno", voucher.getString("billno"));
        DynamicObject periodDy = BusinessDataServiceHelper.newDynamicObject("bd_period");
        periodDy.set("enddate", voucher.getDate("period.enddate"));

        glVoucherDy.set("period", periodDy);
        DynamicObject entityObjectDy = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        entityObjectDy.set("number", voucher.getString("sourcebilltype.number"));
        glVoucherDy.set("sourcebilltype", entityObjectDy);

        DynamicObject orgDy = BusinessDataServiceHelper.newDynamicObject("bos_org");
        orgDy.set("id", voucher.getLong("org.id"));
        glVoucherDy.set("org", orgDy);

        DynamicObject accountBookTypeDy = BusinessDataServiceHelper.newDynamicObject("bd_accountbookstype");
        accountBookTypeDy.set("name", voucher.getString("booktype.name"));
        accountBookTypeDy.set("accounttype", voucher.getString("booktype.accounttype"));
        glVoucherDy.set("booktype", accountBookTypeDy);

        glVoucherDy.set("sourcetype", voucher.getString("sourcetype"));
        glVoucherDy.set("sourcebill", voucher.getLong("sourcebill"));
        glVoucherDy.set("bizdate", voucher.getDate("bizdate"));
        glVoucherDy.set("bookeddate", voucher.getDate("bookeddate"));
        glVoucherDy.set("createtime", voucher.getDate("createtime"));
        glVoucherDy.set("ischeck", voucher.getString("ischeck"));

        DynamicObject vouchertypeDy = BusinessDataServiceHelper.newDynamicObject("gl_vouchertype");
        vouchertypeDy.set("name", voucher.getString("vouchertype.name"));
        glVoucherDy.set("vouchertype", vouchertypeDy);

        return glVoucherDy;
    }

    /**
     * Appends one entry built from the row's entries.* columns, with the account, currency and
     * auxiliary group attached as objects. A key missing from resultMap leaves assgrp null.
     */
    private void buildVoucherEntry(Row voucher, DynamicObject glVoucherDy, Map<String, DynamicObject> resultMap) {
        DynamicObjectCollection entries = glVoucherDy.getDynamicObjectCollection("entries");
        DynamicObject entryDy = entries.addNew();

        DynamicObject bdAccountView = BusinessDataServiceHelper.newDynamicObject("bd_accountview");
        bdAccountView.set("id", voucher.getLong("entries.account"));
        bdAccountView.set("isbank", voucher.getBoolean("entries.account.isbank"));
        bdAccountView.set("iscash", voucher.getBoolean("entries.account.iscash"));
        bdAccountView.set("iscashequivalent", voucher.getBoolean("entries.account.iscashequivalent"));
        bdAccountView.set("isjournal", voucher.getBoolean("entries.account.isjournal"));
        entryDy.set("account", bdAccountView);
        entryDy.set("id", voucher.getLong("entries.id"));

        // Same key format as getVoucherEntryIdMap, e.g. voucher 1001 with entry 2002 gives
        // "1001_2002".
        String key = voucher.getLong("id") + "_" + voucher.getLong("entries.id");
        DynamicObject assgrp = resultMap.get(key);
        entryDy.set("assgrp", assgrp);

        entryDy.set("debitori", voucher.getBigDecimal("entries.debitori"));
        entryDy.set("creditori", voucher.getBigDecimal("entries.creditori"));
        entryDy.set("creditlocal", voucher.getBigDecimal("entries.creditlocal"));
        entryDy.set("debitlocal", voucher.getBigDecimal("entries.debitlocal"));

        DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        currency.set("id", voucher.getLong("entries.currency"));
        entryDy.set("currency", currency);

        entryDy.set("localrate", voucher.getBigDecimal("entries.localrate"));
        entryDy.set("edescription", voucher.getString("entries.edescription"));

        // Called with false, so the bare field name is set on the entry while the row column is
        // read as entries.<field>. The extension point is queried again for every row.
        String cashAccountExt = voucherBookCashAccountExt(false);
        if (EmptyUtil.isNoEmpty(cashAccountExt)) {
            entryDy.set(cashAccountExt, voucher.get(("entries." + cashAccountExt)));
        }
    }

    private Map<String, DynamicObject> getVoucherEntryIdMap(QFilter qFilterIds) {

        // Full load limited to id and the entries' auxiliary groups, giving one map entry per
        // voucher entry.
        DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher", SELECTFIELDS, new QFilter[]{qFilterIds});
        Map<String, DynamicObject> resultMap = new HashMap<>();
        for (DynamicObject voucher : vouchers) {
            DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
            for (DynamicObject entry : entries) {
                String key = voucher.getLong("id") + "_" + entry.getLong("id");
                resultMap.put(key, entry.getDynamicObject("assgrp"));
            }
        }

        return resultMap;
    }

    /**
     * 凭证反登账时，同时删除银行日记账、银行资金流水、现金日记账中的数据，
     * ischeck为c的凭证不处理，不存在的凭证按ischeck为b处理
     *
     * @param voucherPks 凭证主键
     */
    public Set<DynamicObject> delete(Long[] voucherPks) throws Exception {

        // Only these fields are loaded, through a sub entity type built from the same list.
        String queryProp = "id,org.id,billno,period.enddate,ischeck";
        DynamicObjectType subDataEntityType = EntityMetadataCache.getSubDataEntityType("gl_voucher", Arrays.asList(queryProp.split(",")));
        DynamicObject[] vouchers = BusinessDataServiceHelper.load(voucherPks, subDataEntityType);

        // Duplicate ids keep the first object.
        Map<Long, DynamicObject> voucherMap = Arrays.stream(vouchers).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn->dyn,(e1,e2)->e1));
        JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();
        // Here the consistency flag goes to the adapter rather than to a builder.
        journalServiceAdapter.setConsistency(isConsistency);

        Set<DynamicObject> errorVcancelBooks = new HashSet<>();
        Map<Long, DynamicObject> voucherMapNew = new HashMap<>();
        Map<Long, Boolean> isNullVoucher = new HashMap<>();
        Map<Long, Exception> errorResult = new HashMap<>();
        for (Long voucherId : voucherPks) {
            DynamicObject voucher = voucherMap.get(voucherId);
            // A primary key with no stored voucher gets a placeholder with ischeck b and is
            // flagged, so validation and cancel still handle it.
            if(voucher == null){
                voucher = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
                voucher.set("id", voucherId);
                voucher.set("ischeck", "b");
                isNullVoucher.put(voucherId,true);
            }
            // Vouchers whose ischeck is exactly c are left out of both validation and cancel; this
            // comparison is case-sensitive, unlike the filter in book.
            if( !"c".equals(voucher.getString("ischeck"))){
                voucherMapNew.put(voucherId,voucher);
            }
        }
        // needCheck is false here, so the checks that validate applies for the delete and disable
        // keys are not requested.
        journalServiceAdapter.validateCancelBooks(voucherMapNew, errorResult,isNullVoucher,false);
        if(errorResult.size() > 0){
            for (Map.Entry<Long, Exception> voucherError : errorResult.entrySet()) {
                // Failures become cas_voucherbook records with business type CANCELBOOK.
                errorVcancelBooks.add(JournalServiceAdapter.getVoucherBook(voucherError.getKey(),"KD","CANCELBOOK",voucherError.getValue()));
            }
            //移除删除报错的数据map
            voucherMapNew.keySet().removeAll(errorResult.keySet());
        }
        List<Long> willDeleteData = new ArrayList<>(voucherMapNew.keySet());
        // Only vouchers that passed validation are cancelled; when every one failed, the list is
        // empty.
        journalServiceAdapter.cancelBooks(willDeleteData);
        // Errors are saved after the cancel, replacing earlier CANCELBOOK records for those source
        // ids.
        voucherBookSave(errorVcancelBooks,false);


        return errorVcancelBooks;
    }

    /**
     * 凭证登账错误信息要写入到账簿中去，并且需要删除之前的错误信息
     */
    public void voucherBookSave(Set<DynamicObject> voucherBooks,boolean isBook){
        //有错误信息时才需要处理
        if(voucherBooks.size() > 0){

            // Delete and save share one required transaction, so the old records are removed only
            // together with writing the new ones.
            try (TXHandle tx = TX.required()) {
                try{
                    //需要先删除之前的错误信息
                    DeleteServiceHelper.delete("cas_voucherbook", new QFilter[]{
                            new QFilter("sourcebillid","in",voucherBooks.stream().map(p->p.getLong("sourcebillid")).collect(Collectors.toList())),
                            new QFilter("businesstype","=",isBook ? "BOOK" : "CANCELBOOK")});
                    SaveServiceHelper.save(voucherBooks.toArray(new DynamicObject[]{}));
                }catch (Exception e){
                    // The exception is logged but not rethrown, so callers get no sign of the
                    // rollback and still receive their error set.
                    tx.markRollback();
                    logger.error(e);
                }
            }
        }
    }

    /**
     * 根据日记账查询对应的凭证，并返回组装的数据
     */
    public Map<DynamicObject, SourceNumber> getSourceNumbers(Collection<DynamicObject> journals, String journalType) {
        // findRelatedVouchers gives the voucher ids behind each journal, and one load then serves
        // all journals.
        Map<DynamicObject, Collection<Long>> voucherJournalMap = BalanceAdjustHelper.findRelatedVouchers(journals, journalType);
        Map<DynamicObject, SourceNumber> result = new HashMap<>();
        Map<Long, DynamicObject> voucherMap = queryVouchers(voucherJournalMap);
        voucherJournalMap.forEach((journal, voucherPks) -> {
            List<String> voucherTypeNos = new ArrayList<>();
            List<String> voucherBillNos = new LinkedList<>();
            voucherPks.forEach(voucherPk -> {
                DynamicObject voucher = voucherMap.get(voucherPk);
                // Ids without a loaded voucher are skipped, so a journal may end up with an empty
                // voucher number.
                if (voucher != null) {
                    String voucherType = voucher.getString("vouchertype.name");
                    String voucherNumber = voucher.getString("billno");
                    // E.g. type Pay and number 0003 give "Pay 0003"; several of these are joined
                    // with commas.
                    String voucherTypeNumber = voucherType + " " + voucherNumber;
                    voucherTypeNos.add(voucherTypeNumber);
                    voucherBillNos.add(voucherNumber);
                }
            });
            String sourceBillType = journal.getString("sourcebilltype");
            SourceNumber sourceNumber = new SourceNumber();
            sourceNumber.setSourceType(sourceBillType);
            sourceNumber.setVoucherNo(String.join(",", voucherTypeNos));
            // Bill numbers are the voucher numbers only for journals sourced from gl_voucher.
            if ("gl_voucher".equals(sourceBillType)) {
                sourceNumber.setBillno(String.join(",", voucherBillNos));
            } else {
                // 非凭证来源时取来源单号
                sourceNumber.setBillno(journal.getString("sourcebillnumber"));
            }
            result.put(journal, sourceNumber);
        });
        return result;
    }

    /**
     * Collects the voucher ids of all journals, loads vouchertype.name and billno once for the
     * distinct ids, and keys the result by primary key. With no ids it returns an empty map
     * without querying.
     */
    public Map<Long, DynamicObject> queryVouchers(Map<DynamicObject, Collection<Long>> voucherJournalMap) {
        Map<Long, DynamicObject> voucherMap = new HashMap<>(50);
        List<Long> voucherPks = new LinkedList<>();
        voucherJournalMap.values().forEach(v -> voucherPks.addAll(v));
        if (voucherPks.isEmpty()) {
            return voucherMap;
        }
        Collection<Collection<Long>> values = voucherJournalMap.values();
        QFilter[] filters = null;
        if (null == values) {
            return voucherMap;
        }
        // 查询指定的凭证
        Set<Long> ids = new HashSet<>();
        // Null and empty collections are skipped, and the set merges ids shared by several
        // journals.
        values.stream().filter(t -> null != t && t.size() > 0).forEach(collection -> collection.forEach(t -> ids.add(t)));
        filters = new QFilter("id", "in", ids).toArray();
        DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher", "vouchertype.name,billno", filters);
        for (DynamicObject voucher : vouchers) {
            voucherMap.put((Long) voucher.getPkValue(), voucher);
        }
        return voucherMap;
    }

    /**
     * Same flow as the overload above, but loads the caller's field list instead of voucher type
     * and bill number.
     */
    public Map<Long, DynamicObject> queryVouchers(Map<DynamicObject, Collection<Long>> voucherJournalMap, String fields) {
        Map<Long, DynamicObject> voucherMap = new HashMap<>(50);
        List<Long> voucherPks = new LinkedList<>();
        voucherJournalMap.values().forEach(v -> voucherPks.addAll(v));
        if (voucherPks.isEmpty()) {
            return voucherMap;
        }
        Collection<Collection<Long>> values = voucherJournalMap.values();
        QFilter[] filters = null;
        if (null == values) {
            return voucherMap;
        }
        // 查询指定的凭证
        Set<Long> ids = new HashSet<>();
        values.stream().filter(t -> null != t && t.size() > 0).forEach(collection -> collection.forEach(t -> ids.add(t)));
        filters = new QFilter("id", "in", ids).toArray();
        DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher", fields, filters);
        for (DynamicObject voucher : vouchers) {
            voucherMap.put((Long) voucher.getPkValue(), voucher);
        }
        return voucherMap;
    }

    /**
     * Takes effect only if called before book or delete; validate does not use the flag.
     */
    public void setConsistency(boolean consistency) {
        this.isConsistency = consistency;
    }

    /**
     * 获取凭证分录的现金日记账扩展账户ID字段
     */
    private String voucherBookCashAccountExt(boolean isConsistency) {
        // Asks the cashJournalBookExt extension point for the entry field holding the cash account
        // id; only the first returned value is used.
        PluginProxy<IJournalVoucherBookInterface> pluginProxy = PluginProxy.create(IJournalVoucherBookInterface.class, "kd.sdk.fi.cas.extpoint.journal.IJournalVoucherBookInterface.cashJournalBookExt");
        List<String> resultList = pluginProxy.callReplace(plugin -> plugin.cashJournalBookExt());
        if(EmptyUtil.isNoEmpty(resultList) && EmptyUtil.isNoEmpty(resultList.get(0))){
            String extField = resultList.get(0);
            String isv = ISVService.getISVInfo().getId();
            logger.info("凭证登账 -- 凭证分录现金账户id二开扩展字段标识:{},开发商标识:{}",extField,isv);
            //检查是否开发商生成的扩展字段
            if(extField.startsWith(isv)){
                // true gives entries.<field> for the row query, and false gives the bare name for
                // setting on an entry object.
                return isConsistency ? "entries."+extField : extField;
            }
        }
        return "";
    }
}
