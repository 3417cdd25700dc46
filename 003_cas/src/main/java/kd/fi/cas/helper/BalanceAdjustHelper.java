/*
 * Works out, for bank reconciliation statements (cas_balanceadjust), which bank statement and bank
 * journal records were already matched by each statement's cutoff date. It fills a statement's
 * adjustment entries from a set of source records, recomputes its adjusted balances and finds the
 * accounting vouchers linked to journal records. It also looks up the latest or not-yet-audited
 * statements for an org, account and currency. adJustAmount calls getBankJournalVoucher, which
 * chains findRelatedVouchers into queryVouchers; isHWProperty decides in several places whether
 * extra batch-number and payment-number fields are read and written. All methods are static, and
 * the fixed status list is the only shared state.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SourceBillTypeEnum;
import kd.fi.cas.util.ComboKey;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * All members are static; besides the logger, the only class-level state is the status list,
 * filled once by the static block below.
 */
public class BalanceAdjustHelper {

    /**
     * Used in adJustAmount to log the entity, selected fields and filters of the source-record
     * load.
     */
    private static Log logger = LogFactory.getLog(BalanceAdjustHelper.class);

    /**
     * Billstatus codes used as the "in" filter in getBalanceAdjust; the static block adds exactly
     * two codes, so the initial capacity of 4 is never reached.
     */
    private static final List<String> status = new ArrayList<>(4);

    static {
        status.add("B");
        status.add("C");
    }

    /**
     * 批量查询: 截至各余额调节表的截止日期, 已经被对账的单据
     *
     * @param balanceAdjusts 余额调节表
     * @param entityName 对账实体 cas_bankjournal银行日记账 cas_bankstatement银行流水
     * @return key:账户id_币种id_对账实体_对账日期年月日  value已经对账单据id集合
     */
    public static Map<String, Set<String>> batchGetHasCheckedByDate(DynamicObject[] balanceAdjusts, String entityName, String endDateKey, String accountBankKey) {
        // 1 查询条件构造
        final Set<Long> accountBankIds = Arrays.stream(balanceAdjusts).filter(b -> b.getDynamicObject(accountBankKey) != null).map(b -> b.getDynamicObject(accountBankKey).getLong("id")).collect(Collectors.toSet());
        // The account and currency id sets are built separately, so the later "in" filters match
        // any account/currency pair, not just pairs that occur together on one statement;
        // putCheckedResult narrows back to each statement's own pair.
        final Set<Long> currencyIds = Arrays.stream(balanceAdjusts).filter(b -> b.getDynamicObject("currency") != null).map(b -> b.getDynamicObject("currency").getLong("id")).collect(Collectors.toSet());
        // The earliest cutoff bounds the "matched after the cutoff" queries and the latest cutoff
        // bounds the per-entry queries; statements with no end date are skipped, and if none has
        // one, both fall back to the current time.
        final Date minEndDate = Arrays.stream(balanceAdjusts).filter(b -> b.getDate(endDateKey) != null).map(b -> b.getDate(endDateKey)).min(Comparator.naturalOrder()).orElseGet(Date::new);
        final Date maxDate = Arrays.stream(balanceAdjusts).filter(b -> b.getDate(endDateKey) != null).map(b -> b.getDate(endDateKey)).max(Comparator.naturalOrder()).orElseGet(Date::new);
        // Shared account and currency restriction, passed alongside each of the checked-result
        // queries below.
        QFilter qfilter = new QFilter("accountbank", "in", accountBankIds).and("currency", "in", currencyIds);
        // 1.1 查询对方实体在最早截止日期之后才勾对的结果
        QFilter qfilterlarge = new QFilter("entry.bizobject", "=", "cas_bankstatement".equals(entityName) ? "cas_bankjournal" : "cas_bankstatement").and("entry.bizdate", ">", DateUtils.getDataFormat(minEndDate, false));
        // First pass returns only result ids: results holding an entry of the opposite entity
        // dated after the earliest cutoff, i.e. matches completed with a counterpart record dated
        // later.
        DynamicObjectCollection checkedResults = QueryServiceHelper.query("cas_checkedresult", "id", new QFilter[]{qfilter, qfilterlarge});
        // Keys are account id, currency id, entity name and the cutoff as yyyy-MM-dd joined by
        // "_"; a key can be missing when neither query returns rows, so callers must handle absent
        // keys.
        Map<String, Set<String>> resultMap = new HashMap<>(checkedResults.size()*2);
        // 2 匹配结果排除
        if(!checkedResults.isEmpty()){  // 有非当前实体交叉匹配
            // 2.1 交叉匹配时有当前实体
            final Set<Long> idSet = checkedResults.stream().map(c -> c.getLong("id")).collect(Collectors.toSet());
            // Second pass over those same result ids keeps only entries of the requested entity
            // dated no later than the latest cutoff; each statement's own cutoff is applied
            // afterwards in putCheckedResult.
            final QFilter filter = new QFilter("id", "in", idSet).and("entry.bizobject", "=", entityName).and("entry.bizdate", "<=", DateUtils.getDataFormat(maxDate, false));
            final DynamicObjectCollection results = QueryServiceHelper.query("cas_checkedresult", "id,accountbank.id,currency.id,entry.bizdate,entry.bizobject,entry.bizobjectid", filter.toArray());
            // Adds the entry ids that satisfy each statement's own account, currency and cutoff
            // into resultMap.
            putCheckedResult(balanceAdjusts, entityName, resultMap, results, endDateKey, accountBankKey);
        }
        // 2.2 单边匹配 checktype=byhand
        final QFilter singleLarge = new QFilter("entry.bizobject", "=", entityName).and("entry.bizdate", ">", DateUtils.getDataFormat(minEndDate, false)).and("checktype", "=", "byhand");
        // One-sided manual matches (checktype byhand) whose entry for this entity is dated after
        // the earliest cutoff; they have no counterpart entry, so the cross-entity pass above
        // cannot find them.
        final DynamicObjectCollection handResults = QueryServiceHelper.query("cas_checkedresult", "id", new QFilter[]{qfilter, singleLarge});
        if(!handResults.isEmpty()){
            final Set<Long> ids = handResults.stream().map(h -> h.getLong("id")).collect(Collectors.toSet());
            // Reloads those manual results with entries dated up to the latest cutoff so the
            // per-statement filter in putCheckedResult can be applied to their dates.
            final QFilter filter = new QFilter("id", "in", ids).and("entry.bizdate", "<=", DateUtils.getDataFormat(maxDate, false));
            final DynamicObjectCollection handResultList = QueryServiceHelper.query("cas_checkedresult","id,accountbank.id,currency.id,entry.bizdate,entry.bizobjectid", filter.toArray());
            // Called after the cross-match pass, so ids from both passes accumulate in the same
            // per-key sets.
            putCheckedResult(balanceAdjusts, entityName, resultMap, handResultList, endDateKey, accountBankKey);
        }
        return resultMap;
    }

