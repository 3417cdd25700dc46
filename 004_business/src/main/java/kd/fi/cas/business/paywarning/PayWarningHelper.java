/*
 * Checks payment bills against enabled payment-warning settings before a submit or bank-commit
 * step, looking for recent outgoing bank transactions that resemble each bill. The public entry
 * points time the lookup, group the matches by bill number, and then either run the follow-up
 * operation when nothing matched or open the "cas_paywarning" form with the grouped map. The
 * lookup loads settings from cas_paywarnset by bill type, organisation, enable flag and optionally
 * the node flag. For each bill or entry and each setting, getFilter copies the bill's payee,
 * accounts, amount and usage into a TransDetailFilterInfo. getTransDetails turns that into a
 * bei_transdetail_cas query, and getPayWarningInfos wraps each returned row in a PayWarningResult.
 * Results are gathered in sets, so results that PayWarningResult treats as equal are kept once.
 */
package kd.fi.cas.business.paywarning;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.PayWarmNodeEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CasPluginHelper;
import kd.fi.cas.helper.SimpleBeanFactory;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

public class PayWarningHelper {
    private static final Log logger = LogFactory.getLog(PayWarningHelper.class);

    /**
     * Works on the bill object held by the form, so its entries are read from memory rather than
     * queried by id. PayWarmNodeEnum.getName maps the incoming operation key to the node key. That
     * node key selects the issubmit or iscombei setting flag and is also the operation invoked
     * when no warning is found.
     */
    @SdkDeprecated
    public static void ctlSubmitOpUnSaveCase(DynamicObject info, String entityKey, AbstractFormPlugin plugin, String beforeOpKey) {
        // 根据操作前的节点取得操作后的节点
        String afterOpKey = PayWarmNodeEnum.getName(beforeOpKey);
        PayWarningHelper helper = SimpleBeanFactory.getBean(PayWarningHelper.class);

        // 计算耗时
        long beginTime = System.currentTimeMillis();
        // The private instance overload is reached through the bean returned by SimpleBeanFactory,
        // because it is not static.
        Collection<PayWarningResult> results = helper.getEarlyWarningResults(info, entityKey, afterOpKey);
        long endTime = System.currentTimeMillis();
        logger.info(String.format("付款预警性能监控，单据类型：%s，耗时：%sms", entityKey, endTime - beginTime));

        Map<String, List<Map<String, Object>>> map = new HashMap<>();
        // 将查询到的预警信息，按照单据号进行分组
        results.forEach(each -> {
            // Builds billno to list-of-detail-maps: two matches for "P001" end up as one key
            // holding two maps; agent-pay keys carry "|seq", so each entry line gets its own
            // group.
            List<Map<String, Object>> list = map.get(each.getBillno());
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(each.getDetailInfo());
            map.put(each.getBillno(), list);
        });
        // With no matches the grouped map is empty and unused, and the node operation runs at
        // once; otherwise the form receives the map and the original before-operation key.
        if (results.isEmpty()) {
            // 继续调用原有操作
            plugin.getView().invokeOperation(afterOpKey);
        } else {
            // 弹出预警页面
            Map<String, Object> m = new HashMap<>();
            m.put("parentFormID", entityKey);
            m.put("payWarningMap", map);
            CasPluginHelper.createShowDynForm("cas_paywarning", m, plugin, beforeOpKey);
        }
    }

    /**
     * Same flow as the in-memory variant, but each bill is first loaded by primary key through the
     * static overload; the logged count is the number of keys passed in, not the number of bills
     * found.
     */
    @SdkDeprecated
    public static void ctlSubmitAndcommitbe(List<Object> pks, String entityKey, AbstractFormPlugin plugin, String beforeOpKey) {
        // 根据操作前的节点取得操作后的节点
        String afterOpKey = PayWarmNodeEnum.getName(beforeOpKey);
        PayWarningHelper helper = SimpleBeanFactory.getBean(PayWarningHelper.class);

        // 计算耗时
        long beginTime = System.currentTimeMillis();
        // 查询付款预警结果
        Collection<PayWarningResult> results = getEarlyWarningResults(pks, entityKey, afterOpKey);
        long endTime = System.currentTimeMillis();
        logger.info(String.format("付款预警性能监控，单据类型：%s，数量：%s，耗时：%sms", entityKey, pks.size(), endTime - beginTime));

        Map<String, List<Map<String, Object>>> map = new HashMap<>();
        // 将查询到的预警信息，按照单据号进行分组
        results.forEach(each -> {
            List<Map<String, Object>> list = map.get(each.getBillno());
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(each.getDetailInfo());
            map.put(each.getBillno(), list);
        });

        if (results.isEmpty()) {
            plugin.getView().invokeOperation(afterOpKey);
        } else {
            // 弹出预警页面
            Map<String, Object> m = new HashMap<>();
            m.put("parentFormID", entityKey);
            m.put("payWarningMap", map);
            CasPluginHelper.createShowDynForm("cas_paywarning", m, plugin, beforeOpKey);
        }
    }

