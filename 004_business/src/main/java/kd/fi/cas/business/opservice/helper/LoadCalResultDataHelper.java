/*
 * Fills in the display values of the automatic match result records that share one number, then
 * saves them. Each result's entry rows are split by their record code: "0" marks a bank statement
 * line and any other code marks a business bill. A first pass gathers the ids of both kinds and
 * resolves the rule name. The source documents are then batch-loaded, one call for statements and
 * one per bill entity type. A second pass copies fields from those documents onto the matching
 * rows, and everything is saved at the end; getRuleName and getRuleEntity look up the result's
 * rule row on its smart match scheme, while getBizBillType maps a row's record code to an entity
 * name.
 */
package kd.fi.cas.business.opservice.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.AutoMatchBillTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasHelper;

/**
 * @Descripion: 加载页面显示值
 */
public class LoadCalResultDataHelper {

    /**
     * Loads every cas_autocalresult whose number equals thisOpnumber, enriches its entry rows in
     * place and saves. When no result has that number the method returns without loading or saving
     * anything.
     */
    public static void loadCalResultData(String thisOpnumber) {
        // Only these properties are loaded onto the results and their entries, so any field read
        // or set later (for example record, billentryid, rulename, paytype) must stay in this
        // list.
        String strCloum = "smartmatch,ruleentry,rulename,entryentity,entryentity.org,entryentity.bizdate,entryentity.bankacct,entryentity.acctname,entryentity.acct,entryentity.amount,entryentity.num,entryentity.billstatus,entryentity.rectype,entryentity.settlestyle,entryentity.settlenumber,entryentity.billid,entryentity.description,record,entryentity.payamount,entryentity.paytype,entryentity.billentryid";
        QFilter numberFilter = new QFilter("number", "=", thisOpnumber);
        DynamicObject[] automatchresultsaves = BusinessDataServiceHelper.load("cas_autocalresult", strCloum, new QFilter[]{numberFilter});
        // Both the isEmpty check and the length check lead to the same early return, so an empty
        // load result ends the method here.
        if (CasHelper.isEmpty(automatchresultsaves) || (automatchresultsaves.length <= 0)) {
            return;
        }
        // Statement ids from all results are pooled, so that the statements are fetched in a
        // single load after the first pass rather than once per result.
        List<String> transDetailIds = new ArrayList<>(automatchresultsaves.length);
        // 业务模块flag
        String billEntityFlag = "";
        // 业务单据billEntity到业务单据主键id
        Map<String, List<Long>> bizBillMap = new HashMap<>(2);
        // First pass only gathers ids and sets rulename, because the documents whose values are
        // copied are not loaded until every id is known.
        for (DynamicObject automatchresultsave : automatchresultsaves) {
            DynamicObjectCollection col = automatchresultsave.getDynamicObjectCollection("entryentity");
            List<DynamicObject> transDetails = col.stream()
                    .filter(o -> o.getString("record").equals("0"))
                    .collect(Collectors.toList());
            // Bank statement ids are kept as raw strings here and are trimmed and parsed only when
            // the load list is built.
            transDetails.forEach(o -> transDetailIds.add(o.getString("billid")));

            List<DynamicObject> bizDOs = col.stream()
                    .filter(o -> !o.getString("record").equals("0"))
                    .collect(Collectors.toList());
            for (DynamicObject bizDO : bizDOs) {
                String payOrRecId = bizDO.getString("billid");
                // Business rows with a null or blank billid are skipped, so they get no map entry
                // and are left unchanged in the second pass.
                if (payOrRecId == null || payOrRecId.trim().isEmpty()) {
                    continue;
                }
                // 业务单据类型
                AutoMatchBillTypeEnum billTypeEnum = AutoMatchBillTypeEnum.getByValue(bizDO.getString("record"));
                // 业务模块flag
                billEntityFlag = billTypeEnum.getBillEntity();
                // 业务单据id列表
                List<Long> bizBillIdS = bizBillMap.get(billEntityFlag);
                // The first id of a bill type creates its list; later ids of that type reuse the
                // list already in the map. For example, two rows of one type with ids 101 and 102
                // and one row of another type with id 201 give two keys, holding [101, 102] and
                // [201].
                if (bizBillIdS == null) {
                    bizBillIdS = new ArrayList<>(16);
                }
                // 添加业务单据id
                bizBillIdS.add(Long.valueOf(payOrRecId.trim()));
                // Re-putting the same list reference on later ids leaves the map unchanged; the
                // put matters only when the list was just created.
                bizBillMap.put(billEntityFlag, bizBillIdS);
            }
            DynamicObject smartmatch = automatchresultsave.getDynamicObject("smartmatch");
            Long entryId = automatchresultsave.getLong("ruleentry");
            // The rule name is looked up from the scheme's rule rows and stored on the result, and
            // the save at the end persists it.
            String ruleName = getRuleName(smartmatch, entryId);
            automatchresultsave.set("rulename", ruleName);
        }
        /**
         * 1.加载银行对账单
         */
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("bei_transdetail_cas");
        // Each id is trimmed and parsed to Long; a non-numeric id throws NumberFormatException and
        // stops the method before anything is saved.
        List<Long> transDetailIdsNew = transDetailIds.stream().map(o -> Long.valueOf(o.trim())).collect(Collectors.toList());
        // The order of the loaded statements is not relied on: rows are paired with statements
        // later by comparing primary keys.
        DynamicObject[] transdetails = BusinessDataServiceHelper.load(transDetailIdsNew.toArray(), type);
        /**
         * 2.加载业务单据
         */

        List<DynamicObject> businessDatas = new ArrayList<>(16);
        // Each distinct bill entity is loaded once with all of its ids, so the number of loads
        // equals the number of bill types, not the number of rows. All loaded bills are pooled
        // into one list whatever their type.
        Iterator<Map.Entry<String, List<Long>>> iterator = bizBillMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<Long>> next = iterator.next();
            DynamicObjectType flagType = EntityMetadataCache.getDataEntityType(next.getKey());
            List<Long> bizBIllIdS = next.getValue();
            DynamicObject[] businessDataArr = BusinessDataServiceHelper.load(bizBIllIdS.toArray(), flagType);
            businessDatas.addAll(Arrays.asList(businessDataArr));
        }