    /**
     * Merges query rows into resultMap per statement: a row counts only when its account id and
     * currency id equal the statement's and its entry date is on or before the statement's
     * normalised cutoff.
     */
    private static void putCheckedResult(final DynamicObject[] balanceAdjusts, final String entityName, final Map<String, Set<String>> resultMap, final DynamicObjectCollection results, final String endDateKey, final String accountBankKey) {
        for (final DynamicObject balanceAdjust : balanceAdjusts) {
            final DynamicObject accountbank = balanceAdjust.getDynamicObject(accountBankKey);
            final DynamicObject currency = balanceAdjust.getDynamicObject("currency");
            final Date enddate = balanceAdjust.getDate(endDateKey);
            // Statements missing an account, currency or end date get no key at all.
            if(accountbank == null || currency == null || enddate == null)
                continue;
            // The cutoff passes through the same DateUtils.getDataFormat call used when building
            // the query filters, so rows are compared on the same date basis the queries used.
            Date endDateFormat = DateUtils.getDataFormat(enddate, false);
            // 过滤结果集
            final Set<String> bizobjectIdSet = results.stream().filter(r -> {
                final Date bizDate = r.getDate("entry.bizdate");
                return bizDate != null && Objects.equals(accountbank.getLong("id"), r.getLong("accountbank.id")) && Objects.equals(currency.getLong("id"), r.getLong("currency.id")) && bizDate.compareTo(endDateFormat) <= 0;
            }).map(r -> r.getString("entry.bizobjectid")).collect(Collectors.toSet());
            // 按 账户_币种_实体_日期 合并
            final String endDateYmd = DateUtils.formatString(enddate, "yyyy-MM-dd");
            // computeIfAbsent creates the key even when no rows match, so every complete statement
            // ends with a (possibly empty) set; two statements with the same account, currency and
            // cutoff day share one set. Example: account 101, currency 7, cas_bankjournal →
            // "101_7_cas_bankjournal_" followed by the yyyy-MM-dd cutoff.
            final Set<String> idSet = resultMap.computeIfAbsent(accountbank.getLong("id") + "_" + currency.getLong("id") + "_" + entityName + "_" + endDateYmd, k -> new HashSet<>(50));
            idSet.addAll(bizobjectIdSet);
        }
    }

    /**
     * 获取截至指定日期已经匹配的流水或日记账id
     * @param entityName: 实体名
     * @return entity ids: java.util.List<java.lang.String>
     */
    @SuppressWarnings("unused")
    public static List<String> getHasCheckedByDate(Long orgId, Long accountBankId, Long currencyId, Date endDate, String entityName) {
        // Single-account form of the batch lookup; ids is a List, so an id found by both the
        // cross-match and the manual-match pass appears twice.
        List<String> ids = new ArrayList<>(20);

        // Base restriction to one account and one currency.
        QFilter qfilter = new QFilter("accountbank", "=", accountBankId).and("currency", "=", currencyId);
        // Entries of the requested entity dated on or before the cutoff; used on the second query,
        // not the first.
        QFilter qfilterLess = new QFilter("entry.bizobject", "=", entityName).and("entry.bizdate", "<=", DateUtils.getDataFormat(endDate, false));
        // Results with an opposite-entity entry dated after the cutoff, meaning the counterpart
        // was matched later.
        QFilter qfilterlarge = new QFilter("entry.bizobject", "=", "cas_bankstatement".equals(entityName) ? "cas_bankjournal" : "cas_bankstatement").and("entry.bizdate", ">", DateUtils.getDataFormat(endDate, false));
        // Loads full result objects, but only their ids are used from here on.
        DynamicObject[] checkedResults = BusinessDataServiceHelper.load("cas_checkedresult", "id,entry.bizobjectid", new QFilter[]{qfilter, qfilterlarge});
        if(checkedResults!=null && checkedResults.length > 0) {
            List<Long> tempIds = CasHelper.getIdList(checkedResults);
            List<Long> resultIds = new ArrayList<Long>(tempIds.size());
            resultIds.addAll(tempIds);
            // Combines the result ids from the first load with qfilterLess, so only this entity's
            // entries up to the cutoff come back as rows.
            DynamicObjectCollection results = QueryServiceHelper.query("cas_checkedresult", "id,entry.bizobjectid,entry.bizobject", new QFilter[]{new QFilter("id", "in", resultIds), qfilterLess});
            if (results!=null && results.size()>0) {
                for (DynamicObject result : results) {
                    // Keeps only rows whose bizobject equals entityName and collects their record
                    // ids.
                    if (entityName.equals(result.getString("entry.bizobject"))) {
                        ids.add(result.getString("entry.bizobjectid"));
                    }
                }
            }
        }

        // 查询单边匹配(checktype为byhand)的单据
        QFilter SingleLarge = new QFilter("entry.bizobject", "=", entityName).and("entry.bizdate", ">", DateUtils.getDataFormat(endDate, false)).and("checktype", "=", "byhand");
        // These are loaded as full objects so their entry collections can be walked in memory
        // below.
        DynamicObject[] SingleCheckedResults = BusinessDataServiceHelper.load("cas_checkedresult","id,entry.bizdate,entry.bizobjectid", new QFilter[]{qfilter,SingleLarge});
        if(SingleCheckedResults!=null && SingleCheckedResults.length > 0) {
            for (DynamicObject SingleCheckedResult : SingleCheckedResults) {
                DynamicObjectCollection results = SingleCheckedResult.getDynamicObjectCollection("entry");
                    for (DynamicObject result : results) {
                        // Entries are compared with endDate as passed in, not with the
                        // DateUtils-formatted value used in the query filters; only entries dated
                        // on or before it are collected.
                        if (endDate.compareTo(result.getDate("bizdate")) >= 0) {
                            ids.add(result.getString("bizobjectid"));
                        }
                    }
            }
        }
        return ids;
    }

    /**
     * 设置余额调节表  差异金额=银行日记账调节后余额-银企对账单调节后余额，并带出银行类别
     * @param balanceDy 余额调节表数据包
     */
    public static void setDiffAndBankCg(DynamicObject balanceDy) {
        // Example: adjusted journal balance 1000 minus adjusted statement balance 950 gives
        // diffamount 50.
        balanceDy.set("diffamount", balanceDy.getBigDecimal("adjustjournalamt").subtract(balanceDy.getBigDecimal("adjuststatementamt")));
        //带出银行类别
        Long bankcgsetId = DynamicObjectHelper.getPk(balanceDy, "bankaccount");
        // When no bank account is set, the bank category lookup is skipped and bankcgsetting keeps
        // its current value.
        if(EmptyUtil.isNoEmpty(bankcgsetId)){
            QFilter qFilter = new QFilter("id","=",bankcgsetId);
            // Reads the bank category id through the account's bank and aliases it as
            // bankcgsetting; if the account row is not found, the field is left unchanged.
            DynamicObject bankcgsetDy = QueryServiceHelper.queryOne("bd_accountbanks", "bank.bank_cate.id bankcgsetting", new QFilter[]{qFilter});
            if(bankcgsetDy!=null){
                balanceDy.set("bankcgsetting",bankcgsetDy.get("bankcgsetting"));
            }
        }

    }

