/*
 * Finds receipt bills that may duplicate a given receipt bill by matching them against enabled
 * warning rules, and stores the matches as warning-result records for the current user.
 * getRecWarnList loads the rules by org. getRecFilter turns one rule's flags and one receipt bill
 * into a query condition on other receipt bills. submitValidate (through getRecWarnResults) and
 * getResultByPkIds run those queries, delete the user's earlier cas_recwarnresult records and save
 * new ones whose rows are filled by setEntryValue. submitValidate then opens a modal message form
 * or triggers submit, while getResultByPkIds returns the saved records to its caller.
 */
package kd.fi.cas.business.paywarning;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Has no instance state; all members are static and share only the logger.
 */
public class RecWarningHelper {

    private static final Log logger = LogFactory.getLog(RecWarningHelper.class);

    /**
     * 提交前校验是否有重复的收款单
     *
     * @param dataEntity
     * @param plugin
     */
    @SdkDeprecated
    @Deprecated
    public static void submitValidate(DynamicObject dataEntity, AbstractFormPlugin plugin) {
        // When the entity or its org is missing, nothing is shown and submit is not invoked
        // either.
        if (dataEntity == null) {
            return;
        }
        DynamicObject org = dataEntity.getDynamicObject("org");
        if (org == null) {
            return;
        }
        List<DynamicObject> resultList = null;
        DynamicObject accountBank = dataEntity.getDynamicObject("accountbank");
        DynamicObject accountCash = dataEntity.getDynamicObject("accountcash");
        // Duplicate checking runs only when a bank or cash receiving account is set; otherwise
        // resultList stays null and the bill is submitted directly.
        if (accountBank != null || accountCash != null) {
            List<Object> orgIdList = new ArrayList<>(10);
            orgIdList.add(org.getPkValue());
            // Loads the rules for this org together with the rules that have no org.
            DynamicObjectCollection recWarnList = getRecWarnList(orgIdList);
            //校验预警规则 有符合的预警结果
            logger.info("匹配规则数:" + recWarnList.size());
            resultList = getRecWarnResults(dataEntity, recWarnList);
        }
        // A non-empty list here holds the single saved result record built by getRecWarnResults.
        if (resultList != null && resultList.size() > 0) {
            //弹出预警消息结果界面
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("cas_recwarnmsg");
            parameter.setStatus(OperationStatus.VIEW);
            //回调提交事件
            parameter.setCloseCallBack(new CloseCallBack(plugin, "beforeSubmit"));
            plugin.getView().showForm(parameter);
        } else {
            // No matching bill, so the form's submit operation is invoked at once.
            plugin.getView().invokeOperation("submit");
        }
    }

    /**
     * 获取预警规则单据集合
     *
     * @param recIdList
     * @return
     */
    @Deprecated
    public static DynamicObjectCollection getRecWarnList(List<Object> recIdList) {
        // Only rules with billstatus 1 are used, limited to those whose entry org is in the list
        // or empty; entry.org is read so getResultByPkIds can group the rules by org.
        QFilter filter = new QFilter("billstatus", "=", "1").and(new QFilter("entry.org", "in", recIdList).or(QFilter.isNull("entry.org")));
        return QueryServiceHelper.query("cas_recwarnset", "id,billno,day,payer,paynum,recnum,recamount,bizdate,entry.org", new QFilter[]{filter});
    }

    /**
     * 从预警规则中获得预警结果
     *
     * @param recWarns
     * @return
     */
    @Deprecated
    public static List<DynamicObject> getRecWarnResults(DynamicObject dataEntity, DynamicObjectCollection recWarns) {
        // Returns null when there are no rules, otherwise a list with zero or one result record.
        if (recWarns == null || recWarns.isEmpty()) {
            return null;
        }
        List<DynamicObject> bills = new ArrayList<>(10);
        Set<DynamicObject> allBills = new HashSet<>(16);
        Set<String> ids = new HashSet<>(16);
        for (DynamicObject recWarn : recWarns) {
            DynamicObjectCollection recBills = QueryServiceHelper.query("cas_recbill", "id,billno,payername,billstatus,bizdate,currency,txt_description,payeracctbanknum,actrecamt,accountbank.number,accountcash.number,createtime", new QFilter[]{getRecFilter(dataEntity, recWarn)});
            if (!recBills.isEmpty()) {
                for (DynamicObject recBill : recBills) {
                    // One bill can match several rules, so bills are deduplicated by their id
                    // string; allBills gets a bill only the first time its id is seen.
                    if (ids.add(recBill.getString("id"))) {
                        allBills.add(recBill);
                    }
                }
            }
        }
        // The user's earlier results are deleted only when at least one bill matched, so a check
        // with no match leaves them in place.
        if (!allBills.isEmpty()) {
            // 删除当前用户的缓存
            DeleteServiceHelper.delete("cas_recwarnresult", new QFilter[]{new QFilter("creater", "=", CasHelper.getCurrentUser())});
            // 获取缓存数据
            bills.add(getResult(allBills, dataEntity));
        }
        //保存缓存
        if (!bills.isEmpty()) {
            SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        }
        return bills;
    }