        /**
         * 3.赋值
         */
        for (DynamicObject automatchresultsave : automatchresultsaves) {
            DynamicObject smartmatch = automatchresultsave.getDynamicObject("smartmatch");
            Long entryId = automatchresultsave.getLong("ruleentry");
            DynamicObject ruleEntity = getRuleEntity(smartmatch, entryId);
            DynamicObjectCollection col = automatchresultsave.getDynamicObjectCollection("entryentity");
            // 银行对账单数据
            List<DynamicObject> transDetails = col.stream()
                    .filter(o -> o.getString("record").equals("0"))
                    .collect(Collectors.toList());
            // 业务单据数据
            List<DynamicObject> bizDOs = col.stream()
                    .filter(o -> !o.getString("record").equals("0"))
                    .collect(Collectors.toList());

            // 方向
            String direction = CasHelper.isNotEmpty(smartmatch) ? smartmatch.getString("direction") : null;


            // Each statement row is compared against every loaded statement, so the cost is rows
            // times statements for each result.
            for (DynamicObject transDetailDO : transDetails) {
                String transDetailId = transDetailDO.getString("billid");
                for (DynamicObject bei_transdetail_cas : transdetails) {
                    // Pairing is by the string form of the primary key, so billid has to equal
                    // that text exactly.
                    if (!transDetailId.equals(bei_transdetail_cas.getPkValue().toString())) {
                        continue;
                    }
                    transDetailDO.set("org", bei_transdetail_cas.getDynamicObject("company").getPkValue());
                    transDetailDO.set("bizdate", bei_transdetail_cas.get("bizdate"));
                    if (!CasHelper.isEmpty(bei_transdetail_cas.getDynamicObject("accountbank"))) {
                        transDetailDO.set("bankacct", bei_transdetail_cas.getDynamicObject("accountbank").getPkValue());
                    }
                    transDetailDO.set("acctname", bei_transdetail_cas.getString("oppunit"));
                    transDetailDO.set("acct", bei_transdetail_cas.getString("oppbanknumber"));
                    transDetailDO.set("num", bei_transdetail_cas.getString("billno"));
                    // Statement rows have no bill status, so the field is cleared rather than left
                    // with an earlier value.
                    transDetailDO.set("billstatus", null);
                    transDetailDO.set("description", bei_transdetail_cas.getString("description"));
                    // With direction "rec" only amount receives creditamount; with any other
                    // value, null included, only payamount receives debitamount, and the other
                    // amount field is left untouched.
                    if ("rec".equals(direction)) {
                        transDetailDO.set("amount", bei_transdetail_cas.get("creditamount"));
                    } else {
                        transDetailDO.set("payamount", bei_transdetail_cas.get("debitamount"));
                    }
                }
            }
            // Each pooled bill is paired with a business row only by primary key; the row's record
            // code then decides which of the bill's fields are read.
            for (DynamicObject businessData : businessDatas) {
                for (DynamicObject bizDO : bizDOs) {
                    String payOrRecId = bizDO.getString("billid");
                    String record = bizDO.getString("record");
                    if (!payOrRecId.equals(businessData.getPkValue().toString())) {
                        continue;
                    }
                    // These common fields are copied first for the listed codes; the per-type
                    // branches below can then overwrite them, as record "6" does for org.
                    if (Stream.of("0", "1", "2", "3", "6").anyMatch(b -> b.equals(record))) {
                        bizDO.set("org", businessData.getDynamicObject("org").getPkValue());
                        bizDO.set("bizdate", businessData.get("bizdate"));
                        bizDO.set("num", businessData.getString("billno"));
                        if (!CasHelper.isEmpty(businessData.getDynamicObject("settletype"))) {
                            bizDO.set("settlestyle", businessData.getDynamicObject("settletype").getPkValue());
                        }
                        bizDO.set("settlenumber", businessData.getString("settletnumber"));
                    }
                    // Each branch reads the field names of one bill type, so a row's record code
                    // must match the entity its id was loaded from.
                    if ("1".equals(record)) {
                        /**
                         * 收款单
                         */
                        if (!CasHelper.isEmpty(businessData.getDynamicObject("receivingtype"))) {
                            bizDO.set("rectype", businessData.getDynamicObject("receivingtype").getPkValue());
                        }
                        if (!CasHelper.isEmpty(businessData.getDynamicObject("accountbank"))) {
                            bizDO.set("bankacct", businessData.getDynamicObject("accountbank").getPkValue());
                        }
                        bizDO.set("acctname", businessData.getString("payername"));
                        bizDO.set("amount", businessData.get("actrecamt"));
                        bizDO.set("acct", businessData.getString("payeracctbanknum"));
                        bizDO.set("description", businessData.getString("txt_description"));
                        // Status "D" is shown with the localized text under key
                        // LoadCalResultDataHelper_0; every other status is turned into its name by
                        // BillStatusEnum.
                        if ("D".equals(businessData.getString("billstatus"))) {
                            bizDO.set("billstatus", ResManager.loadKDString("已收款", "LoadCalResultDataHelper_0", "fi-cas-business", new Object[0]));
                        } else {
                            bizDO.set("billstatus", BillStatusEnum.getName(businessData.getString("billstatus")));
                        }
                    } else if ("2".equals(record)) {
                        /**
                         * 付款单
                         */
                        if (!CasHelper.isEmpty(businessData.getDynamicObject("paymenttype"))) {
                            bizDO.set("paytype", businessData.getDynamicObject("paymenttype").getPkValue());
                        }
                        // Payment bills fill payamount, never amount, so the amount column stays
                        // as loaded for this type.
                        bizDO.set("payamount", businessData.get("totalpayamt"));
                        if (!CasHelper.isEmpty(businessData.getDynamicObject("payeracctbank"))) {
                            bizDO.set("bankacct", businessData.getDynamicObject("payeracctbank").getPkValue());
                        }
                        // The receiving bank account name is shown as the counterparty when
                        // present; only when it is empty does the code fall back to payeenamev.
                        String recaccbankname = businessData.getString("recaccbankname");
                        if (CasHelper.isEmpty(recaccbankname)) {
                            bizDO.set("acctname", businessData.getString("payeenamev"));
                        } else {
                            // 优先显示 recaccbankname
                            bizDO.set("acctname", recaccbankname);
                        }
                        bizDO.set("acct", businessData.getString("payeebanknum"));
                        bizDO.set("description", businessData.getString("description"));
                        bizDO.set("billstatus", BillStatusEnum.getName(businessData.getString("billstatus")));
                    } else if ("3".equals(record)) {
                        /**
                         * 代付单
                         */
                        AgentPayBillHelper.decodeAmount(businessData);
                        if (!CasHelper.isEmpty(businessData.getDynamicObject("paymenttype"))) {
                            bizDO.set("paytype", businessData.getDynamicObject("paymenttype").getPkValue());
                        }
                        bizDO.set("payamount", businessData.get("dpamt"));
                        if (!CasHelper.isEmpty(businessData.getDynamicObject("payeracctbank"))) {
                            bizDO.set("bankacct", businessData.getDynamicObject("payeracctbank").getPkValue());
                        }

                        // When the rule row has entry-level matching on and the row carries a
                        // billentryid, the bill entry with that id replaces acctname, acct and
                        // payamount with its own payee and amount. Without a match the bill-level
                        // payamount stays, and a non-numeric billentryid throws
                        // NumberFormatException.
                        if (ruleEntity != null) {
                            // 是否启用分录级别规则
                            boolean matchByEntry = ruleEntity.getBoolean("e_matchbyentry");
                            if (matchByEntry) {
                                String billEntryId = bizDO.getString("billentryid");
                                if (StringUtils.isNotEmpty(billEntryId)) {
                                    DynamicObjectCollection billEntryColl = businessData.getDynamicObjectCollection("entry");
                                    billEntryColl.stream().filter(item -> Long.valueOf(billEntryId).equals(item.getLong("id"))).findFirst().ifPresent(item -> {
                                        // 收款人单位
                                        String payeeName = item.getString("payeename");
                                        bizDO.set("acctname", payeeName);
                                        bizDO.set("acct", item.getString("payeeacctbank"));
                                        // 匹配金额
                                        bizDO.set("payamount", item.get("e_amount"));
                                    });
                                }
                            }
                        }
                        bizDO.set("description", businessData.getString("description"));
                        bizDO.set("billstatus", BillStatusEnum.getName(businessData.getString("billstatus")));
                    } else if ("4".equals(record) || "5".equals(record)) {
                        /**
                         * 上解单 or 下拨单
                         */
                        bizDO.set("bizdate", businessData.get("transbilldate"));
                        // Transfer bills take their date from transbilldate and their org from
                        // company, in place of the common block, which these codes do not enter.
                        bizDO.set("num", businessData.getString("billno"));
                        bizDO.set("org", businessData.getDynamicObject("company").getPkValue());
                        bizDO.set("bankacct", businessData.getDynamicObject("accountbank").getPkValue());
                        // 分录级别规则
                        if (ruleEntity != null && ruleEntity.getBoolean("e_matchbyentry")) {
                            DynamicObjectCollection billEntryColl = businessData.getDynamicObjectCollection("entrys");
                            // With entry-level matching on, the entry whose id equals billentryid
                            // supplies the subaccount company name, account number and remark. Its
                            // transamt goes to amount for record "4" and to payamount for record
                            // "5"; for example, a transamt of 500 on a "5" row sets payamount to
                            // 500.
                            billEntryColl.stream().filter(item -> Long.compare(bizDO.getLong("billentryid"), item.getLong("id")) == 0)
                                    .findFirst().ifPresent(item -> {
                                        bizDO.set("acctname", item.getDynamicObject("subacct_company").getString("name"));
                                        bizDO.set("acct", item.getDynamicObject("subacct").getString("bankaccountnumber"));
                                        // 匹配金额
                                        if ("4".equals(bizDO.getString("record"))) {
                                            bizDO.set("amount", item.getBigDecimal("transamt"));
                                        } else {
                                            bizDO.set("payamount", item.getBigDecimal("transamt"));
                                        }
                                        bizDO.set("description", item.getString("remark"));
                                    });
                        }
                        // The status is set from the bill whether or not entry-level matching
                        // found an entry.
                        bizDO.set("billstatus", BillStatusEnum.getName(businessData.getString("billstatus")));
                    } else if ("6".equals(record)) {
                        /**
                         * 代发单
                         */
                        bizDO.set("org", businessData.getDynamicObject("scorg").getPkValue());
                        // For record "6" the org from the common block has just been replaced by
                        // scorg; the payment type is copied only when the bill has one.
                        if (!CasHelper.isEmpty(businessData.getDynamicObject("paymenttype"))) {
                            bizDO.set("paytype", businessData.getDynamicObject("paymenttype").getPkValue());
                        }
                        bizDO.set("payamount", businessData.get("actpayamt"));
                        if (!CasHelper.isEmpty(businessData.getDynamicObject("agentpayeraccount"))) {
                            bizDO.set("bankacct", businessData.getDynamicObject("agentpayeraccount").getPkValue());
                        }
                        // As with payment bills, a non-empty receiving bank account name takes
                        // precedence over payeename for the counterparty.
                        String recaccbankname = businessData.getString("recaccbankname");
                        if (CasHelper.isEmpty(recaccbankname)) {
                            bizDO.set("acctname", businessData.getString("payeename"));
                        } else {
                            // 优先显示 recaccbankname
                            bizDO.set("acctname", recaccbankname);
                        }
                        bizDO.set("acct", businessData.getString("payeebanknum"));
                        bizDO.set("description", businessData.getString("description"));
                        bizDO.set("billstatus", BillStatusEnum.getName(businessData.getString("billstatus")));
                    } else if ("7".equals(record)) {
                        /*
                         * 外汇交易
                         */
                        bizDO.set("org", businessData.getDynamicObject("org").getPkValue());
                        bizDO.set("bizdate", businessData.get("bizdate"));
                        bizDO.set("num", businessData.getString("billno"));
                        // Direction picks both the target field and the source field: "rec" writes
                        // actualrecamount into amount, and any other value writes sellamount into
                        // payamount.
                        bizDO.set("rec".equals(direction) ? "amount" : "payamount", businessData.get("rec".equals(direction) ? "actualrecamount" : "sellamount"));
                        // The account follows the same rule, buyingaccount for "rec" and
                        // sellingaccount otherwise.
                        bizDO.set("bankacct", businessData.getDynamicObject("rec".equals(direction) ? "buyingaccount" : "sellingaccount").getPkValue());
                        // Status "F" is shown with the localized text under key
                        // LoadCalResultDataHelper_1; other statuses go through BillStatusEnum.
                        bizDO.set("billstatus", "F".equals(businessData.getString("billstatus")) ?
                                ResManager.loadKDString("已兑换", "LoadCalResultDataHelper_1",
                                        "fi-cas-business", new Object[0]) : BillStatusEnum.getName(businessData.getString("billstatus")));
                    }
                }
            }
        }
        // All results are saved in one call after every row is filled, persisting rulename and the
        // copied values.
        SaveServiceHelper.save(automatchresultsaves);
    }

    /**
     * Scans the scheme's rule rows for the one whose primary key equals entryId and returns its
     * e_rulesname. If several rows match, the last one wins. It returns "" when the scheme or
     * entryId is empty or no row matches, and the cast assumes the row keys are Long.
     */
    private static String getRuleName(DynamicObject smartmatch, Long entryId) {
        String ruleName = "";
        if (!CasHelper.isNotEmpty(smartmatch) || !CasHelper.isNotEmpty(entryId)) {
            return ruleName;
        }
        DynamicObjectCollection entryentity = smartmatch.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : entryentity) {
            if (entryId.compareTo((Long) dynamicObject.getPkValue()) == 0) {
                ruleName = dynamicObject.getString("e_rulesname");
            }
        }
        return ruleName;
    }

    /**
     * Same scan as getRuleName, but returns the matching rule row itself, or null when the scheme
     * or entryId is empty or nothing matches; callers check for null before reading
     * e_matchbyentry.
     */
    private static DynamicObject getRuleEntity(DynamicObject smartMatch, Long entryId) {
        DynamicObject result = null;
        if (!CasHelper.isNotEmpty(smartMatch) || !CasHelper.isNotEmpty(entryId)) {
            return result;
        }
        DynamicObjectCollection entryentity = smartMatch.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : entryentity) {
            if (entryId.compareTo((Long) dynamicObject.getPkValue()) == 0) {
                result = dynamicObject;
            }
        }
        return result;
    }


    /**
     * Maps a row's record code to an entity name by comparing it with the enum constants one at a
     * time. Any code not covered by these comparisons yields an empty string, and a null record
     * also falls through to "".
     */
    public static String getBizBillType(DynamicObject bizDO) {
        String billFlag = "";
        String record = bizDO.getString("record");
        if (AutoMatchBillTypeEnum.RECBILL.getValue().equals(record)) {
            billFlag = "cas_recbill";
        } else if (AutoMatchBillTypeEnum.PAYBILL.getValue().equals(record)) {
            billFlag = "cas_paybill";
        } else if (AutoMatchBillTypeEnum.TransDetail.getValue().equals(record)) {
            billFlag = "bei_transdetail_cas";
        } else if (AutoMatchBillTypeEnum.AGENTPAYBILL.getValue().equals(record)) {
            billFlag = "cas_agentpaybill";
        } else if (AutoMatchBillTypeEnum.TRANSUP.getValue().equals(record)) {
            //上解
            billFlag = "fca_transupbill";
        } else if (AutoMatchBillTypeEnum.TRANSDOWN.getValue().equals(record)) {
            //下拨
            billFlag = "fca_transdownbill";
        }
        return billFlag;
    }
}
