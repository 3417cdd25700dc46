/*
 * Undoes the links between business bills (payment, receipt, agent-pay and exchange bills) and
 * bank transaction details, and finds the transaction details, bank-check flags and electronic
 * receipt numbers tied to selected bills. The unlink methods load the linked detail records, reset
 * or trim their link fields, and remove matching items from the comma-separated bank-check flag
 * lists kept on the bill and its bank journals, then save the edited records. Trimming of flag
 * lists and of received-bill number lists goes through dealBankcheckflag, while the lookup methods
 * split stored lists into single flags with getbankcheckflagList before querying details by flag.
 * Most lookups first look for details whose received-bill entry names the bill, and fall back to
 * matching by bank-check flag for bills that have none. The class keeps no state of its own, so
 * every method works only on what it loads or is passed.
 */
package kd.fi.cas.business.opservice.helper;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.AutoMatchHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.MatchStatusEnum;
import kd.fi.cas.enums.ReceredtypeEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.StringUtils;

/**
 * Static helpers only; each method loads what it needs and shares nothing with the others between
 * calls.
 */
public class HandLinkBillHelper {

    private static final Log logger = LogFactory.getLog(HandLinkBillHelper.class);

    /**
     * 解除下游业务单据与手动关联的交易明细之间的关联
     *
     * @param bizbill 下游业务单据
     */
    public static void dealHandLink(DynamicObject bizbill) {
        //根据下游单据找到上游的交易明细
        String entityName = bizbill.getDataEntityType().getName();
        // Asks the BOTP tracker for the upstream bills of this bill, once for each of three source
        // entity types; the three id sets are merged because all of them are loaded below with the
        // bei_transdetail_cas metadata.
        Set<Long> detailSrcSet = CasBotpHelper.getSrcBillByDestBill(bizbill.getLong("id"), entityName, "bei_transdetail_cas");
        Set<Long> paySet = CasBotpHelper.getSrcBillByDestBill(bizbill.getLong("id"), entityName, "bei_intelpay");
        Set<Long> recSet = CasBotpHelper.getSrcBillByDestBill(bizbill.getLong("id"), entityName, "bei_intelrec");
        // mergerSet skips empty inputs and always returns a new set, so detailSet is never null
        // here.
        Set<Long> detailSet = mergerSet(detailSrcSet, paySet, recSet);
        // With no upstream detail of any of the three types there is nothing to unlink, so the
        // method returns before any load or save.
        if (EmptyUtil.isEmpty(detailSet) || detailSet.size() <= 0) {
            return;
        }

        // Loads the full detail records so they can be edited and saved back below.
        DynamicObject[] thisSrcDetails = BusinessDataServiceHelper.load(detailSet.toArray(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
        // 取到是手动关联的明细
        Set<DynamicObject> ishanglinkData = Arrays.stream(thisSrcDetails)
                .filter(o -> o.getBoolean("ishandlink")
                        || ("beipay".equals(o.getString("receredway")) && "fromifm".equals(o.getString("datasource"))))
                .collect(Collectors.toSet());
        // A detail counts as manually linked when its ishandlink flag is set, or when its
        // receredway is beipay and its datasource is fromifm; if none qualify, nothing is changed
        // or saved.
        if (EmptyUtil.isEmpty(ishanglinkData) || ishanglinkData.size() <= 0) {
            logger.info("ishanglinkDataSet is null");
            return;
        }

        // Decides, for each manually linked detail, whether this bill is the only downstream bill
        // still using it.
        for (DynamicObject ishanglinkDatum : ishanglinkData) {
            // Looks up the detail's downstream bills as each of the three source entity types,
            // each result keyed by downstream entity name.
            Map<String, HashSet<Long>> detailtargetBills = BFTrackerServiceHelper.findTargetBills("bei_transdetail_cas", new Long[]{(Long) ishanglinkDatum.getPkValue()});
            Map<String, HashSet<Long>> paytargetBills = BFTrackerServiceHelper.findTargetBills("bei_intelpay", new Long[]{(Long) ishanglinkDatum.getPkValue()});
            Map<String, HashSet<Long>> rectargetBills = BFTrackerServiceHelper.findTargetBills("bei_intelrec", new Long[]{(Long) ishanglinkDatum.getPkValue()});
            // mergerMap unions the three maps per downstream entity name.
            Map<String, HashSet<Long>> targetBills = mergerMap(detailtargetBills, paytargetBills, rectargetBills);
            // The link is fully released only when the merged map has at most one entity type and
            // at most one bill of this bill's type. For example {cas_paybill:[5]} releases the
            // detail, while {cas_paybill:[5,6]} or an extra entity type keeps it.
            if (targetBills.size() <= 1 && targetBills.get(entityName).size() <= 1) {
                // 没有其他下游单据
                logger.info("targetBills is null");
                // Release path: clears the manual-link flag, sets the received type back to
                // Pending and empties receredway and recedbillnumber, returning the detail to an
                // unlinked state.
                ishanglinkDatum.set("ishandlink", "0");
                ishanglinkDatum.set("receredtype", ReceredtypeEnum.Pending.getValue());
                ishanglinkDatum.set("receredway", null);
                ishanglinkDatum.set("recedbillnumber", null);
            } else {
                logger.info("targetBills is not null");
                // Other downstream bills remain, so only this bill's number is removed from the
                // detail's comma-separated recedbillnumber list; for example "PAY-1,PAY-2" minus
                // "PAY-1" leaves "PAY-2", and a list equal to "PAY-1" becomes null.
                String recedbillnumber = ishanglinkDatum.getString("recedbillnumber");
                String billno = bizbill.getString("billno");
                recedbillnumber = dealBankcheckflag(billno, recedbillnumber);
                ishanglinkDatum.set("recedbillnumber", recedbillnumber);
            }
            // Runs in both branches, handing the detail and this bill's number to
            // AutoMatchHelper.deleteRecedBillEntry before the save.
            AutoMatchHelper.deleteRecedBillEntry(ishanglinkDatum, bizbill.getString("billno"));
        }

        // The edited details are saved in a new transaction opened by TX.requiresNew, apart from
        // any transaction the caller holds.
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(ishanglinkData.toArray(new DynamicObject[ishanglinkData.size()]));
        }

        // Only for exchange bills, CasBotpHelper.deleteRation is run for this bill in a second new
        // transaction, after the details have been saved.
        if ("cas_exchangebill".equals(entityName)) {
            try (TXHandle tx = TX.requiresNew()) {
                CasBotpHelper.deleteRation(bizbill.getPkValue());
            }
        }

    }

    /**
     * 将银行对账单的最晚业务日期回写到代发单生成的银行日记账及代发单
     *
     * @param bankStatement 银行对账单id
     * @param bankJournal   银行日记账id
     */
    public static void bankStatementWritBankJournal(Set<Long> bankStatement, Set<Long> bankJournal) {
        // Either set being empty leaves nothing to write; both sets must be non-null because
        // size() is called on them directly.
        if (bankStatement.size() < 1 || bankJournal.size() < 1) {
            return;
        }

        // Only id and bizdate are read from the given bank statements.
        DynamicObject[] ids = BusinessDataServiceHelper.load("cas_bankstatement", "id,bizdate", new QFilter[]{new QFilter("id", "in", bankStatement)});
        // Takes the latest non-empty bizdate among the statements; for example day 3 and day 7
        // give day 7. With no dates the result is null, and that null is what gets written below.
        Date bizdate = Arrays.stream(ids).map(o -> o.getDate("bizdate")).filter(o -> CasHelper.isNotEmpty(o)).reduce((a, b) -> a.compareTo(b) > 0 ? a : b).orElse(null);

        // Of the given journals, only those generated from agent-pay bills (sourcebilltype
        // cas_agentpaybill) are loaded.
        DynamicObject[] jourals = BusinessDataServiceHelper.load("cas_bankjournal", "id,tracedate,sourcebillnumber"
                , new QFilter[]{new QFilter("id", "in", bankJournal),
                        new QFilter("sourcebilltype", "=", "cas_agentpaybill")});
        List<String> agentBillNos = new ArrayList<>();
        for (DynamicObject joural : jourals) {
            // A journal that already has a trace date keeps it, and its source bill is not
            // collected for the update below.
            if (CasHelper.isEmpty(joural.getDate("tracedate"))) {

                // 设置银行日记账上的银行对账日
                joural.set("tracedate", bizdate);
                // Collects the source bill number so that only agent-pay bills whose journal was
                // just filled get the trade date.
                agentBillNos.add(joural.getString("sourcebillnumber"));
            }
        }

        // 设置代发单上的银行交易时间
        DynamicObject[] billnos = BusinessDataServiceHelper.load("cas_agentpaybill", "id,isagencypersonpay,paytime,entry,entry.e_paytime,acttradedate"
                , new QFilter[]{new QFilter("billno", "in", agentBillNos)});
        // Every collected agent-pay bill gets acttradedate; the per-entry pay time is also set,
        // but only when isagencypersonpay is false.
        for (DynamicObject billno : billnos) {
            if (!billno.getBoolean("isagencypersonpay")) {
                DynamicObjectCollection entry = billno.getDynamicObjectCollection("entry");
                for (DynamicObject dynamicObject : entry) {
                    dynamicObject.set("e_paytime", bizdate);
                }
            }
            billno.set("acttradedate", bizdate);
        }

        // All loaded journals are saved, including ones whose trace date was already set, in two
        // plain save calls with no transaction opened by this method.
        SaveServiceHelper.save(jourals);
        SaveServiceHelper.save(billnos);
    }

    /**
     * 解除业务单据与手动关联、智能匹配的交易明细之间的关联，并清理银行核对标识
     *
     * @param handlink 手动关联的交易明细
     * @param matchlink 智能匹配的关联的交易明细
     * @param bizType 业务单据类型
     * @param bizId 业务单据
     */
    public static void dealHandLinkAndMatchAndAccount(String handlink, String matchlink, String bizType, Object bizId) {
        // Gathers the ids of all details to touch: every manually linked id plus the single
        // matched id.
        ArrayList<Object> detailIds = new ArrayList<>();
        // Stays null when handlink is empty; the loop checks it before use.
        Set<Long> handlinkSet = null;
        ArrayList<String> bankcheckflagList = new ArrayList<>();
        Object matchId = null;
        if (CasHelper.isNotEmpty(handlink)) {
            // handlink is parsed as a JSON array of detail ids, while matchlink below is parsed as
            // one JSON id value.
            handlinkSet = JSON.parseObject(handlink, Set.class);
            detailIds.addAll(handlinkSet);
        }
        if (CasHelper.isNotEmpty(matchlink)) {
            matchId = JSON.parseObject(matchlink, Object.class);
            detailIds.add(matchId);
        }
        // Loaded once; its billno is removed from each detail and its bankcheckflag_tag list is
        // trimmed after the loop.
        DynamicObject bizBill = BusinessDataServiceHelper.loadSingle(bizId, bizType);
        // Loads link, match and flag fields of every touched detail in one query.
        DynamicObject[] detailDatas = BusinessDataServiceHelper.load("bei_transdetail_cas", "id,ishandlink,bankcheckflag,receredtype,isreced,smartmatch,recedbillnumber,autorecorpay,recedbilltype,accountbank,currency,recedbillnumber,receredway"
                , new QFilter[]{new QFilter("id", "in", detailIds)});

        //解除明细关联
        for (DynamicObject detailData : detailDatas) {
            Long pkValue = (Long) detailData.getPkValue();
            // Records each detail's bank-check flag before any change, so it can be removed from
            // the bill's flag list after the loop.
            bankcheckflagList.add(detailData.getString("bankcheckflag"));
            // Done for every loaded detail, whether it was manually linked, matched or both.
            AutoMatchHelper.deleteRecedBillEntry(detailData, bizBill.getString("billno"));
            // Manual-link branch, only for ids that were listed in handlink.
            if (CasHelper.isNotEmpty(handlinkSet) && handlinkSet.contains(pkValue)) {
                Map<String, HashSet<Long>> detailtargetBills = BFTrackerServiceHelper.findTargetBills("bei_transdetail_cas", new Long[]{pkValue});
                Map<String, HashSet<Long>> rectargetBills = BFTrackerServiceHelper.findTargetBills("bei_intelrec", new Long[]{pkValue});
                Map<String, HashSet<Long>> paytargetBills = BFTrackerServiceHelper.findTargetBills("bei_intelpay", new Long[]{pkValue});
                // The three tracker results are unioned per downstream entity type before the
                // release decision.
                Map<String, HashSet<Long>> targetBills = mergerMap(detailtargetBills, rectargetBills, paytargetBills);
                // Releases the link when no downstream bill is found, or when there is a single
                // downstream type with at most one bill of bizType; otherwise other bills still
                // use the detail.
                if (!(CasHelper.isNotEmpty(targetBills) && (targetBills.size() > 1 || targetBills.get(bizType).size() > 1))) {
                    DynamicObjectCollection recedbillentry = detailData.getDynamicObjectCollection("recedbillentry");
                    // A detail that still has received-bill entries after the deletion above keeps
                    // its link fields and skips the match branch too.
                    if (recedbillentry.size() > 0) {
                        continue;
                    }
                    detailData.set("ishandlink", "0");
                    detailData.set("receredtype", ReceredtypeEnum.Pending.getValue());
                    detailData.set("receredway", null);
                    detailData.set("recedbillnumber", null);
                } else {
                    // Other downstream bills remain, so only this bill's number is dropped from
                    // the detail's recedbillnumber list, and the match branch is skipped for this
                    // detail.
                    String recedbillnumber = detailData.getString("recedbillnumber");
                    String billno = bizBill.getString("billno");
                    recedbillnumber = dealBankcheckflag(billno, recedbillnumber);
                    detailData.set("recedbillnumber", recedbillnumber);
                    continue;
                }
            }
            // Match branch: the detail named by matchlink, or any loaded detail still flagged
            // smartmatch, including a manually linked detail released just above.
            if ((CasHelper.isNotEmpty(matchId) && pkValue.compareTo((Long) matchId) == 0) || detailData.getBoolean("smartmatch")) {
                // Read before the reset below, because it decides whether the bill's payment or
                // receipt is cancelled.
                Boolean autorecorpay = detailData.getBoolean("autorecorpay");
                detailData.set("smartmatch", MatchStatusEnum.UNSMARTMATCH.getValue());
                detailData.set("recedbillnumber", null);
                detailData.set("autorecorpay", false);
                detailData.set("recedbilltype", null);
                // Cancels only when the detail had auto-received or auto-paid the bill, the bill
                // is in the PAY status and the bill is a payment or receipt bill; the operation is
                // cancelpay for cas_paybill and cancelrec for cas_recbill.
                if (autorecorpay && BillStatusEnum.PAY.getValue().equals(bizBill.getString("billstatus")) && ("cas_paybill".equals(bizType) || "cas_recbill".equals(bizType))) {
                    OperateServiceHelper.execOperate("cas_paybill".equals(bizType) ? "cancelpay" : "cancelrec", bizType, new Object[]{bizId}, OperateOption.create(), true);
                }
            }
        }

        //更新业务单据银行核对标识
        String bankcheckflag = bizBill.getString("bankcheckflag_tag");
        // Removes each detail's flag in turn from the bill's full flag list; for example tag
        // "F1,F2,F3" with details F1 and F3 ends as "F2", and with all three removed it becomes
        // null.
        for (String detailBankcheckflag : bankcheckflagList) {
            bankcheckflag = dealBankcheckflag(detailBankcheckflag, bankcheckflag);
        }

        // bankcheckflag gets the CasHelper.subFlag form of the trimmed list, while
        // bankcheckflag_tag keeps the full trimmed list.
        bizBill.set("bankcheckflag", CasHelper.subFlag(bankcheckflag));
        bizBill.set("bankcheckflag_tag", bankcheckflag);

        // Finds the bank journals generated from this bill by their sourcebillid.
        DynamicObject[] bankjournals = BusinessDataServiceHelper.load("cas_bankjournal"
                , "id,bankcheckflag,bankcheckflag_tag,batchno,accountbank,currency,creditamount,sourcebillid,tracedate"
                , new QFilter[]{new QFilter("sourcebillid", "=", bizId)});

        try (TXHandle tx = TX.requiresNew()) {
            // Only the first journal found gets the trimmed flags, a cleared trace date and the
            // list as its batch number; the journals and the bill are saved together in one new
            // transaction.
            if (CasHelper.isNotEmpty(bankjournals) && bankjournals.length > 0) {
                bankjournals[0].set("bankcheckflag", CasHelper.subFlag(bankcheckflag));
                bankjournals[0].set("bankcheckflag_tag", bankcheckflag);
                bankjournals[0].set("tracedate", null);
                bankjournals[0].set("batchno", bankcheckflag);
                SaveServiceHelper.save(bankjournals);
            }
            SaveServiceHelper.save(new DynamicObject[]{bizBill});
        }
        // Details are saved in their own new transaction, so they commit independently of the bill
        // and journal save above.
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(detailDatas);
        }
        // The bill's BOTP link records are deleted last, in a third new transaction.
        try (TXHandle tx = TX.requiresNew()) {
            CasBotpHelper.deleteRation(bizId);
        }


    }

