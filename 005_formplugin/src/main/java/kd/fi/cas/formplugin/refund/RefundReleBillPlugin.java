/*
 * Dialog for choosing payment, agent payment or transaction handling bills linked to a receipt
 * bill, to refund or re-apply it. When the form opens, it sets the title from the show parameter
 * releBillType and loads rows using the receipt bill's payer account number as the default search.
 * Each search rebuilds the query filters from the chosen search fields and reloads the grid.
 * Clicking OK sends the selected bill ids back to the parent and closes. The show parameters
 * revBillId, releBillType and operateKey decide which loader and status filters run.
 */
package kd.fi.cas.formplugin.refund;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.pojo.ReceiptRefund;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class RefundReleBillPlugin extends RefundCommonFormPlugin {

    private final static Log logger = LogFactory.getLog(RefundReleBillPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search search = getControl("searchap");
        search.addEnterListener(this);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A null search text makes getPageData fall back to the receipt bill's payer account
        // number, searched only on payeebanknum.
        this.setDynamicBillTitle();
        //默认按收款账号查询
        this.getPageData(null, Collections.singleton("payeebanknum"));
    }

    /* (non-Javadoc)
     * @see kd.bos.form.control.events.SearchEnterListener#search(kd.bos.form.control.events.SearchEnterEvent)
     */
    @Override
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        List<Map<String, Object>> searchFields = evt.getSearchFields();
        // The fieldName lists of all chosen search fields are merged into one set, so duplicates
        // collapse; with no fields chosen the set stays empty.
        Set<String> searchKeys = new HashSet<>(3);
        if (CollectionUtils.isNotEmpty(searchFields)) {
            for (Map<String, Object> searchField : searchFields) {
                // Each fieldName entry is cast unchecked to a list of strings.
                List<String> fieldNames = (List<String>) searchField.get("fieldName");
                searchKeys.addAll(fieldNames);
            }
        }
        this.getPageData(searchText, searchKeys);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        if ("btnok".equals(control.getKey())) {
            EntryGrid entryGrid = getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // With no row selected the dialog only shows a tip and stays open.
            if (ArrayUtils.isEmpty(selectRows)) {
                String msg = ResManager.loadKDString("请选择要操作的数据行", "RefundReleBillPlugin_2", "fi-cas-formplugin");
                this.getView().showTipNotification(msg);
                return;
            }
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            String releBillType = (String)showParameter.getCustomParam("releBillType");
            //处理明细ID的赋值
            Function<DynamicObject, Long> setEntryIdFun;
            // Only agent bills carry an entry id; for other types the id is null, so the parent
            // receives a bill-level selection.
            if ("cas_agentpaybill".equals(releBillType)) {
                //代发单需要明细ID
                setEntryIdFun = entry1 -> entry1.getLong("entryid");
            } else {
                setEntryIdFun = entry -> null;
            }
            DynamicObjectCollection entryList = this.getModel().getEntryEntity("entryentity");
            List<ReceiptRefund> refundList = new ArrayList<>(selectRows.length);
            // Selected indexes point into the entry collection in the order addRows created the
            // rows.
            for (int rowIdx : selectRows) {
                //获取字段
                DynamicObject entry = entryList.get(rowIdx);
                ReceiptRefund refundInfo = new ReceiptRefund();
                refundInfo.setId(entry.getLong("id"));
                // The bill type comes from the show parameter, not from the row's own billtype
                // column.
                refundInfo.setBillType(releBillType);
                refundInfo.setEntryid(setEntryIdFun.apply(entry));
                refundList.add(refundInfo);
            }
            // Data is returned before close so the parent's close callback can read it.
            this.getView().returnDataToParent(refundList);
            this.getView().close();
        }
    }

    /**
     * 根据关联单据类型，动态显示表头的文本
     */
    private void setDynamicBillTitle() {
        Label labelTitle = this.getControl("labeltitle");
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String releBillType = (String)showParameter.getCustomParam("releBillType");
        String titleName;
        if ("cas_paybill".equals(releBillType)) {
            titleName = ResManager.loadKDString("付款处理", "CasWorkFlowService_1", "fi-cas-formplugin");
        } else if ("cas_agentpaybill".equals(releBillType)) {
            titleName = ResManager.loadKDString("代发处理", "CasWorkFlowService_2", "fi-cas-formplugin");
        } else {
            titleName = ResManager.loadKDString("付款交易处理", "RefundReleBillPlugin_1", "fi-cas-formplugin");
        }
        labelTitle.setText(titleName);
    }

    private void getPageData(String searchText, Set<String> searchKeys) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object revBillId = showParameter.getCustomParam("revBillId");
        // Without a receipt bill id nothing is loaded and the grid keeps whatever it already
        // shows.
        if (revBillId == null) {
            return;
        }
        DynamicObject revbill = BusinessDataServiceHelper.loadSingle(revBillId, "cas_recbill");
        // Only a null text triggers the default; an empty string typed by the user is searched as
        // it is.
        if (searchText == null) {
            searchText = revbill.getString("payeracctbanknum");
            //页面显示同步
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            Map<String, String> map = new HashMap<>();
            map.put("payeebanknum", searchText);
            // Writes the default into the client search control so that the visible search text
            // matches the query actually run.
            clientViewProxy.invokeControlMethod("searchap","setSearchCondition", new Object[]{map});
        }

        //获取指定的关联单据类型
        String releBillType = (String)showParameter.getCustomParam("releBillType");
        List<ReceiptRefund> dataList;
        if ("cas_paybill".equals(releBillType)) {
            dataList = this.loadPayBills(searchText, searchKeys);
        } else if ("ifm_transhandlebill".equals(releBillType)) {
            dataList = loadTransHandleBills(revbill, searchText, searchKeys);
        } else {
            dataList = this.loadAgentBills(searchText, searchKeys);
        }
        this.addRows(dataList);
    }

    /**
     * 加载付款单
     */
    public List<ReceiptRefund> loadPayBills(String searchText, Set<String> searchKeys) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // revBillId must be a Long here; a different type fails the cast.
        Long revBillId = (Long)showParameter.getCustomParam("revBillId");
        String operateKey = (String)showParameter.getCustomParam("operateKey");
        List<QFilter> lstFilters = buildSearchFilter(searchText, searchKeys, "payeename", "payeebanknum");
        lstFilters.add(new QFilter("totalremainrefundamt", "!=", BigDecimal.ZERO));
        //委托组织为空或者是空白记录
        lstFilters.add(new QFilter("entrustorg", "=", 0).or("entrustorg", "is null", null));
        //排除信用证结算方式
        lstFilters.add(new QFilter("settletype.settlementtype", "!=", SettleMentTypeEnum.CREDITOPEN.getValue()));

        DynamicObjectCollection payBills;
        // Any operateKey other than "refund", including null, takes the re-apply path with its own
        // status list and loader.
        if ("refund".equals(operateKey)) {
            //付款的已付款、退票可以选择做退款
            lstFilters.add(new QFilter("billstatus", "in", new String[]{BillStatusEnum.PAY.getValue(), BillStatusEnum.REFUND.getValue()}));
            //排除同步付款单、付款在途单
            lstFilters.add(new QFilter("billtype","not in", Arrays.asList(BillTypeConstants.PAYBILL_SYN, BillTypeConstants.PAYBILL_SPAN)));
            payBills = RefundHelper.loadPaymentBillRefund(revBillId, lstFilters);
        } else {
            //付款的已付款、重新申请可以选择做重新申请
            lstFilters.add(new QFilter("billstatus", "in", new String[]{BillStatusEnum.PAY.getValue(), BillStatusEnum.RENOTE.getValue()}));
            payBills = RefundHelper.loadPaymentBillRenote(revBillId, lstFilters);
        }
        // Each bill row becomes a ReceiptRefund tagged as cas_paybill.
        return payBills.stream().map(b -> new ReceiptRefund(b, "cas_paybill")).collect(Collectors.toList());
    }

    private List<ReceiptRefund> loadTransHandleBills(DynamicObject recbill, String searchText, Set<String> searchKeys) {
        List<QFilter> filters = buildSearchFilter(searchText, searchKeys, "payeename", "payeebanknum");
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String operateKey = (String)showParameter.getCustomParam("operateKey");
        // For a refund the payee must be the receipt bill's payer; otherwise the bill's agent
        // payer account must equal the receipt bill's account bank.
        if ("refund".equals(operateKey)) {
            filters.add(new QFilter("payee", "=", recbill.get("payer")));
        } else {
            filters.add(new QFilter("agentpayeraccount.id", "=", recbill.getLong("accountbank.id")));
        }
        DynamicObjectCollection billList = RefundHelper.loadIfmTransHandleBills(recbill, filters);
        return billList.stream().map(b -> new ReceiptRefund(b, "ifm_transhandlebill")).collect(Collectors.toList());
    }

    /**
     * 加载代发单
     */
    private List<ReceiptRefund> loadAgentBills(String searchText, Set<String> searchKeys) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Long revBillId = (Long)showParameter.getCustomParam("revBillId");
        String operateKey = (String)showParameter.getCustomParam("operateKey");
        List<QFilter> qFilters = buildSearchFilter(searchText, searchKeys, "entry.payeename", "entry.payeeacctbank");
        //委托组织为空或者是空白记录
        qFilters.add(new QFilter("delegorg", "=", 0).or("delegorg", "is null", null));
        //做一次明细的过滤处理 如果搜索的是收款单位账号那么明细只能是对应的
        boolean searchPayee = searchKeys.size() == 1 && searchKeys.contains("payee");
        boolean searchBankNum = searchKeys.size() == 1 && searchKeys.contains("payeebanknum");
        DynamicObjectCollection agentBills;
        if ("refund".equals(operateKey)) {
            agentBills = RefundHelper.loadAgentRefundPayBill(revBillId, qFilters);
        } else {
            agentBills = RefundHelper.loadAgentRenotePayBill(revBillId, qFilters);
        }
        List<ReceiptRefund> dataList = new ArrayList<>(agentBills.size());
        for (DynamicObject bill : agentBills) {
            // Entries with nothing left to refund, or not paid successfully, are skipped.
            if (bill.getBigDecimal("entry.e_remainrefundamt").compareTo(BigDecimal.ZERO) == 0 || !bill.getBoolean("entry.e_issuccess")) {
                continue;
            }
            // StringUtils.contains is false when either argument is null, so a single-key search
            // with null text drops every entry.
            boolean containsPayeeName = StringUtils.contains(bill.getString("entry.payeename"), searchText);
            boolean containsAcct = StringUtils.contains(bill.getString("entry.payeeacctbank"), searchText);
            // && binds tighter than ||, so a row is skipped when a payee search misses the name or
            // a bank-number search misses the account; e.g. with the key payeebanknum and text
            // "6222", account "62220001" is kept and "70001" is skipped.
            if (searchPayee && !containsPayeeName || searchBankNum && !containsAcct) {
                continue;
            }
            dataList.add(new ReceiptRefund(bill, bill));
        }
        return dataList;
    }



    /**
     * The returned ArrayList is mutable because callers append further conditions to it.
     */
    private static List<QFilter> buildSearchFilter(String searchText, Set<String> searchKeys, String payeeNameKey, String payeeBankNumKey) {
        List<QFilter> lstFilters = new ArrayList<>(2);
        // No keys and no text means no search condition at all.
        if (searchKeys.isEmpty() && StringUtils.isEmpty(searchText)) {
            return lstFilters;
        }
        QFilter searchFilter = null;
        // The chosen fields are ORed together; the name and account use full-text like while
        // billno needs an exact match, e.g. keys {payee, billno} with "ABC" give payeeName ftlike
        // ABC OR billno = ABC.
        if (searchKeys.contains("payee")) {
            searchFilter = new QFilter(payeeNameKey, "ftlike", searchText);
        }

        if (searchKeys.contains("payeebanknum")) {
            QFilter payeeBankNumFilter = new QFilter(payeeBankNumKey, "ftlike", searchText);
            searchFilter = searchFilter == null ? payeeBankNumFilter : searchFilter.or(payeeBankNumFilter);
        }

        if (searchKeys.contains("billno")) {
            QFilter billNoFilter = new QFilter("billno", "=", searchText);
            searchFilter = searchFilter == null ? billNoFilter : searchFilter.or(billNoFilter);
        }
        // If keys are given but none is recognised, the list stays empty and the query is not
        // narrowed by text; known keys with null text still build filters holding null.
        if (searchFilter != null) {
            lstFilters.add(searchFilter);
        }
        return lstFilters;
    }
}
