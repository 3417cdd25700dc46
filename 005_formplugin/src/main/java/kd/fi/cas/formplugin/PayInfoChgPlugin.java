/*
 * Drives the form of a payment-information change bill. It hides the confirm bar when the form is
 * opened from the "tr" app, and shows the business type and the digital-currency panel according
 * to the first entry row. It refills the institution code and name on a row when one of two
 * account fields changes. The deliver operation opens the cas_paychgdeliver dialog for a bill
 * still in status A, and the dialog's close callback refreshes the view and reports success when a
 * message id comes back.
 */
package kd.fi.cas.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.DcepConverHelper;
import kd.fi.cas.util.EmptyUtil;

public class PayInfoChgPlugin extends AbstractBillPlugIn {
    /**
     * Action id that links the deliver dialog opened in beforeDoOperation to its handling in
     * closedCallBack; both places use the same literal value.
     */
    private static final String KEY_CHANGECHG_CALLBACK = "KEY_CHANGECHG_CALLBACK";

    public PayInfoChgPlugin() {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the "hide" control so click can hide the digital-currency panel.
        this.addClickListeners(new String[]{"hide"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String curAppId = this.getView().getFormShowParameter().getAppId();
        if(curAppId != null && curAppId.equals("tr")) {
            this.getView().setVisible(false, new String[]{"barconfirm"});
        }

        // Runs after data binding so the entry rows of the loaded bill are available.
        this.setBusinessTypeAndFlexVisible();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        Object id = this.getModel().getDataEntity().getPkValue();
        if("deliver".equals(key)) {
            // The status is read from the stored bill, not from the form's model, so unsaved edits
            // in the form do not affect the check.
            DynamicObject paychgbill = BusinessDataServiceHelper.loadSingle(this.getModel().getDataEntity().getPkValue(),"cas_paychgbill","id,chgtype,billstatus,sourcebillid");
            if(!"A".equals(paychgbill.get("billstatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("只能转交暂存的收款信息变更数据。", "PayInfoChgList_2", "fi-cas-formplugin", new Object[0]));
            } else {
                Object sourceId = this.getModel().getValue("sourcebillid");
                Object sourceType = this.getModel().getValue("sourcetype");
                // The dialog receives the bill id, source bill id and source type as custom
                // parameters and opens modally in add-new mode at 700 by 400.
                FormShowParameter showParameter = new FormShowParameter();
                StyleCss css = new StyleCss();
                css.setWidth("700");
                css.setHeight("400");
                showParameter.getOpenStyle().setInlineStyleCss(css);
                showParameter.setCustomParam("id", id);
                showParameter.setCustomParam("sourceId", sourceId);
                showParameter.setCustomParam("sourceType", sourceType);
                showParameter.setFormId("cas_paychgdeliver");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setStatus(OperationStatus.ADDNEW);
                showParameter.setCloseCallBack(new CloseCallBack(this, "KEY_CHANGECHG_CALLBACK"));
                this.getView().showForm(showParameter);
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // A returned map containing a messageId counts as a successful delivery and is shown for
        // 4000 ms; the refresh runs whether or not the dialog returned data.
        if("KEY_CHANGECHG_CALLBACK".equals(e.getActionId())) {
            this.getView().invokeOperation("refresh");
            Map<String, Object> data = (Map)e.getReturnData();
            if(null != data && null != data.get("messageId")) {
                this.getView().showSuccessNotification(ResManager.loadKDString("转交成功", "PayInfoChgList_3", "fi-cas-formplugin", new Object[0]), Integer.valueOf(4000));
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if("hide".equals(key)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flex_dcepinfo"});
        }

    }

    private void setBusinessTypeAndFlexVisible() {
        boolean isShow = false;
        // Only the first row of entrys decides visibility; with no rows the method returns and
        // leaves the controls as they are.
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entrys", 0);
        if(entryRowEntity == null) {
            return;
        }
        DynamicObject settleType = entryRowEntity.getDynamicObject("settletype");
        String businessType = entryRowEntity.getString("businesstype");
        boolean isDcep = BaseDataHelper.isSettleTypeDcep(settleType);
        if(isDcep) {
            isShow = true;
        }
        //结算方式为数字人民币时显示业务类型，钱包转账时再显示数字人民币信息面板
        this.getView().setVisible(isShow, new String[]{"businesstype"});
        // Example: a DCEP settle type with the wallet-transfer business type shows both controls;
        // DCEP with another business type shows businesstype but hides flex_dcepinfo; any other
        // settle type hides both.
        this.getView().setVisible(isShow && PayBusinessTypeEnum.WALLETTRANSFER.getValue().equals(businessType), new String[]{"flex_dcepinfo"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // Only the first entry of the change set is read, and the method returns when its old and
        // new values are the same reference, such as both null.
        if(newValue == oldValue) {
            return;
        }
        int rowIdx = e.getChangeSet()[0].getRowIndex();
        // Either account field fills afterinstitutioncode and afterinstitutionname on the changed
        // row through DcepConverHelper, and clearing the account clears both.
        switch(fieldKey) {
            case "afterpayeracctbank":
            case "chgpayeeaccbank":
                DynamicObject acct = (DynamicObject)newValue;
                if(EmptyUtil.isNoEmpty(acct)) {
                    String institutionCode = DcepConverHelper.getInstitUtionCode(acct);
                    String institutionName = DcepConverHelper.getInstitutionName(acct);
                    this.getModel().setValue("afterinstitutioncode", institutionCode, rowIdx);
                    this.getModel().setValue("afterinstitutionname", institutionName, rowIdx);
                } else {
                    this.getModel().setValue("afterinstitutioncode", null, rowIdx);
                    this.getModel().setValue("afterinstitutionname", null, rowIdx);
                }
        }
    }
}