    /**
     * Requires info to carry a non-null "org", whose primary key plus 0L forms the organisation
     * condition. An operation key that is neither SUBMIT nor COMMITBE adds no node flag, so
     * enabled settings for either node match.
     */
    private Collection<PayWarningResult> getEarlyWarningResults(DynamicObject info, String entityKey, String opKey) {

        Set<PayWarningResult> results = new HashSet<>(16);
        // 查询单据类型和节点操作都相同，同时，组织是该组织，或者为全部组织，并且预警设置是启用的
        QFilter filters = new QFilter("billtype", "=", entityKey)
                .and(new QFilter("entry.org", "in", new Object[] {info.getDynamicObject("org").getPkValue(), 0L}))
                .and(new QFilter("enable", "=", "1"));
        if (PayWarmNodeEnum.SUBMIT.getName().equals(opKey)) {
            filters.and(new QFilter("issubmit", "=", "1"));
        } else if (PayWarmNodeEnum.COMMITBE.getName().equals(opKey)) {
            filters.and(new QFilter("iscombei", "=", "1"));
        }

        DynamicObjectCollection warningSettings = QueryServiceHelper.query("cas_paywarnset", getSettingSelectors(), new QFilter[] {filters});
        // A null or empty settings result leaves the set empty, so the caller proceeds with the
        // operation.
        if (warningSettings != null && warningSettings.size() != 0) {
            // 按分录逐行与预警设置匹配
            DynamicObjectCollection entryDOCs = info.getDynamicObjectCollection("entry");
            // Every entry is crossed with every setting, and the entry object is passed on so
            // getFilter reads payee, account and amount from that line.
            for (DynamicObject entryDOC : entryDOCs) {
                for (DynamicObject setting : warningSettings) {
                    results.addAll(getPayWarningInfos(info, entryDOC, setting));
                }
            }
        }
        return results;
    }

    /**
     * For each key, the bill is queried as plain rows with the fields from getSelectors. The
     * organisation is read from the first row, and settings are matched per bill.
     */
    private static Collection<PayWarningResult> getEarlyWarningResults(List<Object> pks, String entityKey, String opKey) {
        Set<PayWarningResult> results = new HashSet<>(16);
        for (Object pk : pks) {
            DynamicObjectCollection bizBills = QueryServiceHelper.query(entityKey, getSelectors(entityKey),
                    new QFilter[] {new QFilter("id", "=", pk)});
            // A key that returns no rows ends the whole loop and returns what has been collected
            // so far; later keys are not examined.
            if (CollectionUtils.isEmpty(bizBills)) {
                return results;
            }
            // 查询单据类型和节点操作都相同，同时，组织是该组织，或者为全部组织，并且预警设置是启用的
            QFilter filters = new QFilter("billtype", "=", entityKey)
                    .and(new QFilter("entry.org", "in", new Object[] {bizBills.get(0).getLong("org"), 0L}))
                    .and(new QFilter("enable", "=", "1"));
            if (PayWarmNodeEnum.SUBMIT.getName().equals(opKey)) {
                filters.and(new QFilter("issubmit", "=", "1"));
            } else if (PayWarmNodeEnum.COMMITBE.getName().equals(opKey)) {
                filters.and(new QFilter("iscombei", "=", "1"));
            }
            DynamicObjectCollection warningSettings = QueryServiceHelper.query("cas_paywarnset", getSettingSelectors(), new QFilter[] {filters});
            if (warningSettings == null || warningSettings.size() == 0) {
                continue;
            }
            // No entry object is passed, so getFilter reads flattened paths such as
            // entry.payeename from each row, and the bill number suffix comes from the row's
            // entry.seq.
            for (DynamicObject bizBill : bizBills) {
                for (DynamicObject setting : warningSettings) {
                    results.addAll(getPayWarningInfos(bizBill, null, setting));
                }
            }
        }

        return results;
    }

