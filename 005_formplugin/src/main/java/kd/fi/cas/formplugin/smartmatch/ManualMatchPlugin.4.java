package kd.fi.cas.formplugin.smartmatch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.StringUtils;

import org.apache.commons.lang3.tuple.Pair;

public class ManualMatchPlugin extends AbstractListPlugin implements TabSelectListener, ItemClickListener, SetFilterListener, BeforeF7SelectListener {

    /**
     * Keys are list control keys. The linked map keeps insertion order, so lists are refreshed in
     * that order.
     */
    public static final Map<String, List<String>> billListFieldMap = new LinkedHashMap<>(16);
    /**
     * Left: index 0 is the amount field spec, index 1 the payee-name field(s), index 2 the
     * counterparty account field, which may be empty. Several fields in one entry are joined by
     * "#". Right: fields to query.
     */
    public static final Map<String, Pair<List<String>,String>> matchFieldMap = new LinkedHashMap<>(16);

    /**
     * 当在业务单据列表多选的分录或单据时，校验所选单据能否一起匹配：
     * 付款单的付款类型相同、金额方向相同、往来户名、对方账号及业务日期相同，
     * 否则清空并禁用精确匹配条件
     */
    private void filterByBizBillByMultipleChg() {
        Set<String> selectedBizBill = getBizBillSelectedCountMap().keySet();
        if (selectedBizBill.size() == 1) {
            String listKey = (String) selectedBizBill.toArray()[0];
            BillList billList = this.getControl(listKey);
            Object[] pkValues = billList.getSelectedRows().getPrimaryKeyValues();
            // The checks apply only to several rows in one list. One row re-enables the boxes and
            // clears the flag.
            if (matchFieldMap.containsKey(listKey) && pkValues.length > 1) {
                List<String> fieldList = matchFieldMap.get(listKey).getLeft();
                String queryField = matchFieldMap.get(listKey).getRight();
                Long orgId = ((DynamicObject) getModel().getValue("filter_org")).getLong("id");
                // The date field name is cached per list and organisation. bizDateMatchByBizBill
                // uses the same key.
                String dateField = getPageCache().get("date_" + listKey + orgId);
                DynamicObjectCollection selectRows = QueryServiceHelper.query(billList.getEntityId(), queryField + "," + dateField, new QFilter[]{new QFilter("id", "in", pkValues)});
                if ("list_cas_paybill".equals(listKey)) {
                    // Pay bills of different bill types cannot be matched together.
                    Set<Object> billTypeSet = selectRows.stream().map(s -> s.get("billtype")).collect(Collectors.toSet());
                    if (billTypeSet.size() > 1) {
                        filterMultipleChg();
                        return;
                    }
                }
                // Receipt and payment lists give one field under both signs, so the set removes
                // the duplicate. Exchange bills give two fields.
                Map<Pair<Boolean, String>, String> amtMap = bizBillAmtField(listKey, fieldList.get(0));
                Set<String> amtFieldSet = new HashSet<>(amtMap.size());
                for (Pair<Boolean, String> pair : amtMap.keySet()) {
                    amtFieldSet.add(pair.getRight());
                }
                Set<Boolean> directDiffSet = new HashSet<>(4);
                for (String field : amtFieldSet) {
                    // A field counts as mixed unless every selected row is above zero. One zero or
                    // negative row, or an all-negative selection, disables the precise-match
                    // boxes.
                    List<DynamicObject> amtList = selectRows.stream().filter(r -> r.getBigDecimal(field).compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toList());
                    if (amtList.size() != selectRows.size()) {
                        directDiffSet.add(true);
                        continue;
                    }
                    directDiffSet.add(false);
                }

                // Rows may be matched together only if they share the first payee-name field, the
                // counterparty account (when one is configured) and the business day. Each key has
                // the form name#account#yyyyMMdd, so time of day is ignored.
                Set<String> groupKey = selectRows.stream().map(r -> {
                    String payeeName = fieldList.get(1).split("#")[0];
                    String oppBankNumber = StringUtils.isNotEmpty(fieldList.get(2)) ? r.getString(fieldList.get(2)) : "";
                    String bizDate = DateUtils.formatString(r.getDate(dateField), "yyyyMMdd");
                    return r.getString(payeeName) + "#" + oppBankNumber + "#" + bizDate;
                }).collect(Collectors.toSet());
                if (directDiffSet.contains(true) || groupKey.size() > 1) {
                    filterMultipleChg();
                    getView().getPageCache().remove("multipleSelectedBizBill");
                } else {
                    getView().setEnable(true, new String[]{"amtprecisematch", "agentamtfilter", "bizdateprecisematch", "targetacctprecisematch"});
                    // filterByBizBill reads this flag to allow filtering by several selected rows.
                    // It is set only when the checks above all pass.
                    getView().getPageCache().put("multipleSelectedBizBill", "true");
                }
            } else {
                getView().setEnable(true, new String[]{"amtprecisematch", "agentamtfilter", "bizdateprecisematch", "targetacctprecisematch"});
                getView().getPageCache().remove("multipleSelectedBizBill");
            }
        } else if (selectedBizBill.size() > 1) {
            // Rows selected in more than one list are never matched together.
            filterMultipleChg();
            getView().getPageCache().remove("multipleSelectedBizBill");
        }
    }

