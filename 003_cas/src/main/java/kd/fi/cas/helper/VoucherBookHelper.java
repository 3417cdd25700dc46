/*
 * Finds which bank or cash account a general-ledger voucher entry posts to, for journal booking,
 * and handles the reversal state of vouchers built from bills. An instance caches account views in
 * accountViewCache and preloaded bank and cash accounts in resultBankCash. Callers can fill both
 * with getCachedAccountViewsBatch and readBasedatasByEntry and then call getCasAccounts per entry;
 * getCasAccount instead does its own lookups for one entry. Both resolvers check the account's
 * journal and cash flags, then the assgrp JSON, and for cash accounts fall back to an
 * extension-point field on the entry. The static methods query gl_voucher for the posting and
 * reversal state of vouchers built from bills, and reverseVoucher reverses vouchers in a new
 * transaction and writes one tracker row per reversal voucher.
 */
package kd.fi.cas.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.extplugin.PluginProxy;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.cas.extpoint.journal.IJournalVoucherBookInterface;

public class VoucherBookHelper {

    private static Log logger = LogFactory.getLog(VoucherBookHelper.class);
    /**
     * Account views keyed by primary key, filled one at a time by getCachedAccountView or in bulk
     * by getCachedAccountViews; it lives as long as this helper, so entries that share an account
     * load it once.
     */
    private Map<Long, DynamicObject> accountViewCache = new HashMap<>();

    // 读取核算维度中基础资料类型的值，返回 基础资料标识 -> id
    public Map<String, Long> readAsstactValue(DynamicObject assgrp) {
        // A null assgrp yields an empty, mutable map, so callers can test keys without a null
        // check.
        if (assgrp != null) {
            String value = assgrp.getString("value");
            return readBasedata(value);
        } else {
            return new HashMap<>();
        }
    }

    /**
     * 返回银行/银行二开/现金账户 分录，没有返回 null
     *
     * @param voucherEntryRow 凭证分录
     * @return
     */
    public DynamicObject getCasAccount(DynamicObject voucherEntryRow) {
        DynamicObject accountView = voucherEntryRow.getDynamicObject("account");
        if (accountView == null) {
            return null;
        }
        // Both flags come through getCachedAccountView, so they are read from the loaded account
        // view, cached per primary key, rather than from the entry's reference.
        boolean isJournal = this.isJournal(accountView);
        boolean isCashAccount = this.isCashAccount(accountView);
        if (!isJournal & !isCashAccount) {
            // 不是现金科目， 不是日记账科目
            return null;
        }
        // 核算维度
        DynamicObject assgrp = voucherEntryRow.getDynamicObject("assgrp");
        Map<String, Long> assgrpValue = readAsstactValue(assgrp);
        // A bank account in the dimensions is chosen before a cash account, and either one needs a
        // journal account. Example: a journal account with assgrp {"f1":100}, where f1 is sourced
        // from bd_accountbanks, returns bank account 100. A cash-flag account with neither
        // dimension goes to the extension field.
        if (assgrpValue.containsKey("bd_accountbanks") && isJournal) {
            return AccountBankHelper.getAccountBankById(assgrpValue.get("bd_accountbanks"));

        } else if (assgrpValue.containsKey("cas_accountcash") && isJournal) {
            return AccountCashHelper.getAccountCashById(assgrpValue.get("cas_accountcash"));

        } else if (isCashAccount) {
            // 没有核算维度 或者核算维度里面没有 银行/现金账户 信息，尝试按照银行二开-日记账扩展现金账户获取。
            return getExtCashAccount(voucherEntryRow);
        }
        // Reached when the account is journal-only and its dimensions hold neither a bank nor a
        // cash account.
        return null;
    }

    /**
     * True only when the loaded account view has isjournal set; a null reference or a null load
     * result gives false.
     */
    public boolean isJournal(DynamicObject accountView) {
        accountView = this.getCachedAccountView(accountView);
        return accountView != null && accountView.getBoolean("isjournal");
    }