    /**
     * 银行余额调节表/余额调节分录 adjustjournalamt 调节日记账余额 bankgotamt 银行已收 bankpayedamt 银行已付
     * 调整后余额 = 期初余额 + 收入合计 - 支出合计
     * @param balAdjust 余额调节单
     * @param sourceType 业务类型
     * @param procFilters 查询条件
     * @return 调节表结果
     */
    public static DynamicObject adJustAmount(DynamicObject balAdjust, BigDecimal startbalamt,
                                             String sourceType,
                                             QFilter[] procFilters, boolean isAdd) {
        // Maps a source record id to the reason text entered for it on the most recent earlier
        // statement, so reasons are carried over to the rebuilt entries.
        Map<Object,String> reasonMap = new HashMap<>();
        Object balAdjustId = null;
        //根据最近一张余额调节表来获取分录的原因
        QFilter[] reasonFilters = null;
        String reasonSelProp = "";
        DynamicObjectCollection reasonColl = null;
        reasonFilters = new QFilter[]{
                new QFilter("org", "=", DynamicObjectHelper.getPk(balAdjust,"org")),
                new QFilter("bankaccount", "=", DynamicObjectHelper.getPk(balAdjust,"bankaccount")),
                new QFilter("currency", "=", DynamicObjectHelper.getPk(balAdjust,"currency"))
        };
        reasonSelProp = "id";
        // Finds statements of the same org, bank account and currency ordered by bizdate
        // descending; the first row is treated as the latest.
        reasonColl = QueryServiceHelper.query("cas_balanceadjust", reasonSelProp, reasonFilters, "bizdate desc");
        if(!reasonColl.isEmpty()){
            // When no statement exists, balAdjustId stays null and that null is used in the id
            // filters below.
            balAdjustId = reasonColl.get(0).get("id");
        }
        // Restricts the reason lookup to that statement's enter_entry rows whose sourcetype
        // matches the current source type.
        reasonFilters = new QFilter[]{
                new QFilter("id", "=", balAdjustId),
                new QFilter("enter_entry.sourcetype", "=", sourceType)
        };
        reasonSelProp = "enter_entry.billid, enter_entry.enter_reason";
        reasonColl = QueryServiceHelper.query("cas_balanceadjust", reasonSelProp, reasonFilters, null);
        if(!reasonColl.isEmpty()){
            // Duplicate bill ids keep the first reason found.
            reasonMap = reasonColl.stream().collect(Collectors.toMap(dyn->dyn.get("enter_entry.billid"),dyn->dyn.getString("enter_entry.enter_reason"),(e1,e2)->e1));
        }

        BigDecimal adjustamt = new BigDecimal("0");
        BigDecimal creditSum = new BigDecimal("0");
        BigDecimal debitSum = new BigDecimal("0");
        // With isAdd the running sums start from the header totals already on the statement, so
        // the new records are added on top. These four fields are exactly the ones written at the
        // end, so repeated calls keep accumulating.
        if (isAdd) {//在已有金额上累加
            if (sourceType.equals("cas_bankstatement")) {
                creditSum = balAdjust.getBigDecimal("bankgotamt"); // 银行已收
                debitSum = balAdjust.getBigDecimal("bankpayedamt"); // 银行已付
            } else {//银行日记账
                creditSum = balAdjust.getBigDecimal("entprpayedamt"); // 企业已付
                debitSum = balAdjust.getBigDecimal("entprgotamt"); // 企业已收
            }
        } else {
            //清空对应分录后重新生成
            if (sourceType.equals("cas_bankstatement")) {
                balAdjust.set("enter_entry",null);
            } else {//银行日记账
                balAdjust.set("bank_entry",null);
            }
        }
        String selectProperties = "";
        // Statement records feed enter_entry and the journal-side header fields; journal records
        // feed bank_entry and the statement-side header fields, as the assignments below show.
        if (sourceType.equals("cas_bankstatement")) {
            selectProperties = "id,billno,description,settlementtype.name,settlementnumber,bizdate,debitamount,creditamount,ratesdate,bankvouvherno,tradenumber,source,balanceamt,oppunit,oppbank,oppaccountnumber";
        } else {
            selectProperties = "id,billno,sourcebilltype,sourcebillnumber,sourcebillid,,bookdate,bizdate,description,settlementtype.name,settlementnumber,debitamount,creditamount,pddate,avddate,preparationdate,createtime,source,cashier.name,feepayer,oppunit,oppbank,oppacctnumber";
            // hihn_paynum is read from the journal only when the statement metadata has the extra
            // field, because it is written to the entry only under the same check.
            if(isHWProperty()){
                selectProperties += ",hihn_paynum";
            }
        }
        // Source records are loaded with the caller's filters and ordered by accountbank, so
        // entries are appended in that order.
        DynamicObject[] colls = BusinessDataServiceHelper.load(sourceType, selectProperties, procFilters, "accountbank");
        logger.info("adJustAmount sourceType:{}, selectProperties:{} , procFilters:{}", sourceType, selectProperties, procFilters);
        if (sourceType.equals("cas_bankstatement")) {
            // Each statement record becomes one new enter_entry row; blank text fields become a
            // single space, blank amounts become zero, and the reason comes from the earlier
            // statement.
            for (DynamicObject obj : colls) {
                DynamicObject balAdjustEntry = balAdjust.getDynamicObjectCollection("enter_entry").addNew();
                balAdjustEntry.set("sourcetype", sourceType);
                balAdjustEntry.set("billid", obj.getLong("id"));
                balAdjustEntry.set("enter_reason", reasonMap.get(obj.get("id")));
                balAdjustEntry.set("enter_description", EmptyUtil.isEmpty(obj.get("description")) ? " " : obj.get("description"));
                balAdjustEntry.set("enter_settletype", EmptyUtil.isEmpty(obj.get("settlementtype.name")) ? " " : obj.get("settlementtype.name"));
                balAdjustEntry.set("enter_settlenumber", EmptyUtil.isEmpty(obj.get("settlementnumber")) ? " " : obj.get("settlementnumber"));
                balAdjustEntry.set("enter_bizdate", obj.get("bizdate")); // 不用判空,就算是空,值也应该是null
                balAdjustEntry.set("enter_debitamount", EmptyUtil.isEmpty(obj.get("debitamount")) ? BigDecimal.ZERO : obj.get("debitamount"));
                balAdjustEntry.set("enter_creditamount", EmptyUtil.isEmpty(obj.get("creditamount")) ? BigDecimal.ZERO : obj.get("creditamount"));
                balAdjustEntry.set("ratesdate",obj.get("ratesdate"));
                balAdjustEntry.set("bankvouvherno", EmptyUtil.isEmpty(obj.get("bankvouvherno")) ? " " : obj.get("bankvouvherno"));
                balAdjustEntry.set("tradenumber", EmptyUtil.isEmpty(obj.get("tradenumber")) ? " " : obj.get("tradenumber"));
                balAdjustEntry.set("source", EmptyUtil.isEmpty(obj.get("source")) ? " " : obj.get("source"));
                balAdjustEntry.set("balanceamt", EmptyUtil.isEmpty(obj.get("balanceamt")) ? BigDecimal.ZERO : obj.get("balanceamt"));
                //由于这三个字段有可能不存在，所以需要判断
                if(obj.containsProperty("oppunit"))
                    balAdjustEntry.set("oppunit", obj.getString("oppunit"));
                if(obj.containsProperty("oppbank"))
                    balAdjustEntry.set("oppbank", obj.getString("oppbank"));
                if(obj.containsProperty("oppaccountnumber"))
                    balAdjustEntry.set("oppaccountnumber", obj.getString("oppaccountnumber"));
                // Statement credits add to creditSum and debits to debitSum; these feed bankgotamt
                // and bankpayedamt below.
                creditSum = creditSum.add(obj.getBigDecimal("creditamount"));
                debitSum = debitSum.add(obj.getBigDecimal("debitamount"));
            }
        } else {
            // Voucher details per journal id; array slots are [0] source bill type, [1] voucher
            // "type number" list, [2] bill number, [3] voucher types, [4] batch numbers.
            Map<Object,String[]> result = getBankJournalVoucher(colls);
            // Reasons for bank_entry rows are looked up separately from reasonMap, using the same
            // earlier statement id.
            QFilter bankEntryReasonFilter = new QFilter("id", "=", balAdjustId)
                    .and("bank_entry.banksourcetype", "=", sourceType);
            DynamicObjectCollection bankEntryList = QueryServiceHelper.query("cas_balanceadjust",
                    "id,bank_entry.bankbillid,bank_entry.bank_reason",
                    bankEntryReasonFilter.toArray());
            // Unlike reasonMap there is no merge function here, so two earlier rows with the same
            // bankbillid make Collectors.toMap throw IllegalStateException.
            Map<Long,String> bankResonMap = bankEntryList.stream().collect(Collectors.toMap(b->b.getLong("bank_entry.bankbillid"),b->b.getString("bank_entry.bank_reason")));
            // Each journal record becomes one new bank_entry row, filled with the same
            // blank-to-space and blank-to-zero defaults as the statement branch.
            for (DynamicObject obj : colls) {
                DynamicObject balAdjustEntry = balAdjust.getDynamicObjectCollection("bank_entry").addNew();
                balAdjustEntry.set("banksourcetype", sourceType);
                balAdjustEntry.set("bankbillid", obj.getLong("id"));
                //带出上次调节表中同一单据的原因
                balAdjustEntry.set("bank_reason", bankResonMap.get(obj.getLong("id")));
                balAdjustEntry.set("bank_bookdate", obj.get("bookdate"));
                balAdjustEntry.set("bank_bizdate", obj.get("bizdate"));
                balAdjustEntry.set("bank_description", EmptyUtil.isEmpty(obj.get("description")) ? " " : obj.get("description"));
                String[] voucherInfo = result.get(obj.getPkValue());
                // A non-empty slot [1] means at least one voucher was found; in that case voucher
                // type, voucher number and bill number come from the voucher data.
                if (voucherInfo != null && !EmptyUtil.isEmpty(voucherInfo[1])) {
                    balAdjustEntry.set("bank_vouchertype", EmptyUtil.isEmpty(voucherInfo[3]) ? " " : voucherInfo[3]);
                    balAdjustEntry.set("bank_vouchernumber", EmptyUtil.isEmpty(voucherInfo[1]) ? " " : voucherInfo[1]);
                    balAdjustEntry.set("bank_billnumber", EmptyUtil.isEmpty(voucherInfo[2]) ? " " : voucherInfo[2]);
                } else {//没有关联凭证就从本单取值billnumber
                    // Without vouchers only the bill number is set, taken from the journal's own
                    // billno; voucher type and number are left untouched.
                    balAdjustEntry.set("bank_billnumber", EmptyUtil.isEmpty(obj.get("billno")) ? " " : obj.get("billno"));
                }
                // The bill type column shows the name SourceBillTypeEnum returns for the journal's
                // sourcebilltype code.
                balAdjustEntry.set("bank_billtype", SourceBillTypeEnum.getName(obj.getString("sourcebilltype")));
                balAdjustEntry.set("bank_settletype", EmptyUtil.isEmpty(obj.get("settlementtype.name")) ? " " : obj.get("settlementtype.name"));
                balAdjustEntry.set("bank_settlenumber", EmptyUtil.isEmpty(obj.get("settlementnumber")) ? " " : obj.get("settlementnumber"));
                balAdjustEntry.set("bank_debitamount", EmptyUtil.isEmpty(obj.get("debitamount")) ? BigDecimal.ZERO : obj.get("debitamount"));
                balAdjustEntry.set("bank_creditamount", EmptyUtil.isEmpty(obj.get("creditamount")) ? BigDecimal.ZERO : obj.get("creditamount"));
                balAdjustEntry.set("pddate",obj.get("pddate"));
                balAdjustEntry.set("avddate",obj.get("avddate"));
                balAdjustEntry.set("preparationdate",obj.get("preparationdate"));
                balAdjustEntry.set("sysdate",obj.get("createtime"));
                balAdjustEntry.set("banksource", EmptyUtil.isEmpty(obj.get("source")) ? " " : obj.get("source"));
                balAdjustEntry.set("cashier", EmptyUtil.isEmpty(obj.get("cashier.name")) ? " " : obj.get("cashier.name"));
                balAdjustEntry.set("feepayer", EmptyUtil.isEmpty(obj.get("feepayer")) ? " " : obj.get("feepayer"));
                if(obj.containsProperty("oppunit"))
                    balAdjustEntry.set("bankoppunit", obj.getString("oppunit"));
                if(obj.containsProperty("oppbank"))
                    balAdjustEntry.set("bankoppbank", obj.getString("oppbank"));
                if(obj.containsProperty("oppacctnumber"))
                    balAdjustEntry.set("oppacctnumber", obj.getString("oppacctnumber"));
                // Extra fields are written only when the statement metadata has them; without
                // voucher info the batch number becomes a single space.
                if(isHWProperty()){
                    //扩展字段：凭证批次号与付款编号
                    if(voucherInfo != null){
                        balAdjustEntry.set("hihn_voucherbatchnum", EmptyUtil.isEmpty(voucherInfo[4]) ? " " : voucherInfo[4]);
                    }else{
                        balAdjustEntry.set("hihn_voucherbatchnum", " ");
                    }
                    balAdjustEntry.set("hihn_paynum", EmptyUtil.isEmpty(obj.get("hihn_paynum")) ? " " : obj.get("hihn_paynum"));
                }
                // Journal credits add to creditSum and debits to debitSum; these become
                // entprpayedamt and entprgotamt below.
                creditSum = creditSum.add(obj.getBigDecimal("creditamount"));
                debitSum = debitSum.add(obj.getBigDecimal("debitamount"));
            }
        }
        if (sourceType.equals("cas_bankstatement")) { // 银行流水
            // Statement side: start + credits − debits; for example start 1000, credits 300,
            // debits 200 gives 1100.
            adjustamt = (startbalamt.add(creditSum)).subtract(debitSum);
            // 上次调整后余额
            balAdjust.set("journalbalamt", startbalamt);
            // 银行已收为银行流水的贷方合计
            balAdjust.set("bankgotamt", creditSum);
            // 银行已付为银行流水的借方合计
            balAdjust.set("bankpayedamt", debitSum);
            // 调整后余额 = 上次调整后余额 + 银行已收 - 银行已付
            balAdjust.set("adjustjournalamt", adjustamt);
        } else {  // 银行日记账
            // Journal side reverses the signs: start + debits − credits; with the same figures
            // 1000 + 200 − 300 gives 900.
            adjustamt = (startbalamt.add(debitSum)).subtract(creditSum);
            // 上次调整后余额
            balAdjust.set("statmntbalamt", startbalamt);
            // 企业已收为日记账的借方合计
            balAdjust.set("entprgotamt", debitSum);
            // 企业已付为日记账的贷方合计
            balAdjust.set("entprpayedamt", creditSum);
            // The header is updated in place and the same object is returned.
            balAdjust.set("adjuststatementamt", adjustamt);
        }
        return balAdjust;
    }

