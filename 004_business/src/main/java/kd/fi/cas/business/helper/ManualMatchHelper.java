/*
 * Builds query filters from enabled matching-rule records in cas_smartmatch and drives the list
 * actions that open the cas_manualmatch form. getBizBillQFilter chooses the pay and/or receive
 * direction for each bill entity and asks getMatchRangeQFilter for each one. That method loads the
 * newest rule for the organisation, falling back to the group under key 0, and
 * getDateFieldAndValue merges two directions into one date setting. bizBillMatchDetail either
 * opens the form at once, or stores the remaining bill ids in the page cache under "manualmatchid"
 * and asks for confirmation. confirmBizBillMatchDetail reads that cache entry, so it only works
 * after that confirmation step. setFspCustomParams fills the form's org, bank account, currency
 * and bill-id parameters, and getUnMatchAmtMap maps bills to their unmatched amount for one
 * direction.
 */
package kd.fi.cas.business.helper;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.cas.dao.MatchRangeInfo;
import kd.fi.cas.enums.AutoMatchBillTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

public class ManualMatchHelper {
    /**
     * Callback id of the confirmation shown by bizBillMatchDetail, which passes the same literal
     * to ConfirmCallBackListener; a listener can compare incoming callbacks against this constant.
     */
    public static final String callBackId = "CONFIRM_MANUALMATCH";
    private static final String REC = "rec";
    private static final String PAY = "pay";
    /**
     * Columns read from cas_smartmatch. Because org_entry.u_org is an entry field, a rule with
     * several org entries comes back as one row per entry.
     */
    private static final String[] staticMatchField = new String[]{"id", "number", "name", "direction", "bizcondition", "range_bizcondition_real_TAG", "bizdateprop", "entrybizdateprop", "enabledate", "org_entry.u_org"};

    public ManualMatchHelper() {
    }

