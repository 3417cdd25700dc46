/*
 * Opens the bank-interface bill generated from the current payment bill after the
 * tracebankpaymentbill operation succeeds. It also opens transaction detail records from links in
 * the bankcheckentity grid. cas_paybill maps to bei_bankpaybill and cas_agentpaybill to
 * bei_bankagentpay. The downstream bill is found by its sourcebillid pointing at this bill's id.
 */
package kd.fi.cas.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Module     : 出纳管理 - 付款
 *
 * 当前的单据可以追踪银行付款单、委托付款单
 */
public class TracePaymentBillEdit extends AbstractBillPlugIn implements HyperLinkClickListener{
    /**
     * Both fields are written on each trace. targetBillType keeps its earlier value when the
     * entity name matches neither payment bill type.
     */
    private String targetBillType = null;
    private String sourceBillType = null;

    /**
     * Description: 调用操作之后
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        OperationResult result = args.getOperationResult();
        String key = op.getOperateKey();
        switch (key) {
            case "tracebankpaymentbill":
                // The trace runs only when the operation returned a result and that result
                // succeeded.
                if(result != null  && result.isSuccess()){
                    tracePaymentBill();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Description： 追踪并打开下游单据
     */
    private void tracePaymentBill() {

        sourceBillType = this.getModel().getDataEntityType().getName();

        if(sourceBillType.equalsIgnoreCase("cas_paybill")){
            targetBillType = "bei_bankpaybill";
        }else if(sourceBillType.equalsIgnoreCase("cas_agentpaybill")){
            targetBillType = "bei_bankagentpay";
        }

        // A primary key of 0 means the bill has not been saved, so no downstream bill can
        // reference it.
        Long billId = (Long)this.getModel().getDataEntity().getPkValue();
        // 单据未保存时不存在下游单据
        if(billId.longValue() == 0L){
            this.getView().showTipNotification(ResManager.loadKDString("下游单据未生成。", "TracePaymentBillList_1", "fi-cas-formplugin"));
            return;
        }


        // Sorting by createtime descending puts the newest downstream bill first, and only that
        // one is opened.
        DynamicObject[] targetBills = BusinessDataServiceHelper.load(
                targetBillType,
                "id",
                new QFilter[]{
                        new QFilter("sourcebillid", "=", billId)
                },
                "createtime desc"
        );
        // 下游单据不存在时提示
        if(null == targetBills || targetBills.length == 0){
            this.getView().showTipNotification(ResManager.loadKDString("下游单据未生成。", "TracePaymentBillList_1", "fi-cas-formplugin"));
            return;
        }


        // 打开最新生成的下游单据
        // 根据当前应用设置权限校验的应用ID
        String curAppId = this.getView().getFormShowParameter().getAppId();
        // The permission-check app id is cbei when opened from cas, bei when opened from fs or tr,
        // and cbei for any other or null app id.
        if (curAppId != null && curAppId.equals("cas")) curAppId = "cbei";
        else if (curAppId != null && (curAppId.equals("fs") || curAppId.equals("tr"))) curAppId = "bei";
        else curAppId = "cbei";

        BillShowParameter showParameter = new BillShowParameter();
        //参数
        showParameter.getCustomParams().put("checkRightAppId", curAppId);
        // The permission-check app id is sent as a custom parameter, and the form is marked as
        // already authorised. The target opens read-only in a new main tab with its toolbar
        // hidden.
        showParameter.setHasRight(true);
        showParameter.setPkId(targetBills[0].get("id"));
        showParameter.setFormId(targetBillType);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCustomParam("isshowtoolbarap", "no");
        this.getView().showForm(showParameter);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid bankcheckentity = this.getView().getControl("bankcheckentity");
        // The grid must exist on the form, since the listener is added without a null check.
        bankcheckentity.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String key = hyperLinkClickEvent.getFieldName();
        if("edetailbillno".equals(key)) {//交易明细号
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            //跳转至明细详情
            BillShowParameter showForm = new BillShowParameter();
            showForm.setFormId("bei_transdetail_cas");
            showForm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The hyperlink is on the detail number, but the record opened is the one whose id is
            // in edetailid on the same row.
            showForm.setPkId(getModel().getValue("edetailid", rowIndex));
            showForm.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showForm);
        }

    }
}
