package kd.fi.cas.formplugin.smartmatch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

import org.apache.commons.lang3.tuple.Pair;

public class ManualMatchPlugin extends AbstractListPlugin implements TabSelectListener, ItemClickListener, SetFilterListener, BeforeF7SelectListener {

    /**
     * Keyed by list control key. The left list is read by index: amount field, counterparty name
     * field, then counterparty number field.
     */
    public static final Map<String, Pair<List<String>, String>> matchFieldMap = new LinkedHashMap<>(16);
    /**
     * List keys searched for bills of the same or the opposite direction as a receipt or payment
     * flow. Exchangebill sits in both sets of each direction.
     */
    private static final Set<String> REC_FLOW_DIRECTION_SAME = Stream.of("list_cas_recbill", "list_fca_transupbill", "list_cas_exchangebill", "list_cas_paybill").collect(Collectors.toSet());
    private static final Set<String> REC_FLOW_DIRECTION_DIFF = Stream.of("list_cas_paybill", "list_cas_agentpaybill", "list_ifm_transhandlebill", "list_fca_transdownbill", "list_cas_exchangebill").collect(Collectors.toSet());
    private static final Set<String> PAY_FLOW_DIRECTION_SAME = Stream.of("list_cas_paybill", "list_cas_agentpaybill", "list_ifm_transhandlebill", "list_fca_transdownbill", "list_cas_exchangebill", "list_cas_recbill").collect(Collectors.toSet());
    private static final Set<String> PAY_FLOW_DIRECTION_DIFF = Stream.of("list_cas_recbill", "list_fca_transupbill", "list_cas_exchangebill").collect(Collectors.toSet());

	
	/**
	 * Limits the org F7 to the union of orgs the user may use for either the intelrec or the
	 * intelpay function. It uses the shown app, or "cas" when none is given.
	 */
	private void initFilterOrgF7() {
		BasedataEdit orgCtrl = getControl("filter_org");
        String appId = getView().getFormShowParameter().getAppId();
        if(EmptyUtil.isNotEmpty(appId)){
            appId = AppMetadataCache.getAppInfo(appId).getId();
        }else{
            appId = AppMetadataCache.getAppInfo("cas").getId();
        }

        List<Long> recOrgIdList = OrgHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "bei_intelrec", "43IS9F077KJM");
        List<Long> payOrgIdList = OrgHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "bei_intelpay", "43IS9F077KJM");

        Set<Long> allOrgIdList = new HashSet<>(recOrgIdList);
        allOrgIdList.addAll(payOrgIdList);

        QFilter qFilter = new QFilter("id", "in", allOrgIdList);
		orgCtrl.setQFilter(qFilter);
	}

	/**
	 * Limits the currency F7 to currencies allowed by the chosen accounts. A single allowed
	 * currency is auto-selected. Otherwise earlier choices are cut to the allowed ones: allowed
	 * {1,2} and chosen {1,3} leave {1}.
	 */
	private void filterAccountBankChg() {

        DynamicObjectCollection accountBank = (DynamicObjectCollection)this.getModel().getValue("filter_accountbank");
        if(accountBank!=null&&!accountBank.isEmpty()){
            Set<Long> currencyIdSet = this.getAcctBankCurrencyId(accountBank);
            BasedataEdit currencyCtrl = this.getControl("filter_currency");
            currencyCtrl.setQFilter(new QFilter("id", "in", currencyIdSet));
            if(currencyIdSet.size()==1){
                this.getModel().setValue("filter_currency",currencyIdSet.toArray());
            }else{
                DynamicObjectCollection currency = (DynamicObjectCollection)this.getModel().getValue("filter_currency");
                Set<Long> frontCurrencySet = currency.stream().map((item) -> {
                    return ((DynamicObject)item.get("fbasedataid")).getLong("id");
                }).collect(Collectors.toSet());
                // Choices that are all still allowed, or an empty choice, are left as they are.
                if (currencyIdSet.size()>1&&frontCurrencySet.size()>0&&!currencyIdSet.containsAll(frontCurrencySet)) {
                    Set<Long> retainCurrencyIdSet = new HashSet(frontCurrencySet);
                    retainCurrencyIdSet.retainAll(currencyIdSet);
                    this.getModel().setValue("filter_currency", retainCurrencyIdSet.toArray());
                }
            }
        }
	}

    /**
     * Returns the distinct ids of all currencies on all selected accounts. Duplicates across
     * accounts collapse.
     */
    private Set<Long> getAcctBankCurrencyId(DynamicObjectCollection accountBank) {
        Set<DynamicObject> accountBankSet = accountBank.stream().map((item) -> {
            return (DynamicObject)item.get("fbasedataid");
        }).collect(Collectors.toSet());
        Set<DynamicObjectCollection> acctBankCurrencySet = accountBankSet.stream().map((bank) -> {
            return bank.getDynamicObjectCollection("currency");
        }).collect(Collectors.toSet());
        Set<DynamicObject> allCurrencySet = new HashSet(16);
        Iterator currencyIterator = acctBankCurrencySet.iterator();

        DynamicObjectCollection acctBankCurrency;
        Set currencySet;
        while(currencyIterator.hasNext()) {
            acctBankCurrency = (DynamicObjectCollection)currencyIterator.next();
            currencySet = (Set)acctBankCurrency.stream().map((item) -> {
                return (DynamicObject)item.get("fbasedataid");
            }).collect(Collectors.toSet());
            allCurrencySet.addAll(currencySet);
        }

        return (Set)allCurrencySet.stream().map((currency) -> {
            return currency.getLong("id");
        }).collect(Collectors.toSet());
    }

	/**
	 * Returns null when org, account and currency are all set. Otherwise it shows and returns
	 * every missing-field message joined by CRLF.
	 */
	private String validateFilterField() {
		String errorMsg = null;
		List<String> errorMsgList = new ArrayList<>(4);
        DynamicObject filterOrg = (DynamicObject) this.getModel().getValue("filter_org");
		if (filterOrg == null) {
			errorMsgList.add(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u8d44\u91d1\u7ec4\u7ec7\u3002", "ManualMatchPlugin_0",
                    "fi-cas-formplugin", new Object[0]));
		}

        DynamicObjectCollection accountBank = (DynamicObjectCollection) this.getModel().getValue("filter_accountbank");
        if (accountBank == null || accountBank.isEmpty()) {
            errorMsgList.add(ResManager.loadKDString("\u8bf7\u9009\u62e9\u94f6\u884c\u8d26\u53f7\u3002",
                    "ManualMatchPlugin_1", "fi-cas-formplugin",
                    new Object[0]));
        }

        DynamicObjectCollection currency = (DynamicObjectCollection) this.getModel().getValue("filter_currency");
        if (currency == null || currency.isEmpty()) {
            errorMsgList.add(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5e01\u79cd\u3002",
                    "ManualMatchPlugin_2", "fi-cas-formplugin",
                    new Object[0]));
        }

        if (errorMsgList.size() > 0) {
            errorMsg = String.join("\r\n", errorMsgList);
            this.getView().showTipNotification(errorMsg);
        }
        return errorMsg;
	}

    private void filterByTransDetail() {
        BillList billList = this.getControl("list_bei_transdetail_cas");
        int detailSize = billList.getSelectedRows().size();
        if (detailSize == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u52fe\u9009\u4ea4\u6613\u660e\u7ec6\u3002",
                    "ManualMatchPlugin_3", "fi-cas-formplugin",
                    new Object[0]));
        } else {
            String multipleSelected = (String) this.getView().getPageCache().get("multipleSelectedDetail");
            // Several rows are filtered only after filterByTransDetailByMultipleChg has marked the
            // selection as consistent. Otherwise nothing is queried.
            if (detailSize == 1 || StringUtils.isNotEmpty(multipleSelected)) {
                Object[] pkValue = billList.getSelectedRows().getPrimaryKeyValues();
                this.filterByTransDetailBySelected(pkValue, billList.getEntityId());
            }
        }

    }

    private void filterByTransDetailBySelected(Object[] pkValue, String entityId) {
        DynamicObjectCollection beiTransDetail = QueryServiceHelper.query(entityId, "id,bizdate,creditamount,debitamount,oppunit,oppbanknumber", new QFilter[]{new QFilter("id", "in", pkValue)});
        if (!beiTransDetail.isEmpty()) {
            Long orgId = ((DynamicObject)this.getModel().getValue("filter_org")).getLong("id");
            BigDecimal creditAmount = beiTransDetail.stream().map((detail) -> {
                return detail.getBigDecimal("creditamount");
            }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal debitAmount = beiTransDetail.stream().map((detail) -> {
                return detail.getBigDecimal("debitamount");
            }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            Boolean recFlag = null;
            // The flow counts as a receipt when credit amounts are non-zero, and as a payment when
            // only debit amounts are.
            if (creditAmount.compareTo(BigDecimal.ZERO) != 0) {
                recFlag = true;
            } else if (debitAmount.compareTo(BigDecimal.ZERO) != 0) {
                recFlag = false;
            }

            Map<String, QFilter> same;
            Map<String, QFilter> diff;
            if (Boolean.TRUE.equals(recFlag)) {
                same = this.getBizBillFlowQFilter(REC_FLOW_DIRECTION_SAME, creditAmount, true, recFlag);
                diff = this.getBizBillFlowQFilter(REC_FLOW_DIRECTION_DIFF, creditAmount, false, recFlag);
            } else {
                same = this.getBizBillFlowQFilter(PAY_FLOW_DIRECTION_SAME, debitAmount, true, recFlag);
                diff = this.getBizBillFlowQFilter(PAY_FLOW_DIRECTION_DIFF, debitAmount, false, recFlag);
            }

            Iterator entryIterator = matchFieldMap.entrySet().iterator();

            // These loops end only through the return once every matchFieldMap entry has been
            // handled. Lists that have neither a same nor a diff filter are skipped by the
            // continue.
            while(true) {
                while(true) {
                    while(entryIterator.hasNext()) {
                        Map.Entry<String, Pair<List<String>, String>> entry = (Map.Entry)entryIterator.next();
                        String listKey = (String)entry.getKey();
                        Pair<List<String>, String> pairValue = (Pair)entry.getValue();
                        QFilter sameFilter = (QFilter)same.get(listKey);
                        QFilter diffFilter = (QFilter)diff.get(listKey);
                        QFilter filter;
                        if (sameFilter != null && diffFilter != null) {
                            filter = sameFilter.or(diffFilter);
                        } else if (sameFilter != null) {
                            filter = sameFilter;
                        } else {
                            if (diffFilter == null) {
                                continue;
                            }

                            filter = diffFilter;
                        }

                        List<String> fieldList = (List)pairValue.getLeft();
                        // Only the first row's date and counterparty are read. This holds for
                        // multiple rows because filterByTransDetailByMultipleChg sets the
                        // multi-select flag only when all rows share one
                        // oppunit#oppbanknumber#date key.
                        Date bizDate = ((DynamicObject)beiTransDetail.get(0)).getDate("bizdate");
                        this.bizDateMatchByTransDetail(filter, listKey, bizDate, orgId);
                        String oppUnit = ((DynamicObject)beiTransDetail.get(0)).getString("oppunit");
                        String oppBankNumber = ((DynamicObject)beiTransDetail.get(0)).getString("oppbanknumber");
                        // The left list of each matchFieldMap value holds the amount field at 0,
                        // the counterparty name field at 1 and the counterparty account number
                        // field at 2.
                        this.targetAcctMatchByTransDetail(filter, listKey, recFlag, oppUnit, oppBankNumber, (String)fieldList.get(1), (String)fieldList.get(2));
                        this.queryBillListByQFilter(listKey, filter, (QFilter)null);
                    }

                    return;
                }
            }
        }

    }

    private Map<String, QFilter> getBizBillFlowQFilter(Set<String> bizList, BigDecimal amt, Boolean same, Boolean recFlag) {
        QFilter qFilter = QFilter.of("1=1", new Object[0]);
        Map<String, QFilter> map = new HashMap(4);
        Iterator listKeyIterator = bizList.iterator();

        while(true) {
            while(true) {
                if (!listKeyIterator.hasNext()) {
                    return map;
                }

                String listKey = (String)listKeyIterator.next();
                List<String> fieldList = matchFieldMap.get(listKey).getLeft();
                boolean rec = recFlag;
                // Paybill, recbill and exchangebill keep both directions in one '#'-joined amount
                // field. For the opposite-direction set, the other half is read.
                if (("list_cas_paybill".equals(listKey) || "list_cas_recbill".equals(listKey) || "list_cas_exchangebill".equals(listKey)) && !same) {
                    rec = !recFlag;
                }

                String bizAmtField = getRecFlowBizAmtField(listKey, fieldList.get(0), rec, false);
                String cp;
                // With same set, the bill amount must have the sign of the flow amount; otherwise
                // it must have the opposite sign. Credit 100 gives "> 0" for same lists and "< 0"
                // for diff lists.
                if (amt.compareTo(BigDecimal.ZERO) > 0) {
                    cp = same ? ">" : "<";
                    qFilter = new QFilter(bizAmtField, cp, 0);
                }

                if (amt.compareTo(BigDecimal.ZERO) < 0) {
                    cp = same ? "<" : ">";
                    qFilter = new QFilter(bizAmtField, cp, 0);
                }

                Boolean amtMatch = (Boolean)this.getModel().getValue("amtprecisematch");
                if (amtMatch) {
                    // For exact matching, opposite-direction bills are compared to the negated
                    // amount. For a credit of 100, same lists match 100 and diff lists match -100.
                    BigDecimal bizAmt = same ? amt : BigDecimal.ZERO.subtract(amt);
                    String agentAmtFilter;
                    boolean agentEntry;
                    String agentAmtField;
                    if ("list_cas_agentpaybill".equals(listKey)) {
                        agentAmtFilter = (String)this.getModel().getValue("agentamtfilter");
                        agentEntry = "entry".equals(agentAmtFilter);
                        agentAmtField = getRecFlowBizAmtField(listKey, fieldList.get(0), recFlag, agentEntry);
                        // The result of and() is discarded, so these calls rely on it extending
                        // qFilter itself.
                        qFilter.and(agentAmtField, "=", bizAmt);
                        // Matching on agent entry amounts excludes encrypted bills and bills
                        // matched by head.
                        if (agentEntry) {
                            qFilter.and("isencryption", "=", false);
                            qFilter.and("ismatchbyhead", "=", false);
                        }
                    } else {
                        qFilter.and(bizAmtField, "=", bizAmt);
                    }
                }

                // A same-direction paybill on a receipt flow, or recbill on a payment flow, must
                // be flagged as relating to the other flow.
                if (qFilter != null && same && ("list_cas_paybill".equals(listKey) && recFlag || "list_cas_recbill".equals(listKey) && !recFlag)) {
                    qFilter.and("relateotherflow", "=", true);
                }

                map.put(listKey, qFilter);
            }
        }
    }

    /**
     * Picks the amount field for a list; amtField may hold two alternatives separated by '#'.
     */
    public static String getRecFlowBizAmtField(String listKey, String amtField, Boolean recFlag, boolean agentEntry) {
        String bizAmtField;
        if (!"list_cas_paybill".equals(listKey) && !"list_cas_recbill".equals(listKey) && !"list_cas_exchangebill".equals(listKey)) {
            if ("list_cas_agentpaybill".equals(listKey)) {
                bizAmtField = agentEntry ? amtField.split("#")[0] : amtField.split("#")[1];
            } else if (!"list_fca_transupbill".equals(listKey) && !"list_fca_transdownbill".equals(listKey)) {
                bizAmtField = amtField;
            } else {
                bizAmtField = amtField.split("#")[0];
            }
        } else {
            bizAmtField = recFlag ? amtField.split("#")[0] : amtField.split("#")[1];
        }

        return bizAmtField;
    }

    private QFilter bizDateMatchByTransDetail(QFilter qFilter, String listKey, Date bizDate, Long orgId) {
        Boolean bizDateMatch = (Boolean)this.getModel().getValue("bizdateprecisematch");
        if (bizDateMatch) {
            // The bill date field name is read from the page cache under "date_" + list key + org
            // id. It therefore depends on the selected org.
            String bizDatePro = "date_" + listKey + orgId;
            String dateField = (String)this.getPageCache().get(bizDatePro);
            qFilter.and(dateField, "=", bizDate);
        }

        return qFilter;
    }

    private void targetAcctMatchByTransDetail(QFilter qFilter, String listKey, Boolean recFlag, String oppUnit, String oppBankNumber, String targetNameField, String targetNumberField) {
        Boolean targetAcctMatch = (Boolean)this.getModel().getValue("targetacctprecisematch");
        if (targetAcctMatch) {
            QFilter targetFilter = null;
            // The name field for paybill and transhandlebill holds two '#'-separated alternatives,
            // and either may equal oppunit. The agent bill matches by name only when amount
            // matching is off or is done on entries.
            if (!"list_cas_paybill".equals(listKey) && !"list_ifm_transhandlebill".equals(listKey)) {
                String[] split;
                if ("list_cas_agentpaybill".equals(listKey)) {
                    Boolean amtMatch = (Boolean)this.getModel().getValue("amtprecisematch");
                    String agentAmtFilter = (String)this.getModel().getValue("agentamtfilter");
                    if (Boolean.FALSE.equals(amtMatch) || Boolean.TRUE.equals(amtMatch) && "entry".equals(agentAmtFilter)) {
                        split = targetNameField.split("#");
                        targetFilter = new QFilter(split[0], "=", oppUnit);
                    }
                } else {
                    targetFilter = new QFilter(targetNameField, "=", oppUnit);
                }
            } else {
                String[] split = targetNameField.split("#");
                targetFilter = (new QFilter(split[0], "=", oppUnit)).or(split[1], "=", oppUnit);
            }

            // Exchange bills are matched by counterparty name only, never by account number.
            if (!"list_cas_exchangebill".equals(listKey) && targetFilter != null) {
                targetFilter.or(targetNumberField, "=", oppBankNumber);
            }

            QFilter pay;
            QFilter acct;
            QFilter payAcctFilter;
            // A paybill on a receipt flow, or a recbill on a payment flow, can also match when it
            // relates to the other flow and its org name or own account equals the counterparty.
            if (recFlag && "list_cas_paybill".equals(listKey)) {
                pay = new QFilter("relateotherflow", "=", true);
                acct = (new QFilter("org.name", "=", oppUnit)).or("payeracctbank.bankaccountnumber", "=", oppBankNumber);
                payAcctFilter = pay.and(acct);
                targetFilter = targetFilter != null ? targetFilter.or(payAcctFilter) : payAcctFilter;
            } else if (!recFlag && "list_cas_recbill".equals(listKey)) {
                QFilter rec = new QFilter("relateotherflow", "=", true);
                acct = (new QFilter("org.name", "=", oppUnit)).or("accountbank.bankaccountnumber", "=", oppBankNumber);
                QFilter recAcctFilter = rec.and(acct);
                targetFilter = targetFilter != null ? targetFilter.or(recAcctFilter) : recAcctFilter;
            }

            if (targetFilter != null) {
                qFilter.and(targetFilter);
            }
        }

    }

    /**
     * A multi-row selection is accepted only when no rows mix credit and debit and all rows share
     * counterparty, account number and day. In that case the match options are enabled and the
     * flag is cached. Otherwise the flag is cleared.
     */
    private void filterByTransDetailByMultipleChg() {
        BillList billList = this.getControl("list_bei_transdetail_cas");
        if (billList.getSelectedRows().size() > 1) {
            Object[] pkValues = billList.getSelectedRows().getPrimaryKeyValues();
            DynamicObjectCollection selectRows = QueryServiceHelper.query(billList.getEntityId(), "id,creditamount,debitamount,oppunit,oppbanknumber,bizdate", new QFilter[]{new QFilter("id", "in", pkValues)});
            List<DynamicObject> creditAmtList = (List)selectRows.stream().filter((row) -> {
                return row.getBigDecimal("creditamount").compareTo(BigDecimal.ZERO) > 0;
            }).collect(Collectors.toList());
            List<DynamicObject> debitAmtList = (List)selectRows.stream().filter((row) -> {
                return row.getBigDecimal("debitamount").compareTo(BigDecimal.ZERO) > 0;
            }).collect(Collectors.toList());
            Set<String> groupKey = (Set)selectRows.stream().map((row) -> {
                // Key format is oppunit#oppbanknumber#yyyyMMdd. A single distinct key means one
                // counterparty on one day.
                return row.getString("oppunit") + "#" + row.getString("oppbanknumber") + "#" + DateUtils.formatString(row.getDate("bizdate"), "yyyyMMdd");
            }).collect(Collectors.toSet());
            boolean directDiff = creditAmtList.size() > 0 && debitAmtList.size() > 0;
            if (!directDiff && groupKey.size() <= 1) {
                this.getModel().setValue("agentamtfilter", "entry");
                this.getView().setEnable(true, new String[]{"amtprecisematch", "agentamtfilter", "bizdateprecisematch", "targetacctprecisematch"});
                this.getView().getPageCache().put("multipleSelectedDetail", "true");
            } else {
                this.filterMultipleChg();
                this.getView().getPageCache().remove("multipleSelectedDetail");
            }
        } else {
            this.getModel().setValue("agentamtfilter", "entry");
            this.getView().setEnable(true, new String[]{"amtprecisematch", "agentamtfilter", "bizdateprecisematch", "targetacctprecisematch"});
            this.getView().getPageCache().remove("multipleSelectedDetail");
        }

    }
}
