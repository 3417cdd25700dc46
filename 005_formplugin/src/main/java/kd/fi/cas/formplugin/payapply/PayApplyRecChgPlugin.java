/*
 * Manages changes to payee bank details on the entry rows of a payment application form. After
 * data binding, it shows the change-status and change-detail columns only when some row has such
 * data. Before the "recchg" operation it checks the current row and its linked payment info lines.
 * If that row's newest change bill is not cash-confirmed, it offers to open that bill, keeps its
 * id in the page cache for confirmCallBack, and cancels the operation. After "recchg" it checks
 * the payment status of the selected rows and opens a new change bill. After "seachrecchg" it
 * opens the linked change bills.
 */
package kd.fi.cas.formplugin.payapply;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.PayApplyRecChgStatusEnum;
import kd.fi.cas.enums.PayStatusEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description :申请单中的收款银行信息变更
 */
public class PayApplyRecChgPlugin extends AbstractFormPlugin {

    private static final String MESSAGEBOXCLOSED = "recchg";
    private static final String CACHE_RECHGPKVALUE = "rechgPKvalue";
    private static final String PAYAPPLYDATA = "payApplyData";
    private static final String ORG = "org";
    private static final String SOURCEID = "sourceId";
    private static final String SOURCEBILLNO = "sourcebillno";
    private static final String SOURCETYPE = "sourceType";
    private static final String SOURCEACTION = "sourceAction";
    private static final String SELECTROW = "selectRow";
    private static final String QFILTERSTR = "qFilterStr";
    private static final String CALLBACK_LOCKBILL = "CALLBACK_LOCKBILL";//回调操作标识
    private static final String[] LOCKOP = {"batchsche", "comfirmsche"};

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection payapplyentrys = this.getModel().getEntryEntity("cas_payapplyentry");
        // hasChange is true when any row's status differs from NOCHG; the following Changed flag
        // is true when any row has a new payee bank, bank name or account number; each flag drives
        // the visibility of its own group of columns.
        boolean hasChange = payapplyentrys.stream().anyMatch(item -> !PayApplyRecChgStatusEnum.NOCHG.getValue().equals(item.get("e_chgstatus")));
        //判断收款变更信息是否有值
        boolean Changed = payapplyentrys.stream().anyMatch(item ->
                !EmptyUtil.isEmpty(item.get("e_chgpayeebank"))
                        || EmptyUtil.isNoEmpty(item.get("e_chgpayeebankname"))
                        || !EmptyUtil.isEmpty(item.get("e_chgpayeeaccbanknum")));

