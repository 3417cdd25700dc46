package kd.fi.cas.formplugin.smartmatch;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.BadgeInfo;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.CasFlowConfirmLogHelper;
import kd.fi.cas.business.helper.ManualMatchHelper;
import kd.fi.cas.dao.MatchRangeInfo;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.helper.ManualWriteOffHelper;
import kd.fi.cas.param.AutoMatchInfoParam;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

import org.apache.commons.lang3.tuple.Pair;

public class ManualMatchPlugin extends AbstractListPlugin implements TabSelectListener, ItemClickListener,
        SetFilterListener, BeforeF7SelectListener
{
    /**
     * 单据列表与查询字段的映射关系
     * <p>key值为单据列表标识</p><p>
     * value中：索引1 账户字段名<br>
     * 索引2 币别字段名<br>
     * 索引3 默认日期字段名</p>
     */
    public static final Map<String, List<String>> billListFieldMap = new LinkedHashMap<>(16);

    /**
     * 要匹配的单据列表与匹配字段的映射关系
     * <p>key值为单据列表标识</p><p>
     * value的左值中索引0为未匹配金额字段</p>
     */
    public static final Map<String, Pair<List<String>, String>> matchFieldMap = new LinkedHashMap<>(16);


    /**
     * 根据单据列表获取对应的查询过滤条件
     *
     * @param listKey list_cas_recbill
     * @return 单据查询过滤条件
     */
    private QFilter getBillListQFilter(String listKey, QFilter and, QFilter or)
    {
        // filter_org must hold a value, otherwise getLong is called on null. Account and currency
        // sets drop duplicates, and an empty set leaves the matching "in" condition with nothing
        // to match.
        Long orgId = ((DynamicObject) getModel().getValue("filter_org")).getLong("id");
        Set<DynamicObject> acctBankSet = ((DynamicObjectCollection) getModel().getValue("filter_accountbank")).stream().map(s -> (DynamicObject) s.get("fbasedataid")).collect(Collectors.toSet());
        Set<Long> acctBankIdSet = acctBankSet.stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
        Set<Long> currencyIdSet = ((DynamicObjectCollection) getModel().getValue("filter_currency")).stream().map(s -> ((DynamicObject) s.get("fbasedataid")).getLong("id")).collect(Collectors.toSet());
        Date bizStartDate = (Date) getModel().getValue("bizstartdate");
        Date bizEndDate = (Date) getModel().getValue("bizenddate");
        // Index 1 is the account field, index 2 the currency field and index 3 the default date
        // field. Index 0 is not read here.
        List<String> filterField = billListFieldMap.get(listKey);
        QFilter qFilter = null;
        if ("list_bei_transdetail_cas".equals(listKey))
        {
            qFilter = new QFilter(filterField.get(1), "in", acctBankIdSet);
            qFilter.and(filterField.get(2), "in", currencyIdSet);
            // Only details whose claimnoticebillno is a single space, and whose receredtype is not
            // 1, 3 or 4, are listed.
            qFilter.and("claimnoticebillno", "=", " ");
            qFilter.and("receredtype", "not in", Arrays.asList("1", "3", "4"));
        } else if ("list_cas_exchangebill".equals(listKey))
        {
            // An exchange bill qualifies when its header flag is 0 or 2 and either its sell leg or
            // its buy leg matches a selected account and currency with a leg flag of 0 or 2.
            qFilter = new QFilter("matchflag", "in", Arrays.asList("0", "2"));
            QFilter sellCurrency = new QFilter("sellingcurrency", "in", currencyIdSet);
            QFilter sellAccount = new QFilter("sellingaccount", "in", acctBankIdSet);
            QFilter sellMatchFlag = new QFilter("sellmatchflag", "in", Arrays.asList("0", "2"));
            QFilter sellFilter = sellAccount.and(sellCurrency).and(sellMatchFlag);
            QFilter buyAccount = new QFilter("buyingaccount", "in", acctBankIdSet);
            QFilter buyCurrency = new QFilter("buyingcurrency", "in", currencyIdSet);
            QFilter buyMatchFlag = new QFilter("buymatchflag", "in", Arrays.asList("0", "2"));
            QFilter buyFilter = buyAccount.and(buyCurrency).and(buyMatchFlag);
            QFilter exchange = sellFilter.or(buyFilter);
            qFilter.and(exchange);
        } else
        {
            qFilter = new QFilter(filterField.get(1), "in", acctBankIdSet);
            if ("list_cas_paybill".equals(listKey))
            {
                Set<String> acctBankNumSet = acctBankSet.stream().map(s -> s.getString("bankaccountnumber")).collect(Collectors.toSet());
                // A pay bill can also be reached through its payee account number when
                // relateotherflow is set.
                qFilter.or(new QFilter("payeebanknum", "in", acctBankNumSet).and("relateotherflow", "=", true));
                qFilter.and(new QFilter("isfromwriteoff", "=", "0"));
                qFilter.and("iswaitsche", "=", false);
            } else if ("list_cas_recbill".equals(listKey))
            {
                Set<String> acctBankNumSet = acctBankSet.stream().map(s -> s.getString("bankaccountnumber")).collect(Collectors.toSet());
                // A receipt bill can also be reached through its payer account number when
                // relateotherflow is set.
                qFilter.or(new QFilter("payeracctbanknum", "in", acctBankNumSet).and("relateotherflow", "=", true));
                qFilter.and(new QFilter("isfromwriteoff", "=", "0"));
            }
            qFilter.and(filterField.get(2), "in", currencyIdSet);
            qFilter.and("matchflag", "in", Arrays.asList("0", "2"));
            if ("list_cas_agentpaybill".equals(listKey))
            {
                String headSelected = getPageCache().get("agent_selected_type");
                // The entry-level match flag is required only when the cache holds exactly
                // "false". A missing value adds no entry condition.
                if ("false".equals(headSelected))
                {
                    qFilter.and("entry.entrymatchflag", "in", Arrays.asList("0", "2"));
                }
            } else if ("list_fca_transupbill".equals(listKey) || "list_fca_transdownbill".equals(listKey))
            {
                qFilter.and("entrys.entrymatchflag", "in", Arrays.asList("0", "2"));
            }
        }
        String dateField = getDateFieldAndRangeFilter(listKey, qFilter, orgId, filterField.get(3));

        if (bizStartDate != null || bizEndDate != null)
        {
            if (bizStartDate != null)
            {
                qFilter.and(dateField, ">=", bizStartDate);
            }
            if (bizEndDate != null)
            {
                qFilter.and(dateField, "<=", bizEndDate);
            }
        }
        if (and != null)
        {
            qFilter.and(and);
        }
        if (or != null)
        {
            // The extra or-condition is attached after every other condition, including the date
            // range.
            qFilter.or(or);
        }
        return qFilter;
    }

    /**
     * 获取单据日期字段，及日期范围过滤条件
     *
     * @param listKey          单据标识
     * @param qFilter          首页查询条件
     * @param orgId            财务组织
     * @param defaultDateField 单据模型默认单据日期字段
     * @return 实际要用的日期字段
     */
    private String getDateFieldAndRangeFilter(String listKey, QFilter qFilter, Long orgId, String defaultDateField)
    {
        // Drops the five-character "list_" prefix, so "list_cas_recbill" becomes "cas_recbill".
        String entryName = listKey.substring(5);
        // The key is always built from the transaction-detail list key, whatever listKey is. Every
        // business list therefore appends its enable date to one shared entry per org, and the
        // branch for lists outside matchFieldMap reads that entry back.
        String enableDateCacheKey = "date_" + "list_bei_transdetail_cas" + "_" + orgId;

        String dateField;
        if (matchFieldMap.containsKey(listKey))
        {
            QFilter rangeQFilter = null;
            // listKey and orgId are joined with no separator, for example
            // "range_qfilter_list_cas_recbill" followed by the org id.
            String rangeQFilterKey = "range_qfilter_" + listKey + orgId;
            String dateFieldKey = "date_" + listKey + orgId;
            String bizBillDateField = getPageCache().get(dateFieldKey);
            // The date field and range filter are resolved through ManualMatchHelper only on the
            // first call per list and org. Later calls reuse the cached field and serialized
            // filter, so a changed range setting is not picked up while the page stays open.
            if (StringUtils.isEmpty(bizBillDateField))
            {
                String headSelected = getPageCache().get("agent_selected_type");
                // Boolean.valueOf returns false for a missing cache value or any text other than
                // "true".
                Boolean headMatch = Boolean.valueOf(headSelected);
                MatchRangeInfo rangeInfo = ManualMatchHelper.getBizBillQFilter(orgId, entryName, headMatch);
                String field = rangeInfo.getDateField();
                dateField = field == null ? defaultDateField : field;
                getPageCache().put(dateFieldKey, dateField);
                rangeQFilter = rangeInfo.getRangeQFilter();
                if (rangeQFilter != null)
                {
                    getPageCache().put(rangeQFilterKey, rangeQFilter.toSerializedString());
                }
                // 只要单据日期字段不为null，就需要更新启用日期
                if (field != null)
                {
                    String enableDateCache = getPageCache().get(enableDateCacheKey);
                    Date enableDate = rangeInfo.getEnableDate();
                    // 启用日期为空时记为字符串“null”，后续据此跳过启用日期过滤
                    String enableDateStr = enableDate != null ? DateUtils.formatString(enableDate, "yyyy-MM-dd HH:mm:ss") : "null";
                    // Appends rather than overwrites, so each list resolved for the first time
                    // adds one comma-separated entry. Two lists give "d1,d2".
                    String dateStr = StringUtils.isNotEmpty(enableDateCache) ? enableDateCache + "," + enableDateStr : enableDateStr;
                    getPageCache().put(enableDateCacheKey, dateStr);
                }
            } else
            {
                dateField = bizBillDateField;
                String rangeFilterStr = getPageCache().get(rangeQFilterKey);
                if (StringUtils.isNotEmpty(rangeFilterStr))
                {
                    rangeQFilter = QFilter.fromSerializedString(rangeFilterStr);
                }
            }
            if (rangeQFilter != null)
            {
                qFilter.and(rangeQFilter);
            }
        } else
        {
            // 取已缓存启用日期的最小值作为起始日期
            dateField = defaultDateField;
            String enableDateStr = getPageCache().get(enableDateCacheKey);
            if (StringUtils.isNotEmpty(enableDateStr))
            {
                // Dates are stored as "yyyy-MM-dd HH:mm:ss", which has no comma, so splitting on
                // "," returns exactly the appended entries. The Set also drops repeated dates.
                Set<String> enableDateStrSet = Stream.of(enableDateStr.split(",")).collect(Collectors.toSet());
                // One "null" entry disables the enable-date lower bound entirely, not just for
                // that list. For example, "<date>,null" adds no date filter.
                if (!enableDateStr.contains("null"))
                {
                    Set<Date> enableDateSet = enableDateStrSet.stream().map(dateText -> DateUtils.stringToDate(dateText, "yyyy-MM-dd HH:mm:ss")).collect(Collectors.toSet());
                    Date minEnableDate = Collections.min(enableDateSet);
                    qFilter.and(dateField, ">=", minEnableDate);
                }
            }
        }
        return dateField;
    }

    /**
     * 清空所有业务单据的选中状态
     */
    private void clearAllBizBillSelected()
    {
        // Iteration follows the insertion order of matchFieldMap.
        for (String listKey : matchFieldMap.keySet())
        {
            clearBizBillSelected(listKey);
        }
    }

    /**
     * Clears the list selection first, then the badge and sums that depend on it.
     */
    private void clearBizBillSelected(String listKey)
    {
        BillList listBizBill = this.getControl(listKey);
        listBizBill.clearSelection();
        setBizBillTabCnt(listKey);
    }

    /**
     * Resets the tab badge to zero and drops the cached pay, receipt and CNY sums for the list.
     * "list_cas_recbill" maps to "tab_cas_recbill". When the tab control is absent, the cached
     * sums are kept.
     */
    private void setBizBillTabCnt(String listKey)
    {
        String billTabName = listKey.replace("list_", "tab_");
        TabPage tabPage = this.getControl(billTabName);
        if (null != tabPage)
        {
            BadgeInfo badgeInfo = new BadgeInfo();
            badgeInfo.setShowZero(false);
            badgeInfo.setCount(0);
            tabPage.setBadgeInfo(badgeInfo);
            getPageCache().remove("sumamtpay_" + listKey);
            getPageCache().remove("sumamtrec_" + listKey);
            getPageCache().remove("sumcnyrec_" + listKey);
            getPageCache().remove("sumcnypay_" + listKey);
        }
    }

    /**
     * 交易明细之间或业务单据之间的单条匹配
     *
     * @return true-校验不通过，false-校验通过
     */
    private boolean singleMatch(AbstractOperate operate)
    {
        // 待刷新的业务单据列表
        List<String> bizBIllKeyList = new ArrayList<String>(10);
        // 交易明细单据行
        BillList detailList = this.getControl("list_bei_transdetail_cas");
        ListSelectedRowCollection detailSelectedRows = detailList.getSelectedRows();
        Map<String, Integer> bizBillIdMap = getBizBillSelectedCountMap();
        if (detailSelectedRows.size() == 0 && bizBillIdMap.size() == 0)
        {
            this.getView().showTipNotification(ResManager.loadKDString("请选择交易明细或业务单据。", "ManualMatchPlugin_41", "fi-cas-formplugin"));
            return true;
        } else if (detailSelectedRows.size() > 0 && bizBillIdMap.size() > 0)
        {
            this.getView().showTipNotification(ResManager.loadKDString("匹配失败。所选数据要么全部是流水、要么全部是单据。", "ManualMatchPlugin_32", "fi-cas-formplugin"));
            return true;
        }
        // 同一批次通用op
        String thisOpnumber = DB.genGlobalLongId() + "";

        // 1 交易明细处理
        if (detailSelectedRows.size() > 0)
        {
            List<Long> transDetailIdList = detailSelectedRows.stream().map(s -> (Long) s.getPrimaryKeyValue()).collect(Collectors.toList());
            // claimnoticebillno:认领通知记录编号
            DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_transdetail_cas", "id,billno,writeoffstatus,claimnoticebillno,currency,creditamount,debitamount,bankcheckflag,bizdate",
                    new QFilter[]{new QFilter("id", "in", transDetailIdList)});
            // 是否已通知认领
            Set<String> hadNoticeDetailNoSet = ManualMatchHelper.getHadClaimNoticeDetailNoSet(transDetails.toArray(new DynamicObject[0]));
            if (EmptyUtil.isNoEmpty(hadNoticeDetailNoSet))
            {
                String msg = ResManager.loadKDString("以下交易明细已进行通知认领，请重新选择。", "ManualMatchPlugin_44", "fi-cas-formplugin");
                // The callback key "hadNoticeConfirm" identifies this dialog when it is closed.
                this.getView().showConfirm(msg, String.join("\r\n", hadNoticeDetailNoSet), MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener("hadNoticeConfirm", this));
                return true;
            }
            // 已核销明细
            List<String> detailNos = ManualWriteOffHelper.getWriteOffedTransDetail(transDetails.toArray(new DynamicObject[0]));
            if (!detailNos.isEmpty())
            {
                this.getView().showTipNotification(ResManager.loadKDString("交易明细（交易明细单据编号：%1$s）已核销，请重新选择。", "ManualMatchPlugin_43", "fi-cas-formplugin", String.join(",", detailNos)));
                return true;
            }
            bizBIllKeyList.add("list_bei_transdetail_cas");
            BigDecimal creditAmtSum = transDetails.stream().map(v -> v.getBigDecimal("creditamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal debitAmtSum = transDetails.stream().map(v -> v.getBigDecimal("debitamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            // Credit and debit totals must be equal. For example, one credit of 100 against debits
            // of 60 and 40 passes.
            if (creditAmtSum.compareTo(debitAmtSum) != 0)
            {
                this.getView().showTipNotification(ResManager.loadKDString("匹配失败。所选数据不满足“收款金额合计=付款金额合计”。", "ManualMatchPlugin_33", "fi-cas-formplugin"));
                return true;
            }
            List<AutoMatchInfoParam> tAutoMatchInfoList = new ArrayList<>(transDetails.size());
            // 每条明细与其余明细逐一配对
            for (DynamicObject transDetail : transDetails)
            {
                // A detail with a non-empty credit amount is treated as a receipt, and any other
                // detail as a payment.
                String tDataEntityType = EmptyUtil.isNoEmpty(transDetail.getBigDecimal("creditamount")) ? "bei_intelrec" : "bei_intelpay";
                // Each detail is paired with every other selected detail in both directions, so n
                // details give n*(n-1) parameters. For example, three details give six.
                List<DynamicObject> others = transDetails.stream().filter(v -> v.getLong("id") != transDetail.getLong("id")).collect(Collectors.toList());
                for (DynamicObject otherDetail : others)
                {
                    tAutoMatchInfoList.add(new AutoMatchInfoParam(
                            tDataEntityType, transDetail.getString("billno"), transDetail.getLong("id"),
                            "bei_transdetail", otherDetail.getString("billno"), otherDetail.getLong("id"), 0L, transDetail.getLong("currency"), "",
                            BigDecimal.ZERO, transDetail.getString("bankcheckflag"),
                            transDetail.getDate("bizdate"), thisOpnumber, ""));
                }
            }
            // 2 调用自动匹配核销接口
            DispatchServiceHelper.invokeBizService("tmc", "bei", "AutoMatchHelperService", "excute",
                    new Object[]{tAutoMatchInfoList, ReceredWayEnum.SINGLEMATCH.getValue(), null, true, null});
            // 3 记录日志
            CasFlowConfirmLogHelper.saveSingleMatchLog(tAutoMatchInfoList);
            // 传递待刷新的列表
            operate.getOption().setVariableValue("refreshBizList", JSON.toJSONString(bizBIllKeyList));
            // Returning here means business bills are processed only when no transaction detail is
            // selected. The earlier check already rejects mixed selections.
            return false;
        }

        BigDecimal recUnMatchAmtSum = BigDecimal.ZERO;
        BigDecimal payUnMatchAmtSum = BigDecimal.ZERO;
        Map<String, DynamicObjectCollection> selectedBizBillMap = new HashMap<>(bizBillIdMap.size());
        Map<String, Map<String, BigDecimal>> selectedRecUnMatchMap = new HashMap<>(bizBillIdMap.size());
        Map<String, Map<String, BigDecimal>> selectedpayUnMatchMap = new HashMap<>(bizBillIdMap.size());
        // 2 业务单据处理
        if (bizBillIdMap.size() > 0)
        {
            for (String bizBillListKey : bizBillIdMap.keySet())
            {
                DynamicObjectCollection bizBills = getBizBillSelectedData(bizBillListKey, null);
                selectedBizBillMap.put(bizBillListKey, bizBills);
                String unMatchAmtField = matchFieldMap.get(bizBillListKey).getLeft().get(0);
                BillList bizBillList = this.getControl(bizBillListKey);
                ListSelectedRowCollection bizBillSelectedRows = bizBillList.getSelectedRows();
                Object[] entryPKValues = bizBillSelectedRows.getEntryPrimaryKeyValues();
                // Only the first selected row decides whether entry rows or whole bills are
                // matched, so a non-empty selection is assumed.
                boolean entrySelected = entryPKValues[0] != null;
                Map<String, BigDecimal> recUnMatchAmtMap = ManualMatchHelper.getUnMatchAmtMap(bizBills, bizBillListKey, true, unMatchAmtField, entrySelected);
                selectedRecUnMatchMap.put(bizBillListKey, recUnMatchAmtMap);
                Map<String, BigDecimal> payUnMatchAmtMap = ManualMatchHelper.getUnMatchAmtMap(bizBills, bizBillListKey, false, unMatchAmtField, entrySelected);
                selectedpayUnMatchMap.put(bizBillListKey, payUnMatchAmtMap);

                recUnMatchAmtSum = recUnMatchAmtSum.add(recUnMatchAmtMap.values().stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                payUnMatchAmtSum = payUnMatchAmtSum.add(payUnMatchAmtMap.values().stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
            }
        }
        // The totals are summed across every selected list. For example, a receipt of 100 balances
        // two payments of 60 and 40 taken from different lists.
        if (recUnMatchAmtSum.compareTo(payUnMatchAmtSum) != 0)
        {
            this.getView().showTipNotification(ResManager.loadKDString("匹配失败。所选数据不满足未匹配收款金额合计=未匹配付款金额合计。", "ManualMatchPlugin_34", "fi-cas-formplugin"));
            return true;
        }
        Set<Object> autoRecPayBizBillIdSet = new HashSet<>(16);
        // matchautoconfirm must hold a value, because unboxing null throws.
        boolean autoConfirm = (boolean) getModel().getValue("matchautoconfirm");
        List<AutoMatchInfoParam> tAutoMatchInfoList = new ArrayList<>(10);
        for (Map.Entry<String, DynamicObjectCollection> entry : selectedBizBillMap.entrySet())
        {
            String bizBillKey = entry.getKey();
            bizBIllKeyList.add(bizBillKey);
            String bizBillType = bizBillKey.substring(5);
            Map<String, BigDecimal> recUnMatchAmtMap = selectedRecUnMatchMap.get(bizBillKey);
            Map<String, BigDecimal> payUnMatchAmtMap = selectedpayUnMatchMap.get(bizBillKey);
            if (autoConfirm)
            {
                // Only when auto-confirm is on are the ids of the selected bills collected and
                // passed to the service.
                autoRecPayBizBillIdSet.addAll(entry.getValue().stream().map(v -> v.get("id")).collect(Collectors.toSet()));
            }
            for (DynamicObject bizBill : entry.getValue())
            {
                // 外汇兑换业务单，收付方向。有未匹配收款，传远端buy；否则传远端sell
                String traceType = "";
                BigDecimal recUnMatchAmt = recUnMatchAmtMap.get(bizBill.getString("id"));
                BigDecimal payUnMatchAmt = payUnMatchAmtMap.get(bizBill.getString("id"));
                if ("list_cas_exchangebill".equals(bizBillKey))
                {
                    // For exchange bills, a non-empty unmatched receipt marks the buy leg.
                    // Otherwise the sell leg is used.
                    traceType = EmptyUtil.isNoEmpty(recUnMatchAmt) ? "buy" : "sell";
                }
                // A bill is matched against itself: the same billno and id are passed on both
                // sides. Its unmatched receipt amount is used when it is non-empty, otherwise the
                // unmatched payment amount.
                BigDecimal amount = EmptyUtil.isNoEmpty(recUnMatchAmt) ? recUnMatchAmt : payUnMatchAmt;
                String tDataEntityType = EmptyUtil.isNoEmpty(recUnMatchAmt) ? "bei_intelrec" : "bei_intelpay";
                tAutoMatchInfoList.add(new AutoMatchInfoParam(
                        tDataEntityType, bizBill.getString("billno"), bizBill.getLong("id"), bizBillType,
                        bizBill.getString("billno"), bizBill.getLong("id"),
                        0L, 0L, traceType, amount, "", new Date(), thisOpnumber, ""));
            }
        }
        // 2 调用自动匹配核销接口
        DispatchServiceHelper.invokeBizService("tmc", "bei", "AutoMatchHelperService", "excute",
                new Object[]{tAutoMatchInfoList, ReceredWayEnum.SINGLEMATCH.getValue(), null, true, autoRecPayBizBillIdSet});
        // 3 记录日志
        CasFlowConfirmLogHelper.saveSingleMatchLog(tAutoMatchInfoList);
        // 传递待刷新的列表
        operate.getOption().setVariableValue("refreshBizList", JSON.toJSONString(bizBIllKeyList));
        return false;
    }

}