    /**
     * 将精确匹配条件去勾，再设置为灰色，不可勾选
     */
    private void filterMultipleChg() {
        // Unchecks the boxes before disabling them, so a hidden precise condition cannot stay on.
        getModel().setValue("amtprecisematch", null);
        getModel().setValue("agentamtfilter", null);
        getModel().setValue("bizdateprecisematch", null);
        getModel().setValue("targetacctprecisematch", null);
        getView().setEnable(false, new String[]{"amtprecisematch", "agentamtfilter", "bizdateprecisematch", "targetacctprecisematch"});
    }

    /**
     * 根据已选择的业务单据的值，过滤资金流水列表
     */
    private void filterByBizBill() {
        Map<String, Integer> bizBillCnt = getBizBillSelectedCountMap();
        // Total selected rows across all lists, 0 when nothing is selected.
        int bizBillSize = bizBillCnt.values().stream().reduce(Integer::sum).orElse(0);
        if (bizBillSize == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选业务单据。", "ManualMatchPlugin_4", "fi-cas-formplugin", new Object[0]));
        } else {
            String multipleSelected = getView().getPageCache().get("multipleSelectedBizBill");
            // Several rows without the flag do nothing and show no tip.
            if (bizBillSize == 1 || StringUtils.isNotEmpty(multipleSelected)) {
                String listKey = (String) bizBillCnt.keySet().toArray()[0];
                this.filterByBizBillBySelected(listKey);
            }
        }
    }