    /**
     * Comma-joined field list for cas_paywarnset: checkdays sets the look-back window and each
     * issame* flag, when true, adds an equality condition in getTransDetails.
     */
    private static String getSettingSelectors() {
        List<String> selectors = new ArrayList<>(10);
        selectors.add("billtype");
        selectors.add("checkdays");
        selectors.add("issamepayee");
        selectors.add("issamepayeebanknum");
        selectors.add("issamepayerbanknum");
        selectors.add("issamepayamt");
        selectors.add("issameusage");
        selectors.add("issamesettletype");
        selectors.add("issubmit");
        selectors.add("iscombei");
        return String.join(",", selectors);
    }

    /**
     * Field paths differ by bill type: cas_paybill reads header fields, while cas_agentpaybill
     * reads per-entry fields, so each queried row carries one entry's data. Any other type selects
     * only org.
     */
    private static String getSelectors(String billType) {
        List<String> lst = new ArrayList<>(10);
        lst.add("org");
        if ("cas_paybill".equals(billType)) {
            lst.add("billno");
            lst.add("recaccbankname");
            lst.add("payeename");
            lst.add("payeebanknum");
            lst.add("payeracctbank.bankaccountnumber");
            lst.add("settletype.id");
            lst.add("actpayamt");
            lst.add("usage");
        } else if ("cas_agentpaybill".equals(billType)) {
            lst.add("billno");
            lst.add("entry.seq");
            lst.add("entry.payeename");
            lst.add("entry.payeeacctbank");
            lst.add("payeracctbank.bankaccountnumber");
            lst.add("settletype.id");
            lst.add("entry.e_encryptamount");
            lst.add("entry.e_remark");
        }
        return String.join(",", lst);
    }

    /**
     * Window: the current date is normalised by DateUtils, then shifted back by checkdays through
     * getNextDay with a negated count. With checkdays 7, for example, the query starts seven days
     * back; the end comes from the same current date normalised with the false flag.
     */
    private static Set<PayWarningResult> getPayWarningInfos(DynamicObject payableBill, DynamicObject entryInfo, DynamicObject warningConf) {
        // 往前的天数
        int checkDays = warningConf.getInt("checkdays");
        Date currentDate = DateUtils.getDataFormat(new Date(), true);
        Date beginDate = DateUtils.getNextDay(currentDate, checkDays * -1);
        Date endDate = DateUtils.getDataFormat(currentDate, false);

        String billType = warningConf.getString("billtype");
        TransDetailFilterInfo filter = getFilter(payableBill, entryInfo, beginDate, endDate, billType);
        // 查询符合条件的银行交易流水
        List<Map<String, Object>> list = getTransDetails(filter, warningConf);
        // Sized to the number of matched transactions, one result per transaction row.
        Set<PayWarningResult> results = new HashSet<>(list.size());
        for (Map<String, Object> detail : list) {
            PayWarningResult payWarningResult = new PayWarningResult();
            payWarningResult.setEntityKey(billType);
            payWarningResult.setDetailPk(detail.get("pk"));
            payWarningResult.setDetailInfo(detail);
            // cas_paybill results are keyed by bill number alone. Other types use "billno|seq",
            // taking seq from the entry object when one is given (the in-memory path) or from the
            // row's entry.seq otherwise, e.g. "AP001|2".
            if ("cas_paybill".equals(billType)) {
                payWarningResult.setBillno(payableBill.getString("billno"));
            } else {
                if (!EmptyUtil.isEmpty(entryInfo)) {
                    payWarningResult.setBillno(payableBill.getString("billno") + "|" + entryInfo.get("seq"));
                } else {
                    payWarningResult.setBillno(payableBill.getString("billno") + "|" + payableBill.getString("entry.seq"));
                }
            }
            results.add(payWarningResult);
        }
        return results;
    }