    /**
     * Same lookup as isJournal, but tests the iscash flag.
     */
    public boolean isCashAccount(DynamicObject accountView) {
        accountView = this.getCachedAccountView(accountView);
        return accountView != null && accountView.getBoolean("iscash");
    }

    /**
     * A main book type is marked by accounttype "1"; a null book type is not main.
     */
    public boolean isMainBookType(DynamicObject bookType) {
        return bookType != null && "1".equals(bookType.getString("accounttype"));
    }

    /**
     * Returns the full account view for the reference's primary key, loading it once by the
     * reference's own entity name and keeping it in accountViewCache. The primary key must be a
     * Long, as the casts show.
     */
    private DynamicObject getCachedAccountView(DynamicObject accountView) {
        if (accountView == null) {
            return null;
        }
        Object accountViewPk = accountView.getPkValue();
        DynamicObject acctView = this.accountViewCache.get((Long) accountViewPk);
        if (acctView == null) {
            acctView = BusinessDataServiceHelper.loadSingleFromCache(accountViewPk, accountView.getDataEntityType().getName());
            accountViewCache.put((Long) accountViewPk, acctView);
        }

        return acctView;
    }

    /**
     * Parses the assgrp JSON (flexfield to value) and, for each flexfield whose dimension type has
     * valuetype "1", maps the source form id to the value as a Long. Example: {"f1":100} with f1
     * sourced from bd_accountbanks gives {bd_accountbanks=100}. Unknown flexfields are skipped,
     * two dimension types sharing one flexfield abort with KDBizException, and a value getLong
     * cannot convert is logged and dropped. If two flexfields share a source form, the one read
     * later replaces the earlier.
     */
    private Map<String, Long> readBasedata(String assgrpJson) {
        Map<String, Long> map = new HashMap<>();
        if (assgrpJson == null) {
            return map;
        }
        JSONObject valueJson = JSONObject.parseObject(assgrpJson);
        Set<String> ks = valueJson.keySet();
        for (String k : ks) {
            QFilter q = new QFilter("flexfield", "=", k);
            // One cached load per flexfield key, filtered on that single flexfield.
            Map<Object, DynamicObject> asstacttypes = BusinessDataServiceHelper.loadFromCache(
                    "bd_asstacttype", "number,valuetype,valuesource,assistanttype", new QFilter[]{q});
            if (asstacttypes.isEmpty()) {
                continue;
            }
            if (asstacttypes.size() > 1) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("核算维度数据异常,flexfield = %s 重复", "VoucherBookHelper_0", "fi-cas-common", new Object[0]),
                        k));
            }
            DynamicObject asstacttype = asstacttypes.values().iterator().next();
            if ("1".equals(asstacttype.getString("valuetype"))) {
                String formid = asstacttype.getString("valuesource.id");
                try {
                    Long valueData = valueJson.getLong(k);
                    if (formid != null) {
                        map.put(formid, valueData);
                    }
                } catch (Exception e) {
                    logger.error("readBasedata has error:", e);
                    logger.info("readBasedata assgrpJson:{}", assgrpJson);
                }
            }
        }
        return map;
    }

    /**
     * Creates an ai_daptracker row for a reversal voucher. It copies billtype, sourcebillid and
     * vchtemplateid from a tracker row of the voucher being reversed (voucherId) and takes org,
     * booktype and period from the reversal itself, so the reversal traces back to the same source
     * bill. At least one tracker row must exist for voucherId, and only the first loaded row is
     * used.
     */
    public static void saveDapTracker(DynamicObject againstVoucher, Long voucherId) {

        DynamicObject againstDaptracker = BusinessDataServiceHelper.newDynamicObject("ai_daptracker");

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("ai_daptracker", "billtype,vchtemplateid,sourcebillid",
                new QFilter[]{new QFilter("voucherid", "=", voucherId)});

        //关联数据单据类型
        againstDaptracker.set("billtype", dynamicObjects[0].getDynamicObject("billtype").getPkValue());
        //源单id
        againstDaptracker.set("sourcebillid", dynamicObjects[0].getLong("sourcebillid"));
        //创建日期
        againstDaptracker.set("createdate", DateUtils.getCurrentDate());
        //凭证id,关联的凭证id
        againstDaptracker.set("voucherid", againstVoucher.getPkValue());
        //生成凭证模板
        againstDaptracker.set("vchtemplateid", dynamicObjects[0].getLong("vchtemplateid"));
        //组织
        againstDaptracker.set("org", againstVoucher.getDynamicObject("org").getPkValue());
        //账簿类型
        againstDaptracker.set("booktype", againstVoucher.getDynamicObject("booktype").getPkValue());
        // 期间
        againstDaptracker.set("period", againstVoucher.getDynamicObject("period").getPkValue());

        SaveServiceHelper.save(new DynamicObject[]{againstDaptracker});
    }


    /**
     * Returns true when at least one of the given vouchers is neither a reversal nor reversed and
     * still has ispost "0"; null or empty input returns false without a query.
     */
    public static boolean checkVoucherIsPost(Set<Long> vouchers) {
        if (vouchers == null || vouchers.isEmpty()) {
            return false;
        }
        QFilter filter = new QFilter("id", "in", vouchers);
        filter.and("isreverse", "=", "0");
        filter.and("hasreverse", "=", "0");
        filter.and("ispost", "=", "0");
        return QueryServiceHelper.exists("gl_voucher", filter.toArray());
    }

    /**
     * 返回已经生成凭证的单据id
     *
     * @param billIds    单据Ids
     * @param entityName 单据类型
     * @return
     */
    @SdkDeprecated
    public static List<Long> getVoucherExistIds(Set<Long> billIds, String entityName) {
        // Returns the ids of bills that still have a live voucher. The ai service maps each bill
        // to its generated voucher ids, gl_voucher is queried for those that are neither reversals
        // nor reversed, and a bill is kept when any of its ids is in that result. Example:
        // {b1=[v1,v2], b2=[v3]} with only v2 live gives [b1]. An empty service map or no live
        // vouchers gives an empty list.
        List<Long> list = new LinkedList<>();
        Map<Long, Set<Long>> returnMap = (Map) DispatchServiceHelper.invokeBizService("fi", "ai", "DapQueryDataService", "getVoucherInfofromBill", new Object[]{entityName, new HashSet(billIds)});
        if (!returnMap.isEmpty()) {
            Set<Long> allVouchers = new HashSet(16);
            for (Set<Long> vouchers : returnMap.values()) {
                allVouchers.addAll(vouchers);
            }
            QFilter filter = new QFilter("id", "in", allVouchers);
            filter.and("isreverse", "=", "0");
            filter.and("hasreverse", "=", "0");
            DynamicObjectCollection query = QueryServiceHelper.query("gl_voucher", "id", filter.toArray());
            if (!query.isEmpty()) {
                for (Map.Entry<Long, Set<Long>> entry : returnMap.entrySet()) {
                    Long billId = entry.getKey();
                    Set<Long> vouchers = entry.getValue();
                    boolean exists = false;
                    // Scans the whole query result for each bill, so the cost grows with bills
                    // times live vouchers.
                    for (DynamicObject gl : query) {
                        long voucherId = gl.getLong("id");
                        if (vouchers.contains(voucherId)) {
                            exists = true;
                            break;
                        }
                    }
                    if (exists) {
                        list.add(billId);
                    }
                }
            }
        }
        return list;
    }

    /**
     * 单据生成的凭证中是否存在未提交的红冲凭证
     *
     * @param billId     单据id
     * @param entityName 实体名称
     * @return true 存在，false 不存在
     */
    public static boolean checkVoucherNotSubmit(Object billId, String entityName) {
        // getBuildVch collects the voucher ids built from the bill; the check then looks for one
        // of them that is a reversal (isreverse "1") still in billstatus "A".
        Set<Long> vouchers = DapVoucherUtil.getBuildVch(Collections.singleton(billId), entityName);
        QFilter[] qFilters = {
                new QFilter("id", "in", vouchers),
                new QFilter("isreverse", "=", "1"),
                new QFilter("billstatus", "=", "A")
        };
        return QueryServiceHelper.exists("gl_voucher", qFilters);
    }

    /**
     * Batch form of the single-bill check. One query finds every status-A reversal among the
     * vouchers of all bills, then getBuildVch is called again per bill to see which bill owns one.
     * Bill ids are converted to Long through toString, so they must be numeric. Example: bills
     * [1,2] where reversal v9 was built from bill 2 gives {2}.
     */
    public static Set<Long> batchCheckVoucherNotSubmit(List<Object> billIds, String entityName) {
        Set<Long> voucherIds = DapVoucherUtil.getBuildVch(billIds, entityName);
        QFilter[] qFilters = {
                new QFilter("id", "in", voucherIds),
                new QFilter("isreverse", "=", "1"),
                new QFilter("billstatus", "=", "A")
        };
        DynamicObjectCollection glVouchers = QueryServiceHelper.query("gl_voucher", "id", qFilters);
        if (EmptyUtil.isEmpty(glVouchers)) {
            return new HashSet<>(0);
        } else {
            // The ids of the bills, not of the vouchers, whose own vouchers include such a reversal.
            Set<Long> notSubmitVoucherIds = glVouchers.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
            return billIds.stream().filter(billId -> DapVoucherUtil.getBuildVch(Collections.singleton(billId), entityName)
                    .stream().anyMatch(notSubmitVoucherIds::contains))
                    .map(billId -> Long.valueOf(billId.toString())).collect(Collectors.toSet());
        }
    }

    /**
     * 凭证生成后是否被修改（提交）
     * 凭证与源单有关联，且没有被提交，返回true
     *
     * @param billIdS
     * @param entityName
     * @return
     */
    public static Map<Object, Boolean> checkVoucherNotSubmit(Set<Object> billIdS, String entityName) {
        // Collects the status-A reversal vouchers among all vouchers built from the bills with one
        // streamed DataSet query, then gives each bill a flag. Example: b1 built v1 and b2 built
        // v2, with v2 a status-A reversal, gives {b1=false, b2=true}.
        Map<Object, Boolean> result = new HashMap<>(billIdS.size());
        Set<Long> vouchers = DapVoucherUtil.getBuildVch(billIdS, entityName);
        Set<Long> voucherIds = new HashSet<>(vouchers.size());
        // With no built vouchers the query is skipped and voucherIds stays empty, which later maps
        // every bill to false without more getBuildVch calls.
        if (vouchers.size() > 0) {
            // Try-with-resources closes the DataSet even when reading a row throws.
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryGl", "gl_voucher", "id",
                    new QFilter[]{
                            new QFilter("id", "in", vouchers),
                            new QFilter("isreverse", "=", "1"),
                            new QFilter("billstatus", "=", "A")
                    }, null)) {

                while (ds.hasNext()) {
                    Row row = ds.next();
                    voucherIds.add(row.getLong("id"));
                }
            }
        }

        for (Object billId : billIdS) {
            // Maps each bill id to whether any of its own generated vouchers is one of the
            // unsubmitted red-reversal voucher ids found above; a bill with no such match maps to
            // false, and every input id gets an entry.
            Set<Long> billVouchers = voucherIds.isEmpty() ? Collections.emptySet()
                    : DapVoucherUtil.getBuildVch(Collections.singleton(billId), entityName);
            result.put(billId, billVouchers.stream().anyMatch(voucherIds::contains));
        }
        return result;
    }

    /**
     * 凭证冲销
     *
     * @param voucherIds 凭证ids
     * @param voucerOp   操作
     * @return
     */
    public static List<Long> reverseVoucher(Set<Long> voucherIds, Object voucerOp) {
        // Declared outside the inner try so the catch block can see which reversal vouchers were
        // already created.
        List<Long> aginstVids = null;
        // Runs in a new transaction apart from the caller's; the catch block marks it for
        // rollback, and closing the handle ends it.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // Candidates are vouchers that are posted, are not reversals, are not reversed and
                // are not in status A; other given ids are dropped without notice.
                DynamicObjectCollection voucherObjs = QueryServiceHelper.query(
                        "gl_voucher",
                        "id,ispost",
                        new QFilter[]{
                                new QFilter("id", "in", voucherIds),
                                new QFilter("ispost", "=", "1"),
                                new QFilter("isreverse", "=", "0"),
                                new QFilter("billstatus", "!=", "A"),
                                new QFilter("hasreverse", "=", "0")
                        }
                );
                OperationResult voucheragainstResult = null;
                // 凭证 冲销操作
                if (!CasHelper.isEmpty(voucherObjs)) {
                    List<Long> voucherId = voucherObjs.stream()
                            .map(v -> v.getLong("id"))
                            .collect(Collectors.toList());

                    // Drops candidates that already have a status-A reversal pointing at them; if
                    // none remain the method returns null from inside the transaction.
                    List<Long> afterCheckVouchers = getAfterCheckVoucher(voucherId);
                    if (afterCheckVouchers == null || afterCheckVouchers.size() == 0) {
                        return null;
                    }
                    // A blank voucerOp falls back to voucheragainst. Only that default operation
                    // gets handtype set to "false"; any other operation key runs with plain
                    // options.
                    String execOperate = CasHelper.isNotEmpty(voucerOp) ? String.valueOf(voucerOp) : "voucheragainst";
                    OperateOption operate = OperateOption.create();
                    if ("voucheragainst".equals(execOperate)) {
                        operate.setVariableValue("handtype", Boolean.FALSE.toString());
                    }

                    // The operation runs only on the filtered list checked above.
                    voucheragainstResult = OperateServiceHelper.execOperate(execOperate, "gl_voucher",
                            afterCheckVouchers.toArray(), operate);
                    // On failure the message is logged and the call aborts; the catch block below
                    // turns this into a rollback.
                    if (!voucheragainstResult.isSuccess()) {
                        logger.info(voucheragainstResult.getMessage());
                        throw new KDBizException(ResManager.loadKDString("冲销凭证失败。", "RecBillCancelRecImpl_3",
                                "fi-cas-common", new Object[0]));
                    }
                    // 获取 红冲凭证id
                    DynamicObject[] againstVouchers = BusinessDataServiceHelper.load("gl_voucher",
                            "id,org,period,booktype,sourcebill",
                            new QFilter[]{
                                    new QFilter("isreverse", "=", "1"),
                                    new QFilter("sourcebill", "in", afterCheckVouchers)
                            }, "createtime desc"); // 根据创建时间排序
                    // Each reversed voucher must yield exactly one reversal: the number of
                    // reversal vouchers whose sourcebill is in the list must equal the list size.
                    // Example: 3 vouchers reversed and 2 found throws.
                    if (null == againstVouchers || againstVouchers.length != afterCheckVouchers.size()) {
                        throw new KDBizException(ResManager.loadKDString("红冲凭证生成失败，未生成冲销凭证。", "RecBillCancelRecImpl_2",
                                "fi-cas-common", new Object[0]));
                    }
                    // Ids are collected only after the count check, so the cleanup delete in the
                    // catch block covers failures from tracker saving onward.
                    aginstVids = Arrays.stream(againstVouchers)
                            .map((v -> v.getLong("id")))
                            .collect(Collectors.toList());
                    // 保存凭证追溯记录
                    for (DynamicObject againstVoucher : againstVouchers) {
                        // sourcebill on a reversal holds the id of the voucher it reverses, and
                        // saveDapTracker uses that id to find the original voucher's tracker row.
                        VoucherBookHelper.saveDapTracker(againstVoucher, againstVoucher.getLong("sourcebill"));
                    }
                }
                // Null when no candidate matched the first query; otherwise the reversal ids in
                // createtime-descending order.
                return aginstVids;
            } catch (Exception e) {
                // Rolls back this transaction's writes, deletes the reversal vouchers recorded so
                // far in a separate operation, and rethrows carrying only the original message.
                tx.markRollback();
                if (aginstVids != null && aginstVids.size() > 0) {
                    OperateServiceHelper.execOperate("delete", "gl_voucher", aginstVids.toArray(), OperateOption.create());
                }
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Filters out voucher ids that already have a reversal in status A pointing at them through
     * sourcebill. Example: [1,2,3] with a status-A reversal of 2 gives a new list [1,3]. With no
     * such reversals the same list object is returned, and input that fails the isNotBlank check
     * gives null.
     */
    public static List<Long> getAfterCheckVoucher(List<Long> voucherIds) {
        if (StringUtils.isNotBlank(voucherIds)) {
            List<Long> tempList = new ArrayList<>();
            DynamicObjectCollection isReverseVouchers = QueryServiceHelper.query(
                    "gl_voucher",
                    "id,sourcebill",
                    new QFilter[]{
                            new QFilter("sourcebill", "in", voucherIds),
                            new QFilter("isreverse", "=", "1"),
                            new QFilter("billstatus", "=", "A")
                    }
            );
            if (!CasHelper.isEmpty(isReverseVouchers)) {
                Set<Long> sourceBillIds = isReverseVouchers.stream().map(r -> r.getLong("sourcebill"))
                        .collect(Collectors.toSet());
                voucherIds.forEach(v -> {
                    if (!sourceBillIds.contains(v)) {
                        tempList.add(v);
                    }
                });
                return tempList;
            } else {
                return voucherIds;
            }
        }
        return null;
    }

    /**
     * Preloading here lets later isJournal and isCashAccount calls read from accountViewCache
     * instead of loading each view separately.
     */
    public void getCachedAccountViewsBatch(Set<Long> accountView, String tableName) {
        getCachedAccountViews(accountView, tableName);
    }

    /**
     * tableName is the account view entity to load. Keys are cast to Long when stored, and an
     * existing cache entry for the same id is replaced.
     */
    private void getCachedAccountViews(Set<Long> accountView, String tableName) {
        QFilter qFilter = new QFilter("id", "in", accountView);
        Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache(
                tableName,
                "id,isjournal,iscashequivalent,isbank,iscash",
                new QFilter[]{
                        qFilter
                }
        );
        for (Map.Entry<Object, DynamicObject> data : result.entrySet()) {
            accountViewCache.put((Long) data.getKey(), data.getValue());
        }
    }

    /**
     * 批量读取核算维度中的银行/现金账户，返回解析报错的原因
     *
     * @param assgrpJson 核算维度列表
     * @return
     */
    public Map<String, Exception> readBasedatasByEntry(Set<String> assgrpJson) {
        // Keyed by flexfield; an entry is added only when two dimension types share a flexfield.
        Map<String, Exception> errorMap = new HashMap<>();
        Set<String> filterList = new HashSet<>();
        Map<String, Set<Long>> jsonValueMap = new HashMap<>();
        // First pass: gathers every flexfield key and, for each key, the set of Long values across
        // all assgrp strings, so that one query can classify the keys and one load per entity can
        // fetch the accounts.
        for (String assgrpObj : assgrpJson) {
            // 解析集合
            JSONObject valueJson = JSONObject.parseObject(assgrpObj);
            Set<String> ks = valueJson.keySet();

            filterList.addAll(ks);

            for (String keyStr : ks) {
                try {
                    if (null != jsonValueMap.get(keyStr)) {
                        jsonValueMap.get(keyStr).add(valueJson.getLong(keyStr));
                    } else {
                        Set<Long> valueSet = new HashSet<>();
                        // A key's first value is kept only if the JSON holds it as a Long; a value
                        // of any other type, such as Integer or String, leaves the key
                        // unregistered, and its next value is tested the same way. Once a key is
                        // registered, later values go through getLong, which converts.
                        if (!(valueJson.get(keyStr) instanceof Long)) {
                            continue;
                        }
                        valueSet.add(valueJson.getLong(keyStr));
                        jsonValueMap.put(keyStr, valueSet);
                    }
                } catch (Exception e) {
                    logger.error("is error is that e:", e);
                    logger.info("is error thar assgrpObj:{}", assgrpObj);
                }
            }
        }

        List<String> valuesourceIds = new ArrayList<String>(2);
        Set<Long> jsonValuesOfBank = new HashSet<>();
        Set<Long> jsonValuesOfCash = new HashSet<>();
        valuesourceIds.add("bd_accountbanks");
        valuesourceIds.add("cas_accountcash");

        // Second pass: one query over bd_asstacttype, limited to dimensions with valuetype "1"
        // whose source is the bank or cash account entity, returning flexfield and source per row.
        QFilter q = new QFilter("flexfield", "in", filterList);
        QFilter valueTypeFilter = new QFilter("valuetype", "=", "1");
        QFilter valueSourceFilter = new QFilter("valuesource.id", "in", valuesourceIds);
        QFilter asstTypeFilter = q.and(valueTypeFilter).and(valueSourceFilter);
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryAsstacttype",
                "bd_asstacttype", "flexfield,valuesource.id", new QFilter[]{asstTypeFilter}, null)) {

            Set<String> resultAssgrpMapNew = new HashSet<>(16);
            while (ds.hasNext()) {
                Row row = ds.next();
                String keyStr = row.getString("flexfield");
                // A flexfield seen on an earlier row is reported in errorMap and its later rows
                // are ignored; the values from the first row are already collected.
                if (resultAssgrpMapNew.contains(keyStr)) {
                    KDBizException exception = new KDBizException(String.format(
                            ResManager.loadKDString("核算维度数据异常,flexfield = %s 重复", "VoucherBookHelper_0",
                                    "fi-cas-common", new Object[0]),
                            keyStr));
                    errorMap.put(keyStr, exception);
                    continue;
                }
                String formid = row.getString("valuesource.id");
                Set<Long> valueId = jsonValueMap.get(keyStr);
                // Keys whose values were never registered as Long add nothing, and the source id
                // is compared ignoring case.
                if (formid != null && null != valueId) {
                    // 银行账户
                    if (formid.equalsIgnoreCase("bd_accountbanks")) {
                        jsonValuesOfBank.addAll(valueId);
                        // 现金账户
                    } else if (formid.equalsIgnoreCase("cas_accountcash")) {
                        jsonValuesOfCash.addAll(valueId);
                    }
                }
                resultAssgrpMapNew.add(keyStr);
            }
        }

        // 一次性缓存银行账户/现金账户
        Map<Object, DynamicObject> resultBankCashNew = new HashMap<>();
        // Each non-empty id set is loaded from cache in one call. Both results go into one map
        // keyed by primary key, so getCasAccounts can look accounts up from the raw dimension
        // value alone.
        if (jsonValuesOfBank.size() > 0) {
            Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache(jsonValuesOfBank.toArray(), "bd_accountbanks");
            resultBankCashNew.putAll(result);
        }
        if (jsonValuesOfCash.size() > 0) {
            Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache(jsonValuesOfCash.toArray(), "cas_accountcash");
            resultBankCashNew.putAll(result);
        }
        // This method only adds to resultBankCash, so accounts from earlier calls on this instance
        // stay available.
        this.resultBankCash.putAll(resultBankCashNew);
        return errorMap;
    }

    /**
     * Bank and cash accounts preloaded by readBasedatasByEntry, keyed by primary key and read by
     * getCasAccounts.
     */
    public Map<Object, DynamicObject> resultBankCash = new HashMap<>();

    /**
     * Batch counterpart of getCasAccount that resolves from resultBankCash instead of querying per
     * entry, so an entry whose assgrp value was not passed to readBasedatasByEntry finds no bank
     * or cash account here. It does not check which dimension type a value belongs to: any
     * dimension value equal to a preloaded account key matches.
     */
    public DynamicObject getCasAccounts(DynamicObject voucherEntryRow) {
        DynamicObject result = null;
        DynamicObject accountView = voucherEntryRow.getDynamicObject("account");
        if (accountView == null) {
            return null;
        }

        // 是否日记账科目
        boolean isJournal = this.isJournal(accountView);

        // 是否货币资金科目
        boolean isCashAccount = this.isCashAccount(accountView);

        if (!isCashAccount && !isJournal) { // 不是现金科目， 不是日记账科目
            return null;
        }

        // 核算维度
        DynamicObject assgrp = voucherEntryRow.getDynamicObject("assgrp");
        if (assgrp == null) { // 没有核算维度，尝试按照银行二开-日记账扩展现金账户获取
            if (isCashAccount) {
                result = getExtCashAccount(voucherEntryRow);
            }
            return result;
        }
        String value = assgrp.getString("value");
        logger.info("getCasAccounts.assgrpvalue:{}", value);
        // assgrp is present here, and its value is parsed as a JSON object of flexfield to value.
        JSONObject valueJson = JSONObject.parseObject(value);
        Set<String> keyDataSet = valueJson.keySet();

        // Only journal accounts look up preloaded accounts. The first dimension value found in
        // resultBankCash is used, in the key order of the parsed JSON.
        if (isJournal) {
            Iterator<String> iterator = keyDataSet.iterator();
            while (iterator.hasNext()) {
                String keyStr = iterator.next();
                result = resultBankCash.get(valueJson.get(keyStr));
                if (null != result) {
                    break;
                }
            }
        }
        if (result == null && isCashAccount) { // 核算维度里面没有 银行/现金账户 信息，尝试按照银行二开-日记账扩展现金账户获取。
            result = getExtCashAccount(voucherEntryRow);
        }
        return result;
    }

    /**
     * 获取分录上的现金账户二开扩展字段
     *
     * @param voucherEntryRow
     * @return
     */
    private DynamicObject getExtCashAccount(DynamicObject voucherEntryRow) {
        // 日记账自定义现金账户
        String extFieldName = this.voucherBookCashAccountExt();
        // The extension field is used only when a plugin supplies a name and the entry has that
        // property. The field may hold the cash account itself or its id. A value that is not a
        // DynamicObject is turned into text and parsed as a long, so a non-numeric value throws
        // NumberFormatException. Example: value 12345 loads cash account 12345 through
        // AccountCashHelper.
        if (EmptyUtil.isNoEmpty(extFieldName) && voucherEntryRow.containsProperty(extFieldName)) {
            Object acct = voucherEntryRow.get(extFieldName);
            if (acct == null) {
                return null;
            }
            DynamicObject accountCash;
            if (acct instanceof DynamicObject) {
                accountCash = voucherEntryRow.getDynamicObject(extFieldName);
            } else {
                String acctCashStr = String.valueOf(acct);
                accountCash = AccountCashHelper.getAccountCashById(Long.parseLong(acctCashStr));
            }
            // An empty or missing account falls through to null, as does a property holding null.
            if (EmptyUtil.isNoEmpty(accountCash)) {
                logger.info("getExtCashAccount: {}", accountCash.getPkValue());
                return accountCash;
            }
        } else {
            logger.warn("voucherBookCashAccountExt extFieldName is empty or voucherEntryRow.containsProperty({}) is false.", extFieldName);
        }
        return null;
    }

    /**
     * 查询凭证登账现金账户二开扩展字段
     *
     * @return
     */
    private String voucherBookCashAccountExt() {
        // Asks the cashJournalBookExt extension point for the field name; callReplace returns a
        // list of plugin results and only the first is used.
        PluginProxy<IJournalVoucherBookInterface> pluginProxy = PluginProxy.create(IJournalVoucherBookInterface.class, "kd.sdk.fi.cas.extpoint.journal.IJournalVoucherBookInterface.cashJournalBookExt");
        List<String> resultList = pluginProxy.callReplace(plugin -> plugin.cashJournalBookExt());
        if (EmptyUtil.isNoEmpty(resultList) && EmptyUtil.isNoEmpty(resultList.get(0))) {
            String extField = resultList.get(0);
            String isv = ISVService.getISVInfo().getId();
            logger.info("凭证登账 -- 凭证分录现金账户id二开扩展字段标识:{},开发商标识:{}", extField, isv);
            // The name is accepted only if it starts with the current developer id. Example: id
            // "abc" accepts "abc_cashacct" and rejects "xyz_cashacct". Otherwise, or with no
            // result, an empty string is returned, which getExtCashAccount treats as no extension
            // field.
            if (extField.startsWith(isv)) {
                return extField;
            }
        }
        return "";
    }
}