    /**
     * The records are passed to findRelatedVouchers as cas_bankjournal records and the result is
     * keyed by each record's primary key. Every input record gets an array, even with no vouchers,
     * in which case slots 1, 3 and 4 are empty strings.
     */
    public static Map<Object, String[]> getBankJournalVoucher(DynamicObject[] bankstatements) {

        // Record → voucher ids; a record's list may hold the same voucher id more than once.
        Map<DynamicObject, Collection<Long>> voucherJournalMap = findRelatedVouchers(Arrays.asList(bankstatements), "cas_bankjournal");

        // One batched voucher query covering every voucher id referenced by any record.
        Map<Long, DynamicObject> voucherMap = queryVouchers(voucherJournalMap);

        final Map<Object, String[]> result = new HashMap<>();

        voucherJournalMap.forEach((journal, voucherPks) -> {
            Set<String> voucherTypes = new HashSet<>();
            List<String> voucherbatchnums = new ArrayList<>();
            List<String> voucherTypeNos = new ArrayList<>();
            List<String> voucherBillNos = new LinkedList<>();
            voucherPks.forEach(voucherPk -> {
                // Voucher ids with no loaded voucher are skipped, so they add nothing to any slot.
                final DynamicObject voucher = voucherMap.get(voucherPk);
                if (voucher != null) {
                    final String voucherType = voucher.getString("vouchertype.name");
                    final String voucherNumber = voucher.getString("billno");
                    // Example: vouchers of type T numbered 001 and 002 give slot 1 "T 001,T 002",
                    // slot 3 "T" (the set removes repeats) and, for gl_voucher sources, slot 2
                    // "001,002".
                    final String voucherTypeNumber = voucherType + " " + voucherNumber;
                    voucherTypes.add(voucherType);
                    voucherTypeNos.add(voucherTypeNumber);
                    voucherBillNos.add(voucherNumber);
                    // Batch numbers are collected only when the extra field exists; queryVouchers
                    // selects voucherbatchnum under the same check.
                    if (isHWProperty()) {
                        String voucherbatchnum = voucher.getString("voucherbatchnum");
                        voucherbatchnums.add(voucherbatchnum);
                    }
                }
            });
            final String sourceBillType = journal.getString("sourcebilltype");
            final String[] sourceNumber = new String[5];
            sourceNumber[0] = sourceBillType;
            sourceNumber[1] = String.join(",", voucherTypeNos);
            // When the record came straight from a voucher, the bill number is the voucher
            // numbers; otherwise it is the record's own sourcebillnumber.
            if ("gl_voucher".equals(sourceBillType)) {  // 是凭证则取凭证的单据号
                sourceNumber[2] = String.join(",", voucherBillNos);
            } else {  // 不是凭证则取原始单据的单据号
                sourceNumber[2] = journal.getString("sourcebillnumber");
            }
            sourceNumber[3] = String.join(",", voucherTypes);
            sourceNumber[4] = String.join(",", voucherbatchnums);
            result.put(journal.getPkValue(), sourceNumber);
        });
        return result;
    }