    /**
     * 业务单据具体过滤条件
     *
     * @param listKey 业务单据唯一标识key
     */
    private void filterByBizBillBySelected(String listKey) {
        Pair<List<String>, String> bizBillPair = ManualMatchPlugin.matchFieldMap.get(listKey);
        List<String> fieldList = bizBillPair.getLeft();
        // Each helper returns null when its precise-match box is unchecked, and that condition is
        // then skipped.
        Map<Pair<Boolean, String>, String> amtMatchMap = amtMatchByBizBill(listKey, fieldList.get(0));
        String dateField = bizDateMatchByBizBill(listKey);
        Map<String, String> targetAcctMap = targetAcctMatchByBizBill(listKey, fieldList.get(1), fieldList.get(2));
        // 查选中的业务单据的值
        DynamicObjectCollection bizBillList = getBizBillSelectedData(listKey, dateField);
        QFilter qFilter = null;
        List<QFilter> amtFilterList = null;
        if (amtMatchMap != null && !bizBillList.isEmpty()) {
            amtFilterList = new ArrayList<>(amtMatchMap.size());
            Object[] pkValues = null;
            Object[] entryPkValues = null;
            ListSelectedRowCollection selectedRows = ((BillList) getControl(listKey)).getSelectedRows();
            if ("list_fca_transupbill".equals(listKey) || "list_fca_transdownbill".equals(listKey)) {
                pkValues = selectedRows.getPrimaryKeyValues();
                entryPkValues = selectedRows.getEntryPrimaryKeyValues();
            }
            for (Map.Entry<Pair<Boolean, String>, String> entry : amtMatchMap.entrySet()) {
                String bizField = entry.getKey().getRight();
                BigDecimal amt = null;
                // 代付
                if ("list_cas_agentpaybill".equals(listKey)) {
                    // Entry amounts of encrypted rows are left out of the sum. If every selected
                    // row is encrypted, no amount condition is added for this field.
                    if (bizField.startsWith("entry")) {
                        List<DynamicObject> noEncrypt = bizBillList.stream().filter(b -> !b.getBoolean("isencryption")).collect(Collectors.toList());
                        if (noEncrypt.isEmpty()) {
                            continue;
                        }
                        amt = noEncrypt.stream().map(b -> b.getBigDecimal(bizField)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    } else {
                        // Agent pay rows come back once per entry, so header amounts are taken
                        // from the first row of each bill id. A bill with three entries and a
                        // header amount of 100 adds 100, not 300.
                        Map<Long, List<DynamicObject>> idAgentBillMap = bizBillList.stream().collect(Collectors.groupingBy(b -> b.getLong("id")));
                        amt = idAgentBillMap.values().stream().map(b -> b.get(0).getBigDecimal(bizField)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    }
                } else if (("list_fca_transupbill".equals(listKey) || "list_fca_transdownbill".equals(listKey)) && pkValues != null && pkValues.length == 1 && entryPkValues != null && entryPkValues[0] == null && bizBillList.size() > 1) {
                    continue;
                } else {
                    amt = bizBillList.stream().map(b -> b.getBigDecimal(bizField)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                }
                // The flag in the key says whether the amount keeps its sign. For a single pay
                // bill of 100 this builds debitamount = 100 or creditamount = -100, so a statement
                // line on either side can match.
                BigDecimal amtValue = entry.getKey().getLeft() ? amt : BigDecimal.ZERO.subtract(amt);
                String detailField = entry.getValue();
                QFilter amtFilter = new QFilter(detailField, "=", amtValue);
                amtFilterList.add(amtFilter);
            }
        }
        List<QFilter> targetFilterList = null;
        if (targetAcctMap != null && !bizBillList.isEmpty()) {
            targetFilterList = new ArrayList<>(targetAcctMap.size());
            for (Map.Entry<String, String> entry : targetAcctMap.entrySet()) {
                DynamicObject bizBillData;
                String bizBillField = entry.getKey();

                if ("list_cas_agentpaybill".equals(listKey) && bizBillField.startsWith("entry")) {
                    List<DynamicObject> noEncrypt = bizBillList.stream().filter(b -> !b.getBoolean("isencryption")).collect(Collectors.toList());
                    if (noEncrypt.isEmpty()) {
                        continue;
                    }
                    bizBillData = noEncrypt.get(0);
                } else {
                    // The first row's counterparty is used for all rows. Several rows reach here
                    // only after the payee check above.
                    bizBillData = (DynamicObject) bizBillList.get(0);
                }
                String bizValue = bizBillData.getString(bizBillField);
                String detailField = entry.getValue();
                QFilter targetFilter = new QFilter(detailField, "=", bizValue);
                targetFilterList.add(targetFilter);
            }
        }
        // Amount conditions are joined with or. The account condition and the date condition are
        // then added with and.
        if (amtFilterList != null && !amtFilterList.isEmpty()) {
            for (QFilter filter : amtFilterList) {
                qFilter = qFilter == null ? filter : qFilter.or(filter);
            }
        }
        if (targetFilterList != null && !targetFilterList.isEmpty()) {
            QFilter targetFilter = null;
            for (QFilter filter : targetFilterList) {
                targetFilter = targetFilter == null ? filter : targetFilter.or(filter);
            }
            // 收付款单按关联其他流水进行再次过滤
            QFilter specialFilter = this.getSpecialByBizBill(listKey, bizBillList);
            if (specialFilter != null) {
                targetFilter = targetFilter == null ? specialFilter : targetFilter.or(specialFilter);
            }
            qFilter = qFilter == null ? targetFilter : qFilter.and(targetFilter);
        }
        if (dateField != null && !bizBillList.isEmpty()) {
            // The date comes from the first selected row; the multi-row check requires all rows to
            // share the same day.
            QFilter dateFilter = new QFilter("bizdate", "=", bizBillList.get(0).getDate(dateField));
            qFilter = qFilter == null ? dateFilter : qFilter.and(dateFilter);
        }
        this.queryBillListByQFilter("list_bei_transdetail_cas", qFilter, null);
    }

    /**
     * 系统匹配条件 - 金额精细匹配，按已选择业务单据过滤资金流水列表
     *
     * @param listKey 业务单据唯一标识key
     * @param amtField 业务单据金额字段
     * @return 金额字段
     */
    private Map<Pair<Boolean, String>, String> amtMatchByBizBill(String listKey, String amtField) {
        Boolean amtMatch = (Boolean) getModel().getValue("amtprecisematch");
        Map<Pair<Boolean, String>, String> result = null;
        if (amtMatch) {
            result = bizBillAmtField(listKey, amtField);
        }
        return result;
    }

    /**
     * 返回单据对应金额字段的对应资金流水字段
     * @param listKey 业务单据唯一标识key
     * @param amtField 业务单据金额字段
     * @return 金额字段
     */
    public Map<Pair<Boolean, String>, String> bizBillAmtField(String listKey, String amtField) {
        String RecStr = "creditamount";
        String payStr = "debitamount";
        boolean payFlag = true;
        String field = null;
        Map<Pair<Boolean, String>, String> result = new HashMap<>(8);
        // The amount spec is split on "#". Receipts use the first part and pay bills the second.
        if ("list_cas_recbill".equals(listKey)) {
            field = amtField.split("#")[0];
            payFlag = false;
        } else if ("list_cas_paybill".equals(listKey)) {
            field = amtField.split("#")[1];
        } else if ("list_ifm_transhandlebill".equals(listKey)) {
            field = amtField;
        }else if ("list_cas_agentpaybill".equals(listKey)) {
            BillList billList = this.getControl(listKey);
            Object[] entryPkValues = billList.getSelectedRows().getEntryPrimaryKeyValues();
            // One entry key that is null means a whole bill was selected, so the header amount
            // (second field) is used. Otherwise the entry amount (first field) is used.
            if (entryPkValues.length == 1 && entryPkValues[0] == null) {
                field = amtField.split("#")[1];
            } else {
                field = amtField.split("#")[0];
            }
        } else if ("list_fca_transupbill".equals(listKey)) {
            field = amtField.split("#")[0];
            payFlag = false;
        } else if ("list_fca_transdownbill".equals(listKey)) {
            field = amtField.split("#")[0];
        }

        // An exchange bill has two amount fields on opposite sides. Each field gets both signs,
        // mapped to opposite statement columns.
        if ("list_cas_exchangebill".equals(listKey)) {
            String[] split = amtField.split("#");
            result.put(Pair.of(true, split[0]), RecStr);
            result.put(Pair.of(false, split[0]), payStr);
            result.put(Pair.of(true, split[1]), payStr);
            result.put(Pair.of(false, split[1]), RecStr);
        } else if (payFlag) {
            result.put(Pair.of(false, field), RecStr);
            result.put(Pair.of(true, field), payStr);
        } else {
            result.put(Pair.of(true, field), RecStr);
            result.put(Pair.of(false, field), payStr);
        }
        return result;
    }

    /**
     * 系统匹配条件 - 日期精细匹配，按已选择业务单据过滤资金流水列表
     *
     * @param listKey 列表id
     * @return 日期字段
     */
    private String bizDateMatchByBizBill(String listKey) {
        Boolean bizDateMatch = (Boolean) getModel().getValue("bizdateprecisematch");
        if (bizDateMatch) {
            Long orgId = ((DynamicObject) getModel().getValue("filter_org")).getLong("id");
            String bizDatePro = "date_" + listKey + orgId;
            return getPageCache().get(bizDatePro);
        }
        return null;
    }

    /**
     * 系统匹配条件 - 对方账号精细匹配，按已选择业务单据过滤资金流水列表
     *
     * @param listKey 列表id
     * @return 对方户名、对方账号
     */
    private Map<String, String> targetAcctMatchByBizBill(String listKey, String targetNameField, String targetNumberField) {
        Boolean targetAcctMatch = (Boolean) getModel().getValue("targetacctprecisematch");
        Map<String, String> result = null;
        if (targetAcctMatch) {
            String oppUnit = "oppunit";
            String oppBankNumber = "oppbanknumber";
            result = new HashMap<>(4);
            // Both payee-name fields map to oppunit, so later they are joined with or.
            if ("list_cas_paybill".equals(listKey) || "list_ifm_transhandlebill".equals(listKey)) {
                String[] split = targetNameField.split("#");
                result.put(split[0], oppUnit);
                result.put(split[1], oppUnit);
                result.put(targetNumberField, oppBankNumber);
            } else if("list_cas_agentpaybill".equals(listKey)){
                BillList billList = this.getControl(listKey);
                Object[] entryPkValues = billList.getSelectedRows().getEntryPrimaryKeyValues();
                // For agent pay bills the account condition applies only when entry rows are
                // selected. A whole-bill selection gives an empty map, so no account filter is
                // added.
                if (entryPkValues.length > 0 && entryPkValues[0] != null) {
                    String[] split = targetNameField.split("#");
                    result.put(split[0], oppUnit);
                    result.put(targetNumberField, oppBankNumber);
                }
            } else {
                result.put(targetNameField, oppUnit);
                if (StringUtils.isNotEmpty(targetNumberField)) {
                    result.put(targetNumberField, oppBankNumber);
                }
            }
        }
        return result;
    }

    /**
     * 收付款单按关联其他流水进行再次过滤
     * @param listKey 列表id
     * @param bizBillList 收付款单据已选择的单据的值
     * @return 对方单位或对方账号的过滤条件，无需过滤时为null
     */
    private QFilter getSpecialByBizBill(String listKey, DynamicObjectCollection bizBillList) {
        QFilter qFilter = null;
        String oppUnit = "oppunit";
        String oppBankNumber = "oppbanknumber";
        if ("list_cas_paybill".equals(listKey)) {
            // Pay bills take the payer account, and receipts below take the receiving account.
            List<DynamicObject> relateOtherFlow = bizBillList.stream().filter(b -> b.getBoolean("relateotherflow")).collect(Collectors.toList());
            if (!relateOtherFlow.isEmpty()) {
                Set<Object> orgName = relateOtherFlow.stream().map(r -> r.getString("org.name")).collect(Collectors.toSet());
                Set<Object> bankAcctNumber = relateOtherFlow.stream().map(r -> r.getString("payeracctbank.bankaccountnumber")).collect(Collectors.toSet());
                qFilter = new QFilter(oppUnit, "in", orgName).or(oppBankNumber, "in", bankAcctNumber);
            }

        }
        if ("list_cas_recbill".equals(listKey)) {
            List<DynamicObject> relateOtherFlow = bizBillList.stream().filter(b -> b.getBoolean("relateotherflow")).collect(Collectors.toList());
            if (!relateOtherFlow.isEmpty()) {
                Set<Object> orgName = relateOtherFlow.stream().map(r -> r.getString("org.name")).collect(Collectors.toSet());
                Set<Object> bankAcctNumber = relateOtherFlow.stream().map(r -> r.getString("accountbank.bankaccountnumber")).collect(Collectors.toSet());
                qFilter = new QFilter(oppUnit, "in", orgName).or(oppBankNumber, "in", bankAcctNumber);
            }
        }
        return qFilter;
    }

    /**
     * 查询所有列表，结果为无数据
     */
    private void queryNoDataList() {
        for (String listKey : billListFieldMap.keySet()) {
            // id = 0 is used to make every list come back with no rows.
            QFilter qFilter = new QFilter("id", "=", 0);
            BillList billList = this.getControl(listKey);
            billList.setFilter(qFilter);
            billList.refresh();
        }
    }

    /**
     * 查询匹配业务单据列表
     */
    private void queryBizBillList() {
        // Refreshes only the lists that take part in matching. queryBillList below refreshes every
        // list.
        for (String listKey : ManualMatchPlugin.matchFieldMap.keySet()) {
            queryBillListByQFilter(listKey, null, null);
        }
    }

    /**
     * 查询所有列表
     */
    private void queryBillList() {
        for (String listKey : billListFieldMap.keySet()) {
            queryBillListByQFilter(listKey, null, null);
        }
    }

    /**
     * 过滤列表数据
     *
     * @param listKey 业务单据唯一标识key
     * @param and     过滤条件
     * @param or      或过滤条件
     */
    private void queryBillListByQFilter(String listKey, QFilter and, QFilter or) {
        QFilter qFilter = getBillListQFilter(listKey, and, or);
        BillList billList = this.getControl(listKey);
        billList.setFilter(qFilter);
        billList.refresh();
    }

}