    /**
     * Returns null for any entity name not listed in the switch. headMatch is only honoured for
     * cas_agentpaybill; every other case reads the header date property.
     */
    public static MatchRangeInfo getBizBillQFilter(Long orgId, String entryName, Boolean headMatch) {
        MatchRangeInfo result = null;
        QFilter rangeFilter;
        AutoMatchBillTypeEnum BillType;
        MatchRangeInfo payRange;
        switch (entryName) {
            case "cas_paybill":
            case "cas_recbill":
                BillType = AutoMatchBillTypeEnum.getByBillEntity(entryName);
                // Both the pay and the receive rule are loaded here, and their filters are OR-ed
                // below, so a bill passes if it satisfies either rule.
                payRange = getMatchRangeQFilter(entryName, BillType, orgId, "pay", true);
                QFilter payQFilter = null;
                if (payRange.getRangeQFilter() != null) {
                    payQFilter = payRange.getRangeQFilter();
                }

                MatchRangeInfo recRange = getMatchRangeQFilter(entryName, BillType, orgId, "rec", true);
                QFilter recQFilter = null;
                if (recRange.getRangeQFilter() != null) {
                    recQFilter = recRange.getRangeQFilter();
                }

                // The date field and enable date come from the receive rule for cas_recbill and
                // from the pay rule for cas_paybill. getDateFieldAndValue returns a fresh object,
                // so the range filter has to be set on it afterwards.
                result = getDateFieldAndValue("cas_recbill".equals(entryName), payRange, recRange);
                rangeFilter = null;
                // If neither rule yields a filter, rangeFilter stays null, meaning no extra
                // restriction.
                if (payQFilter != null && recQFilter != null) {
                    rangeFilter = payQFilter.or(recQFilter);
                } else if (payQFilter != null) {
                    rangeFilter = payQFilter;
                } else if (recQFilter != null) {
                    rangeFilter = recQFilter;
                }

                result.setRangeQFilter(rangeFilter);
                break;
            case "cas_agentpaybill":
                BillType = AutoMatchBillTypeEnum.getByBillEntity(entryName);
                result = getMatchRangeQFilter(entryName, BillType, orgId, "pay", headMatch);
                break;
            case "fca_transupbill":
                BillType = AutoMatchBillTypeEnum.getByBillEntity(entryName);
                result = getMatchRangeQFilter(entryName, BillType, orgId, "rec", true);
                break;
            case "fca_transdownbill":
            case "ifm_transhandlebill":
                BillType = AutoMatchBillTypeEnum.getByBillEntity(entryName);
                result = getMatchRangeQFilter(entryName, BillType, orgId, "pay", true);
                break;
            case "cas_exchangebill":
                // Exchange bills have two sides: the sell side is filtered with the pay rule and
                // the buy side with the receive rule. Each side also requires its unmatched amount
                // to be non-zero, and the two sides are OR-ed.
                QFilter payAmount = new QFilter("sellunmatchamount", "!=", 0);
                MatchRangeInfo exchangePay = getMatchRangeQFilter(entryName, AutoMatchBillTypeEnum.EXCHANGEBILL, orgId, "pay", true);
                if (exchangePay.getRangeQFilter() != null) {
                    payAmount.and(exchangePay.getRangeQFilter());
                }

                QFilter recAmount = new QFilter("buyunmatchamount", "!=", 0);
                MatchRangeInfo exchangeRec = getMatchRangeQFilter(entryName, AutoMatchBillTypeEnum.EXCHANGEBILL, orgId, "rec", true);
                if (exchangeRec.getRangeQFilter() != null) {
                    recAmount.and(exchangeRec.getRangeQFilter());
                }

                // recFlag is true here, so the date field comes from the receive rule.
                result = getDateFieldAndValue(true, exchangePay, exchangeRec);
                result.setRangeQFilter(recAmount.or(payAmount));
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Takes the date field only from the preferred side (receive when recFlag is true), with no
     * fallback. The enable date falls back to the other side when the preferred one is null.
     * Example: recFlag true, receive rule without an enable date and pay rule dated D gives the
     * receive rule's field paired with date D.
     */
    private static MatchRangeInfo getDateFieldAndValue(Boolean recFlag, MatchRangeInfo payRange, MatchRangeInfo recRange) {
        MatchRangeInfo rangeInfo = new MatchRangeInfo();
        String dateFieldPay = payRange.getDateField();
        Date dateValuePay = payRange.getEnableDate();
        String dateFieldRec = recRange.getDateField();
        Date dateValueRec = recRange.getEnableDate();
        String dateField = recFlag ? dateFieldRec : dateFieldPay;
        Date dateValue = recFlag ? dateValueRec : dateValuePay;
        if (dateValue == null) {
            dateValue = recFlag ? dateValuePay : dateValueRec;
        }

        rangeInfo.setEnableDate(dateValue);
        rangeInfo.setDateField(dateField);
        return rangeInfo;
    }

    /**
     * Returns an empty MatchRangeInfo, with null filter, field and date, when no rule applies.
     * Otherwise it builds a date filter and a condition filter from one rule.
     */
    public static MatchRangeInfo getMatchRangeQFilter(String entryName, AutoMatchBillTypeEnum biztype, Long orgId, String direction, boolean headMatch) {
        MatchRangeInfo result = new MatchRangeInfo();
        QFilter filter = (new QFilter("biztype", "=", biztype.getBizType())).and(new QFilter("enable", "=", "1"));
        if (EmptyUtil.isNoEmpty(direction)) {
            filter.and(new QFilter("direction", "=", direction));
        }

        // Keeps rules that have no org entry as well as those assigned to orgId.
        QFilter orgFilter = QFilter.isNull("org_entry.u_org").or(new QFilter("org_entry.u_org", "=", orgId));
        filter.and(orgFilter);
        DynamicObjectCollection matchRangeInfo = QueryServiceHelper.query("cas_smartmatch", String.join(",", staticMatchField), new QFilter[]{filter}, "id desc");
        // Groups the rows by organisation. groupingBy keeps query order inside each list, so each
        // list stays sorted by id descending.
        Map<Long, List<DynamicObject>> smartMatchDOCMap = (Map)matchRangeInfo.stream().collect(Collectors.groupingBy((smartMatchDOC) -> {
            return smartMatchDOC.getLong("org_entry.u_org");
        }));
        List<DynamicObject> smartMatchInfoList = (List)smartMatchDOCMap.get(orgId);
        // Rules assigned to orgId take priority; when there are none, the group under key 0 is
        // used.
        if (CollectionUtils.isEmpty(smartMatchInfoList)) {
            smartMatchInfoList = (List)smartMatchDOCMap.get(0L);
        }

        if (smartMatchInfoList == null) {
            return result;
        } else {
            // Index 0 is the rule with the highest id, because of the "id desc" ordering.
            DynamicObject smartMatchInfo = (DynamicObject)((List)smartMatchInfoList).get(0);
            String dateProp;
            // headMatch picks the header date property; otherwise the entry-level date property is
            // used.
            if (headMatch) {
                dateProp = smartMatchInfo.getString("bizdateprop");
            } else {
                dateProp = smartMatchInfo.getString("entrybizdateprop");
            }

            result.setDateField(dateProp);
            Date enableDate = smartMatchInfo.getDate("enabledate");
            QFilter dateFilter = null;
            if (enableDate != null) {
                // Only bills dated on or after the rule's enable date are in range; with no enable
                // date, no date restriction is added.
                dateFilter = new QFilter(dateProp, ">=", enableDate);
                result.setEnableDate(enableDate);
            }

            QFilter resultFilter = null;
            String bizConditionTag = smartMatchInfo.getString("range_bizcondition_real_TAG");
            QFilter rangeFilter = null;
            // The rule's stored condition tag is turned into a filter for entryName; an empty tag
            // adds no condition.
            if (StringUtils.isNotEmpty(bizConditionTag)) {
                rangeFilter = CasHelper.getFilterFromTag(entryName, bizConditionTag);
            }

            // Uses the AND of whichever of the two filters exist; when both are null the result
            // filter stays null.
            if (dateFilter != null && rangeFilter != null) {
                resultFilter = dateFilter.and(rangeFilter);
            } else if (dateFilter != null && rangeFilter == null) {
                resultFilter = dateFilter;
            } else if (dateFilter == null && rangeFilter != null) {
                resultFilter = rangeFilter;
            }

            result.setRangeQFilter(resultFilter);
            return result;
        }
    }

    @SdkDeprecated
    public static void verifySameOrg(ListSelectedRowCollection selectedRows, String entityName, IFormView view, BeforeDoOperationEventArgs args) {
        Object[] selectedRowPks = selectedRows.getPrimaryKeyValues();
        if (selectedRowPks.length > 1) {
            DynamicObjectCollection bills = QueryServiceHelper.query(entityName, "id,org", new QFilter[]{new QFilter("id", "in", selectedRowPks)});
            Set<Long> orgIds = (Set)bills.stream().map((r) -> {
                return r.getLong("org");
            }).collect(Collectors.toSet());
            if (orgIds.size() > 1) {
                view.showTipNotification(ResManager.loadKDString("请选择同一组织单据发起匹配。", "ManualMatchHelper_0", "fi-cas-business", new Object[0]));
                args.setCancel(true);
                return;
            }
        }

        args.getListSelectedData().addAll(selectedRows);
    }

    @SdkDeprecated
    public static void bizBillMatchDetail(IFormView view, AfterDoOperationEventArgs e, ListSelectedRowCollection selectedRows, IFormPlugin listener, String entityName, String fields) {
        AbstractOperate op = (AbstractOperate)e.getSource();
        // noMatchBillNo is a JSON object mapping bill id to bill number for bills that need no
        // matching; when the variable is absent the map is empty.
        String noMatchBillNoStr = op.getOption().containsVariable("noMatchBillNo") ? op.getOption().getVariableValue("noMatchBillNo") : null;
        LinkedHashMap<Long, String> noMatchBillMap = StringUtils.isNotEmpty(noMatchBillNoStr) ? JSON.parseObject(noMatchBillNoStr, LinkedHashMap.class) : new LinkedHashMap();
        // Example: three rows selected and three entries in the map means every bill is excluded,
        // so only a tip is shown and no form opens.
        if (!selectedRows.isEmpty() && noMatchBillMap.size() == selectedRows.getPrimaryKeyValues().length) {
            view.showTipNotification(ResManager.loadKDString("所选单据无需匹配交易明细。", "ManualMatchHelper_1", "fi-cas-business", new Object[0]));
        } else {
            boolean isSuccess = e.getOperationResult() == null ? false : e.getOperationResult().isSuccess();
            // The form opens directly only when the operation succeeded and no bill was excluded.
            boolean selectedPass = isSuccess && noMatchBillMap.isEmpty();
            if (!selectedRows.isEmpty() && !selectedPass) {
                // When the operation failed and nothing was excluded, this branch shows nothing at
                // all.
                if (!noMatchBillMap.isEmpty()) {
                    Set<Object> selectedIdSet = (Set)Stream.of(selectedRows.getPrimaryKeyValues()).collect(Collectors.toSet());
                    Set<Long> noMatchIdSet = noMatchBillMap.keySet();
                    // The ids that remain are cached for confirmBizBillMatchDetail, which runs
                    // once the user answers Yes.
                    selectedIdSet.removeAll(noMatchIdSet);
                    view.getPageCache().put("manualmatchid", JSON.toJSONString(selectedIdSet));
                    List<String> noMatchBillNoMsg = new ArrayList(noMatchBillMap.size());

                    for (String value : noMatchBillMap.values()) {
                        String tip = String.format(ResManager.loadKDString("%1$s无需匹配交易明细。", "ManualMatchHelper_2", "fi-cas-business", new Object[0]), value);
                        noMatchBillNoMsg.add(tip);
                    }

                    String detail = String.join("\r\n", noMatchBillNoMsg);
                    String title = ResManager.loadKDString("所选单据中存在无需匹配交易明细的业务单据，点击是，可针对需要匹配的业务单据发起匹配；点击否，返回列表界面重新选择业务单据发起匹配。", "ManualMatchHelper_3", "fi-cas-business", new Object[0]);
                    // The detail text lists one line per excluded bill number, and the answer is
                    // routed to listener under CONFIRM_MANUALMATCH.
                    view.showConfirm(title, detail, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_MANUALMATCH", listener));
                }
            } else {
                // Reached when nothing is selected or selectedPass is true; with an empty
                // selection the form opens without any filter parameters.
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("cas_manualmatch");
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                fsp.setCustomParam("ismergerows", false);
                Object[] pks = selectedRows.getPrimaryKeyValues();
                if (selectedPass && pks.length > 0) {
                    setFspCustomParams(fsp, entityName, fields, pks);
                }

                view.showForm(fsp);
            }

        }
    }

    @SdkDeprecated
    public static void confirmBizBillMatchDetail(IFormView view, String fields) {
        String billFormId = ((ListView)view).getEntityTypeId();
        String manualMatchIdStr = view.getPageCache().get("manualmatchid");
        Set<Long> manualMatchIdSet = JSON.parseObject(manualMatchIdStr, Set.class);
        Object[] pks = manualMatchIdSet.toArray();
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("cas_manualmatch");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setCustomParam("ismergerows", false);
        if (pks.length > 0) {
            setFspCustomParams(fsp, billFormId, fields, pks);
        }

        view.showForm(fsp);
    }

    /**
     * unMatchAmtField normally holds two names joined by "#": index 0 for receive and index 1 for
     * pay (for agent pay bills, entry versus header). Example: a cas_paybill list with "a#b",
     * isRec false and relateotherflow false maps the id to the bill's b value.
     */
    public static Map<String, BigDecimal> getUnMatchAmtMap(DynamicObjectCollection bizBills, String bizBillListKey, boolean isRec, String unMatchAmtField, boolean entrySelected) {
        Map<String, BigDecimal> idToAmtMap = new HashMap(bizBills.size());

        for (DynamicObject bill : bizBills) {
            String id = bill.getString("id");
            String filedProp;
            boolean relateOtherFlow;
            if ("list_cas_paybill".equals(bizBillListKey)) {
                filedProp = isRec ? unMatchAmtField.split("#")[0] : unMatchAmtField.split("#")[1];
                // A pay bill linked to another flow reports its amount in both directions;
                // otherwise the receive direction gets zero. Receive bills below follow the mirror
                // rule.
                relateOtherFlow = bill.getBoolean("relateotherflow");
                if (relateOtherFlow) {
                    idToAmtMap.put(id, bill.getBigDecimal(filedProp));
                } else {
                    idToAmtMap.put(id, isRec ? BigDecimal.ZERO : bill.getBigDecimal(filedProp));
                }
            } else if ("list_cas_recbill".equals(bizBillListKey)) {
                filedProp = isRec ? unMatchAmtField.split("#")[0] : unMatchAmtField.split("#")[1];
                relateOtherFlow = bill.getBoolean("relateotherflow");
                if (relateOtherFlow) {
                    idToAmtMap.put(id, bill.getBigDecimal(filedProp));
                } else {
                    idToAmtMap.put(id, isRec ? bill.getBigDecimal(filedProp) : BigDecimal.ZERO);
                }
            } else if ("list_cas_agentpaybill".equals(bizBillListKey)) {
                filedProp = entrySelected ? unMatchAmtField.split("#")[0] : unMatchAmtField.split("#")[1];
                // Agent pay bills only count on the pay side; entrySelected picks which of the two
                // field names is read.
                idToAmtMap.put(id, isRec ? BigDecimal.ZERO : bill.getBigDecimal(filedProp));
            } else if (!"list_fca_transupbill".equals(bizBillListKey) && !"list_fca_transdownbill".equals(bizBillListKey)) {
                if ("list_cas_exchangebill".equals(bizBillListKey)) {
                    filedProp = isRec ? unMatchAmtField.split("#")[0] : unMatchAmtField.split("#")[1];
                    idToAmtMap.put(id, bill.getBigDecimal(filedProp));
                } else {
                    idToAmtMap.put(id, bill.getBigDecimal(unMatchAmtField));
                }
            } else {
                // Rows here are entry rows, so the key becomes "billId,entryId" to keep one amount
                // per entry. Trans-up only counts on the receive side and trans-down only on the
                // pay side.
                filedProp = unMatchAmtField.split("#")[0];
                String entryId = bill.getString("entrys.id");
                id = id + "," + entryId;
                if ("list_fca_transupbill".equals(bizBillListKey)) {
                    idToAmtMap.put(id, isRec ? bill.getBigDecimal(filedProp) : BigDecimal.ZERO);
                } else {
                    idToAmtMap.put(id, isRec ? BigDecimal.ZERO : bill.getBigDecimal(filedProp));
                }
            }
        }

        return idToAmtMap;
    }

    /**
     * fields is a comma list starting with the org field. With five names, fields 1–2 are two
     * bank-account fields and 3–4 two currency fields; each pair is merged and zero ids are
     * dropped. With fewer names, fields 1 and 2 are read as is. Callers only pass a non-empty pks.
     */
    private static void setFspCustomParams(FormShowParameter fsp, String entityName, String fields, Object[] pks) {
        DynamicObjectCollection bill = QueryServiceHelper.query(entityName, "id," + fields, new QFilter[]{new QFilter("id", "in", pks)});
        String[] fieldArr = fields.split(",");
        Set<Object> orgId = (Set)bill.stream().map((b) -> {
            return b.get(fieldArr[0]);
        }).collect(Collectors.toSet());
        Set acctBankId;
        Set currencyId;
        if (fieldArr.length == 5) {
            acctBankId = (Set)bill.stream().filter((b) -> {
                return (Long)b.get(fieldArr[1]) != 0L;
            }).map((b) -> {
                return (Long)b.get(fieldArr[1]);
            }).collect(Collectors.toSet());
            Set<Long> acctBankIdSell = (Set)bill.stream().filter((b) -> {
                return (Long)b.get(fieldArr[2]) != 0L;
            }).map((b) -> {
                return (Long)b.get(fieldArr[2]);
            }).collect(Collectors.toSet());
            acctBankId.addAll(acctBankIdSell);
            currencyId = (Set)bill.stream().filter((b) -> {
                return (Long)b.get(fieldArr[3]) != 0L;
            }).map((b) -> {
                return (Long)b.get(fieldArr[3]);
            }).collect(Collectors.toSet());
            Set<Long> currencyIdSell = (Set)bill.stream().filter((b) -> {
                return (Long)b.get(fieldArr[4]) != 0L;
            }).map((b) -> {
                return (Long)b.get(fieldArr[4]);
            }).collect(Collectors.toSet());
            currencyId.addAll(currencyIdSell);
        } else {
            acctBankId = (Set)bill.stream().map((b) -> {
                return (Long)b.get(fieldArr[1]);
            }).collect(Collectors.toSet());
            currencyId = (Set)bill.stream().map((b) -> {
                return (Long)b.get(fieldArr[2]);
            }).collect(Collectors.toSet());
        }

        // Only one org is passed, which assumes the bills share an organisation, as verifySameOrg
        // enforces.
        fsp.setCustomParam("filter_org", orgId.toArray()[0]);
        fsp.setCustomParam("filter_accountbank", acctBankId);
        fsp.setCustomParam("filter_currency", currencyId);
        fsp.setCustomParam("bizbillname", entityName);
        fsp.setCustomParam("bizbillid", Arrays.asList(pks));
    }

    /**
     * Collects the bill numbers of details that carry a claim notice bill number; repeated numbers
     * collapse into one entry.
     */
    public static Set<String> getHadClaimNoticeDetailNoSet(DynamicObject[] detailArr) {
        return (Set)Arrays.stream(detailArr).filter((t) -> {
            return EmptyUtil.isNoEmpty(t.getString("claimnoticebillno"));
        }).map((t) -> {
            return t.getString("billno");
        }).collect(Collectors.toSet());
    }
}