    /**
     * Links each record to its voucher ids. Records sourced from gl_voucher take their source id
     * as the voucher id directly. Other records are linked through their source bill and the
     * ai_daptracker table.
     */
    public static Map<DynamicObject, Collection<Long>> findRelatedVouchers(Collection<DynamicObject> journals, String journalType) {
        // [key]银行对账单或银行日记账 [value]财务凭证
        Map<DynamicObject, Collection<Long>> journalVoucherMap = new HashMap<>(50);
        // Null or empty input returns an empty map without querying.
        if (journals == null || journals.isEmpty()) {
            return journalVoucherMap;
        }
        // Every record gets an empty list first; the computeIfPresent calls below rely on the key
        // already being there.
        for (DynamicObject journal : journals) {
            journalVoucherMap.put(journal, new ArrayList<>());
        }
        // [key]原始单据标识 [value]原始单据
        Map<ComboKey, Collection<DynamicObject>> sourceBillJournalMap = new HashMap<>();
        for (DynamicObject journal : journals) {
            String sourceBillType = journal.getString("sourcebilltype");
            long sourceBillId = journal.getLong("sourcebillid");
            if ("gl_voucher".equals(sourceBillType)) {  // 凭证
                // For voucher-sourced records the source bill id is itself the voucher id, so no
                // tracker lookup is needed.
                journalVoucherMap.computeIfPresent(journal, (k, v) -> {
                    v.add(sourceBillId);
                    return v;
                });
                continue;
            }
            // Manually entered journals with no source bill have no voucher to find and keep an
            // empty list.
            if (sourceBillId == 0 && "cas_manualbankjournal".equals(sourceBillType)) {  // 手工新增且无来源单据的银行日记账
                continue;
            }
            if (sourceBillId == 0) {  // 来源单据id为空时通过botp追溯来源单据
                // With no stored source id, the source bills are traced through
                // BFTrackerServiceHelper, and only those of the record's own sourcebilltype are
                // kept.
                Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(journalType, new Long[]{journal.getLong("id")});
                HashSet<Long> sourcePks = sourceBills.getOrDefault(sourceBillType, new HashSet<>());
                for (Long spk : sourcePks) {
                    ComboKey key = new ComboKey(sourceBillType, spk);
                    // The computeIfAbsent/computeIfPresent pair creates the list on first use and
                    // then appends the record, so several records can share one source bill.
                    sourceBillJournalMap.computeIfAbsent(key, k -> new ArrayList<>());
                    sourceBillJournalMap.computeIfPresent(key, (k, v) -> {
                        v.add(journal);
                        return v;
                    });
                }
                continue;
            }

            ComboKey key = new ComboKey(sourceBillType, sourceBillId);
            sourceBillJournalMap.computeIfAbsent(key, k -> new ArrayList<>());
            sourceBillJournalMap.computeIfPresent(key, (k, v) -> {
                v.add(journal);
                return v;
            });
        }
        // Source bill ids are grouped by entity, so ai_daptracker is queried once per source bill
        // type instead of once per bill.
        Map<String, Collection<Long>> sourceBillPksMap = groupBySourceEntity(sourceBillJournalMap);
        sourceBillPksMap.forEach((sourceEntityKey, sourcePks) -> {
            QFilter qFilter = new QFilter("billtype", "=", sourceEntityKey);
            qFilter.and("sourcebillid", "in", sourcePks);
            // The DataSet is opened in try-with-resources, so it is closed after each source type
            // even if reading fails.
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryAi", "ai_daptracker", "voucherid,sourcebillid", new QFilter[]{qFilter}, null)) {
                while (ds.hasNext()) {
                    Row dapTracker = ds.next();
                    long voucherPk = dapTracker.getLong("voucherid");
                    ComboKey key = new ComboKey(sourceEntityKey, dapTracker.getLong("sourcebillid"));
                    // Tracker rows are matched back by (entity, source id); each voucher id is
                    // appended to every record linked to that bill, and repeated rows append it
                    // again.
                    Collection<DynamicObject> relatedJournals = sourceBillJournalMap.getOrDefault(key, new ArrayList<>());
                    for (DynamicObject journal : relatedJournals) {
                        journalVoucherMap.computeIfPresent(journal, (k, v) -> {
                            v.add(voucherPk);
                            return v;
                        });
                    }
                }
            }
        });
        return journalVoucherMap;
    }

    /**
     * Turns the (entity, id) keys into entity → list of source ids; getKey(0) and getKey(1) read
     * the two parts in the order the keys were built in findRelatedVouchers.
     */
    private static Map<String, Collection<Long>> groupBySourceEntity(Map<ComboKey, Collection<DynamicObject>> sourceBillJournalMap) {
        Map<String, Collection<Long>> sourceBillPksMap = new HashMap<>();
        sourceBillJournalMap.keySet().forEach(sourceBillInfo -> {
            String sourceEntityKey = (String) sourceBillInfo.getKey(0);
            Long sourcePk = (Long) sourceBillInfo.getKey(1);
            // 初始化
            sourceBillPksMap.computeIfAbsent(sourceEntityKey, k -> new ArrayList<>());
            sourceBillPksMap.computeIfPresent(sourceEntityKey, (k, v) -> {
                v.add(sourcePk);
                return v;
            });
        });
        return sourceBillPksMap;
    }

    /**
     * Loads every voucher referenced in the map in one query and indexes it by voucher id.
     */
    public static Map<Long, DynamicObject> queryVouchers(Map<DynamicObject, Collection<Long>> voucherJournalMap) {
        Map<Long, DynamicObject> voucherMap = new HashMap<>(50);
        Collection<Collection<Long>> values = voucherJournalMap.values();
        if(null == values){
            return voucherMap;
        }
        //去重处理
        Set<Long> ids = new HashSet<>();
        // Ids are put into a set, so a voucher shared by several records is requested once; empty
        // lists are skipped.
        values.stream().filter(t->(null != t && t.size() > 0)).forEach(collection -> collection.forEach(t -> ids.add(t)));
        // No voucher ids means no query and an empty map.
        if (ids.isEmpty()) {
            return voucherMap;
        }
        QFilter[] filters = new QFilter("id", "in", ids).toArray();
        String proStr = "id,vouchertype.name,billno";
        //存在扩展字段时增加凭证批次号
        if(isHWProperty()){
            proStr = "id,vouchertype.name,billno,voucherbatchnum";
        }
        DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher", proStr, filters);
        for (DynamicObject voucher : vouchers) {
            voucherMap.put(voucher.getLong("id"), voucher);
        }
        return voucherMap;
    }

    /**
     * True when the bank_entry rows of cas_balanceadjust define hihn_voucherbatchnum. The metadata
     * is looked up again on each call, including inside the per-record loops above.
     */
    public static boolean isHWProperty(){
        EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType("cas_balanceadjust").findProperty("bank_entry");
        return prop.getDynamicCollectionItemPropertyType().getProperty("hihn_voucherbatchnum") != null;
    }

    /**
     * Returns null when any argument is null; otherwise delegates with the three ids.
     */
    public static DynamicObject getLastBalanceAdust(DynamicObject org, DynamicObject accountBank, DynamicObject currency) {
        if (org != null && accountBank != null && currency !=null) {
            return getLastBalanceAdjust(org.getLong("id"), accountBank.getLong("id"), currency.getLong("id"));
        }
        return null;
    }

    /**
     * Latest non-SAVE statement with a non-zero period for the org, found by sorting on bizdate
     * descending and taking one row.
     */
    public static DynamicObject getLastBalanceAdjust(Long org, Long accountBank, Long currency) {
        QFilter filter = new QFilter("org", "=", org)
                .and("billstatus", "!=", BillStatusEnum.SAVE.getValue())
                .and("period", "!=", 0L);
        // An empty account or currency id drops that condition, so the search widens to every
        // account or currency of the org.
        if (!CasHelper.isEmpty(accountBank)) {
            filter.and(new QFilter("bankaccount", "=", accountBank));
        }
        if (!CasHelper.isEmpty(currency)) {
            filter.and(new QFilter("currency", "=", currency));
        }
        // Only id, billstatus, bizdate and billno are returned; null when no statement matches.
        DynamicObjectCollection balances = QueryServiceHelper.query("cas_balanceadjust", "id,billstatus,bizdate,billno", new QFilter[]{filter}, "bizdate desc", 1);
        if (balances != null && balances.size() > 0) {
            return balances.get(0);
        }
        return null;
    }

    /****
     * 批量查询每个账户下最后一张非暂存的余额调节表
     * @param orgIds               组织id集合
     * @param accountBankIds       账户id集合
     * @param currencyIds          币种id集合
     * @return key: orgid_accountBankId_currencyId
     */
    public static Map<String, DynamicObject> getLastBalanceAdjustBatch(Collection<Long> orgIds, Collection<Long> accountBankIds, Collection<Long> currencyIds) {
        // Same status and period rules as the single lookup, applied to every org, account and
        // currency in the given collections.
        QFilter filter = new QFilter("org", "in", orgIds)
                .and("billstatus", "!=", BillStatusEnum.SAVE.getValue())
                .and("period", "!=", 0L);
        if (!CasHelper.isEmpty(accountBankIds)) {
            filter.and(new QFilter("bankaccount", "in", accountBankIds));
        }
        if (!CasHelper.isEmpty(currencyIds)) {
            filter.and(new QFilter("currency", "in", currencyIds));
        }
        // All matching statements are loaded and reduced in memory instead of being limited in the
        // query.
        DynamicObjectCollection balances = QueryServiceHelper.query("cas_balanceadjust", "id, org, bankaccount, currency, billstatus, bizdate, billno", new QFilter[]{filter});
        if (EmptyUtil.isEmpty(balances)) {
            return new HashMap<>(2);
        }
        // Grouped by "org_bankaccount_currency"; the reducer keeps the later bizdate and, when
        // dates are equal, the later row of the pair. Optional::get cannot fail because each group
        // holds at least one row.
        return balances.stream().collect(Collectors.groupingBy(balance -> balance.getLong("org") + "_" + balance.getLong("bankaccount") + "_" + balance.getLong("currency"), Collectors.collectingAndThen(Collectors.reducing((t1, t2) -> t1.getDate("bizdate").getTime() > t2.getDate("bizdate").getTime() ? t1 : t2), Optional::get)));
    }

    /**
     * 汇总其他组织在该启用期间下同一账户、币种的期初日记账余额
     */
    public static BigDecimal getAmountByPeriod(Long periodId, Long acctId, Long orgId, Long currency) {
        // Example: two other orgs with journal opening balances 500 and 300 for this account and
        // currency give 800; with no matching init record the result is zero.
        BigDecimal amount = BigDecimal.ZERO;
        // Init records of other orgs whose start period, account and currency match are loaded
        // with their whole entrybank collection.
        DynamicObject[] inits = BusinessDataServiceHelper.load("cas_cashmgtinit", "org,entrybank.bank_accountbank,entrybank.bank_journalbalance,entrybank.bank_currency",
                new QFilter[]{new QFilter("startperiod", "=", periodId), new QFilter("entrybank.bank_accountbank",
                        "=", acctId), new QFilter("entrybank.bank_currency", "=",
                        currency), new QFilter("org", "!=", orgId)});
        if (CasHelper.isEmpty(inits)) {
            return amount;
        }
        for (DynamicObject init : inits) {
            DynamicObjectCollection entrybank = init.getDynamicObjectCollection("entrybank");
            for (DynamicObject bank : entrybank) {
                // Rows are checked again because a loaded record carries every entrybank row,
                // including rows for other accounts and currencies.
                if (bank.getDynamicObject("bank_accountbank").getLong("id") == acctId
                        && bank.getDynamicObject("bank_currency").getLong("id") == currency) {
                    amount = amount.add(bank.getBigDecimal("bank_journalbalance"));
                }
            }
        }
        return amount;
    }

    public static Map<String, DynamicObject> getLastBalanceAdjust(Set<Long> org, Set<Long> accountBank, Set<Long> currency) {
        // 按 组织_账户_币种 取业务日期最大的余额调节表
        if (org.isEmpty() || accountBank.isEmpty() || currency.isEmpty()) {
            return new HashMap<>();
        }
        // Also excludes statements with no bizdate, so the max-date grouping below always compares
        // real dates.
        QFilter filter = new QFilter("org", "in", org)
                .and("billstatus", "!=", BillStatusEnum.SAVE.getValue())
                .and("period", "!=", 0L)
                .and("bizdate", "is not null", null)
                .and("bankaccount", "in", accountBank)
                .and("currency", "in", currency);
        Map<String, DynamicObject> balanceResultMap = new HashMap<>();

        // Each matching statement, newest bizdate first.
        DataSet balances = QueryServiceHelper.queryDataSet("balanceadjust", "cas_balanceadjust", "id,org,billstatus,bizdate,billno,bankaccount,currency", new QFilter[]{filter}, "bizdate desc");
        // A copy is grouped per org, account and currency to get the latest bizdate, leaving the
        // original DataSet for the join.
        DataSet groupDataSet = balances.copy().groupBy(new String[]{"org", "bankaccount", "currency"}).max("bizdate").finish();
        // Joining back on those three keys plus bizdate keeps only rows dated on the latest date
        // of their group; id is not selected.
        DataSet latestBalances = balances.join(groupDataSet)
                .on("org", "org")
                .on("bizdate", "bizdate")
                .on("bankaccount", "bankaccount")
                .on("currency", "currency")
                .select(new String[]{"org", "billstatus", "bizdate", "billno", "bankaccount", "currency"})
                .finish();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("cas_balanceadjust");
        for (Row balanceObj : latestBalances) {
            // Builds a new cas_balanceadjust object holding only these six fields; it has no id.
            DynamicObject dynamicObject = (DynamicObject) type.createInstance();
            dynamicObject.set("org", balanceObj.getLong("org"));
            dynamicObject.set("bankaccount", balanceObj.getLong("bankaccount"));
            dynamicObject.set("currency", balanceObj.getLong("currency"));
            dynamicObject.set("billstatus", balanceObj.getString("billstatus"));
            dynamicObject.set("bizdate", balanceObj.getDate("bizdate"));
            dynamicObject.set("billno", balanceObj.getString("billno"));
            String keyStr = getKeyStr(balanceObj.getLong("org"), balanceObj.getLong("bankaccount"), balanceObj.getLong("currency"));
            // When several statements share the latest date, the first row read is kept.
            if (!balanceResultMap.containsKey(keyStr))
                balanceResultMap.put(keyStr, dynamicObject);
        }
        // Only the joined DataSet is closed explicitly here.
        latestBalances.close();
        return balanceResultMap;
    }

    /**
     * Same "org_account_currency" key used by getLastBalanceAdjustBatch; for example 1, 2, 3 gives
     * "1_2_3".
     */
    public static String getKeyStr(Long org, Long account, Long currency) {
        return org + "_" + account + "_" + currency;
    }

    public static DynamicObjectCollection getBalanceAdjust(List<Long> orgIds, Date startDate, Date endDate) {
        // Statements whose status is in the status list and whose period lies completely inside
        // the given range.
        QFilter filter = new QFilter("org", "in", orgIds)
                .and("billstatus", "in", status)
                .and("period.begindate", ">=", startDate)
                .and("period.enddate", "<=", endDate);
        return QueryServiceHelper.query("cas_balanceadjust", "id,billstatus,bizdate,period, org, bankaccount, currency, period.begindate as begindate, period.enddate as enddate", new QFilter[]{filter});
    }

    /****
     * 判断是否存在未审核的余额调节表
     * @param orgId                 组织id
     * @param periodId              会计期间id
     * @param isShowInnerAccount    是否显示内部账户
     * @return true或false
     */
    public static boolean existNoAudit(long orgId, long periodId, boolean isShowInnerAccount) {
        // True if the org has any statement in the period whose status is not "C".
        QFilter filter = new QFilter("org", "=", orgId)
                .and("billstatus", "!=", "C")
                .and("period", "=", periodId);
        if (!isShowInnerAccount) {
            filter.and("bankaccount.finorgtype", "!=", "1"); // 内部账户不显示
        }
        return QueryServiceHelper.exists("cas_balanceadjust", new QFilter[]{filter});
    }

    /****
     * 查询未审核的余额调节表
     * @param orgId                 组织id
     * @param periodId              会计期间id
     * @param isShowInnerAccount    是否显示内部账户
     * @param bankIds               银行账户ids
     * @return DynamicObjectCollection{bankaccountnumber,  currencynumber}
     */
    public static DynamicObjectCollection selectNoAudit(long orgId, long periodId, boolean isShowInnerAccount, Set<Long> bankIds) {
        // Lists each such statement as account number and currency number, restricted to the given
        // bank account ids.
        QFilter filter = new QFilter("org", "=", orgId)
                .and("billstatus", "!=", "C")
                .and("period", "=", periodId)
                .and("bankaccount.id", "in", bankIds);
        if (!isShowInnerAccount) {
            filter.and("bankaccount.finorgtype", "!=", "1"); // 内部账户不显示
        }
        return QueryServiceHelper.query("cas_balanceadjust", "id, bankaccount.bankaccountnumber as bankaccountnumber,  currency.number as currencynumber", new QFilter[]{filter});
    }

    /****
     * 查询余额调节表
     * @param orgId                 组织id
     * @param periodId              会计期间id
     * @param isShowInnerAccount    是否显示内部账户
     * @return DynamicObjectCollection{orgid, bankaccountnumber,  currencynumber}
     */
    public static DynamicObjectCollection existBalance(long orgId, long periodId, boolean isShowInnerAccount, Set<Long> bankIds) {
        // Every statement of the org, period and accounts regardless of status, with account and
        // currency ids and bizdate included.
        QFilter filter = new QFilter("org", "=", orgId)
                .and("period", "=", periodId)
                .and("bankaccount.id", "in", bankIds);
        if (!isShowInnerAccount) {
            filter.and("bankaccount.finorgtype", "!=", "1"); // 内部账户不显示
        }
        return QueryServiceHelper.query("cas_balanceadjust", "id, org as orgid,  bankaccount.bankaccountnumber as bankaccountnumber,   currency.number as currencynumber, bankaccount.id as bankid, currency.id as currencyid, bizdate", new QFilter[]{filter});
    }

    /****
     * 判断是否存在未审核的余额调节表
     * @param orgId                 组织id
     * @param start                 开始时间
     * @param end                   结束时间
     * @param isShowInnerAccount    是否显示内部账户
     * @return true或false
     */
    public static boolean existNoAudit(long orgId, Date start, Date end, boolean isShowInnerAccount, Set<Long> bankIds) {
        // Same check as the period form, but by bizdate between start and end inclusive, and
        // limited to the given accounts.
        QFilter filter = new QFilter("org", "=", orgId)
                .and("billstatus", "!=", "C")
                .and("bizdate", ">=", start)
                .and("bizdate", "<=", end)
                .and("bankaccount.id", "in", bankIds);
        if (!isShowInnerAccount) {
            filter.and("bankaccount.finorgtype", "!=", "1"); // 内部账户不显示
        }
        return QueryServiceHelper.exists("cas_balanceadjust", new QFilter[]{filter});
    }

    /****
     * 查询未审核的余额调节表
     * @param orgId                 组织id
     * @param start                 开始时间
     * @param end                   结束时间
     * @param isShowInnerAccount    是否显示内部账户
     * @param bankIds               银行账户ids
     * @return DynamicObjectCollection{bankaccountnumber,  currencynumber}
     */
    public static DynamicObjectCollection selectNoAudit(long orgId, Date start, Date end, boolean isShowInnerAccount, Set<Long> bankIds) {
        // Date-range version of the account/currency listing of non-"C" statements.
        QFilter filter = new QFilter("org", "=", orgId)
                .and("billstatus", "!=", "C")
                .and("bizdate", ">=", start)
                .and("bizdate", "<=", end)
                .and("bankaccount.id", "in", bankIds);
        if (!isShowInnerAccount) {
            filter.and("bankaccount.finorgtype", "!=", "1"); // 内部账户不显示
        }
        return QueryServiceHelper.query("cas_balanceadjust", "id, bankaccount.bankaccountnumber as bankaccountnumber,  currency.number as currencynumber", new QFilter[]{filter});
    }

    /****
     * 查询余额调节表
     * @param orgId                 组织id
     * @param start                 开始时间
     * @param end                   结束时间
     * @param isShowInnerAccount    是否显示内部账户
     * @return DynamicObjectCollection{orgid, bankaccountnumber,  currencynumber}
     */
    public static DynamicObjectCollection existBalance(long orgId, Date start, Date end, boolean isShowInnerAccount, Set<Long> bankIds) {
        // Date-range version of existBalance: any status, bizdate inclusive of both ends.
        QFilter filter = new QFilter("org", "=", orgId)
                .and("bizdate", ">=", start)
                .and("bizdate", "<=", end)
                .and("bankaccount.id", "in", bankIds);
        if (!isShowInnerAccount) {
            filter.and("bankaccount.finorgtype", "!=", "1"); // 内部账户不显示
        }
        return QueryServiceHelper.query("cas_balanceadjust", "id, org as orgid, bankaccount.bankaccountnumber as bankaccountnumber,   currency.number as currencynumber, bankaccount.id as bankid, currency.id as currencyid, bizdate", new QFilter[]{filter});
    }

    /****
     * 统计余额调节表数量
     * @param isShowInnerAccount    是否显示内部账户
     * @return 余额调节表数量
     */
    public static int countAdjustBalance(long orgId, long periodId, boolean isShowInnerAccount) {
        // Counts by loading every matching id and taking the collection size.
        QFilter filter = new QFilter("org", "=", orgId).and("period", "=", periodId);
        if (!isShowInnerAccount) {
            filter.and("bankaccount.finorgtype", "!=", "1"); // 内部账户不显示
        }
        DynamicObjectCollection balances = QueryServiceHelper.query("cas_balanceadjust", "id", new QFilter[]{filter});
        return balances.size();
    }

    /****
     * 统计余额调节表数量
     * @param isShowInnerAccount    是否显示内部账户
     * @return 余额调节表数量
     */
    public static int countAdjustBalance(long orgId, Date start, Date end, boolean isShowInnerAccount) {
        // Date-range form of the count, with bizdate inclusive of start and end.
        QFilter filter = new QFilter("org", "=", orgId)
                .and("bizdate", ">=", start)
                .and("bizdate", "<=", end);
        if (!isShowInnerAccount) {
            filter.and("bankaccount.finorgtype", "!=", "1"); // 内部账户不显示
        }
        DynamicObjectCollection balances = QueryServiceHelper.query("cas_balanceadjust", "id", new QFilter[]{filter});
        return balances.size();
    }
}
