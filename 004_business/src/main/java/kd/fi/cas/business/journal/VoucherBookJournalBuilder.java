/*
 * Builds cash and bank journal records (JournalInfo) from general-ledger vouchers, one record per
 * voucher entry whose account resolves to a bank account or cash account. The single-voucher path
 * and the batch path both read the voucher header and its entries. Both look up linked source
 * bills through ai_daptracker rows keyed by voucher ID. They skip entries already ticked in
 * cas_bankjournal, and they copy bank-check flags, pay dates and counterpart details from the
 * source bill through setValueBySouceBill and setOppBySourceBill. The batch path collects
 * per-voucher failures into the caller's result map, and records rule failures there only when
 * consistency mode is set through setConsistency.
 */
package kd.fi.cas.business.journal;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.JournalSyncHepler;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.business.journal.callback.VoucherSourceBillInfo;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SimpleBeanFactory;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.helper.VoucherBookHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 凭证登账
 *
 */
public class VoucherBookJournalBuilder extends AbstractBookJournalBuilder {

    /**
     * Helper that resolves an entry's cash or bank account, checks whether a book type is the main
     * book, and batch-loads account views and assisting-dimension data; obtained once per builder
     * instance.
     */
    private VoucherBookHelper voucherBookHelper;

    /**
     * Takes the helper from SimpleBeanFactory rather than constructing it, so every builder shares
     * whatever instance the factory hands out for VoucherBookHelper.
     */
    public VoucherBookJournalBuilder() {
        voucherBookHelper = SimpleBeanFactory.getBean(VoucherBookHelper.class);
    }

    /**
     * Turns on consistency mode: the batch path then writes a KDBizException into the caller's
     * result map for every rule that skips a voucher or entry; with it off, those vouchers and
     * entries are dropped without a record.
     */
    public void setConsistency(boolean consistency) {
        isConsistency = consistency;
    }

    /**
     * Shared by the batch path and by the static setOppBySourceBill, which is why it is a static
     * field.
     */
    private static final Log log = LogFactory.getLog(VoucherBookJournalBuilder.class);

    /**
     * Single-voucher path: returns an empty list as soon as the organization's parameters, the
     * voucher's source type or its book type rule it out, so callers never get null here. Unlike
     * the batch path, skipped entries leave no error behind.
     */
    @Override
    public List<JournalInfo> getJournalInfoList(DynamicObject voucher) {

        List<JournalInfo> journals = new ArrayList<>();
        DynamicObject bookType = voucher.getDynamicObject("booktype");
        DynamicObject org = voucher.getDynamicObject("org");
        // Both flags are read through SystemParameterHelper for the voucher's organization; the
        // batch path reads the same setting directly from the cs105 parameter instead.
        boolean voucherBookJournal = SystemParameterHelper.isVoucherBookJournal(org.getLong("id"));
        boolean isVoucherMixBookJournal = SystemParameterHelper.isVoucherMixBookJournal(org.getLong("id"));
        String sourceType = voucher.getString("sourcetype");
        DynamicObject voucherSourceBill = voucher.getDynamicObject("sourcebilltype");
        String voucherSourceEntityName = "";
        if (voucherSourceBill!=null) {
            voucherSourceEntityName = voucherSourceBill.getString("number");
        }
        // A voucher made from cas_cash_verification is booked even when neither voucher booking
        // nor mixed booking is switched on for the organization.
        boolean fromCashCount = "cas_cash_verification".equals(voucherSourceEntityName);//现金盘点模式生成的凭证需要登账
        
        if(!(voucherBookJournal || isVoucherMixBookJournal || fromCashCount)){
            return journals;
        }
        
        // In mixed mode, only vouchers whose sourcetype passes
        // JournalSyncHepler.isCheckVoucherMixBook are booked here; others are expected to reach
        // the journal by another path.
        if (isVoucherMixBookJournal && !JournalSyncHepler.isCheckVoucherMixBook(sourceType)) {
            return journals;
        }
        // Vouchers on secondary books would duplicate the journal lines of the main book, so only
        // the main book type is booked.
        if (!voucherBookHelper.isMainBookType(bookType)) {
            return journals;
        }
        DynamicObject bill = null;
        Map<Long, Set<Long>> voucherBills = new HashMap<>(8);
        // When the inherited validation flag is set, no source bill is loaded, bill stays null,
        // and no bank-check flag, pay date, fee payer or counterpart data is applied to the
        // journals.
        if (!super.getIsValidata()) {
            bill = getSourceBill(voucher.getPkValue(), voucher.getDynamicObject("sourcebilltype"),voucherBills);
        }
        // Maps a source-bill entity name to the field on that bill that carries its bank-check
        // flag; only bills whose entity is a key in this map contribute a flag or dates.
        Map<String, String> map = JournalSyncHepler.getConfigMap();
        String bankCheckFlag = "";
        Date avdDate = null;
        Date pdDate = null;
        String feepayer = "";
        // Reads the bank-check flag through the configured field name, then the pay date, the
        // expected date and the fee payer for cas_paybill, or only the pay time for
        // cas_agentpaybill; other configured bill types give just the flag.
        if (bill != null && map.containsKey(bill.getDataEntityType().getName())) {
            String entityName = bill.getDataEntityType().getName();
            String value = map.get(entityName);
            bankCheckFlag = bill.getString(value);
            if ("cas_paybill".equals(entityName)) {
                pdDate = bill.getDate("paydate");
                avdDate = bill.getDate("expectdate");
                feepayer = bill.getString("feepayer");
            }
            if ("cas_agentpaybill".equals(entityName)) {
                pdDate = bill.getDate("paytime");
            }

        }
        DynamicObjectCollection entry = voucher.getDynamicObjectCollection("entries");
        // Entry IDs of this voucher, used to find which of them already have a ticked bank-journal
        // line.
        Set<Long> voucherEntryIds = entry.stream().map(r -> (Long) r.getLong("id")).collect(Collectors.toSet());

        //获取已经标记的分录
        QFilter filter = new QFilter("sourcebilltype", "=", "gl_voucher").and("sourcebillid", "=", voucher.getLong("id"))
                .and("sourcebillentryid", "in", voucherEntryIds).and("ischeck", "=", "1");
        // Only cas_bankjournal is queried, with ischeck = 1 and this voucher as source, so an
        // entry already posted and ticked in the bank journal is not booked again; cash-journal
        // lines are not looked up here.
        DynamicObjectCollection bankJournals = QueryServiceHelper.query("cas_bankjournal", "sourcebillentryid", filter.toArray());
        Set<Long> checkedVoucherEntryIds = bankJournals.stream().map(v -> (Long) v.getLong("sourcebillentryid")).collect(Collectors.toSet());

        // Computed once per voucher from the links gathered by getSourceBill, because every entry
        // of the voucher shares the same source bill.
        boolean canSetPayeeInfo = isSetPayeeInfo(voucherBills, voucher);

        int i = 0;
        for (DynamicObject row : entry) {
            i++;
            // Entries whose account the helper cannot resolve are skipped; the type check below
            // then keeps only bank accounts and cash accounts.
            DynamicObject account = getAccount(row);
            if (account == null) {
                continue;
            }
            JournalInfo journal = new JournalInfo();
            // 拿到核算维度如果是银行账户
            String accountType = account.getDataEntityType().getName();
            // The resolved account decides which slot of the journal is filled, and that in turn
            // decides whether the line lands in the bank journal or the cash journal.
            if ("bd_accountbanks".equals(accountType)) {
                journal.setAccountBank(account);
            } else if ("cas_accountcash".equals(accountType)) {
                journal.setAccountCash(account);
            } else {
                continue;
            }
            BigDecimal debitori = row.getBigDecimal("debitori");
            BigDecimal creditori = row.getBigDecimal("creditori");
            BigDecimal debitLocal = row.getBigDecimal("debitlocal");
            BigDecimal creditLocal = row.getBigDecimal("creditlocal");

            // An entry with zero original debit and zero original credit carries no money
            // movement, and an entry whose ID is in checkedVoucherEntryIds was already posted, so
            // both are left out.
            if (debitori.compareTo(BigDecimal.ZERO) == 0 && creditori.compareTo(BigDecimal.ZERO) == 0
                    || checkedVoucherEntryIds.contains(row.getLong("id"))) {
                continue;
            }

            journal.setSourceBillTypeOfSourceBill(voucherSourceEntityName);
            journal.setBizDate(voucher.getDate("bizdate"));
            journal.setBookDate(voucher.getDate("bookeddate"));
            journal.setPreparationdate(voucher.getDate("createtime"));
            // The pay date, expected date and fee payer come from the single source bill and are
            // identical for every entry of the voucher; they stay null or empty when no paybill or
            // agent-pay bill was found.
            journal.setPd(pdDate);
            journal.setAvd(avdDate);
            journal.setFeepayer(feepayer);
            journal.setOrg(org);
            journal.setCurrency(row.getDynamicObject("currency"));
            journal.setDebitAmount(debitori);
            journal.setCreditAmount(creditori);
            journal.setExchangeRate(row.getBigDecimal("localrate"));
            journal.setDescription(row.getString("edescription"));
            //记录凭证流水来源
            journal.setSource(4);
            // A non-empty flag doubles as the batch number and marks the journal as synchronised
            // ("1"), so the bank-check flag of the source bill follows the journal line.
            if (!CasHelper.isEmpty(bankCheckFlag)) {
                journal.setBankCheckFlag(bankCheckFlag);
                journal.setBatchNo(bankCheckFlag);
                journal.setSynccheck("1");
            }
            BigDecimal amt = BigDecimal.ZERO;
            BigDecimal localAmount = BigDecimal.ZERO;
            // When CasHelper.isEmpty treats the original debit as empty, the line is a credit
            // (direction 2) using creditori and creditlocal. Otherwise it is a debit (direction
            // 1): for example, debitori 120 and debitlocal 840 give direction 1, amount 120 and
            // local amount 840.
            if (CasHelper.isEmpty(debitori)) {
                journal.setDirection(2);
                amt = creditori;
                localAmount = creditLocal;
            } else {
                journal.setDirection(1);
                amt = debitori;
                localAmount = debitLocal;
            }
            // Runs after the direction is set, because setOppBySourceBill picks the counterpart
            // fields of the source bill according to that direction.
            setValueBySouceBill(journal, bill, canSetPayeeInfo);
            journal.setLocalAmount(localAmount);
            journal.setSourceBillType("gl_voucher");
            journal.setSourceBillId((Long) voucher.getPkValue());
            journal.setSourceBillEntryId((Long) row.getPkValue());
            journal.setSourceBillNumber(voucher.getString("billno"));
            journal.setBillno(voucher.getString("billno"));
            // 当前用户
            Object userId = RequestContext.get().getUserId();
            // A user object holding only the current request's user ID, built anew for every entry
            // in this path; the batch path builds it once for all vouchers.
            DynamicObject user = new DynamicObject(MetadataServiceHelper.getDataEntityType("bos_user"), userId);
            journal.setCashier(user);

            // Each journal gets exactly one entry carrying the full amount, with no counterpart
            // unit and no fund-flow item.
            List<JournalEntryInfo> journalEntrys = new ArrayList<JournalEntryInfo>();
            JournalEntryInfo journalEntry = new JournalEntryInfo();
            journalEntry.setOppUnit("");
            journalEntry.setAmount(amt);
            journalEntry.setLocalAmount(localAmount);
            journalEntry.setFundFlowItem(null);
            journalEntrys.add(journalEntry);
            journal.setEntry(journalEntrys);
            journals.add(journal);
        }

        return journals;
    }