    /**
     * The base condition keeps only outgoing transactions (debitamount > 0) with bizdate inside
     * the window, both ends inclusive. Each enabled flag then narrows by one field. If no flag is
     * set, every outgoing transaction in the window counts as a match.
     */
    private static List<Map<String, Object>> getTransDetails(TransDetailFilterInfo filter, DynamicObject warningConf) {
        List<Map<String, Object>> list = new ArrayList<>();
        QFilter beginDateFilter = new QFilter("bizdate", ">=", filter.getBeginDate());
        QFilter endDateFilter = new QFilter("bizdate", "<=", filter.getEndDate());
        QFilter detailQueryFilters = new QFilter("debitamount", ">", 0).and(beginDateFilter).and(endDateFilter);
        if (warningConf.getBoolean("issamepayee")) {
            detailQueryFilters.and("oppunit", "=", filter.getPayee());
        }
        if (warningConf.getBoolean("issamepayeebanknum")) {
            detailQueryFilters.and("oppbanknumber", "=", filter.getPayeeBankNum());
        }
        if (warningConf.getBoolean("issamepayerbanknum")) {
            detailQueryFilters.and("accountbank.bankaccountnumber", "=", filter.getPayerBankNum());
        }
        if (warningConf.getBoolean("issamepayamt")) {
            detailQueryFilters.and("debitamount", "=", filter.getPayAmt());
        }
        if (warningConf.getBoolean("issameusage")) {
            detailQueryFilters.and("description", "=", filter.getUsage());
        }
        String selector = "id,bizdate, oppunit, oppbanknumber, accountbank.bankaccountnumber, debitamount, description,bizrefno";
        DynamicObjectCollection coll = QueryServiceHelper.query("bei_transdetail_cas", selector, new QFilter[] {detailQueryFilters});
        // Returns an empty list, never null, when the query finds nothing.
        if (coll != null && coll.size() > 0) {
            list = new ArrayList<>();
            for (DynamicObject transdetail : coll) {
                // These keys are the detail map shown by the warning form; "pk" is the transaction
                // id that also becomes the result's detailPk.
                Map<String, Object> m = new HashMap<>();
                m.put("bizDate", transdetail.getDate("bizdate"));
                m.put("payee", transdetail.getString("oppunit"));
                m.put("payeeBankNum", transdetail.getString("oppbanknumber"));
                m.put("payerBankNum", transdetail.getString("accountbank.bankaccountnumber"));
                m.put("payAmt", transdetail.getBigDecimal("debitamount"));
                m.put("usage", transdetail.getString("description"));
                m.put("bizrefno", transdetail.getString("bizrefno"));
                m.put("pk", transdetail.getLong("id"));
                list.add(m);
            }
        }
        return list;
    }

