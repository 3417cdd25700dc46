/*
 * Loads, decodes and updates agent-pay bills ("cas_agentpaybill") through static methods that
 * share no state. The load paths add the encrypted entry columns to the selector and then call
 * decodeAmount, which writes plain values into e_amount and e_localamt in place; encodeAmount and
 * decodeAmount(String) form the matching write and read pair. The bank-check-flag methods go from
 * a bill to its voucher through ai_daptracker, and then to the bank journal whose source is that
 * voucher. The remaining methods classify bills by bill type, source, match flags and payment
 * channel, or fill in payee bank data on entry rows.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.consts.AgentPayBillModel;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

public class AgentPayBillHelper {
    public static void save(DynamicObject agentpaybill) {
        SaveServiceHelper.save(new DynamicObject[]{agentpaybill});
    }

    /**
     * Sends raw SQL to whichever database holds agent-pay bills, using the route key from the
     * entity metadata, and returns what DB.execute reports.
     */
    public static boolean execute(String sql, Object[] params) {
        DBRoute dbroute = new DBRoute(MetadataServiceHelper.getDataEntityType("cas_agentpaybill").getDBRouteKey());
        return DB.execute(dbroute, sql, params);
    }

    /**
     * Checks that the bill exists before loading it, so an unknown id returns null instead of
     * reaching loadSingle; a found bill has its entry amounts decoded in place.
     */
    public static DynamicObject getById(long billid) {
        if (!QueryServiceHelper.exists("cas_agentpaybill", Long.valueOf(billid))) {
            return null;
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(billid), "cas_agentpaybill");
        decodeAmount(obj);
        return obj;
    }

    /**
     * Each comma-separated selector is trimmed and compared in both its qualified and bare form.
     * For example, "billno, entry.e_amount" becomes "billno, entry.e_amount,e_encryptamount" and
     * turns decoding on.
     */
    public static DynamicObject[] load(String selectors, QFilter[] filters) {
        boolean decodeAmount = false;
        String[] arrays = selectors.split(",");
        String s_entry_localamt = "entry.e_localamt";
        String s_entry_amount = "entry.e_amount";
        StringBuilder sb = new StringBuilder(selectors);
        // 同时加载加密金额字段以便解密
        for (int i = 0; i < arrays.length; i++) {
            if (s_entry_amount.equals(arrays[i].trim()) || "e_amount".equals(arrays[i].trim())) {
                decodeAmount = true;
                sb.append(',').append("e_encryptamount");
            }
            if (s_entry_localamt.equals(arrays[i].trim()) || "e_localamt".equals(arrays[i].trim())) {
                decodeAmount = true;
                sb.append(',').append("e_encryptlocalamt");
            }
        }
        selectors = sb.toString();
        DynamicObject[] objs = BusinessDataServiceHelper.load("cas_agentpaybill", selectors, filters);
        // Decoding runs only when an amount field was requested, because otherwise the encrypted
        // columns were never added to the selector.
        if (decodeAmount) {
            for (int i = 0; i < objs.length; i++) {
                decodeAmount(objs[i]);
            }
        }
        return objs;
    }

    /**
     * Delegates to load with an id filter so that requested amount fields are decoded; returns
     * null when no row matches.
     */
    public static DynamicObject loadSingle(Object pkId, String selectProperties) {
        DynamicObject[] objs = load(selectProperties, new QFilter[]{new QFilter("id", "=", pkId)});
        return objs.length > 0 ? objs[0] : null;
    }

    public static void decodeAmountForWriteBack(DynamicObject agentpaybill) {
        decodeAmount(agentpaybill);
    }

    /**
     * Rows are checked against their metadata before the encrypted field is read, since a partial
     * load may not include it. A null or blank encrypted value leaves the loaded plain amount as
     * it is. The map lives for one call and is shared by both fields of every row, so a repeated
     * cipher string is decoded only once per bill.
     */
    public static void decodeAmount(DynamicObject agentpaybill) {
        DynamicObjectCollection entries = agentpaybill.getDynamicObjectCollection("entry");
        Map<String, BigDecimal> decodeAmount = new HashMap(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            if (entry.getDataEntityType().getProperties().get("e_encryptamount") != null) {
                String encryptAmounrStr = entry.getString("e_encryptamount");
                if ((encryptAmounrStr != null) && (!encryptAmounrStr.trim().isEmpty())) {
                    entry.set("e_amount", getDecodeAmount(encryptAmounrStr, decodeAmount));
                }
            }
            if (entry.getDataEntityType().getProperties().get("e_encryptlocalamt") != null) {
                String encryptLocalAmtStr = entry.getString("e_encryptlocalamt");
                if ((encryptLocalAmtStr != null) && (!encryptLocalAmtStr.trim().isEmpty())) {
                    entry.set("e_localamt", getDecodeAmount(encryptLocalAmtStr, decodeAmount));
                }
            }
        }
    }

    /**
     * Memoizes decodeAmount(String): on a cache miss it decodes the string and stores the result,
     * then always returns the cached entry. The parameter name notwithstanding, both amount fields
     * pass through here.
     */
    private static BigDecimal getDecodeAmount(String encryptLocalAmtStr, Map<String, BigDecimal> decodeAmount) {
        BigDecimal amount = decodeAmount.get(encryptLocalAmtStr);
        if (amount == null) {
            decodeAmount.put(encryptLocalAmtStr, decodeAmount(encryptLocalAmtStr));
        }
        return decodeAmount.get(encryptLocalAmtStr);
    }

    /**
     * Legacy format: the Base64 of the decimal text, read back with the platform default charset.
     * Null or blank input gives ZERO, and text that is not a decimal makes the BigDecimal
     * constructor throw NumberFormatException.
     */
    public static BigDecimal decodeAmountOld(String encryptAmount) {
        if ((encryptAmount == null) || (encryptAmount.trim().isEmpty())) {
            return BigDecimal.ZERO;
        }
        byte[] decode = Base64.getDecoder().decode(encryptAmount);
        return new BigDecimal(new String(decode));
    }

    /**
     * Truncates toward zero to six places before encoding. For example, 12.3456789 becomes
     * 12.345678, which is stored as the Base64 of "12.345678", and decodeAmountOld returns
     * 12.345678.
     */
    public static String encodeAmountOld(BigDecimal amount) {
        BigDecimal amt = amount.setScale(6, RoundingMode.DOWN);
        byte[] toBytes = amt.toString().getBytes();
        return Base64.getEncoder().encodeToString(toBytes);
    }

    @SdkDeprecated
    public static BigDecimal decodeAmount(String encryptAmount) {
        if ((encryptAmount == null) || (encryptAmount.trim().isEmpty())) {
            return BigDecimal.ZERO;
        }
        String decode = "";
        if (Encrypters.isEncrypted(encryptAmount)) {
            decode = Encrypters.decode(encryptAmount);
            return new BigDecimal(decode);
        }
        return decodeAmountOld(encryptAmount);
    }

    /**
     * Uses the same six-place, round-down truncation as the legacy encoder, so -1.2345678 is
     * stored as -1.234567. A null amount fails with NullPointerException at setScale.
     */
    public static String encodeAmount(BigDecimal amount) {
        BigDecimal amt = amount.setScale(6, RoundingMode.DOWN);
        return Encrypters.encode(amt.toString());
    }

    /**
     * Loads only the billtype field before delegating to the object-based check.
     */
    public static boolean isPaySalary(Long pkValue) {
        DynamicObject agentPayBill = BusinessDataServiceHelper.loadSingle(pkValue, "cas_agentpaybill", "billtype");
        return isPaySalary(agentPayBill);
    }

    /**
     * A bill without a bill type counts as not salary; otherwise the type's id is compared with
     * AgentPayBillModel.ENUM_SALARY.
     */
    public static boolean isPaySalary(DynamicObject agentPayBill) {
        DynamicObject billType = agentPayBill.getDynamicObject("billtype");
        if (null == billType) {
            return false;
        }
        long billTypeID = billType.getLong("id");
        return billTypeID == AgentPayBillModel.ENUM_SALARY;
    }

    /**
     * Sets the plain entry amounts to null, checking the entry row type first so that bill types
     * whose entry lacks either field are left alone. It returns early when the bill has no "entry"
     * property at all.
     */
    public static void wipeEntryAmount(DynamicObject agentpaybill) {
        EntityType dataEntityType = (EntityType) agentpaybill.getDataEntityType();
        EntryProp entryProp = (EntryProp) dataEntityType.getProperty("entry");

        if (entryProp == null) {
            return;
        }
        boolean existEntryAmountProp = entryProp._collectionItemPropertyType.getProperty("e_amount") != null;
        boolean existEntryLocalAmountProp = entryProp._collectionItemPropertyType.getProperty("e_localamt") != null;
        if ((!existEntryAmountProp) && (!existEntryLocalAmountProp)) {
            return;
        }
        DynamicObjectCollection entry = agentpaybill.getDynamicObjectCollection("entry");
        for (DynamicObject row : entry) {
            if (existEntryAmountProp) {
                row.set("e_amount", null);
            }
            if (existEntryLocalAmountProp) {
                row.set("e_localamt", null);
            }
        }
    }

    /**
     * The check is on the raw delegorg value, so any non-null value counts as delegated.
     */
    public static boolean isDelegAgent(DynamicObject agentPayBill) {
        return agentPayBill.get("delegorg") != null;
    }

    /**
     * True only when sourcebilltype is exactly "repay"; the CasHelper.isEmpty check runs before
     * the comparison.
     */
    public static boolean isDelegPush(DynamicObject agentPayBill) {
        String sourceBillType = agentPayBill.getString("sourcebilltype");
        return (!CasHelper.isEmpty(sourceBillType)) && ("repay".equals(sourceBillType));
    }

    public static boolean isEntrustPush(DynamicObject agentPayBill) {
        String sourceBillType = agentPayBill.getString("sourcebilltype");
        // The emptiness test runs on the bill's apply org field value.
        return ("repay".equals(sourceBillType)) && (EmptyUtil.isNoEmpty(agentPayBill.getDynamicObject("applyorg")));
    }

    /**
     * Unlike saveBankCheckFlag, the updated journals are collected and saved in one call at the
     * end. Bills whose org does not use voucher-book journals are skipped. The org must be present
     * and have a Long primary key, or the cast or getPkValue throws.
     */
    public static void saveBankCheckFlags(DynamicObject[] agentPayBills) {
        List<DynamicObject> journalList = new ArrayList();
        for (DynamicObject agentPayBill : agentPayBills) {
            DynamicObject org = agentPayBill.getDynamicObject("org");
            String bankcheckflagTag = agentPayBill.getString("bankcheckflag_tag");
            long orgId = ((Long) org.getPkValue()).longValue();
            boolean voucherBookJournal = SystemParameterHelper.isVoucherBookJournal(orgId);
            if (voucherBookJournal) {
                QFilter filter = new QFilter("sourcebillid", "=", agentPayBill.getLong("id"));
                DynamicObjectCollection vouchersDaps = QueryServiceHelper.query("ai_daptracker", "sourcebillid,voucherid,billtype", new QFilter[]{filter});
                if ((CasHelper.isNotEmpty(vouchersDaps)) && (vouchersDaps.size() > 0)) {
                    // Only the first tracker row's voucher is used, and only the first journal
                    // found for it is updated.
                    Object voucherId = vouchersDaps.get(0).get("voucherid");
                    QFilter journalFilter = new QFilter("sourcebillid", "=", voucherId);
                    DynamicObject[] journals = BusinessDataServiceHelper.load("cas_bankjournal", "source,sourcebillid,sourcebilltype,bankcheckflag,bankcheckflag_tag,batchNo", new QFilter[]{journalFilter});
                    if ((CasHelper.isNotEmpty(journals)) && (journals.length > 0)) {
                        DynamicObject object = journals[0];
                        // The journal gets the tag itself in bankcheckflag_tag and batchNo, and
                        // the flag derived from it by CasHelper.subFlag.
                        object.set("bankcheckflag", CasHelper.subFlag(bankcheckflagTag));
                        object.set("bankcheckflag_tag", bankcheckflagTag);
                        object.set("batchNo", bankcheckflagTag);
                        journalList.add(object);
                    }
                }
            }
        }
        // A save call is skipped when no journal was found.
        if (journalList.size() > 0) {
            SaveServiceHelper.save(journalList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Single-bill form of saveBankCheckFlags, with the same voucher-then-journal lookup, except
     * that the journal is saved immediately.
     */
    public static void saveBankCheckFlag(DynamicObject agentPayBill) {
        DynamicObject org = agentPayBill.getDynamicObject("org");
        String bankcheckflagTag = agentPayBill.getString("bankcheckflag_tag");
        long orgId = ((Long) org.getPkValue()).longValue();
        boolean voucherBookJournal = SystemParameterHelper.isVoucherBookJournal(orgId);
        if (voucherBookJournal) {
            QFilter filter = new QFilter("sourcebillid", "=", agentPayBill.getLong("id"));
            DynamicObjectCollection vouchersDaps = QueryServiceHelper.query("ai_daptracker", "sourcebillid,voucherid,billtype", new QFilter[]{filter});
            if ((CasHelper.isNotEmpty(vouchersDaps)) && (vouchersDaps.size() > 0)) {
                Object voucherId = vouchersDaps.get(0).get("voucherid");
                QFilter journalFilter = new QFilter("sourcebillid", "=", voucherId);
                DynamicObject[] journals = BusinessDataServiceHelper.load("cas_bankjournal", "source,sourcebillid,sourcebilltype,bankcheckflag,bankcheckflag_tag,batchNo", new QFilter[]{journalFilter});
                if ((CasHelper.isNotEmpty(journals)) && (journals.length > 0)) {
                    DynamicObject object = journals[0];
                    object.set("bankcheckflag", CasHelper.subFlag(bankcheckflagTag));
                    object.set("bankcheckflag_tag", bankcheckflagTag);
                    object.set("batchNo", bankcheckflagTag);
                    SaveServiceHelper.save(new DynamicObject[]{object});
                }
            }
        }
    }

    /**
     * A flag counts as matched whenever it is neither NONE nor NONEED, so a null matchflag or
     * entrymatchflag also returns true, because equals(null) is false. With an unmatched header
     * and no entry rows the result is false.
     */
    public static boolean isMatched(DynamicObject agentPayBillObj) {
        String result = agentPayBillObj.getString("matchflag");
        // 单据级的判断
        if (!AutoMatchFlagEnum.NONE.getValue().equals(result) && !AutoMatchFlagEnum.NONEED.getValue().equals(result)) {
            return true;
        }
        // 分录级的判断
        DynamicObjectCollection entryColl = agentPayBillObj.getDynamicObjectCollection("entry");
        for (DynamicObject dynamicObject : entryColl) {
            String eResult = dynamicObject.getString("entrymatchflag");
            // 只要有一条分录是匹配之后的，那么就算是匹配过的单据
            if(!AutoMatchFlagEnum.NONE.getValue().equals(eResult) && !AutoMatchFlagEnum.NONEED.getValue().equals(eResult)){
                return true;
            }
        }
        // 未匹配
        return false;
    }

    /**
     * Queries only the paymentchannel field for the given ids, then applies the array-based check.
     */
    public static boolean isNonBeiChannel(Object[] billIds, IFormView formView) {
        DynamicObjectCollection bills = QueryServiceHelper.query("cas_agentpaybill", "paymentchannel", new QFilter("id", "in", billIds).toArray());
        return isNonBeiChannel(bills.toArray(new DynamicObject[0]), formView);
    }

    /**
     * Returns false as soon as any bill's channel equals BEI, ignoring case. Otherwise, including
     * for an empty array, it shows a tip on the view and returns true.
     */
    public static boolean isNonBeiChannel(DynamicObject[] bills, IFormView formView) {
        for (DynamicObject bill : bills) {
            boolean isBeiChannel = PaymentChannelEnum.BEI.getValue().equalsIgnoreCase(bill.getString("paymentchannel"));
            if (isBeiChannel) {
                return false;
            }
        }
        formView.showTipNotification(ResManager.loadKDString("本单选择的支付渠道不支持提交银企付款。", "AgentPayBillHelper_0", "fi-cas-common", new Object[0]));
        return true;
    }

    /**
     * 补全收款账号行收款银行字段
     */
    public static void fillPayeeBankData(DynamicObject[] agentPayBills) {
        /* 补全收款银行字段 */

        /* 获取收款银行名称集合 */
        Set<String> payeeBankNameSet = Arrays.stream(agentPayBills).filter(d -> EmptyUtil.isNoEmpty(d.getDynamicObjectCollection("entry"))).map(d -> d.getDynamicObjectCollection("entry")).flatMap(Collection::stream)
                .filter(e -> EmptyUtil.isEmpty(e.getDynamicObject("payeebank"))).filter(e -> EmptyUtil.isNoEmpty(e.getString("payeebankname"))).map(e -> e.getString("payeebankname")).collect(Collectors.toSet());
        // Names are gathered from every bill first, so that a single bank query covers all rows
        // whose payee bank is empty but whose bank name is filled.
        if (EmptyUtil.isNoEmpty(payeeBankNameSet)) {

            /* 查询银行信息 */
            QFilter qFilter = new QFilter("name", "in", payeeBankNameSet);
            qFilter = qFilter.and(new QFilter("enable", "=", "1"));// 启用
            qFilter = qFilter.and(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));// 已审核的单据
            QFilter[] qFilters = {qFilter};
            // Only enabled, audited banks are returned, so a name that matches only disabled or
            // unaudited banks stays unresolved.
            DynamicObject[] bankList = BusinessDataServiceHelper.load("bd_bebank", "id,name,number,union_number,country,provincetxt,citytxt", qFilters);
            // Banks are grouped by name because several banks can share a name.
            Map<String, List<DynamicObject>> bankNameGroupMap = Arrays.stream(bankList).collect(Collectors.groupingBy(bank -> {
                return bank.getString("name");
            }));

            /* 填充收款银行信息 */
            Arrays.stream(agentPayBills).forEach(agentPayBill -> {
                DynamicObjectCollection entries = agentPayBill.getDynamicObjectCollection("entry");
                if (EmptyUtil.isNoEmpty(entries)) {
                    entries.stream().filter(e -> EmptyUtil.isEmpty(e.getDynamicObject("payeebank"))).filter(e -> EmptyUtil.isNoEmpty(e.getString("payeebankname"))).forEach(e -> {
                        List<DynamicObject> bankDyList = bankNameGroupMap != null ? bankNameGroupMap.get(e.getString("payeebankname")) : null;// 获取收款银行关联的基础资料实体数据
                        // A row is filled only when its name maps to exactly one bank. For
                        // example, a name shared by two audited banks leaves the row's payee bank
                        // empty.
                        if (bankDyList != null && bankDyList.size() == 1) {// 收款银行名称对应唯一的收款银行信息
                            e.set("payeebank", bankDyList.get(0));
                        }
                    });
                }
            });
        }

        /* 补全收款银行名称 */

        /* 获取收款银行id */
        Set<Object> payeeBankIdSet = Arrays.stream(agentPayBills).filter(d -> EmptyUtil.isNoEmpty(d.getDynamicObjectCollection("entry"))).map(d -> d.getDynamicObjectCollection("entry")).flatMap(Collection::stream)
                .filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("payeebank"))).filter(e -> EmptyUtil.isEmpty(e.getString("payeebankname"))).map(e -> e.getDynamicObject("payeebank").getPkValue()).collect(Collectors.toSet());
        // This pass runs after the first one, so it only sees rows that already had a bank and
        // lacked a name; rows filled above always have a name and are excluded.
        if (EmptyUtil.isNoEmpty(payeeBankIdSet)) {

            /* 查询银行信息 */
            QFilter qFilter = new QFilter("id", "in", payeeBankIdSet);
            qFilter = qFilter.and(new QFilter("enable", "=", "1"));// 启用
            qFilter = qFilter.and(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));// 已审核的单据
            QFilter[] qFilters = {qFilter};
            DynamicObjectCollection bankList = QueryServiceHelper.query("bd_bebank", "id,name", qFilters);
            Map<Long, DynamicObject> idAndBankMap = bankList.stream().collect(Collectors.toMap(b -> b.getLong("id"), Function.identity()));

            /* 填充收款银行名称 */
            Arrays.stream(agentPayBills).forEach(agentPayBill -> {
                DynamicObjectCollection entries = agentPayBill.getDynamicObjectCollection("entry");
                if (EmptyUtil.isNoEmpty(entries)) {
                    entries.stream().filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("payeebank"))).filter(e -> EmptyUtil.isEmpty(e.getString("payeebankname"))).forEach(e -> {
                        DynamicObject bank = idAndBankMap.get(e.getDynamicObject("payeebank").getLong("id"));// 根据收款银行id查询收款银行名称
                        // A referenced bank that is disabled or not audited is not returned by the
                        // query, so its row keeps an empty name.
                        if (EmptyUtil.isNoEmpty(bank)) {
                            e.set("payeebankname", bank.getString("name"));// 填充收款银行名称
                        }
                    });
                }
            });
        }

    }

}