    @Override
    public List<JournalInfo> getJournalInfoList(DynamicObjectCollection billColl) {
        return null;
    }

    /**
     * Batch path: gathers all IDs first, queries source bills, account views, assisting data,
     * system parameters, start periods, fund-organization flags and ticked entries once each, then
     * walks the vouchers. It returns only vouchers that produced at least one journal, keyed by
     * voucher ID. Any failure for a voucher, thrown or rule-based, is put into result under its
     * primary key; rule-based ones are recorded only in consistency mode.
     */
    @Override
    public Map<Long, List<JournalInfo>> getJournalInfoLists(DynamicObjectCollection billColl, Map<Long, Exception> result) {
        DynamicObject bill = null;
        HashMap<String, DynamicObject> resultMapOfResource = new HashMap<>(16);
        Map<String, Set<String>> resultMapOfResourceCheckFlag = new HashMap<>(16);
        Map<Long, Set<Long>> voucherBills = new HashMap<>(16);
        List<VoucherSourceBillInfo> voucherSourceBillInfoList = new ArrayList<>(10);
        // Besides loading source bills, this fills the check-flag key map, the
        // voucher-to-source-ID map and the relation list that are consumed further down.
        if (!super.getIsValidata()) {
            resultMapOfResource = getSourceBills(billColl, resultMapOfResourceCheckFlag, voucherBills,voucherSourceBillInfoList);
        }
        // The relation list is handed to the inherited state even when it stayed empty because
        // validation mode skipped the lookup.
        setVoucherSourceBillInfoList(voucherSourceBillInfoList);

        Set<Long> accountsList = new HashSet<>();
        Set<String> assgrpsList = new HashSet<>();
        Set<Long> orgIdSet = new HashSet<>();
        Set<Long> voucherIds = new HashSet<>(billColl.size());
        Set<Long> voucherEntryIds = new HashSet<>();

        // One pass collects organization IDs, voucher IDs, entry IDs, account IDs and
        // assisting-group JSON values, so the lookups that follow each run once for the whole
        // batch.
        for (DynamicObject bills : billColl) {
            orgIdSet.add(bills.getDynamicObject("org").getLong("id"));
            DynamicObjectCollection dynamicObjectCollection = bills.getDynamicObjectCollection("entries");
            voucherIds.add(bills.getLong("id"));
            for (DynamicObject entry : dynamicObjectCollection) {
                voucherEntryIds.add(entry.getLong("id"));
                DynamicObject account = entry.getDynamicObject("account");
                if (null != account) {
                    accountsList.add(account.getLong("id"));
                }
                DynamicObject assgrp = entry.getDynamicObject("assgrp");
                if (null != assgrp) {
                    if (null != assgrp.getString("value")) {
                        assgrpsList.add(assgrp.getString("value"));
                    }
                }
            }
        }
        log.info("accountsList size:{},assgrpsList size:{}", accountsList.size(), assgrpsList.size());
        if (accountsList.size() > 0) {
            // The returned views are not kept; the call is made once for every account ID before
            // any entry is resolved.
            voucherBookHelper.getCachedAccountViewsBatch(accountsList, "bd_accountview");
        }
        HashMap<Long,Exception> resultOfAssgrp = new HashMap<>();
        if (assgrpsList.size() > 0) {
            // Errors come back keyed by an assisting-dimension key; fillErrorData maps them onto
            // vouchers whose entries use that key, and those vouchers fail later when their
            // exception is rethrown inside the loop.
            Map<String,Exception> errorMap = voucherBookHelper.readBasedatasByEntry(assgrpsList);
            //通过唯一实体字段，从单据里面找到对应的单据，然后找到对应的异常，进行填充
            fillErrorData(billColl, orgIdSet, resultOfAssgrp, errorMap);
        }
        //批量读取系统参数和组织初始化数据
        Map<String, Map<String, Object>> systemParamsMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIdSet));
        // Start-period records keyed by organization ID as a string, which is why lookups below
        // use org.get("id").toString().
        Map<String, DynamicObject> orgInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(orgIdSet);

        // Built once and shared by every journal of the batch as the cashier.
        Object userId = RequestContext.get().getUserId();
        DynamicObject user = new DynamicObject(MetadataServiceHelper.getDataEntityType("bos_user"), userId);
        Map<String, String> map = JournalSyncHepler.getConfigMap();
        Map<Long, List<JournalInfo>> voucherJournalsMap = new HashMap<>();
        //批量查询是否资金组织
        Map<Long, Boolean> bankRollOrgIdMap = new HashMap<>(16);
        // Loads the fisbankroll flag for every organization in the batch in one query; the DataSet
        // is closed after it is drained.
        if (orgIdSet.size() > 0) {
            DataSet ds = QueryServiceHelper.queryDataSet("queryOrg", "bos_org", "id,fisbankroll", new QFilter[]{
                    new QFilter("id", "in", orgIdSet)}, null);
            while (ds.hasNext()) {
                Row row = ds.next();
                bankRollOrgIdMap.put(row.getLong("id"), row.getBoolean("fisbankroll"));
            }
            ds.close();
        }
        //获取已经标记的分录
        QFilter filter = new QFilter("sourcebilltype", "=", "gl_voucher").and("sourcebillid", "in", voucherIds)
                .and("sourcebillentryid", "in", voucherEntryIds).and("ischeck", "=", "1");
        // Same ticked-entry lookup as the single path, but across every voucher and entry of the
        // batch at once.
        DynamicObjectCollection bankJournals = QueryServiceHelper.query("cas_bankjournal", "sourcebillentryid", filter.toArray());
        Set<Long> checkedVoucherEntryIds = bankJournals.stream().map(v -> (Long) v.getLong("sourcebillentryid")).collect(Collectors.toSet());

        // Checks run in a fixed order: fund organization, system parameters, start period, period
        // dates, booking mode, mixed-source rule, main book. The first failing one skips the whole
        // voucher.
        for (DynamicObject voucher : billColl) {
            try {
                DynamicObject bookType = voucher.getDynamicObject("booktype");
                DynamicObject org = voucher.getDynamicObject("org");
                // An organization that the bos_org query did not return counts as not a fund
                // organization.
                boolean fisbankroll = bankRollOrgIdMap.getOrDefault(org.getLong("id"), false);
                //非资金组织跳过
                if (!fisbankroll) {
                    String error = String.format(ResManager.loadKDString("非资金组织不登账。",
                            "VoucherBookJournalBuilder_7_1", "fi-cas-business", new Object[0]), voucher.getString("billno"));
                    // The result map holds one exception per voucher ID, so a later put for the
                    // same voucher replaces an earlier one.
                    if (isConsistency) {
                        result.put((Long) voucher.getPkValue(), new KDBizException(error));
                    }
                    continue;
                }
                // Parameters are keyed by the organization ID as a string; a missing entry means
                // the organization has no parameter set for this module.
                Map<String, Object> paraMap = systemParamsMap.get(org.get("id").toString());
                if (null == paraMap) {
                    String error = String.format(ResManager.loadKDString("组织未适配系统参数! %s",
                            "VoucherBookJournalBuilder_7_2", "fi-cas-business", new Object[0]), voucher.getString("billno"));
                    if (isConsistency) {
                        result.put((Long) voucher.getPkValue(), new KDBizException(error));
                    }
                    continue;
                }
                //凭证登账
                Object voucherBookObject = paraMap.get("cs105");
                // cs105 holds the booking mode as a string: "1" means voucher booking and "3"
                // means mixed booking; any other value fails the mode check further down.
                boolean voucherBookJournal = "1".equals(voucherBookObject);
                boolean isVoucherMixBookJournal = "3".equals(voucherBookObject);
                String sourceType = voucher.getString("sourcetype");
                DynamicObject voucherSourceBill = voucher.getDynamicObject("sourcebilltype");
                String voucherSourceEntityName = "";
                if (voucherSourceBill!=null) {
                    voucherSourceEntityName = voucherSourceBill.getString("number");
                }
                Date voucherEnddate = voucher.getDynamicObject("period").getDate("enddate");

                // Looked up before the booking-mode check, so an organization without a start
                // period is rejected even when voucher booking is off.
                DynamicObject orgInit = orgInitMap.get(org.get("id").toString());
                if (null == orgInit) {
                    String error = String.format(ResManager.loadKDString("%1$s：出纳组织启用期间为空。",
                            "VoucherBookJournalBuilder_7_3", "fi-cas-business", new Object[0]), voucher.getString("billno"));
                    if (isConsistency) {
                        result.put((Long) voucher.getPkValue(), new KDBizException(error));
                    }
                    continue;
                }
                DynamicObject startPeriod = orgInit.getDynamicObject("startperiod");
                // Both a missing start period and a start period without a begin date give the
                // same error text.
                if (null == startPeriod || null == startPeriod.getDate("begindate")) {
                    String error = String.format(ResManager.loadKDString("%1$s：出纳组织启用期间为空。",
                            "VoucherBookJournalBuilder_7_3", "fi-cas-business", new Object[0]), voucher.getString("billno"));
                    if (isConsistency) {
                        result.put((Long) voucher.getPkValue(), new KDBizException(error));
                    }
                    continue;
                }

                Date orgStartPeriodStartdate = startPeriod.getDate("begindate");

                // A voucher whose accounting period ends before the first day of the cashier
                // organization's start period is rejected; a period ending on that very day
                // passes, because before() is strict.
                if (voucherEnddate.before(orgStartPeriodStartdate)) {
                    String error = String.format(ResManager.loadKDString("凭证所在期间最后一天不能早于资金组织启用期间第一天！%s",
                            "VoucherBookJournalBuilder_15", "fi-cas-business", new Object[0]), voucher.getString("billno"));
                    if (isConsistency) {
                        result.put((Long) voucher.getPkValue(), new KDBizException(error));
                    }
                    continue;
                }

                // Unlike the single path, there is no exception for cash-count vouchers here; only
                // modes "1" and "3" go on.
                if (!(voucherBookJournal || isVoucherMixBookJournal)) {
                    String error = ResManager.loadKDString("非凭证登账且非混合登账则不登账", "VoucherBookJournalBuilder_17",
                            "fi-cas-business", new Object[0]);
                    if (isConsistency) {
                        result.put((Long) voucher.getPkValue(), new KDBizException(error));
                    }
                    continue;
                }

                // Mixed booking accepts only the source types approved by
                // JournalSyncHepler.isCheckVoucherMixBook.
                if (isVoucherMixBookJournal && !JournalSyncHepler.isCheckVoucherMixBook(sourceType)) {
                    String error = ResManager.loadKDString("不在“外部导入/手工凭证/模式凭证/扫描生成” 的混合登账不登账。",
                            "VoucherBookJournalBuilder_18", "fi-cas-business", new Object[0]);
                    if (isConsistency) {
                        result.put((Long) voucher.getPkValue(), new KDBizException(error));
                    }
                    continue;
                }
                // The error text carries the voucher ID, not its bill number.
                if (!voucherBookHelper.isMainBookType(bookType)) {
                    String error = String.format(ResManager.loadKDString("凭证不属于主账簿：%s。",
                            "VoucherBookJournalBuilder_0", "fi-cas-business", new Object[0]), voucher.getLong("id"));
                    if (isConsistency) {
                        result.put((Long) voucher.getPkValue(), new KDBizException(error));
                    }
                    continue;
                }
                if (!super.getIsValidata()) {
                    // The key has the same shape as the keys written by putSrcBill (source bill
                    // ID, underscore, entity name). It is null when no source bill of that type
                    // was loaded; bill is overwritten for every voucher that reaches this point.
                    String keyString = voucher.getString("sourcebill") + "_" + voucherSourceEntityName;
                    bill = resultMapOfResource.get(keyString);
                }
                String bankCheckFlag = "";
                Date avdDate = null;
                Date pdDate = null;
                String feepayer = "";
                String voucherIdStr = voucher.getString("id");
                // Holds every source-bill key linked to this voucher, so the flag below can
                // combine the flags of several source bills rather than only one.
                Set<String> sourceIdList = resultMapOfResourceCheckFlag.get(voucherIdStr);
                if (null != sourceIdList) {
                    Set<String> bankcheckSet = new HashSet<>(sourceIdList.size());
                    for (String sourceIdStr : sourceIdList) {
                        DynamicObject resourceDy = resultMapOfResource.get(sourceIdStr);
                        if (null != resourceDy) {
                            String entityName = resourceDy.getDataEntityType().getName();
                            String value = map.get(entityName);
                            String bankcheckStr = resourceDy.getString(value);
                            if (EmptyUtil.isNoEmpty(bankcheckStr)) {
                                bankcheckSet.add(bankcheckStr);
                            }
                        }
                    }
                    // Distinct non-empty flags joined with commas, for example flags "A" and "B"
                    // from two bills give "A,B" or "B,A", since a HashSet keeps no order; two
                    // bills with the same flag give it once.
                    bankCheckFlag = bankcheckSet.stream().filter(EmptyUtil::isNoEmpty).collect(Collectors.joining(","));

                }
                // Dates and fee payer still come from the single bill matched by sourcebill, not
                // from the combined set above.
                if (bill != null && map.containsKey(bill.getDataEntityType().getName())) {
                    String entityName = bill.getDataEntityType().getName();
                    if ("cas_paybill".equals(entityName)) {
                        pdDate = bill.getDate("paydate");
                        avdDate = bill.getDate("expectdate");
                        feepayer = bill.getString("feepayer");
                    }
                    if ("cas_agentpaybill".equals(entityName)) {
                        pdDate = bill.getDate("paytime");
                    }
                }
                DynamicObjectCollection entry = voucher.getDynamicObjectCollection("entries");

                // An assisting-dimension error found for this voucher is thrown here, after the
                // voucher-level checks, and is caught below, so it reaches the result map whatever
                // the consistency setting.
                Exception exp = resultOfAssgrp.get( voucher.getLong("id"));
                if(exp != null){
                    throw exp;
                }

                int i = 0;
                List<JournalInfo> journals = new ArrayList<>();
                // False when the voucher links to more than one source bill, which stops
                // counterpart names and accounts from being copied from just one of them.
                boolean canSetPayeeInfo = isSetPayeeInfo(voucherBills, voucher);

                for (DynamicObject row : entry) {
                    i++;
                    // Uses getCasAccounts, where the single path uses getCasAccount.
                    DynamicObject account = getAccounts(row);
                    // 如果核算维度不是现金账户和银行账户不处理
                    if (account == null) {
                        String error = ResManager.loadKDString("凭证ID%1$s凭证第%2$s分录，核算维度不是银行账户或者现金账户。", "VoucherBookJournalBuilder_2", "fi-cas-business", new Object[]{voucher.getLong("id"),i});
                        if (isConsistency) {
                            result.put((Long) voucher.getPkValue(), new KDBizException(error));
                        }
                        continue;
                    }

                    // Already-ticked entries are skipped without any error, even in consistency
                    // mode.
                    if (checkedVoucherEntryIds.contains(row.getLong("id"))) {
                        continue;
                    }

                    JournalInfo journal = new JournalInfo();
                    // 拿到核算维度如果是银行账户
                    String accountType = account.getDataEntityType().getName();
                    if ("bd_accountbanks".equals(accountType)) {
                        journal.setAccountBank(account);
                    } else if ("cas_accountcash".equals(accountType)) {
                        journal.setAccountCash(account);
                    } else {
                        String error = ResManager.loadKDString("凭证ID%1$s凭证第%2$s分录，类别不是银行账户和现金账户。", "VoucherBookJournalBuilder_8", "fi-cas-business", new Object[]{voucher.getLong("id"),i});
                        if (isConsistency) {
                            result.put((Long) voucher.getPkValue(), new KDBizException(error));
                        }
                        continue;
                    }
                    BigDecimal debitori = row.getBigDecimal("debitori");
                    BigDecimal creditori = row.getBigDecimal("creditori");
                    BigDecimal debitLocal = row.getBigDecimal("debitlocal");
                    BigDecimal creditLocal = row.getBigDecimal("creditlocal");
                    if (debitori.compareTo(BigDecimal.ZERO) == 0 && creditori.compareTo(BigDecimal.ZERO) == 0) {
                        String error = String.format(ResManager.loadKDString("凭证ID%1$s%2$s%3$s",
                                "VoucherBookJournalBuilder_16", "fi-cas-business", new Object[0]), voucher.getLong("id"), String.format(ResManager.loadKDString("凭证第%s", "VoucherBookJournalBuilder_1_2", "fi-cas-business", new Object[0]), i),
                            ResManager.loadKDString("分录，借贷方金额为0", "VoucherBookJournalBuilder_10",
                                    "fi-cas-business", new Object[0]));
                        if (isConsistency) {
                            result.put((Long) voucher.getPkValue(), new KDBizException(error));
                        }
                        continue;
                    }

                    DynamicObject bankAcct = journal.getAccountBank();
                    // Bank-account entries are checked for a virtual bank; cash-account entries
                    // skip this block.
                    if (CasHelper.isNotEmpty(bankAcct)) {

                        DynamicObject bank = bankAcct.getDynamicObject("bank");
                        // Reads only the bank_cate field of the account's bank from the cache; an
                        // account without a bank would throw here, which the catch records for the
                        // voucher.
                        DynamicObject bankLoad = BusinessDataServiceHelper.loadSingleFromCache(bank.getPkValue(),
                                "bd_finorginfo", "bank_cate");
                        DynamicObject bankCate = bankLoad.getDynamicObject("bank_cate");
                        if (CasHelper.isNotEmpty(bankCate)) {
                            Long id = (Long) bankCate.getPkValue();
                            if (CasHelper.isNotEmpty(id)) {
                                // An entry whose bank belongs to a category that
                                // VisibleVirtualAcctHelper marks as virtual is not booked, and
                                // other entries of the same voucher still are.
                                if (VisibleVirtualAcctHelper.checkVirtualAcct(id)) {
                                    String error = String.format(
                                            ResManager.loadKDString("凭证ID %s :虚拟银行不登记日记账！",
                                            "VoucherBookJournalBuilder_1_1", "fi-cas-business", new Object[0]),
                                            voucher.getLong("id"));
                                    if (isConsistency) {
                                        result.put((Long) voucher.getPkValue(), new KDBizException(error));
                                    }
                                    continue;
                                }
                            }
                        }

                    }

                    journal.setSourceBillTypeOfSourceBill(voucherSourceEntityName);
                    journal.setBizDate(voucher.getDate("bizdate"));
                    journal.setBookDate(voucher.getDate("bookeddate"));
                    journal.setPreparationdate(voucher.getDate("createtime"));
                    journal.setPd(pdDate);
                    journal.setAvd(avdDate);
                    journal.setFeepayer(feepayer);
                    journal.setOrg(org);
                    journal.setCurrency(row.getDynamicObject("currency"));
                    journal.setDebitAmount(debitori);
                    journal.setCreditAmount(creditori);
                    journal.setExchangeRate(row.getBigDecimal("localrate"));
                    journal.setDescription(row.getString("edescription"));
                    //记录凭证流水来源
                    journal.setSource(4);
                    // The combined flag from all linked source bills is used as both the
                    // bank-check flag and the batch number.
                    if (!CasHelper.isEmpty(bankCheckFlag)) {
                        journal.setBankCheckFlag(bankCheckFlag);
                        journal.setBatchNo(bankCheckFlag);
                        journal.setSynccheck("1");
                    }
                    BigDecimal amt;
                    BigDecimal localAmount;
                    // Same rule as the single path: a debit the helper does not treat as empty
                    // wins; otherwise the credit side fills amount and local amount.
                    if (CasHelper.isEmpty(debitori)) {
                        journal.setDirection(2);
                        amt = creditori;
                        localAmount = creditLocal;
                    } else {
                        journal.setDirection(1);
                        amt = debitori;
                        localAmount = debitLocal;
                    }
                    // Passes the single matched bill, so counterpart data is only filled when
                    // sourcebill pointed at a loaded bill.
                    setValueBySouceBill(journal, bill, canSetPayeeInfo);
                    journal.setLocalAmount(localAmount);
                    journal.setSourceBillType("gl_voucher");
                    journal.setSourceBillId((Long) voucher.getPkValue());
                    journal.setSourceBillEntryId((Long) row.getPkValue());
                    // Here the source number is the voucher-type name, a space and the bill
                    // number, while the single path stores the bill number alone.
                    journal.setSourceBillNumber(voucher.getDynamicObject("vouchertype").getString("name") + " "
                            + voucher.getString("billno"));
                    journal.setBillno(voucher.getString("billno"));
                    // 当前用户
                    journal.setCashier(user);

                    List<JournalEntryInfo> journalEntrys = new ArrayList<>();
                    JournalEntryInfo journalEntry = new JournalEntryInfo();
                    journalEntry.setOppUnit("");
                    journalEntry.setAmount(amt);
                    journalEntry.setLocalAmount(localAmount);
                    journalEntry.setFundFlowItem(null);
                    journalEntrys.add(journalEntry);
                    journal.setEntry(journalEntrys);
                    journals.add(journal);
                }
                // Vouchers left with no journals, because every entry was skipped, are not put
                // into the returned map.
                if (EmptyUtil.isNoEmpty(journals)) {
                    voucherJournalsMap.put(voucher.getLong("id"), journals);
                }
            } catch (Exception e) {
                // Catches anything thrown for this voucher, including rethrown assisting errors
                // and null lookups, so one bad voucher does not stop the rest of the batch.
                log.error("getJournalInfoLists process error", e);
                result.put((Long) voucher.getPkValue(), e);
            }

        }
        return voucherJournalsMap;
    }

    /**
     * Returns false only when the voucher maps to more than one source-bill ID. For example {7, 8}
     * gives false, while {7} or no entry at all gives true.
     */
    private boolean isSetPayeeInfo(Map<Long, Set<Long>> voucherBills, DynamicObject voucher) {
        boolean setPayeeInfo = true;
        Set<Long> sourceIds = voucherBills.get(voucher.getLong("id"));
        // An empty map means no source lookup ran, as in validation mode, so counterpart data
        // stays allowed.
        if (voucherBills.size() != 0 && sourceIds != null) {
            //不为空，说明从业务单据登账过来，如果一个凭证对应了多个的单据，则不处理对方户名
            if(sourceIds.size()>1){
                setPayeeInfo = false;
            }
        }
        return setPayeeInfo;
    }

    /**
     * Resolves the cash or bank account for an entry of the single-voucher path; a null result
     * makes the caller skip the entry.
     */
    private DynamicObject getAccount(DynamicObject voucherEntryRow) {
        return voucherBookHelper.getCasAccount(voucherEntryRow);
    }

    /**
     * 通过凭证获取源单
     */
    private DynamicObject getSourceBill(Object voucherId, DynamicObject sourceType, Map<Long, Set<Long>> voucherBills) {
        // Returns null (no source bill) when the voucher has no ID, no source bill type, or a
        // source type with an empty number.
        if (voucherId == null || sourceType == null) {
            return null;
        }
        String entityName = sourceType.getString("number");
        if (CasHelper.isEmpty(entityName)) {
            return null;
        }
        // Only tracker rows whose bill type equals the voucher's own source bill type are
        // considered.
        QFilter filter = new QFilter("voucherid", "=", voucherId).and(new QFilter("billtype", "=", entityName));
        DynamicObjectCollection vouchersDaps = QueryServiceHelper.query("ai_daptracker", "sourcebillid,voucherid,billtype", new QFilter[]{ filter });
        // Every link is recorded before the count check, so a voucher with two tracker rows still
        // gets both IDs in voucherBills (making isSetPayeeInfo false) even though no bill is
        // returned.
        this.setVoucherSourceBills(voucherBills, vouchersDaps);

        // Only a voucher linked to exactly one source bill gets one; zero or several links give
        // null.
        if (vouchersDaps == null || vouchersDaps.size() != 1) {
            return null;
        }

        String sourceBillId = vouchersDaps.get(0).getString("sourcebillid");
        // Bill types without a field list in JournalSyncHepler.getFields() are not loaded at all.
        String fields = JournalSyncHepler.getFields().get(entityName);
        if (CasHelper.isEmpty(fields) || CasHelper.isEmpty(sourceBillId)) {
            return null;
        }
        // The select list is the fixed fields, then the configured fields, then the date fields
        // from getSourceFileName; for cas_paybill that ends in ",paydate,expectdate".
        return BusinessDataServiceHelper.loadSingle(Long.parseLong(sourceBillId), entityName,
                "id,bankcheckflag_tag,bankCheckFlag,acttradedate" + fields + getSourceFileName(entityName));
    }

    /**
     * Groups tracker rows by voucher ID into sets of source-bill IDs; a repeated row adds nothing,
     * and an existing set for a voucher is extended rather than replaced.
     */
    private void setVoucherSourceBills(Map<Long, Set<Long>> voucherBills, DynamicObjectCollection vouchersDaps) {
        for (DynamicObject voucher : vouchersDaps) {
            Long vId = voucher.getLong("voucherid");
            Long sId = voucher.getLong("sourcebillid");
            Set<Long> sIds = voucherBills.get(vId);
            if(sIds == null){
                sIds = new HashSet<>(4);
                voucherBills.put(vId,sIds);
            }
            sIds.add(sId);
        }
    }

    /**
     * Extra date fields to select for each source-bill type, each starting with a comma so they
     * can be appended; unknown types give an empty string.
     */
    private String getSourceFileName(String entityName) {
        String fileName = "";
        switch (entityName) {
            case "cas_paybill":
                fileName = ",paydate,expectdate";
                break;
            case "cas_recbill":
                fileName = ",payeedate";
                break;
            case "cas_agentpaybill":
                fileName = ",paytime";
                break;
            case "cas_exchangebill":
                fileName = ",exchangedate";
                break;
            default:
                break;
        }
        return fileName;
    }

    /**
     * 通过源单填写信息
     */
    private void setValueBySouceBill(JournalInfo journal, DynamicObject bill, boolean canSetPayeeInfo) {
        // With no bill, nothing is copied and the journal keeps the values set by the caller.
        if (bill == null) {
            log.info("bill is null");
            return;
        }
        String billType = bill.getDataEntityType().getName();
        // Bills that JournalSyncHepler.isCommitbe rejects are marked as synchronised ("1"), the
        // same value set when a bank-check flag is present.
        if(!JournalSyncHepler.isCommitbe(bill, billType)) {
            journal.setSynccheck("1");
        }
        // Counterpart data is applied after the synccheck decision and uses the bill type read
        // above.
        setOppBySourceBill(bill, journal, billType,canSetPayeeInfo);
    }


    /**
     * Fills counterpart name, account and bank, plus the trade date, from a source bill according
     * to the journal's direction. It does nothing for bill types absent from
     * JournalSyncHepler.getFields(). When canSetPayeeInfo is false only the trade date is set.
     */
    public static void setOppBySourceBill(DynamicObject info, JournalInfo journal, String billType,boolean canSetPayeeInfo) {
        // The direction must already be on the journal, since it picks which side of the bill is
        // treated as the counterpart.
        if (JournalSyncHepler.getFields().containsKey(billType)) {
            int direction = journal.getDirection();
            log.info("setOppBySourceBill is start billid:{} billType :{}, direction is:{}", info.getPkValue(), billType,
                    direction);
            // 对方户名、对方账号、对方银行
            switch (billType) {
                case "cas_paybill":
                    // 出
                    if (1 == direction) {
                        // Direction 1 (debit) on a payment bill takes the paying side as
                        // counterpart: the bill's organization name, the payer account number and
                        // the payer bank.
                        DynamicObject payerAcctBank = info.getDynamicObject("payeracctbank");
                        DynamicObject accountCash = info.getDynamicObject("payeracctcash");
                        String v_payeebanknum = "";
                        // A cash account takes precedence over a bank account; its number is used,
                        // or the bank account number if there is no cash account.
                        if (accountCash != null) {
                            v_payeebanknum = accountCash.getString("number");
                        } else if (payerAcctBank != null) {
                            v_payeebanknum = payerAcctBank.getString("bankaccountnumber");
                        }
                        // Account numbers are resolved even when payee info is off, but only
                        // written to the journal when it is on.
                        if(canSetPayeeInfo){
                            journal.setOppUnit(info.getDynamicObject("org").getString("name"));
                            journal.setOppAcctNumber(v_payeebanknum);
                            DynamicObject payerBank = info.getDynamicObject("payerbank");
                            if (payerBank != null) {
                                journal.setOppBank(payerBank.getLocaleString("name").getLocaleValue());
                            }
                        }

                    } else {
                        // Other directions take the payee side: payee name and bank number, with
                        // the payee bank's localized name, or the free-text bank name when no bank
                        // record is linked.
                        if(canSetPayeeInfo){
                            journal.setOppUnit(info.getString("payeename"));
                            journal.setOppAcctNumber(info.getString("payeebanknum"));
                            DynamicObject payeeBank = info.getDynamicObject("payeebank");
                            if (payeeBank != null) {
                                journal.setOppBank(payeeBank.getLocaleString("name").getLocaleValue());
                            } else {
                                journal.setOppBank(info.getString("payeebankname"));
                            }
                        }

                    }
                    // The trade date is copied regardless of direction and of canSetPayeeInfo.
                    journal.setTraceDate(info.getDate("acttradedate"));
                    break;
                case "cas_recbill":
                    // 入
                    if (2 == direction) {
                        // Direction 2 (credit) on a receipt bill uses the receiving organization;
                        // the settlement type decides whether the cash account number or the bank
                        // account number is taken.
                        boolean isCash = BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"));//收款类型为现金
                        DynamicObject payerAcctBank = info.getDynamicObject("accountbank");
                        DynamicObject accountCash = info.getDynamicObject("accountcash");
                        String v_payerbanknum = "";
                        // If the settlement type is cash but no cash account is set, or it is not
                        // cash and no bank account is set, the account number stays empty.
                        if (isCash && accountCash != null) {
                            v_payerbanknum = accountCash.getString("number");
                        } else if (!isCash && payerAcctBank != null) {
                            v_payerbanknum = payerAcctBank.getString("bankaccountnumber");
                        }
                        if(canSetPayeeInfo){
                            journal.setOppUnit(info.getDynamicObject("org").getString("name"));
                            journal.setOppAcctNumber(v_payerbanknum);
                            DynamicObject payeeBank = info.getDynamicObject("payeebank");
                            if (payeeBank != null) {
                                journal.setOppBank(payeeBank.getLocaleString("name").getLocaleValue());
                            }
                        }

                    } else {
                        // Other directions take the payer details of the receipt bill; the linked
                        // bank record's plain name is preferred over the payer bank name text.
                        if(canSetPayeeInfo){
                            journal.setOppUnit(info.getString("payername"));
                            journal.setOppAcctNumber(info.getString("payeracctbanknum"));
                            DynamicObject payerBank = info.getDynamicObject("f7_payerbank");
                            if (payerBank != null) {
                                journal.setOppBank(payerBank.getString("name"));
                            } else {
                                journal.setOppBank(info.getString("payerbankname"));
                            }
                        }

                    }
                    journal.setTraceDate(info.getDate("acttradedate"));
                    break;
                // Agent-pay and exchange bills only supply the trade date; no counterpart fields
                // are set for them.
                case "cas_agentpaybill":
                    journal.setTraceDate(info.getDate("acttradedate"));
                    break;
                case "cas_exchangebill":
                    journal.setTraceDate(info.getDate("acttradedate"));
                    break;
                default:
            }

        }
    }


    /**
     * 通过凭证批量获取源单
     */
    private HashMap<String, DynamicObject> getSourceBills(DynamicObjectCollection vouchers,
                                                          Map<String, Set<String>> resultMapOfResourceCheckFlag,
                                                          Map<Long, Set<Long>> voucherBills,
                                                          List<VoucherSourceBillInfo> voucherSourceBillInfoList) {
        // Loads the source bills of all vouchers in one pass. It returns them keyed as
        // "sourceBillId_entityName", fills the voucher-to-source maps passed in, and builds one
        // relation record per voucher. Only bill types that have a field list in
        // JournalSyncHepler.getFields() are loaded.
        HashMap<String, DynamicObject> resultMapOfResource = new HashMap<>();
        Set<Object> voucherId = vouchers.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        // Vouchers without a source bill type add null elements here. The list itself is never
        // null, so the null check below never returns early. The number lookup below skips such
        // null elements.
        List<DynamicObject> sourceType = vouchers.stream().map(e -> e.getDynamicObject("sourcebilltype")).collect(Collectors.toList());
        if (voucherId == null || sourceType == null) {
            return resultMapOfResource;
        }
        // Stops without any tracker query when no voucher of the batch has a source bill type with
        // a number.
        List<String> entityName = sourceType.stream().filter(e -> e != null).map(e -> e.getString("number")).collect(Collectors.toList());
        if(CasHelper.isEmpty(entityName)) {
            return resultMapOfResource;
        }
        // 查询相关DAP字段
        QFilter filter = new QFilter("voucherid", "in", voucherId);
        // Unlike the single path, the tracker query is not narrowed by bill type, so every source
        // bill linked to the batch's vouchers is returned.
        DynamicObjectCollection vouchersDaps = QueryServiceHelper.query("ai_daptracker",
                "sourcebillid,voucherid,billtype", new QFilter[]{filter});

        //设置源单ID
        this.setVoucherSourceBills(voucherBills, vouchersDaps);

        // 将凭证ID相同的放在一块
        Map<String,List<DynamicObject>> resultIdMap = vouchersDaps.stream().collect(Collectors.groupingBy(e -> e.getString("voucherid")));
        // 将去重源单单据类型分开
        Map<String,Set<Long>> entryNameBillsMap = new HashMap<>();
        // Walks the vouchers in input order and their tracker rows grouped by voucher ID.
        for (DynamicObject voucher : vouchers) {
            String voucherIdStr = voucher.getPkValue().toString();
            Long vouchId =  voucher.getLong("id");
            List<DynamicObject> dynamicObjectList = resultIdMap.get(voucherIdStr);
            if(dynamicObjectList != null && !dynamicObjectList.isEmpty()) {
                for (DynamicObject dapDy : dynamicObjectList) {
                    Long sourceBillId = dapDy.getLong ("sourcebillid");
                    String entryNameStr = dapDy.getString("billtype");
                    String fields = JournalSyncHepler.getFields().get(entryNameStr);
                    // 查询源单关系
                    if(CasHelper.isNotEmpty(sourceBillId)){
                        // Every non-empty source link is recorded in the relation list, even for
                        // bill types that are not loaded below.
                        this.voucherRelateSource(voucherSourceBillInfoList,vouchId,sourceBillId,entryNameStr);
                    }
                    // Only bill types with configured fields are queued for loading and added to
                    // the voucher's check-flag keys.
                    if (!CasHelper.isEmpty(fields) && !CasHelper.isEmpty(sourceBillId)) {
                        Set<Long> srcBillIds =  entryNameBillsMap.get(entryNameStr);
                        if(srcBillIds != null) {
                            srcBillIds.add(sourceBillId);
                        } else {
                            Set<Long> list = new HashSet<>();
                            list.add(sourceBillId);
                            entryNameBillsMap.put(entryNameStr, list);
                        }
                        // Built the same way as the keys produced by putSrcBill, so the caller can
                        // go from a voucher's key set to the loaded bill.
                        String keyStr = sourceBillId + "_" + entryNameStr;

                        Set<String> keyStrs = resultMapOfResourceCheckFlag.get(voucherIdStr);
                        if (null != keyStrs) {
                            keyStrs.add(keyStr);
                        } else {
                            Set<String> list = new HashSet<>(16);
                            list.add(keyStr);
                            resultMapOfResourceCheckFlag.put(voucherIdStr, list);
                        }
                    }
                }
            }
        }

        //加载源单，并设置源单和分录的对应关系
        if(entryNameBillsMap.size() > 0){
            // Each supported type is loaded with its own fixed field list; queued IDs of any other
            // configured type are never loaded.
            if(entryNameBillsMap.containsKey("cas_paybill")){
                this.putSrcBill("cas_paybill","id,bankcheckflag_tag,bankCheckFlag,org,payeracctbank,payeracctcash,payerbank,settletype,acttradedate"
                        ,entryNameBillsMap,resultMapOfResource);
            }
            if(entryNameBillsMap.containsKey("cas_recbill")){
                this.putSrcBill("cas_recbill","id,bankcheckflag_tag,bankCheckFlag,org,payeebank,accountbank,accountcash,settletype,acttradedate"
                        ,entryNameBillsMap,resultMapOfResource);
            }
            if(entryNameBillsMap.containsKey("cas_agentpaybill")){
                // Agent-pay bills also load their entry collection so that the entry IDs can be
                // attached to the relation records.
                this.putSrcBill("cas_agentpaybill","id,bankcheckflag_tag,bankCheckFlag,acttradedate, entry"
                        ,entryNameBillsMap,resultMapOfResource);
                //设置分录
                for(Map.Entry<String,DynamicObject> result:resultMapOfResource.entrySet()){
                    String keyStr = result.getKey();
                    // Bills are picked by the entity name held in the key; paybills and receipt
                    // bills loaded above are skipped.
                    if(!keyStr.contains("cas_agentpaybill")){
                        continue;
                    }
                    DynamicObject value = result.getValue();
                    Long sourceId = value.getLong("id");
                    Set<Long> entryIds = value.getDynamicObjectCollection("entry").stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
                    // A loaded agent-pay bill's entry IDs are added to every agent-pay relation
                    // record that lists that bill. Relation records for any other source name are
                    // skipped.
                    for(VoucherSourceBillInfo vsbi:voucherSourceBillInfoList){
                        String sourceName = vsbi.getSourceName();
                        if(!"cas_agentpaybill".equals(sourceName)){
                            continue;
                        }
                        Map<Long, Set<Long>> sourceEntryIds = vsbi.getSourceEntryIds();
                        if(sourceEntryIds == null){
                            continue;
                        }
                        Set<Long> sourceIdSet = vsbi.getSourceIds();
                        // The per-bill entry set was created by voucherRelateSource, so bills
                        // never passed through that method get no entries here.
                        if(sourceIdSet!= null && sourceIdSet.contains(sourceId) && sourceEntryIds.get(sourceId)!= null){
                            sourceEntryIds.get(sourceId).addAll(entryIds);
                        }
                    }
                }
            }
            // Exchange bills are loaded last, after the agent-pay loop, so they never reach that
            // loop.
            if(entryNameBillsMap.containsKey("cas_exchangebill")){
                this.putSrcBill("cas_exchangebill","id,bankcheckflag_tag,bankCheckFlag,acttradedate"
                        ,entryNameBillsMap,resultMapOfResource);
            }
        }
        return resultMapOfResource;
    }

    /**
     * 设置凭证与源单的关系
     */
    private void voucherRelateSource(List<VoucherSourceBillInfo> voucherSourceBillInfoList,
                                     Long vouchId,
                                     Long sourceBillId,
                                     String entryNameStr) {

        // Finds an existing record for the voucher by equality against a probe built only from the
        // voucher ID; -1 means none yet.
        int index = voucherSourceBillInfoList.indexOf(new VoucherSourceBillInfo(vouchId));
        Set<Long> sourceIds = null;
        Map<Long,Set<Long>> sourceEntryIds = null;
        if(index >= 0){
            VoucherSourceBillInfo voucherSourceBillInfo = voucherSourceBillInfoList.get(index);
            sourceIds = voucherSourceBillInfo.getSourceIds();
            sourceEntryIds = voucherSourceBillInfo.getSourceEntryIds();
        } else {
            // A new record takes its source name from the first link seen for this voucher, and
            // later links of other types do not change it.
            sourceIds = new HashSet<>(16);
            sourceEntryIds = new HashMap<>(16);
            VoucherSourceBillInfo voucherSourceBillInfo = new VoucherSourceBillInfo(vouchId,entryNameStr,sourceIds,sourceEntryIds);
            voucherSourceBillInfoList.add(voucherSourceBillInfo);
        }
        // The source ID is added to the set, so repeats collapse.
        sourceIds.add(sourceBillId);
        // Each call puts a fresh empty entry set for the bill, so entry IDs must be attached after
        // every link has been recorded, as getSourceBills does.
        sourceEntryIds.put(sourceBillId,new HashSet<>(16));
    }

    /**
     * Loads all queued bills of one type in one query and adds them to the result map keyed by
     * "id_entityName".
     */
    private void putSrcBill(String entryNameStr,String selectField, Map<String, Set<Long>> entryNameBillsMap, HashMap<String, DynamicObject> resultMapOfResource) {

        String fields = JournalSyncHepler.getFields().get(entryNameStr);
        QFilter qFilter = new QFilter("id", "in", entryNameBillsMap.get(entryNameStr));
        DynamicObject[] bill = BusinessDataServiceHelper.load(entryNameStr,
                selectField + fields + getSourceFileName(entryNameStr), new QFilter[] { qFilter });
        // Collectors.toMap throws IllegalStateException if two loaded rows share an ID.
        Map<String, DynamicObject> cas_paybillData = Arrays.stream(bill).collect(Collectors.toMap(e -> e.getLong("id") + "_" + entryNameStr, e -> e));
        resultMapOfResource.putAll(cas_paybillData);
    }

    /**
     * Attaches assisting-dimension errors to vouchers: each entry's assgrp value is parsed as a
     * JSON object, and every top-level key found in errorMap marks the voucher with that
     * exception. If several keys match, the last one checked wins.
     */
    private void fillErrorData(DynamicObjectCollection billColl, Set<Long> orgIdSet, HashMap<Long, Exception> resultOfAssgrp, Map<String, Exception> errorMap) {
        if (errorMap.size() > 0) {
            for (DynamicObject bills : billColl) {
                orgIdSet.add(bills.getDynamicObject("org").getLong("id"));
                DynamicObjectCollection dynamicObjectCollection = bills.getDynamicObjectCollection("entries");
                for (DynamicObject entry : dynamicObjectCollection) {
                    DynamicObject assgrp = entry.getDynamicObject("assgrp");
                    if (null != assgrp) {
                        if (null != assgrp.getString("value")) {
                            // Assumes the stored value is a JSON object; a value that does not
                            // parse throws out of the batch before the per-voucher try block.
                            JSONObject jsonObject = JSONObject.parseObject(assgrp.getString("value"));
                            for (String keyStr : jsonObject.keySet()) {
                                Exception exception = errorMap.get(keyStr);
                                if (exception != null) {
                                    // Errors are keyed by voucher ID; the batch loop rethrows them
                                    // inside its try so they end up in the result map.
                                    resultOfAssgrp.put(bills.getLong("id"), exception);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Batch counterpart of getAccount; it calls getCasAccounts on the helper, and a null result
     * makes the caller record an error in consistency mode.
     */
    private DynamicObject getAccounts(DynamicObject voucherEntryRow) {
        return voucherBookHelper.getCasAccounts(voucherEntryRow);
    }

}
