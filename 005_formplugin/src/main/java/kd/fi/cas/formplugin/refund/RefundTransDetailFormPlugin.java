/*
 * Lists the pay bills and agent-pay bills that can be linked to one bank transaction detail, and
 * lets the user pick a row to refund or re-note. The detail record is fetched by the "detailId"
 * custom parameter, and RefundHelper builds the base filters from it. On first load the filters
 * are narrowed by the counterparty account number; on later searches they are narrowed by the
 * typed text. Both query results are wrapped as ReceiptRefund rows and written to "entryentity"
 * through addRows. After a modal confirm form returns true, "detailrenote" runs for the picked
 * row, and on success the form returns "success" to its caller and closes.
 */
package kd.fi.cas.formplugin.refund;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.pojo.ReceiptRefund;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 交易明细选择支付单据进行退款退票
 *
 */
public class RefundTransDetailFormPlugin extends RefundCommonFormPlugin {

    /**
     * Fields read from bei_transdetail_cas. The id fields of related entities give RefundHelper
     * what it needs to build the filters.
     */
    private static final String TRANS_DETAIL_PROS = "id,billno,oppbanknumber,oppunit,oppbank,creditamount,debitamount,bizdate,accountbank.id,company.id,bank.id,currency.id";

    private static final String CONFIRM_REFUND = "confirm_refund";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The initial load filters by the transaction's counterparty account when one is present.
        this.loadBills(null, null, true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void search(SearchEnterEvent searchEnterEvent) {
        String searchText = searchEnterEvent.getText();
        Set<String> searchKeys = null;
        if (StringUtils.isNotEmpty(searchText)) {
            List<Map<String, Object>> searchFields = searchEnterEvent.getSearchFields();
            if (CollectionUtils.isNotEmpty(searchFields)) {
                // Each search field holds a list under "fieldName", and all of them are flattened
                // into one set. Empty search text leaves searchKeys null, so loadBills adds no
                // search filter.
                searchKeys = searchFields.stream().flatMap(searchField -> ((List<String>) searchField.get("fieldName")).stream()).collect(Collectors.toSet());
            }
        }
        this.loadBills(searchKeys, searchText, false);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            if (ArrayUtils.isEmpty(selectRows)) {
                String msg = ResManager.loadKDString("请选择要操作的数据行", "RefundReleBillPlugin_2", "fi-cas-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
                return;
            }
            // 退票，退款
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("cas_renote_confirm");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The confirm form's answer arrives in closedCallBack under CONFIRM_REFUND.
            parameter.setCloseCallBack(new CloseCallBack(this, CONFIRM_REFUND));
            this.getView().showForm(parameter);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent event) {
        if (CONFIRM_REFUND.equals(event.getActionId())) {
            Object returnData = event.getReturnData();
            // Only Boolean.TRUE continues; any other return value leaves this form open with
            // nothing run.
            if (Boolean.TRUE.equals(returnData)) {
                EntryGrid entryGrid = this.getControl("entryentity");
                int[] selectRows = entryGrid.getSelectRows();
                DynamicObjectCollection entryList = this.getModel().getEntryEntity("entryentity");
                // Only the first selected row is used, even when several rows are selected.
                DynamicObject selectObj = entryList.get(selectRows[0]);
                OperateOption option = OperateOption.create();
                option.setVariableValue("billId", selectObj.getString("id"));
                option.setVariableValue("billType", selectObj.getString("billtype"));
                option.setVariableValue("entryId", selectObj.getString("entryid"));
                // The value is passed as a string, so a missing parameter becomes the text "null".
                Long detailId = (Long) this.getCustomParam("detailId");
                option.setVariableValue("detailId", String.valueOf(detailId));
                OperationResult result = this.getView().invokeOperation("detailrenote", option);
                // On failure the form stays open, so the user can pick another row.
                if (result.isSuccess()) {
                    // 关闭页面
                    this.getView().returnDataToParent("success");
                    this.getView().close();
                }
            }
        }
    }

    /**
     * 加载数据
     *
     * @param init
     */
    public void loadBills(Set<String> searchKeys, String searchText, boolean init) {

        DynamicObject transDetailBill = this.getTransDetailBill();
        // 构造过滤条件
        QFilter payBillFilter = RefundHelper.buildPayBillFilterByTransBill(transDetailBill);
        QFilter agentBillFilter = RefundHelper.buildAgentBillFilterByTransBill(transDetailBill);
        String transOppbankNo = transDetailBill.getString("oppbanknumber");

        // On first load with an account number, it is put into the search panel and both queries
        // filter on it. A blank number loads all bills that match the base filters.
        if (init && StringUtils.isNotBlank(transOppbankNo)) {
            // 带着交易明细的对方账号去查询
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            Map<String, String> map = new HashMap<>();
            map.put("recacctno", transOppbankNo);
            clientViewProxy.invokeControlMethod("searchap", "setSearchCondition", new Object[]{map});
            payBillFilter.and(new QFilter("payeebanknum", QCP.equals, transOppbankNo));
            agentBillFilter.and(new QFilter("entry.payeeacctbank", QCP.equals, transOppbankNo));
        } else if (!init && searchKeys != null && StringUtils.isNotBlank(searchText)) {
            // 搜索方案
            if (searchKeys.size() > 1) {
                // 多个搜索字段时按单据编号或对方账号匹配
                QFilter paySubFilter = new QFilter("billno", QCP.equals, searchText).or("payeebanknum", QCP.equals, searchText);
                payBillFilter.and(paySubFilter);
                QFilter agentSubFilter = new QFilter("billno", QCP.equals, searchText).or("entry.payeeacctbank", QCP.equals, searchText);
                agentBillFilter.and(agentSubFilter);
            } else {
                // A single field other than billno or recacctno adds no search filter.
                if (searchKeys.contains("billno")) {
                    payBillFilter.and(new QFilter("billno", QCP.equals, searchText));
                    agentBillFilter.and(new QFilter("billno", QCP.equals, searchText));
                } else if (searchKeys.contains("recacctno")) {
                    payBillFilter.and("payeebanknum", QCP.equals, searchText);
                    agentBillFilter.and("entry.payeeacctbank", QCP.equals, searchText);
                }
            }
        }

        // 查询符合条件的付款单和代发单
        DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill", String.join(",", PAY_BILL_FIELDS), payBillFilter.toArray());
        DynamicObjectCollection agentBills = QueryServiceHelper.query("cas_agentpaybill", String.join(",", AGENT_BILL_FIELDS), agentBillFilter.toArray());

        // 代发单据按交易明细金额过滤
        List<DynamicObject> finalAgentBills = RefundHelper.filterAgentAmtByTransDetail(agentBills, transDetailBill);

        // Pay bills are listed first, followed by agent-pay bills.
        List<ReceiptRefund> dataList = payBills.stream().map(payBill -> new ReceiptRefund(payBill, "cas_paybill")).collect(Collectors.toList());
        List<ReceiptRefund> agentBillDataList = finalAgentBills.stream().map(ReceiptRefund::new).collect(Collectors.toList());
        dataList.addAll(agentBillDataList);

        // An empty result clears the grid, so rows from an earlier search do not stay visible.
        if (dataList.isEmpty()) {
            this.getModel().deleteEntryData("entryentity");
            return;
        }
        this.addRows(dataList);
    }

    /**
     * 获取交易明细数据
     */
    private DynamicObject getTransDetailBill() {
        Object detailId = this.getCustomParam("detailId");
        QFilter filter = new QFilter("id", QCP.equals, detailId);
        // Fetches a single transaction detail by id with the fields listed in TRANS_DETAIL_PROS.
        return QueryServiceHelper.queryOne("bei_transdetail_cas", TRANS_DETAIL_PROS, filter.toArray());
    }

}