    /**
     * Chooses the source by the object's type name. "PlainObject" is a query row from the
     * primary-key path, read through flattened paths. A type name equal to billType is the full
     * bill from the form, whose line values come from entryInfo. Any other type leaves only the
     * two dates set.
     */
    private static TransDetailFilterInfo getFilter(DynamicObject bizbill, DynamicObject entryInfo, Date beginDate, Date endDate, String billType) {
        TransDetailFilterInfo filter = new TransDetailFilterInfo();
        filter.setBeginDate(beginDate);
        filter.setEndDate(endDate);
        Object settletype = bizbill.get("settletype.id");
        // 对象类型名称为"PlainObject"时，按查询结果的字段取值
        if ("PlainObject".equals(bizbill.getDynamicObjectType().getName())) {
            if ("cas_paybill".equals(billType)) {
                String recAccBankName = bizbill.getString("recaccbankname");
                // The receiving bank account name takes precedence as payee; payeename is used
                // only when it is empty.
                if (CasHelper.isEmpty(recAccBankName)) {
                    filter.setPayee(bizbill.getString("payeename"));
                } else {
                    filter.setPayee(recAccBankName);
                }
                filter.setPayeeBankNum(bizbill.getString("payeebanknum"));
                filter.setPayerBankNum(bizbill.getString("payeracctbank.bankaccountnumber"));
                // A missing settlement type is stored as an empty string rather than null.
                filter.setSettletype(settletype == null ? "" : settletype.toString());
                filter.setPayAmt(bizbill.getBigDecimal("actpayamt"));
                filter.setUsage(bizbill.getString("usage"));
            } else {
                filter.setPayee(bizbill.getString("entry.payeename"));
                filter.setPayeeBankNum(bizbill.getString("entry.payeeacctbank"));
                filter.setPayerBankNum(bizbill.getString("payeracctbank.bankaccountnumber"));
                filter.setSettletype(settletype == null ? "" : settletype.toString());
                // 获取加密的金额，并且再解密
                String encryptAmount = bizbill.getString("entry.e_encryptamount");
                BigDecimal amount = AgentPayBillHelper.decodeAmount(encryptAmount);
                filter.setPayAmt(amount);
                filter.setUsage(bizbill.getString("entry.e_remark"));
            }
        } else if (!EmptyUtil.isEmpty(billType) && billType.equals(bizbill.getDynamicObjectType().getName())) {// 单据实体本身
            if ("cas_paybill".equals(billType)) {
                String recAccBankName = bizbill.getString("recaccbankname");
                if (CasHelper.isEmpty(recAccBankName)) {
                    filter.setPayee(bizbill.getString("payeename"));
                } else {
                    filter.setPayee(recAccBankName);
                }
                filter.setPayeeBankNum(bizbill.getString("payeebanknum"));
                filter.setPayerBankNum(bizbill.getString("payeracctbank.bankaccountnumber"));
                filter.setSettletype(settletype == null ? "" : settletype.toString());
                filter.setPayAmt(bizbill.getBigDecimal("actpayamt"));
                filter.setUsage(bizbill.getString("usage"));
            } else {
                // This branch needs a non-null entryInfo, which the in-memory path supplies for
                // each entry.
                filter.setPayee(entryInfo.getString("payeename"));
                filter.setPayeeBankNum(entryInfo.getString("payeeacctbank"));
                filter.setPayerBankNum(bizbill.get("payeracctbank.bankaccountnumber") + "");
                filter.setSettletype(settletype == null ? "" : settletype.toString());
                // 获取加密的金额，并且再解密
                String encryptAmount = entryInfo.getString("e_encryptamount");
                BigDecimal amount = AgentPayBillHelper.decodeAmount(encryptAmount);
                filter.setPayAmt(amount);
                filter.setUsage(entryInfo.getString("e_remark"));
            }
        }
        return filter;
    }

    /**
     * Always targets the bank-commit step: with no matches it invokes "commitbe", otherwise it
     * opens the warning form with "beforecommitbe". The settings lookup it uses applies no node
     * flag.
     */
    public static void commitbe(List<Object> pks, String entityKey, AbstractFormPlugin plugin) {
        PayWarningHelper helper = SimpleBeanFactory.getBean(PayWarningHelper.class);

        // 计算耗时
        long beginTime = System.currentTimeMillis();
        // 查询付款预警结果
        Collection<PayWarningResult> results = helper.getEarlyWarningResults(pks, entityKey);
        long endTime = System.currentTimeMillis();
        logger.info(String.format("付款预警性能监控，单据类型：%s，数量：%s，耗时：%sms", entityKey, pks.size(), endTime - beginTime));

        Map<String, List<Map<String, Object>>> map = new HashMap<>();
        // 将查询到的预警信息，按照单据号进行分组
        results.forEach(each -> {
            List<Map<String, Object>> list = map.get(each.getBillno());
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(each.getDetailInfo());
            map.put(each.getBillno(), list);
        });

        if (results.isEmpty()) {
            plugin.getView().invokeOperation("commitbe");
        } else {
            // 弹出预警页面
            Map<String, Object> m = new HashMap<>();
            m.put("parentFormID", entityKey);
            m.put("payWarningMap", map);
            CasPluginHelper.createShowDynForm("cas_paywarning", m, plugin, "beforecommitbe");
        }
    }

    /**
     * Instance wrapper that delegates directly to the static getWarningResults, so the bean and
     * static calls return the same results.
     */
    public Collection<PayWarningResult> getEarlyWarningResults(List<Object> pks, String entityKey) {
        return getWarningResults(pks, entityKey);
    }