        //如果没有变更，在页面上隐藏变更状态和变更信息中的变更信息字段
        this.getView().setVisible(hasChange, "e_chgstatus", "e_operation");
        //变更信息中的变更信息字段
        this.getView().setVisible(Changed, "e_chgpayeeaccbanknum", "e_chgpayeebank", "e_chgpayeebankname");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if (StringUtils.equals(operate.getOperateKey(), "recchg")) {
            // This uses the focused row of the entry grid, not the grid selection;
            // afterDoOperation works on the selection instead.
            int index = this.getModel().getEntryCurrentRowIndex("cas_payapplyentry");

            DynamicObject applyEntry = getModel().getEntryRowEntity("cas_payapplyentry", index);
            // Payment info lines belong to this application row when entry_applyid equals its
            // e_splitid. allMatch is true on an empty stream, so a row with no matching lines is
            // rejected in the same way as one whose lines are all refused.
            boolean hasInvalid = getModel().getEntryEntity("cas_payinfo").stream().
                    filter(o -> StringUtils.equals(o.getString("entry_applyid"), applyEntry.getString("e_splitid")))
                    .allMatch(o -> o.getBoolean("entry_invalid"));
            if (hasInvalid) {
                getView().showErrorNotification(
                        ResManager.loadKDString("该笔申请已全部拒付，无需发起收款信息变更。", "PayApplyRecChgPlugin_6",
                                "fi-cas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // The query is sorted by createtime descending and limited to one result, so only the
            // newest change bill made from this entry row is examined.
            QFilter filter = new QFilter("entrys.sourceentryid", "=", applyEntry.getPkValue());
            DynamicObjectCollection changeBills = QueryServiceHelper.query("cas_paychgbill",
                    "id,entrys.sourceentryid,billstatus,iscashconfirm", filter.toArray(), "createtime desc", 1);
            if (changeBills.size() > 0) {
                DynamicObject latestChangeBill = changeBills.get(0);
                // A newest change bill that is cash-confirmed lets the operation go on, so a fresh
                // change can be started; one that is not confirmed blocks it.
                if (!latestChangeBill.getBoolean("iscashconfirm")) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(MESSAGEBOXCLOSED, this);
                    this.getView()
                            .showConfirm(ResManager.loadKDString("所选申请明细已经在变更中，是否联查变更单?", "PayApplyRecChgPlugin_4",
                                    "fi-cas-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                    // The confirm dialog answers in a later request, so the bill id must survive
                    // in the page cache until confirmCallBack reads it.
                    this.getPageCache().put(CACHE_RECHGPKVALUE, String.valueOf(latestChangeBill.get("id")));
                    // Cancelling here stops afterDoOperation from starting a second change for the
                    // same row.
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only answers to the dialog raised in beforeDoOperation, whose callback id is "recchg",
        // are handled here.
        if (StringUtils.equals(MESSAGEBOXCLOSED, messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                BillShowParameter parameter = new BillShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setFormId("cas_paychgbill_payapply");
                parameter.setPkId(getPageCache().get(CACHE_RECHGPKVALUE));
                this.getView().showForm(parameter);
            }
            // The cached id is cleared on both Yes and No, so a later dialog never opens a stale
            // bill.
            this.getPageCache().remove(CACHE_RECHGPKVALUE);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        if (StringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "recchg")) {
            EntryGrid applyEntryGrid = this.getView().getControl("cas_payapplyentry");
            // The selected rows, not only the focused one, are validated and sent on.
            int[] selectRows = applyEntryGrid.getSelectRows();
            boolean checkChg = checkChg(selectRows);
            if (!checkChg) {
                return;
            }
            //确定付款单的状态可以发起业务变更
            for (int index : selectRows) {
                DynamicObject applyEntry = getModel().getEntryRowEntity("cas_payapplyentry", index);
                BigDecimal e_paidamount = applyEntry.getBigDecimal("e_paidamount");
                // Only rows with nothing paid lead to a change form. buildRecChgData is given
                // all selected rows, so the first zero-paid row opens one form holding every
                // selected row and no further form is opened.
                if (e_paidamount.compareTo(BigDecimal.ZERO) == 0) {
                    payInfoChg(buildRecChgData(this.getModel().getDataEntity(), selectRows));
                    break;
                }
            }
        }

        if (StringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "seachrecchg")) {
            // The focused row is used; all change bills made from it are looked up, with no limit
            // and no sort.
            int index = this.getModel().getEntryCurrentRowIndex("cas_payapplyentry");
            DynamicObject applyEntry = getModel().getEntryRowEntity("cas_payapplyentry", index);
            Object pkValue = applyEntry.getPkValue();

            QFilter filter = new QFilter("entrys.sourceentryid", "=", applyEntry.getPkValue());
            DynamicObjectCollection changeBills = QueryServiceHelper.query("cas_paychgbill",
                    "id,entrys.sourceentryid", filter.toArray());
            // With exactly one bill it opens in edit mode; with none nothing is shown.
            if (changeBills.size() == 1) {
                BillShowParameter parameter = new BillShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setFormId("cas_paychgbill_payapply");
                parameter.setPkId(changeBills.get(0).get("id"));
                this.getView().showForm(parameter);
            }
            if (changeBills.size() > 1) {
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("cas_paychgbill");
                // The list is shown in the F7 list form configured for cas_paychgbill, as a plain
                // single-select list rather than a lookup.
                FormConfig formConfig = FormMetadataCache.getListFormConfig("cas_paychgbill");
                String f7ListFormId = formConfig.getF7ListFormId();
                showParameter.setFormId(f7ListFormId);
                showParameter.setLookUp(false);
                showParameter.setShowApproved(false);
                showParameter.setShowTitle(false);
                showParameter.setMultiSelect(false);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

                // The entry key is handed to the list as a serialized filter under qFilterStr, so
                // the list can show only the change bills made from this row.
                QFilter qFilter = new QFilter("entrys.sourceentryid", "in", pkValue);
                showParameter.setCustomParam(QFILTERSTR, qFilter.toSerializedString());
                this.getView().showForm(showParameter);
            }

        }
    }

    //申请单的收款信息变更
    private void payInfoChg(JSONObject data) {
        // Opens a new change bill in a new main tab. The prepared JSON is passed as a string under
        // payApplyData. This plugin is registered as the close callback under CALLBACK_LOCKBILL.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("cas_paychgbill_payapply");
        showParameter.setCustomParam(PAYAPPLYDATA, data.toJSONString());
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_LOCKBILL));
        this.getView().showForm(showParameter);
    }

    //保存选中行的数据和选中行的行号
    private JSONObject buildRecChgData(DynamicObject payApplyBill, int[] indexs) {
        // Builds the custom parameter read by the change bill. It holds the bill number under both
        // ORG and SOURCEBILLNO, the form's primary key, the entity type name and the selected row
        // indexes. For example, indexes {0, 2} become the JSON array [0,2] through a
        // serialize-and-parse round trip.
        JSONObject entity = new JSONObject();
        //组织
        entity.put(ORG, payApplyBill.get("billno"));
        //源单主键
        entity.put(SOURCEID, this.getModel().getDataEntity().getPkValue());
        // 源单编号
        entity.put(SOURCEBILLNO, payApplyBill.get("billno"));
        //单据类型
        entity.put(SOURCETYPE, payApplyBill.getDataEntityType().getName());
        entity.put(SOURCEACTION, SOURCEACTION);
        //选中行的行号
        entity.put(SELECTROW, JSONArray.parseArray(JSON.toJSONString(indexs)));
        return entity;
    }

    //发起变更前的校验
    private boolean checkChg(int[] selectRows) {
        // An empty selection is rejected before any status check.
        if (selectRows.length <= 0) {
            getView().showErrorNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "PayApplyRecChgPlugin_0", "fi-cas-formplugin", new Object[0]));
            return false;
        }
        // Collects the e_splitid of each selected row; payment info lines are matched to these
        // through entry_applyid.
        List<Object> applyIds = new ArrayList<>(selectRows.length);
        for (int index : selectRows) {
            DynamicObject applyEntry = getModel().getEntryRowEntity("cas_payapplyentry", index);
            applyIds.add(applyEntry.get("e_splitid"));
        }
        DynamicObjectCollection payInfoCollection = getModel().getEntryEntity("cas_payinfo");
        // The lines are scanned in entry order, and the first matched line that is paying, paid or
        // scheduled stops the check with its own message. Any other status, or a line not tied to
        // a selected row, lets the check pass.
        for (DynamicObject payInfo : payInfoCollection) {
            String entry_paystatus = payInfo.getString("entry_paystatus");
            Long applyid = payInfo.getLong("entry_applyid");
            if (applyIds.indexOf(applyid) >= 0) {
                if (PayStatusEnum.PAYING.getValue().equals(entry_paystatus.trim())) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("该笔申请已在付款中，请先删除下游付款单后再发起变更。", "PayApplyRecChgPlugin_1",
                                    "fi-cas-formplugin", new Object[0]));
                    return false;
                } else if (PayStatusEnum.PAYMENTSUCCESS.getValue().equals(entry_paystatus.trim())) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("该笔申请已付款，无需发起变更。", "PayApplyRecChgPlugin_5",
                                    "fi-cas-formplugin", new Object[0]));
                    return false;
                } else if (PayStatusEnum.PAYSCHEFUND.getValue().equals(entry_paystatus.trim())) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("该笔申请已排款，请先取消排款后再发起变更。", "PayApplyRecChgPlugin_2",
                                    "fi-cas-formplugin", new Object[0]));
                    return false;
                }
            }
        }
        return true;
    }
}