    /**
     * 解除结售汇单与手动关联的交易明细之间的关联
     * @param handlink 手动关联的交易明细
     * @param bizType 业务单据类型
     * @param bizId   业务单据
     */
    public static void dealHandLinkExChange(String handlink, String bizType, Object bizId) {
        // Every id in handlink is treated as manually linked; with an empty handlink the method
        // does nothing at all.
        Set<Long> handlinkSet = new HashSet<>(10);
        if (CasHelper.isNotEmpty(handlink)) {
            handlinkSet.addAll(JSON.parseObject(handlink, Set.class));
            // The exchange bill, its linked details and its generated journals are all loaded
            // before any edit.
            DynamicObject bussBill = BusinessDataServiceHelper.loadSingle(bizId, bizType);

            DynamicObject[] detailDatas = BusinessDataServiceHelper.load(handlinkSet.toArray(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));

            DynamicObject[] bankjournals = BusinessDataServiceHelper.load("cas_bankjournal"
                    , "id,bankcheckflag,bankcheckflag_tag,batchno,accountbank,currency,creditamount,sourcebillid,tracedate"
                    , new QFilter[]{new QFilter("sourcebillid", "=", bizId)});

            // An exchange bill keeps three separate flag lists, for the buy, sell and fee
            // accounts, and each one is trimmed on its own.
            String sellingbankcheckflag = bussBill.getString("sellingbankcheckflag");
            String feebankcheckflag = bussBill.getString("feebankcheckflag");
            String buybankcheckflag = bussBill.getString("buybankcheckflag");
            // These amounts later decide which flag list a journal receives.
            BigDecimal buyAmount = bussBill.getBigDecimal("buyamount");
            BigDecimal sellMount = bussBill.getBigDecimal("sellamount");
            BigDecimal feeMount = bussBill.getBigDecimal("commissionamount");
            for (DynamicObject detailData : detailDatas) {
                Long pkValue = (Long) detailData.getPkValue();
                String bankcheckflag = detailData.getString("bankcheckflag");
                // A list is trimmed when it contains the detail's flag as a substring, but
                // dealBankcheckflag removes only whole items; for example list "F12" contains "F1"
                // yet stays "F12".
                if (CasHelper.isNotEmpty(buybankcheckflag) && buybankcheckflag.contains(bankcheckflag)) {
                    buybankcheckflag = dealBankcheckflag(bankcheckflag, buybankcheckflag);
                    bussBill.set("buybankcheckflag", buybankcheckflag);
                }
                if (CasHelper.isNotEmpty(sellingbankcheckflag) && sellingbankcheckflag.contains(bankcheckflag)) {
                    sellingbankcheckflag = dealBankcheckflag(bankcheckflag, sellingbankcheckflag);
                    bussBill.set("sellingbankcheckflag", sellingbankcheckflag);
                }
                if (CasHelper.isNotEmpty(feebankcheckflag) && feebankcheckflag.contains(bankcheckflag)) {
                    feebankcheckflag = dealBankcheckflag(bankcheckflag, feebankcheckflag);
                    bussBill.set("feebankcheckflag", feebankcheckflag);
                }
                // The detail's bank account and currency select which journals it belongs to.
                Long accountBankId = (Long) detailData.getDynamicObject("accountbank").getPkValue();
                Long currencyId = (Long) detailData.getDynamicObject("currency").getPkValue();
                if (bankjournals.length>0) {

                    for (DynamicObject bankjournal : bankjournals ) {
                        Long sourcebillid = bankjournal.getLong("sourcebillid");
                        // Compares with the bill's own id, the same value the journal query
                        // already filtered on.
                        if (sourcebillid.compareTo((Long) bussBill.getPkValue()) == 0) {
                            Long accountbankjournal = (Long)bankjournal.getDynamicObject("accountbank").getPkValue();
                            Long currencyjournal = (Long)bankjournal.getDynamicObject("currency").getPkValue();

                            // Only journals on the same bank account and currency as this detail
                            // are rewritten.
                            if (accountbankjournal.compareTo(accountBankId)==0 && currencyjournal.compareTo(currencyId)==0) {
                                // Compared by compareTo, so a credit of 100.0 and an amount of
                                // 100.00 count as equal.
                                BigDecimal creditamount = bankjournal.getBigDecimal("creditamount");
                                // The journal's credit amount picks which flag list it gets. The
                                // sell amount is tested first, then the fee, then the buy, and a
                                // zero amount never matches. A journal whose credit equals the buy
                                // amount is given the buy flag list.
                                if ( sellMount.compareTo(BigDecimal.ZERO) != 0 && sellMount.compareTo(creditamount) == 0) {
                                    // Writes the list as trimmed so far, for this and earlier
                                    // details, with its subFlag form in bankcheckflag, and clears
                                    // the trace date; the fee and buy branches below do the same
                                    // with their lists.
                                    bankjournal.set("bankcheckflag", CasHelper.subFlag(sellingbankcheckflag));
                                    bankjournal.set("bankcheckflag_tag", sellingbankcheckflag);
                                    bankjournal.set("tracedate", null);

                                } else if (feeMount.compareTo(BigDecimal.ZERO) != 0 && feeMount.compareTo(creditamount) == 0) {
                                    bankjournal.set("bankcheckflag", CasHelper.subFlag(feebankcheckflag));
                                    bankjournal.set("bankcheckflag_tag", feebankcheckflag);
                                    bankjournal.set("tracedate", null);

                                } else if (accountbankjournal.compareTo(accountBankId)==0 && currencyjournal.compareTo(currencyId)==0 && buyAmount.compareTo(BigDecimal.ZERO) != 0 && buyAmount.compareTo(creditamount) == 0) {
                                    bankjournal.set("bankcheckflag", CasHelper.subFlag(buybankcheckflag));
                                    bankjournal.set("bankcheckflag_tag", buybankcheckflag);
                                    bankjournal.set("tracedate", null);
                                }
                            }

                        }
                    }
                }

                // Runs for every detail once its flag handling is done.
                AutoMatchHelper.deleteRecedBillEntry(detailData, bussBill.getString("billno"));
                Map<String, HashSet<Long>> targetBills;
                // Keeps the link when, under the transaction-detail source type alone, the detail
                // has more than one downstream type or more than one bill of bizType; the other
                // unlink methods also look up the two extra source types.
                if (CasHelper.isNotEmpty(handlinkSet) && handlinkSet.contains(pkValue)
                        && CasHelper.isNotEmpty(targetBills = BFTrackerServiceHelper.findTargetBills("bei_transdetail_cas", new Long[]{pkValue}))
                        && (targetBills.size() > 1 || (CasHelper.isNotEmpty(targetBills.get(bizType)) && targetBills.get(bizType).size() > 1))) {
                    // Only this bill's number is removed from the detail's comma-separated
                    // recedbillnumber list.
                    String recedbillnumber = detailData.getString("recedbillnumber");
                    String billno = bussBill.getString("billno");
                    recedbillnumber = dealBankcheckflag(billno, recedbillnumber);
                    detailData.set("recedbillnumber", recedbillnumber);
                } else {
                    // Otherwise the link fields are reset, but only if no received-bill entries
                    // remain on the detail.
                    DynamicObjectCollection recedbillentry = detailData.getDynamicObjectCollection("recedbillentry");
                    if (recedbillentry.size() <= 0) {
                        detailData.set("ishandlink", "0");
                        detailData.set("receredtype", ReceredtypeEnum.Pending.getValue());
                        detailData.set("recedbillnumber", null);
                        detailData.set("receredway", null);
                    }
                }
            }

            // After all details, the bill's actual trade date is cleared and its BOTP link records
            // are deleted before the saves; this method opens no new transaction of its own.
            bussBill.set("acttradedate", null);
            CasBotpHelper.deleteRation(bizId);
            // Journals are saved only when some exist; the details and the bill are saved whenever
            // handlink was non-empty.
            if (bankjournals.length > 0) {
                SaveServiceHelper.save(bankjournals);
            }
            SaveServiceHelper.save(detailDatas);
            SaveServiceHelper.save(new DynamicObject[]{bussBill});
        }
    }