    /**
     * 获取收款单 过滤条件
     *
     * @param recWarn
     * @return
     */
    private static QFilter getRecFilter(DynamicObject dataEntity, DynamicObject recWarn) {
        String payType = dataEntity.getString("payertype");
        Long payer = dataEntity.getLong("payer");
        String payerAcctBankNum = dataEntity.getString("payeracctbanknum");
        Object accountBankId = dataEntity.get("accountbank.id");
        Object accountCashId = dataEntity.get("accountcash.id");
        BigDecimal amount = dataEntity.getBigDecimal("actrecamt");
        Date bizDate = dataEntity.getDate("bizdate");
        // Every filter excludes bills still in save status and, at the end, bills created before
        // the cut-off that DateUtils derives from now and the rule's day value; each other
        // condition is added only when its rule flag is set.
        QFilter filter = new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue());
        Date date = DateUtils.getLastDay(new Date(), recWarn.getInt("day"));
        //付款方
        if (recWarn.getBoolean("payer")) {
            // For payer type other the payer is free text, so the name is compared; for any other
            // type the payer id is compared.
            if ("other".equals(payType)) {
                filter.and("payername", "=", dataEntity.getString("payername"));
            } else {
                filter.and("payer", "=", payer);
            }
        }
        //付款账号
        if (recWarn.getBoolean("paynum")) {
            filter.and("payeracctbanknum", "=", payerAcctBankNum);
        }
        boolean isAccountBank = EmptyUtil.isNoEmpty(accountBankId);
        //收款账户
        if (recWarn.getBoolean("recnum")) {
            // When both accounts are set, the bank account is used; when neither is set, the
            // recnum flag adds no condition.
            if (isAccountBank || EmptyUtil.isNoEmpty(accountCashId)) {
                String field = isAccountBank ? "accountbank" : "accountcash";
                filter.and(field, "=", isAccountBank ? accountBankId : accountCashId);
            }
        }
        //金额
        if (recWarn.getBoolean("recamount")) {
            filter.and("actrecamt", "=", amount);
        }
        //业务日期相同
        if (recWarn.getBoolean("bizdate")) {
            // The business date is bounded by two values DateUtils.getDataFormat derives from the
            // same date, with true for the lower bound and false for the upper.
            filter.and("bizdate", ">=", DateUtils.getDataFormat(bizDate, true)).and(new QFilter("bizdate", "<=", DateUtils.getDataFormat(bizDate, false)));
        }
        //配置天数以内
        filter.and("createtime", ">=", date);
        return filter;
    }

    /**
     * 获得每一个过滤条件的结果
     *
     * @param bills
     * @return
     */
    private static DynamicObject getResult(Set<DynamicObject> bills, DynamicObject data) {
        // A single record collects all matched bills plus the submitting bill, with status 0 and
        // the current user as creator; its batch number is the current time in the pattern
        // yyyyMMddhhmmss.
        DynamicObject warnResult = BusinessDataServiceHelper.newDynamicObject("cas_recwarnresult");
        warnResult.set("status", 0);
        warnResult.set("batchno", DateUtils.formatString(new Date(), "yyyyMMddhhmmss"));
        warnResult.set("createdate", new Date());
        warnResult.set("creater", CasHelper.getCurrentUser());
        for (DynamicObject bill : bills) {
            setEntryValue(bill, warnResult, true);
        }
        // The submitting bill is appended last and marked hassave false, which sets it apart from
        // the existing bills above it.
        setEntryValue(data, warnResult, false);
        return warnResult;
    }

    /**
     * Appends one entry row to warnResult describing bill; hasSave picks the note text and fills
     * the hassave column, true for an existing bill and false for the bill being checked.
     */
    private static void setEntryValue(DynamicObject bill, DynamicObject warnResult, boolean hasSave) {
        DynamicObjectCollection entrys = warnResult.getDynamicObjectCollection("entry");
        DynamicObject entry = entrys.addNew();
        entry.set("note", hasSave ? ResManager.loadKDString("系统已有收款单", "RecWarningHelper_0", "fi-cas-formplugin", new Object[0]) : ResManager.loadKDString("当前提交收款单", "RecWarningHelper_1", "fi-cas-formplugin", new Object[0]));
        entry.set("billno", bill.get("billno"));
        entry.set("billstatus", bill.get("billstatus"));
        entry.set("bizdate", DateUtils.formatString(bill.getDate("bizdate"), "yyyy-MM-dd"));
        entry.set("createtime", DateUtils.formatString(bill.getDate("createtime"), "yyyy-MM-dd HH:mm:ss"));
        entry.set("currency", bill.get("currency"));
        entry.set("description", bill.get("txt_description"));
        entry.set("hassave", hasSave);
        entry.set("payer", bill.get("payername"));
        entry.set("payernum", bill.get("payeracctbanknum"));
        entry.set("recamount", bill.get("actrecamt"));
        String accountBankNo = bill.getString("accountbank.number");
        String accountCashNo = bill.getString("accountcash.number");
        // Shows the bank account number when present, else the cash account number, else an empty
        // string.
        entry.set("recnum", EmptyUtil.isNoEmpty(accountBankNo) ? accountBankNo : EmptyUtil.isNoEmpty(accountCashNo) ? accountCashNo : "");
    }


    /**
     * 通过收款单id 获得预警结果缓存集合
     *
     * @param rowIds
     * @return
     */
    @SdkDeprecated
    @Deprecated
    public static List<DynamicObject> getResultByPkIds(List<Object> rowIds) {
        //查询是否有预警的收款单
        DynamicObjectCollection recBills = QueryServiceHelper.query("cas_recbill", "id,org,payertype,payername,billstatus,bizdate,payer,payeracctbanknum,actrecamt,accountbank.id,accountcash.id", new QFilter[]{new QFilter("id", "in", rowIds)});
        // Returns null when none of the ids are found; otherwise the user's earlier results are
        // deleted before any check, even when no new result follows.
        if (recBills == null || recBills.isEmpty()) {
            return null;
        }
        //删除当前用户的缓存
        DeleteServiceHelper.delete("cas_recwarnresult", new QFilter[]{new QFilter("creater", "=", CasHelper.getCurrentUser())});
        List<DynamicObject> resultList = new ArrayList<>(10);
        // The orgs of all fetched bills are used to load the rules in one query.
        List<Object> orgIdList = recBills.stream().map(o -> o.get("org")).filter(Objects::nonNull).collect(Collectors.toList());
        DynamicObjectCollection recWarnList = getRecWarnList(orgIdList);
        // Rules are grouped by entry org so that each bill gets the rules of its own org; the rules
        // with no org (key 0) serve the bills of every org.
        Map<Object, List<DynamicObject>> recWarnListMap = recWarnList.stream().collect(Collectors.groupingBy(o -> o.get("entry.org") == null ? 0L : o.get("entry.org")));
        for (DynamicObject recBill : recBills) {
            // Only bills still in save status are checked; bills in any other status are skipped.
            if (!BillStatusEnum.SAVE.getValue().equals(recBill.getString("billstatus"))) {
                continue;
            }
            Object orgId = recBill.get("org");
            if (orgId == null) {
                continue;
            }
            // The org's own rules are copied into a new list before the org-less rules are added,
            // so the lists held in the grouped map stay unchanged.
            List<DynamicObject> recWarns = new ArrayList<>(recWarnListMap.getOrDefault(orgId, new ArrayList<>()));
            recWarns.addAll(recWarnListMap.getOrDefault(0L, new ArrayList<>()));
            if (recWarns == null || recWarns.isEmpty()) {
                continue;
            }
            //获取预警规则单据数据
            Set<DynamicObject> billSet = new HashSet<>(16);
            Set<String> ids = new HashSet<>(16);
            for (DynamicObject recWarn : recWarns) {
                QFilter recFilter = getRecFilter(recBill, recWarn);
                //查询是否有符合条件的单据
                DynamicObjectCollection bills = QueryServiceHelper.query("cas_recbill", "id,billno,payername,billstatus,bizdate,currency,txt_description,payeracctbanknum,actrecamt,accountbank.number,accountcash.number,createtime", new QFilter[]{recFilter.or(new QFilter("id", "=", recBill.getPkValue()))});
                if (bills != null && !bills.isEmpty()) {
                    for (DynamicObject bill : bills) {
                        if (ids.add(bill.getString("id"))) {
                            billSet.add(bill);
                        }
                    }
                }
            }
            // 存放缓存
            DynamicObject warnResult = warnResult(billSet, recBill.getPkValue());
            if (warnResult != null) {
                resultList.add(warnResult);
            }
        }
        if (!resultList.isEmpty()) {
            SaveServiceHelper.save(resultList.toArray(new DynamicObject[0]));
        }
        return resultList;
    }

    /**
     * 生成预警数据集合
     *
     * @param bills
     * @param pkId
     * @return
     */
    private static DynamicObject warnResult(Set<DynamicObject> bills, Object pkId) {
        // Example: a set of two bills, the checked one and one existing bill, gives a record with
        // two entries; a set holding only the checked bill gives null.
        if (bills == null || bills.size() <= 1) {
            return null;
        }
        DynamicObject warnResult = BusinessDataServiceHelper.newDynamicObject("cas_recwarnresult");
        warnResult.set("status", 0);
        warnResult.set("batchno", DateUtils.formatString(new Date(), "yyyyMMddhhmmss"));
        warnResult.set("createdate", new Date());
        warnResult.set("creater", CasHelper.getCurrentUser());
        for (DynamicObject bill : bills) {
            // Entries whose id differs from pkId are existing bills; the entry equal to pkId is
            // the checked bill and is marked hassave false.
            boolean isHas = !pkId.equals(bill.getPkValue());
            setEntryValue(bill, warnResult, isHas);
        }
        return warnResult;
    }
}