    /**
     * Unlike the node-aware overload, this skips keys that return no rows and continues with the
     * rest. It also filters settings only by bill type, organisation (or 0) and enable flag, so
     * settings for any node apply.
     */
    public static Collection<PayWarningResult> getWarningResults(List<Object> pks, String entityKey) {
        Set<PayWarningResult> results = new HashSet<>();
        for (Object pk : pks) {
            DynamicObjectCollection bills = QueryServiceHelper.query(entityKey, getSelectors(entityKey),
                    new QFilter[] {new QFilter("id", "=", pk)});
            if (CollectionUtils.isEmpty(bills)) {
                continue;
            }
            QFilter[] filters = {new QFilter("billtype", "=", entityKey),
                    new QFilter("entry.org", "in", new Object[] {bills.get(0).getLong("org"), 0L}),
                    new QFilter("enable", "=", "1")};
            DynamicObjectCollection warningSettings = QueryServiceHelper.query("cas_paywarnset", getSettingSelectors(), filters);
            for (DynamicObject bill : bills) {
                for (DynamicObject setting : warningSettings) {
                    results.addAll(getPayWarningInfos(bill, setting));
                }
            }
        }
        return results;
    }

    /**
     * Same window and wrapping as the entry-aware version. Because no entry object is available
     * here, a non-paybill number always takes its suffix from the row's entry.seq.
     */
    private static Set<PayWarningResult> getPayWarningInfos(DynamicObject payableBill, DynamicObject warningConf) {
        // 往前的天数
        int checkDays = warningConf.getInt("checkdays");
        Date currentDate = DateUtils.getDataFormat(new Date(), true);
        Date beginDate = DateUtils.getNextDay(currentDate, checkDays * -1);
        Date endDate = DateUtils.getDataFormat(currentDate, false);

        String billType = warningConf.getString("billtype");
        TransDetailFilterInfo filter = getFilter(payableBill, beginDate, endDate, billType);

        // 查询符合条件的银行交易流水
        List<Map<String, Object>> list = getTransDetails(filter, warningConf);
        Set<PayWarningResult> results = new HashSet<>(list.size());
        for (Map<String, Object> detail : list) {
            PayWarningResult payWarningResult = new PayWarningResult();
            payWarningResult.setEntityKey(billType);
            payWarningResult.setDetailPk(detail.get("pk"));
            payWarningResult.setDetailInfo(detail);
            if ("cas_paybill".equals(billType)) {
                payWarningResult.setBillno(payableBill.getString("billno"));
            } else {
                payWarningResult.setBillno(payableBill.getString("billno") + "|" + payableBill.getString("entry.seq"));
            }
            results.add(payWarningResult);
        }
        return results;
    }

    /**
     * Assumes a plain query row built from getSelectors and does not check its type. cas_paybill
     * reads header fields, and any other type reads the flattened entry.* paths, including the
     * encrypted amount that is decoded below.
     */
    private static TransDetailFilterInfo getFilter(DynamicObject paybill, Date beginDate, Date endDate, String billType) {
        TransDetailFilterInfo filter = new TransDetailFilterInfo();
        filter.setBeginDate(beginDate);
        filter.setEndDate(endDate);
        Object settletype = paybill.get("settletype.id");
        if ("cas_paybill".equals(billType)) {
            String recAccBankName = paybill.getString("recaccbankname");
            if (CasHelper.isEmpty(recAccBankName)) {
                filter.setPayee(paybill.getString("payeename"));
            } else {
                filter.setPayee(recAccBankName);
            }
            filter.setPayeeBankNum(paybill.getString("payeebanknum"));
            filter.setPayerBankNum(paybill.getString("payeracctbank.bankaccountnumber"));
            filter.setSettletype(settletype == null ? "" : settletype.toString());
            filter.setPayAmt(paybill.getBigDecimal("actpayamt"));
            filter.setUsage(paybill.getString("usage"));
        } else {
            filter.setPayee(paybill.getString("entry.payeename"));
            filter.setPayeeBankNum(paybill.getString("entry.payeeacctbank"));
            filter.setPayerBankNum(paybill.getString("payeracctbank.bankaccountnumber"));
            filter.setSettletype(settletype == null ? "" : settletype.toString());
            // 获取加密的金额，并且再解密
            String encryptAmount = paybill.getString("entry.e_encryptamount");
            BigDecimal amount = AgentPayBillHelper.decodeAmount(encryptAmount);
            filter.setPayAmt(amount);
            filter.setUsage(paybill.getString("entry.e_remark"));
        }
        return filter;
    }

}