    /**
     * 从业务单据的银行核对标识中移除交易明细的银行核对标识，全部移除时返回null
     *
     * @param detailFlag 交易明细的银行核对标识
     * @param bussFlag   业务单据的银行核对标识
     */
    private static String dealBankcheckflag(String detailFlag, String bussFlag) {
        // Flags are comma-separated. An exact match empties the list to null; otherwise every
        // whole flag equal to detailFlag is removed. For example "A,B,C" minus "B" gives "A,C",
        // and minus "A" gives "B,C".
        if (bussFlag != null) {
            if (bussFlag.equals(detailFlag)) {
                bussFlag = null;
            } else {
                // Copied into an ArrayList because the fixed-size list from Arrays.asList throws
                // on removeIf when an item matches.
                List<String> flags = new ArrayList<>(Arrays.asList(bussFlag.split(",")));
                // When no whole item matches, bussFlag is returned exactly as passed in.
                if (flags.removeIf(flag -> flag.equals(detailFlag))) {
                    bussFlag = flags.isEmpty() ? null : String.join(",", flags);
                }
            }
        }
        // A null bussFlag comes back null; a null detailFlag matches nothing and leaves the list
        // unchanged.
        return bussFlag;
    }

    /**
     * 判断收付款单实际付款金额是否变化了。
     *
     * @param newactpayamt 现实际付款金额
     * @param oldctpayamt  原实际付款金额
     * @return true：有变化 false：无变化
     */
    public static Boolean recognitionBillChange(BigDecimal newactpayamt, BigDecimal oldctpayamt) {
        // Reports a change whenever CasHelper.isEmpty holds for either amount; otherwise compareTo
        // ignores scale, so 10.0 against 10.00 is no change.
        if (!CasHelper.isEmpty(newactpayamt) && !CasHelper.isEmpty(oldctpayamt) && newactpayamt.compareTo(oldctpayamt) == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 判断两个基础资料是否变化了。
     *
     * @param newactpayamt 现值
     * @param oldctpayamt  原值
     * @return true：有变化 false：无变化
     */
    public static Boolean recognitionBillChange(DynamicObject newactpayamt, DynamicObject oldctpayamt) {
        // Two base-data values are the same only when both are non-empty and their primary keys
        // are equal; an empty value on either side counts as a change.
        if (!CasHelper.isEmpty(newactpayamt) && !CasHelper.isEmpty(oldctpayamt) && newactpayamt.getPkValue().equals(oldctpayamt.getPkValue())) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 将三个下游单据的map合并
     */
    public static Map<String, HashSet<Long>> mergerMap(Map<String, HashSet<Long>> targetBills,
                                                       Map<String, HashSet<Long>> newTargetBills,
                                                       Map<String, HashSet<Long>> recTargetBills) {
        // The second map is copied in first, then the first and third maps are folded in by
        // dealBill. The result holds the same HashSet objects as the inputs, so ids merged into a
        // type already present are added into the set owned by the map that first supplied that
        // key.
        HashMap<String, HashSet<Long>> returnMap = new HashMap<>();
        if (CasHelper.isNotEmpty(newTargetBills) && newTargetBills.size() > 0) {
            returnMap.putAll(newTargetBills);
        }
        dealBill(returnMap, targetBills);
        dealBill(returnMap, recTargetBills);

        return returnMap;
    }

    /**
     * Folds one map into returnMap key by key: the incoming set object is put in when
     * CasHelper.isEmpty holds for the current set, otherwise its ids are added to the current set.
     */
    private static void dealBill(Map<String, HashSet<Long>> returnMap, Map<String, HashSet<Long>> recTargetBills) {
        if (CasHelper.isNotEmpty(recTargetBills) && recTargetBills.size() > 0) {
            for (Map.Entry<String, HashSet<Long>> setEntry : recTargetBills.entrySet()) {
                String key = setEntry.getKey();
                HashSet<Long> set = returnMap.get(key);
                if (CasHelper.isEmpty(set)) {
                    returnMap.put(key, setEntry.getValue());
                } else {
                    set.addAll(setEntry.getValue());
                    returnMap.put(key, set);
                }
            }
        }
    }

    /**
     * Returns a new union of the three id sets, skipping those CasHelper.isNotEmpty rejects; the
     * result is never null.
     */
    public static Set<Long> mergerSet(Set<Long> srcBillByDestBill, Set<Long> paysrcBillByDestBill, Set<Long> recsrcBillByDestBill) {
        HashSet<Long> set = new HashSet<>();
        if (CasHelper.isNotEmpty(srcBillByDestBill)) {
            set.addAll(srcBillByDestBill);
        }
        if (CasHelper.isNotEmpty(paysrcBillByDestBill)) {
            set.addAll(paysrcBillByDestBill);
        }
        if (CasHelper.isNotEmpty(recsrcBillByDestBill)) {
            set.addAll(recsrcBillByDestBill);
        }
        return set;

    }

    /**
     * 按选中的业务单据顺序，重排交易明细id集合
     */
    public static List<Long> sortDetailIdsByBizBillIds(List<Long> bizBillIds, Map<Long, List<Long>> bizBillToDetailsMap) {
        // Concatenates each bill's detail ids in bizBillIds order; bills missing from the map add
        // nothing, and an id listed under two bills appears twice. For example bills [2,1] with
        // {1:[10],2:[20,21]} give [20,21,10].
        return bizBillIds.stream().map(id -> bizBillToDetailsMap.getOrDefault(id, Collections.emptyList()))
                .flatMap(Collection::stream).collect(Collectors.toList());
    }

    /**
     * 联查回单：交易明细
     *
     * @param bizBillIds 业务单据的pk
     * @param entityId   业务单据的entityId
     * @return 业务单据id与交易明细id集合的映射
     */
    public static Map<Long, List<Long>> showBotpRtansDetails(List<Long> bizBillIds, String entityId) {
        // Start time for the duration written to the log at the end.
        long startTime = System.currentTimeMillis();
        Map<Long, List<Long>> result = new HashMap<>(16);
        if (EmptyUtil.isNoEmpty(bizBillIds)) {
            // One query finds every detail whose received-bill entry points at any of the bills
            // with this entity type, with the bill id aliased as recedbillid.
            DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_transdetail_cas"
                    , "id, recedbillentry.e_recedbillid recedbillid"
                    , new QFilter("recedbillentry.e_recedbillid", "in", bizBillIds)
                            .and(new QFilter("recedbillentry.e_recedbilltype", "=", entityId))
                            .toArray());
            // Groups the rows by bill id; a detail with entries for several of these bills appears
            // under each of them.
            Map<Long, List<DynamicObject>> transDetailMap = transDetails.stream().collect(Collectors.groupingBy(v -> v.getLong("recedbillid")));
            List<Long> billIdsBankCheck = new ArrayList<>(10);
            // Walks the bills in order: bills with direct details go straight into the result, the
            // rest are kept for the bank-check fallback.
            for (Long pkId : bizBillIds) {
                List<DynamicObject> transDetailsForPk = transDetailMap.get(pkId);
                if (EmptyUtil.isNoEmpty(transDetailsForPk)) {
                    List<Long> transDetailIds = transDetailsForPk.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
                    result.put(pkId, transDetailIds);
                } else {
                    billIdsBankCheck.add(pkId);
                }
            }

            // The fallback depends on the entity: payment bills read bankcheckentity flags,
            // agent-pay bills read entry flags, exchange bills read their three flag fields, and
            // any other type gets no fallback.
            QFilter idQf = new QFilter("id", "in", billIdsBankCheck);
            if ("cas_paybill".equals(entityId)) {
                DynamicObject[] bizBills = BusinessDataServiceHelper.load(entityId, "id,bankcheckentity.ebankcheckflag", new QFilter[]{idQf});
                // getDetailsByBankCheckFlag returns null when no bill was loaded, hence the empty
                // check before putAll.
                Map<Long, List<Long>> bizBillDetailMap = getDetailsByBankCheckFlag(entityId, bizBills);
                if (EmptyUtil.isNoEmpty(bizBillDetailMap)) {
                    result.putAll(bizBillDetailMap);
                }
            } else if ("cas_agentpaybill".equals(entityId)) {
                DynamicObject[] bizBills = BusinessDataServiceHelper.load(entityId, "id,entry,entry.e_bankcheckflag", new QFilter[]{idQf});
                Map<Long, List<Long>> bizBillDetailMap = getDetailsByBankCheckFlag(entityId, bizBills);
                if (EmptyUtil.isNoEmpty(bizBillDetailMap)) {
                    result.putAll(bizBillDetailMap);
                }
            } else if ("cas_exchangebill".equals(entityId)) {
                // Maps each exchange bill to its buy, sell and fee lists split into single flags.
                Map<Long, List<String>> bankCheckFlagMap = new HashMap<>(16);
                DynamicObject[] bizBills = BusinessDataServiceHelper.load(entityId,
                        "id,buybankcheckflag,sellingbankcheckflag,feebankcheckflag", new QFilter[]{idQf});
                for (DynamicObject bizBill : bizBills) {
                    List<String> list = new ArrayList<>();
                    String buybankcheckflag = bizBill.getString("buybankcheckflag");
                    String sellingbankcheckflag = bizBill.getString("sellingbankcheckflag");
                    String feebankcheckflag = bizBill.getString("feebankcheckflag");
                    getbankcheckflagList(list, buybankcheckflag);
                    getbankcheckflagList(list, sellingbankcheckflag);
                    getbankcheckflagList(list, feebankcheckflag);
                    bankCheckFlagMap.put(bizBill.getLong("id"), list);
                }
                // Flags of all bills are queried in one load, then split back per bill by set
                // membership.
                List<String> bankChenkFlags = bankCheckFlagMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
                QFilter bankcheckflagQf = new QFilter("bankcheckflag", "in", bankChenkFlags);
                DynamicObject[] details = BusinessDataServiceHelper.load("bei_transdetail_cas", "id,bankcheckflag", new QFilter[]{bankcheckflagQf});
                for (Map.Entry<Long, List<String>> bankCheckEntry : bankCheckFlagMap.entrySet()) {
                    Long bizBillId = bankCheckEntry.getKey();
                    List<String> bankCheckFlags = bankCheckEntry.getValue();

                    Set<String> bankCheckFlagSet = new HashSet<>(bankCheckFlags);
                    List<Long> detailIds = Arrays.stream(details).filter(detail -> {
                        return bankCheckFlagSet.contains(detail.getString("bankcheckflag"));
                    }).map(detail -> detail.getLong("id")).collect(Collectors.toList());
                    // An exchange bill with no matching detail is left out of the result, whereas
                    // getDetailsByBankCheckFlag puts an empty list for such a bill.
                    if (EmptyUtil.isNoEmpty(detailIds)) {
                        result.put(bizBillId, detailIds);
                    }
                }
            }
        }
        logger.info("联查回单step1，根据业务单据找相关联的交易明细耗时：" + (System.currentTimeMillis() - startTime) + "ms");
        return result;
    }

    /**
     * 根据业务单据id，调用bei接口，获取相关联的电子回单id集合
     */
    public static List<Object> getReceiptIdsByInvokeBeiService(String billFormId, List<Long> pkList) {
        long startTime = System.currentTimeMillis();
        // Calls the bei service's getReceiptIdByIds through the dispatch helper, passing the form
        // id and the bill ids as a set.
        Object result = DispatchServiceHelper.invokeBizService("tmc", "bei", "viewreceipt",
                "getReceiptIdByIds", new Object[]{billFormId, new HashSet<>(pkList)});
        logger.info("联查回单step3，调用bei接口，获取业务单据关联的电子回单id集合耗时："
                + (System.currentTimeMillis() - startTime) + "ms");
        if (result != null) {
            // The result is cast to a map from bill id to receipt ids; receipt ids are returned in
            // pkList order with duplicates across bills kept, and a bill with no receipts is only
            // logged.
            Map<Long, Set<Long>> receiptMap = (Map<Long, Set<Long>>) result;
            List<Object> receiptIds = new ArrayList<>(receiptMap.size());
            for (Long id : pkList) {
                if (receiptMap.containsKey(id) && !receiptMap.get(id).isEmpty()) {
                    receiptIds.addAll(receiptMap.get(id));
                } else {
                    logger.warn("单据" + id + "暂无对应的电子回单记录");
                }
            }
            return receiptIds;
        }
        // Null, not an empty list, when the service returns null.
        return null;
    }

    /**
     * 联查回单：交易明细
     */
    public static Set<Long> showBotpRtansDetails(ListSelectedRowCollection selectedRows, String entityId) {
        // Same two-stage lookup as the list version, but all detail ids go into one merged set
        // with no per-bill grouping; an empty selection gives an empty set.
        Set<Long> idsSetAll = new HashSet<>(10);
        if (CasHelper.isNotEmpty(selectedRows) && !selectedRows.isEmpty()) {
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();

            List<Long> billIdsBankCheck = new ArrayList<>(10);
            for (Object primaryKeyValue : primaryKeyValues) {
                // Primary keys are cast to Long, so the selection must hold Long keys.
                Long pkId = (Long) primaryKeyValue;
                Set<Long> idsSet = getBotpRtansDetails(pkId, entityId);
                if (!idsSet.isEmpty()) {
                    idsSetAll.addAll(idsSet);
                } else {
                    billIdsBankCheck.add((Long) primaryKeyValue);
                }
            }
            QFilter idQf = new QFilter("id", "in", billIdsBankCheck);
            if ("cas_paybill".equals(entityId)) {
                DynamicObject[] bizBills = BusinessDataServiceHelper.load(entityId, "id,bankcheckentity.ebankcheckflag", new QFilter[]{idQf});
                // getDetailIds returns null when no bill was loaded or no flag was found, hence
                // the null check.
                Set<Long> detailIds = getDetailIds(entityId, bizBills);
                if (detailIds != null && detailIds.size() > 0) {
                    idsSetAll.addAll(detailIds);
                }
            } else if ("cas_agentpaybill".equals(entityId)) {
                DynamicObject[] bizBills = BusinessDataServiceHelper.load(entityId, "id,entry,entry.e_bankcheckflag", new QFilter[]{idQf});
                Set<Long> detailIds = getDetailIds(entityId, bizBills);
                if (detailIds != null && detailIds.size() > 0) {
                    idsSetAll.addAll(detailIds);
                }
            } else if ("cas_exchangebill".equals(entityId)) {
                DynamicObject[] bizBills = BusinessDataServiceHelper.load(entityId,
                        "id,buybankcheckflag,sellingbankcheckflag,feebankcheckflag", new QFilter[]{idQf});
                // One list collects the flags of every exchange bill, and the detail query runs
                // only when some flag was found.
                List<String> list = new ArrayList<>();
                for (DynamicObject bizBill : bizBills) {
                    String buybankcheckflag = bizBill.getString("buybankcheckflag");
                    String sellingbankcheckflag = bizBill.getString("sellingbankcheckflag");
                    String feebankcheckflag = bizBill.getString("feebankcheckflag");
                    list = getbankcheckflagList(list, buybankcheckflag);
                    list = getbankcheckflagList(list, sellingbankcheckflag);
                    list = getbankcheckflagList(list, feebankcheckflag);
                }
                if (list.size() > 0) {
                    QFilter bankcheckflagQf = new QFilter("bankcheckflag", "in", list);
                    DynamicObject[] ids = BusinessDataServiceHelper.load("bei_transdetail_cas", "id", new QFilter[]{bankcheckflagQf});
                    Set<Long> collect = Arrays.stream(ids).map(o -> (Long) o.getPkValue()).collect(Collectors.toSet());
                    if (CasHelper.isNotEmpty(collect) && collect.size() > 0) {
                        idsSetAll.addAll(collect);
                    }
                }
            }
        }
        return idsSetAll;
    }

    /**
     * 获取选中的收付款单据中未关联交易明细的单据的银行核对标识
     */
    public static String getBankCheckFlagNoDetail(ListSelectedRowCollection selectedRows, String entityId) {
        // For each selected bill that has no directly linked detail, every bank-check entry flag
        // is added; the result is those flags joined by commas, or "" when none.
        List<String> bankCheckFlags = new ArrayList<>(10);
        if (CasHelper.isNotEmpty(selectedRows) && selectedRows.size() > 0) {
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            DynamicObject[] entityDyObjs = BusinessDataServiceHelper.load(entityId, "id,bankcheckentity.ebankcheckflag", new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
            for (DynamicObject dyObj : entityDyObjs) {
                Long pkId = dyObj.getLong("id");
                Set<Long> idsSet = getBotpRtansDetails(pkId, entityId);
                if (idsSet.isEmpty()) {
                    DynamicObjectCollection entryEntity = dyObj.getDynamicObjectCollection("bankcheckentity");
                    for (DynamicObject entry : entryEntity) {
                        // An entry without a flag still adds an element, which StringUtils.join
                        // writes as an empty segment.
                        bankCheckFlags.add(entry.getString("ebankcheckflag"));
                    }
                }
            }
        }
        if (bankCheckFlags.isEmpty()) {
            return "";
        } else {
            return StringUtils.join(bankCheckFlags, ",");
        }
    }

    /**
     * 校验选中的结售汇业务单据若不涉及交易明细，则带出银行核对标识到联查银行日记账界面
     */
    public static String getBankCheckFlagNoDetail1(ListSelectedRowCollection selectedRows, String entityId) {
        // For exchange bills: each selected bill without a directly linked detail contributes its
        // non-empty buy, sell and fee lists whole, not split into single flags.
        List<String> bankCheckFlags = new ArrayList<>(10);
        if (CasHelper.isNotEmpty(selectedRows) && selectedRows.size() > 0) {
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            DynamicObject[] entityDyObjs = BusinessDataServiceHelper.load(entityId, "id,buybankcheckflag,sellingbankcheckflag,feebankcheckflag", new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
            for (DynamicObject dyObj : entityDyObjs) {
                Long pkId = dyObj.getLong("id");
                Set<Long> idsSet = getBotpRtansDetails(pkId, entityId);

                if (idsSet.size() == 0) {

                    String buybankcheckflag = dyObj.getString("buybankcheckflag");
                    String sellingbankcheckflag = dyObj.getString("sellingbankcheckflag");
                    String feebankcheckflag = dyObj.getString("feebankcheckflag");

                    if (StringUtils.isNotEmpty(buybankcheckflag)) {
                        bankCheckFlags.add(buybankcheckflag);
                    }
                    if (StringUtils.isNotEmpty(sellingbankcheckflag)) {
                        bankCheckFlags.add(sellingbankcheckflag);
                    }
                    if (StringUtils.isNotEmpty(feebankcheckflag)) {
                        bankCheckFlags.add(feebankcheckflag);
                    }
                }
            }
        }
        // An empty list joins to "", so no selection or no qualifying bill gives an empty string.
        return StringUtils.join(bankCheckFlags, ",");
    }


    /**
     * 获取业务单据下游的交易明细
     */
    @SdkDeprecated
    public static Set<Long> getBotpRtansDetails(Long pkId, String entityId) {
        // One query returns each received-bill entry row naming pkId with entityId; ids go into a
        // set, so a detail with several such rows counts once, and no rows gives an empty set,
        // never null.
        DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_transdetail_cas", "id,receredway,debitamount,creditamount,recedbillentry.e_recedbillid"
                , new QFilter("recedbillentry.e_recedbillid", "=", pkId)
                        .and(new QFilter("recedbillentry.e_recedbilltype", "=", entityId))
                        .toArray());

        if (CasHelper.isNotEmpty(transDetails)) {
            return transDetails.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
        }
        return new HashSet<>();
    }

    /**
     * 根据业务单据对应的交易明细的信息，获取银行电子回单的回单号
     */
    public static List<String> getReceiptNoByDetails(ListSelectedRowCollection selectedRows, String entityId) {
        // Collects receipt numbers from the receipt-match entries of all directly linked details,
        // then for receipt and payment bills adds numbers returned by the ifm service through
        // getBankReceipts.
        List<String> receiptNos = new ArrayList<>(10);

        if (CasHelper.isNotEmpty(selectedRows) && !selectedRows.isEmpty()) {
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();

            Set<Long> detailIds = new HashSet<>(10);
            Set<Long> selectdIds = new HashSet<>(10);
            for (Object primaryKeyValue : primaryKeyValues) {
                Long pkId = (Long) primaryKeyValue;
                selectdIds.add(pkId);
                Set<Long> idsSet = getBotpRtansDetails(pkId, entityId);
                if (!idsSet.isEmpty()) {
                    detailIds.addAll(idsSet);
                }
            }

            // Queries the bei_transdetail entity, not bei_transdetail_cas, by the same ids, one
            // row per receipt-match entry, so one detail can give several numbers.
            DynamicObjectCollection details = QueryServiceHelper.query("bei_transdetail",
                    "id,company,accountbank,currency,matchreceiptentry.e_receiptno receiptno",
                    new QFilter[]{new QFilter("id", "in", detailIds)});
            receiptNos = details.stream().map(detail -> detail.getString("receiptno")).collect(Collectors.toList());
            //处理网银获取电子回单
            if (!selectdIds.isEmpty()) {
                // 1）收款单对应的id
                if ("cas_recbill".equalsIgnoreCase(entityId)) {
                    DynamicObject[] selectBills = BusinessDataServiceHelper.load(selectdIds.toArray(),
                            EntityMetadataCache.getDataEntityType(entityId));
                    // Receipt bills are checked through their accountbank field with isPay false,
                    // and payment bills through payeracctbank with isPay true.
                    receiptNos = getBankReceipts(selectBills, receiptNos, "accountbank", false);
                    // 2）付款单对应的id
                } else if ("cas_paybill".equalsIgnoreCase(entityId)) {
                    DynamicObject[] selectBills = BusinessDataServiceHelper.load(selectdIds.toArray(),
                            EntityMetadataCache.getDataEntityType(entityId));
                    receiptNos = getBankReceipts(selectBills, receiptNos, "payeracctbank", true);
                }
            }
        }
        return receiptNos;
    }

    /**
     * Sends to the ifm service only the bills whose bank account has finorgtype "1" and authquerpt
     * set; the returned numbers are appended to receiptNos, which is changed in place and
     * returned.
     */
    public static List<String> getBankReceipts(DynamicObject[] selectBills, List<String> receiptNos, String bankName, Boolean isPay) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject bill : selectBills) {
            DynamicObject accountBankDy = bill.getDynamicObject(bankName);
            if (accountBankDy != null) {
                // Loads the full account record as am_accountbank by the reference's primary key
                // to read its finorgtype and authquerpt.
                accountBankDy = BusinessDataServiceHelper.loadSingle(accountBankDy.getPkValue(),
                        EntityMetadataCache.getDataEntityType("am_accountbank"));
                String finorgType = accountBankDy.getString("finorgtype");
                Boolean authQuerpt = accountBankDy.getBoolean("authquerpt");
                // 银行账户对应的网银标识,需开通查询权限
                if ("1".equalsIgnoreCase(finorgType) && authQuerpt) {
                    long id = (Long) bill.getPkValue();
                    ids.add(id);
                }
            }
        }
        if (ids.size() > 0) {
            Object result = DispatchServiceHelper.invokeBizService("tmc", "ifm",
                    "queryBankReceiptService", "getBankReceipts", new Object[]{ids, isPay});
            if (result != null) {
                // The result is cast to a set of strings; a null result leaves the list as it was.
                Set<String> bankReceipts = (Set<String>) result;
                receiptNos.addAll(bankReceipts);
            }
        }
        return receiptNos;
    }

    /**
     * 联查回单：交易明细
     */
    public static Set<Long> showBotpRtansDetails(Object[] primaryKeyValues, String entityId) {
        // Array version of the selection lookup; the array must be non-null because it is iterated
        // directly, and an empty array gives an empty set.
        Set<Long> idsSetAll = new HashSet<>(10);
        List<Long> billIdsBankCheck = new ArrayList<>(10);
        for (Object primaryKeyValue : primaryKeyValues) {
            Long pkId = (Long) primaryKeyValue;
            Set<Long> idsSet = getBotpRtansDetails(pkId, entityId);
            if (idsSet.size() > 0) {
                idsSetAll.addAll(idsSet);
            }
            if (idsSet.size() == 0) {
                billIdsBankCheck.add((Long) primaryKeyValue);
            }
        }
        QFilter idQf = new QFilter("id", "in", billIdsBankCheck);
        if ("cas_paybill".equals(entityId)) {
            DynamicObject[] bizBills = BusinessDataServiceHelper.load(entityId, "id,bankcheckentity.ebankcheckflag,bankcheckflag_tag", new QFilter[]{idQf});
            // getDetailIds can return null, so the result is checked before it is added.
            Set<Long> detailIds = getDetailIds(entityId, bizBills);
            if (detailIds != null && detailIds.size() > 0) {
                idsSetAll.addAll(detailIds);
            }
        } else if ("cas_agentpaybill".equals(entityId)) {
            DynamicObject[] bizBills = BusinessDataServiceHelper.load(entityId, "id,entry,entry.e_bankcheckflag", new QFilter[]{idQf});
            Set<Long> detailIds = getDetailIds(entityId, bizBills);
            if (detailIds != null && detailIds.size() > 0) {
                idsSetAll.addAll(detailIds);
            }
        } else if ("cas_exchangebill".equals(entityId)) {
            DynamicObject[] bizBills = BusinessDataServiceHelper.load(entityId,
                    "id,buybankcheckflag,sellingbankcheckflag,feebankcheckflag", new QFilter[]{idQf});
            // One list collects the flags of every exchange bill; no flag means no detail query.
            List<String> list = new ArrayList<>();
            for (DynamicObject bizBill : bizBills) {
                String buybankcheckflag = bizBill.getString("buybankcheckflag");
                String sellingbankcheckflag = bizBill.getString("sellingbankcheckflag");
                String feebankcheckflag = bizBill.getString("feebankcheckflag");
                list = getbankcheckflagList(list, buybankcheckflag);
                list = getbankcheckflagList(list, sellingbankcheckflag);
                list = getbankcheckflagList(list, feebankcheckflag);
            }
            if (list.size() > 0) {
                QFilter bankcheckflagQf = new QFilter("bankcheckflag", "in", list);
                DynamicObject[] ids = BusinessDataServiceHelper.load("bei_transdetail_cas", "id", new QFilter[]{bankcheckflagQf});
                Set<Long> collect = Arrays.stream(ids).map(o -> (Long) o.getPkValue()).collect(Collectors.toSet());
                if (CasHelper.isNotEmpty(collect) && collect.size() > 0) {
                    idsSetAll.addAll(collect);
                }
            }
        }
        return idsSetAll;
    }

    /**
     * 校验选中的多个收付款单据若不涉及交易明细，则带出银行核对标识到联查银行日记账界面
     */
    public static String getBankCheckFlagNoDetail(Object[] primaryKeyValues, String entityId) {
        // Returns "" when the array is empty or every bill already has directly linked details.
        List<String> bankCheckFlags = new ArrayList<>(10);
        if (CasHelper.isNotEmpty(primaryKeyValues) && primaryKeyValues.length > 0) {
            DynamicObject[] entityDyObjs = BusinessDataServiceHelper.load(entityId, "id,bankcheckentity.ebankcheckflag", new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
            for (DynamicObject dyObj : entityDyObjs) {
                Long pkId = dyObj.getLong("id");
                Set<Long> idsSet = getBotpRtansDetails(pkId, entityId);
                if (idsSet.size() == 0) {
                    DynamicObjectCollection entryEntity = dyObj.getDynamicObjectCollection("bankcheckentity");
                    for (DynamicObject entry : entryEntity) {
                        bankCheckFlags.add(entry.getString("ebankcheckflag"));
                    }
                }
            }
        }
        return StringUtils.join(bankCheckFlags, ",");
    }

    /**
     * 根据多个业务单据对应的交易明细的信息，获取银行电子回单的回单号
     */
    public static List<String> getReceiptNoByDetails(Object[] primaryKeyValues, String entityId) {
        // Unlike the selection version, only receipt-match numbers are returned and no
        // bank-receipt service is called.
        List<String> receiptNos = new ArrayList<>(10);
        if (CasHelper.isNotEmpty(primaryKeyValues) && primaryKeyValues.length > 0) {
            Set<Long> detailIds = new HashSet<>(10);
            for (Object primaryKeyValue : primaryKeyValues) {
                Long pkId = (Long) primaryKeyValue;
                Set<Long> idsSet = getBotpRtansDetails(pkId, entityId);
                if (idsSet.size() > 0) {
                    detailIds.addAll(idsSet);
                }
            }
            DynamicObjectCollection details = QueryServiceHelper.query("bei_transdetail",
                    "id,company,accountbank,currency,matchreceiptentry.e_receiptno receiptno",
                    new QFilter[]{new QFilter("id", "in", detailIds)});
            receiptNos = details.stream().map(detail -> detail.getString("receiptno")).collect(Collectors.toList());
        }
        return receiptNos;
    }

    /**
     * 联查回单：交易明细
     */
    public static Set<Long> showBotpRtansDetails(DynamicObject bizBill, String entityId) {
        // Returns the direct details as soon as any exist; only otherwise does it fall back to
        // flags read from the passed bill object itself, which is not reloaded.
        Set<Long> idsSetAll = new HashSet<>(10);
        if (CasHelper.isNotEmpty(bizBill)) {
            Long pkId = (Long) bizBill.getPkValue();
            Set<Long> idsSet = getBotpRtansDetails(pkId, entityId);
            if (idsSet.size() > 0) {
                idsSetAll.addAll(idsSet);
                return idsSetAll;
            }

            List<String> list = new ArrayList<>();
            // Payment and agent-pay bills use their bankcheckflag_tag list, so the passed object
            // must carry that field.
            if ("cas_paybill".equals(entityId) || "cas_agentpaybill".equals(entityId)) {
                String bankcheckflag = bizBill.getString("bankcheckflag_tag");
                list = getbankcheckflagList(list, bankcheckflag);
            }
            // For an exchange bill the list is still empty here, so the else branch fills it and
            // the final block runs the detail query.
            if (list.size() > 0) {
                QFilter bankcheckflagQf = new QFilter("bankcheckflag", "in", list);
                DynamicObject[] ids = BusinessDataServiceHelper.load("bei_transdetail_cas", "id", new QFilter[]{bankcheckflagQf});
                Set<Long> detailIds = Arrays.stream(ids).map(o -> (Long) o.getPkValue()).collect(Collectors.toSet());
                if (CasHelper.isNotEmpty(detailIds) && detailIds.size() > 0) {
                    idsSetAll.addAll(detailIds);
                }
            } else if ("cas_exchangebill".equals(entityId)) {
                //如果为结售汇单，则取到买入货币账号银行核对标识、卖出货币账号银行核对标识和转账手续费账号银行核对标识
                String buybankcheckflag = bizBill.getString("buybankcheckflag");
                String sellingbankcheckflag = bizBill.getString("sellingbankcheckflag");
                String feebankcheckflag = bizBill.getString("feebankcheckflag");
                list = getbankcheckflagList(list, buybankcheckflag);
                list = getbankcheckflagList(list, sellingbankcheckflag);
                list = getbankcheckflagList(list, feebankcheckflag);
            }
            if (list.size() > 0) {
                QFilter bankcheckflagQf = new QFilter("bankcheckflag", "in", list);
                DynamicObject[] ids = BusinessDataServiceHelper.load("bei_transdetail_cas", "id", new QFilter[]{bankcheckflagQf});
                Set<Long> collect = Arrays.stream(ids).map(o -> (Long) o.getPkValue()).collect(Collectors.toSet());
                if (CasHelper.isNotEmpty(collect) && collect.size() > 0) {
                    idsSetAll.addAll(collect);
                }
            }
        }
        return idsSetAll;
    }

    /**
     * 校验选中的单个业务单据若不涉及交易明细，则带出银行核对标识到联查银行日记账界面
     */
    public static String getBankCheckFlagNoDetail(DynamicObject bizBill, String entityId) {
        // Reloads the bill by its primary key to read the bank-check entries; the entry flags are
        // joined only when the bill has no direct details, otherwise "" is returned.
        List<String> bankCheckFlags = new ArrayList<>(10);
        if (CasHelper.isNotEmpty(bizBill)) {
            DynamicObject entityDyObjs = BusinessDataServiceHelper.loadSingle(entityId, "id,bankcheckentity.ebankcheckflag", new QFilter[]{new QFilter("id", "=", bizBill.getPkValue())});
            if (entityDyObjs != null) {
                Set<Long> idsSet = getBotpRtansDetails((Long) entityDyObjs.getPkValue(), entityId);
                if (idsSet == null || idsSet.size() == 0) {
                    DynamicObjectCollection entryEntity = entityDyObjs.getDynamicObjectCollection("bankcheckentity");
                    for (DynamicObject entry : entryEntity) {
                        bankCheckFlags.add(entry.getString("ebankcheckflag"));
                    }
                }
            }
        }
        return StringUtils.join(bankCheckFlags, ",");
    }

    /**
     * 校验选中的单个结售汇单联查银行日记账时，提供联查条件
     */
    public static String getBankCheckFlagNoDetail1(DynamicObject bizBill, String entityId) {
        // Single-bill form of the exchange lookup: the bill is reloaded by id, only the first
        // loaded record is used, and its three lists are added whole.
        List<String> bankCheckFlags = new ArrayList<>(10);
        if (CasHelper.isNotEmpty(bizBill)) {
            DynamicObject[] entityDyObjs = BusinessDataServiceHelper.load(entityId, "id,buybankcheckflag,sellingbankcheckflag,feebankcheckflag", new QFilter[]{new QFilter("id", "=", bizBill.getPkValue())});
            if (entityDyObjs != null && entityDyObjs.length >= 1) {
                Set<Long> idsSet = getBotpRtansDetails((Long) entityDyObjs[0].getPkValue(), entityId);
                if (idsSet == null || idsSet.size() == 0) {
                    String buybankcheckflag = entityDyObjs[0].getString("buybankcheckflag");
                    String sellingbankcheckflag = entityDyObjs[0].getString("sellingbankcheckflag");
                    String feebankcheckflag = entityDyObjs[0].getString("feebankcheckflag");

                    if (StringUtils.isNotEmpty(buybankcheckflag)) {
                        bankCheckFlags.add(buybankcheckflag);
                    }
                    if (StringUtils.isNotEmpty(sellingbankcheckflag)) {
                        bankCheckFlags.add(sellingbankcheckflag);
                    }
                    if (StringUtils.isNotEmpty(feebankcheckflag)) {
                        bankCheckFlags.add(feebankcheckflag);
                    }
                }
            }
        }
        return StringUtils.join(bankCheckFlags, ",");
    }

    /**
     * 根据单个业务单据对应的交易明细的信息，获取银行电子回单的回单号
     */
    @SdkDeprecated
    public static List<String> getReceiptNoByDetails(DynamicObject bizBill, String entityId) {
        // Returns an empty list at once when the bill has no direct details, so the receipt query
        // only runs with ids.
        List<String> receiptNos = new ArrayList<>(10);
        if (CasHelper.isNotEmpty(bizBill)) {
            Set<Long> detailIds = new HashSet<>(10);
            Long pkId = (Long) bizBill.getPkValue();
            Set<Long> idsSet = getBotpRtansDetails(pkId, entityId);
            if (idsSet.isEmpty()) {
                return receiptNos;
            }
            detailIds.addAll(idsSet);
            DynamicObjectCollection details = QueryServiceHelper.query("bei_transdetail",
                    "id,company,accountbank,currency,matchreceiptentry.e_receiptno receiptno",
                    new QFilter[]{new QFilter("id", "in", detailIds)});
            receiptNos = details.stream().map(detail -> detail.getString("receiptno")).collect(Collectors.toList());
        }
        return receiptNos;
    }


    /**
     * Builds, per bill, the split flag list from bankcheckentity for payment bills or from entry
     * for other types, loads all matching details in one query and maps each bill id to the ids
     * whose flag is in its own list, possibly empty. Returns null when no bills are given.
     */
    private static Map<Long, List<Long>> getDetailsByBankCheckFlag(String entityId, DynamicObject[] bizBills) {
        if (bizBills == null || bizBills.length < 1) {
            return null;
        }
        Map<Long, List<String>> bankCheckFlagMap = new HashMap<>(16);
        for (DynamicObject bizBill : bizBills) {
            List<String> list = new ArrayList<>(10);
            if ("cas_paybill".equals(entityId)) {
                //如果为付款单，则取银行核对分录每一行的银行核对标识
                DynamicObjectCollection entrys = bizBill.getDynamicObjectCollection("bankcheckentity");
                for (DynamicObject row : entrys) {
                    String e_bankcheckflag = row.getString("ebankcheckflag");
                    if (CasHelper.isNotEmpty(e_bankcheckflag)) {
                        getbankcheckflagList(list, e_bankcheckflag);
                    }
                }
            } else {
                //否则取分录每一行的银行核对标识
                DynamicObjectCollection entrys = bizBill.getDynamicObjectCollection("entry");
                for (DynamicObject row : entrys) {
                    String e_bankcheckflag = row.getString("e_bankcheckflag");
                    if (CasHelper.isNotEmpty(e_bankcheckflag)) {
                        getbankcheckflagList(list, e_bankcheckflag);
                    }
                }
            }
            bankCheckFlagMap.put(bizBill.getLong("id"), list);
        }
        if (EmptyUtil.isNoEmpty(bankCheckFlagMap)) {
            List<String> bankChenkFlags = bankCheckFlagMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
            QFilter bankcheckflagQf = new QFilter("bankcheckflag", "in", bankChenkFlags);
            DynamicObject[] details = BusinessDataServiceHelper.load("bei_transdetail_cas", "id,bankcheckflag", new QFilter[]{bankcheckflagQf});
            Map<Long, List<Long>> result = new HashMap<>(bankCheckFlagMap.size() * 2);
            for (Map.Entry<Long, List<String>> bankCheckEntry : bankCheckFlagMap.entrySet()) {
                Long bizBillId = bankCheckEntry.getKey();
                List<String> bankCheckFlags = bankCheckEntry.getValue();
                Set<String> bankCheckFlagSet = new HashSet<>(bankCheckFlags);
                // Filters the shared detail array once per bill, so a detail whose flag appears on
                // two bills is listed for both.
                List<Long> detailIds = Arrays.stream(details).filter(detail -> {
                    return bankCheckFlagSet.contains(detail.getString("bankcheckflag"));
                }).map(detail -> detail.getLong("id")).collect(Collectors.toList());
                result.put(bizBillId, detailIds);
            }
            return result;
        }
        return null;
    }


    /**
     * Same flag gathering as getDetailsByBankCheckFlag but flattened across all bills into one
     * list, returning one set of detail ids; null when no bills are given or no flag is found.
     */
    private static Set<Long> getDetailIds(String entityId, DynamicObject[] bizBills) {
        if (bizBills == null || bizBills.length < 1) {
            return null;
        }
        List<String> list = new ArrayList<>(bizBills.length);
        for (DynamicObject bizBill : bizBills) {
            String bankcheckflag = "";
            if ("cas_paybill".equals(entityId)) {
                //如果为付款单，则取银行核对分录每一行的银行核对标识
                DynamicObjectCollection entrys = bizBill.getDynamicObjectCollection("bankcheckentity");
                for (DynamicObject row : entrys) {
                    String e_bankcheckflag = row.getString("ebankcheckflag");
                    if (CasHelper.isNotEmpty(e_bankcheckflag)) {
                        list = getbankcheckflagList(list, e_bankcheckflag);
                    }
                }
            } else {
                //否则取分录每一行的银行核对标识
                DynamicObjectCollection entrys = bizBill.getDynamicObjectCollection("entry");
                for (DynamicObject row : entrys) {
                    String e_bankcheckflag = row.getString("e_bankcheckflag");
                    if (CasHelper.isNotEmpty(e_bankcheckflag)) {
                        list = getbankcheckflagList(list, e_bankcheckflag);
                    }
                }
            }
        }
        if (list.size() > 0) {
            QFilter bankcheckflagQf = new QFilter("bankcheckflag", "in", list);
            DynamicObject[] ids = BusinessDataServiceHelper.load("bei_transdetail_cas", "id", new QFilter[]{bankcheckflagQf});
            return Arrays.stream(ids).map(o -> (Long) o.getPkValue()).collect(Collectors.toSet());
        }
        return null;
    }


    /**
     * Appends the items of a comma-separated list to list in place and returns that same list; for
     * example "A,B" adds A and B, and an empty value adds nothing. Inner empty items such as the
     * middle one in "A,,B" are added, while String.split drops trailing empty items.
     */
    private static List<String> getbankcheckflagList(List<String> list, String bankcheckflag) {
        if (CasHelper.isNotEmpty(bankcheckflag)) {
            if (bankcheckflag.contains(",")) {
                String[] split = bankcheckflag.split(",");
                Collections.addAll(list, split);
            } else {
                list.add(bankcheckflag);
            }
        }
        return list;
    }
}
