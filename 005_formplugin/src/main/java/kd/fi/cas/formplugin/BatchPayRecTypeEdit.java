/*
 * Dialog for changing the bill type and counterparty type of a batch payment apply, payment or
 * receipt bill, opened by a parent form that passes "batchbillname". When the dialog opens, it
 * copies into its own model every field of its model that the parent model also has. It then shows
 * the panel that matches the bill kind and loads the counterparty combo lists. Later edits to
 * "paymenttype", "entrance" or "biztype" reload the dependent combo. The OK button sends the six
 * chosen values back to the parent in one map and closes the dialog.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.enums.PaymentTypeEnum;
import kd.fi.cas.enums.RecTypeEnum;
import kd.fi.cas.formplugin.common.DynamicFormPlugin;
import kd.fi.cas.util.EmptyUtil;

/**调整单据类型单据编辑插件
 * @Description: 根据单据获取不同的单据类型，不同的单据根据明细单据体类型过滤
 */
public class BatchPayRecTypeEdit extends DynamicFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button gets a click listener, so click() reacts to "btnok" alone.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView parentView = getView().getParentView();
        IDataModel parentModel = parentView.getModel();
        IDataModel model = this.getModel();
        DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
       // The copy is by name: a dialog field is filled only when the parent model has a property
       // of the same name, so the dialog opens with the parent's current values.
       for (IDataEntityProperty property : properties) {
           String propName = property.getName();
           if (parentModel.getProperty(propName) != null)
               this.setValue(propName, parentModel.getValue(propName));
        }
       FormShowParameter showParameter = this.getView().getFormShowParameter();
       String batchBillName = (String)showParameter.getCustomParam("batchbillname");
       // Exactly one of the three panels is shown, and any other bill name leaves all visibility
       // as it was.
       switch (batchBillName){
           case "cas_batchpayapply":
               this.getView().setVisible(true, "applypayflex");
               this.getView().setVisible(false, "paybillflex");
               this.getView().setVisible(false,"recbillflex");
               break;
           case "cas_batchpaybill":
               this.getView().setVisible(false, "applypayflex");
               this.getView().setVisible(true, "paybillflex");
               this.getView().setVisible(false,"recbillflex");
               String entrance =(String) getModel().getValue("entrance");
               // Passes false so the combo is filled but the "payeetype" value copied from the
               // parent is kept.
               fillPayeeType(entrance,false);
               break;
           case "cas_batchrecbill":
               this.getView().setVisible(false, "applypayflex");
               this.getView().setVisible(false, "paybillflex");
               this.getView().setVisible(true,"recbillflex");
               //根据业务类型编码获取往来类型
               String biztype =(String) getModel().getValue("biztype");
               // Passes false here too, so the copied "payertype" stays selected.
               fillPayerType(biztype,false);
               break;
           default:
               break;
       }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // A reference comparison, so setting the same instance again does no reload.
        if (newValue == oldValue) {
            return;
        }
        switch (key) {
            case "paymenttype":
                // 当收付款基础类型变化时，联动修改收款对象类型/付款对象类型
                updateEntryPayeeType((DynamicObject) newValue);
                break;
            case "entrance":
                //当单据入口改变时联动修改往来类型
                fillPayeeType((String) newValue,true);
                break;
            case "biztype":
                //当业务类型编码改变时联动修改往来类型
                fillPayerType((String) newValue,true);
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "btnok":
                btnOk();
                break;
        }
    }

    /**
     * Rebuilds the "payeetype" options from the entry value. For a payment entry
     * (PaymentTypeEnum.AP) only supplier, customer and employee are offered, in that order. Any
     * other entry offers every AsstActTypeEnum value in declaration order. With setDefaultValue
     * true the first option is selected, for example supplier when entrance is AP.
     */
    private void fillPayeeType(String entrance,boolean setDefaultValue){
        ComboEdit payeetypeCbo = this.getView().getControl("payeetype");
        List<ComboItem> comboItem = new ArrayList<ComboItem>();
        //如果是付款单据
        if (PaymentTypeEnum.AP.name().equals(entrance)) {
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.SUPPLIER.getName()),AsstActTypeEnum.SUPPLIER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.CUSTOMER.getName()),AsstActTypeEnum.CUSTOMER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()),AsstActTypeEnum.EMPLOYEE.getValue()));
        } else {
            for (AsstActTypeEnum asstAct : AsstActTypeEnum.values()) {
                comboItem.add(new ComboItem(new LocaleString(asstAct.getName()),asstAct.getValue()));
            }
        }
        payeetypeCbo.setComboItems(comboItem);
        if (setDefaultValue) this.getModel().setValue("payeetype", comboItem.get(0).getValue());
    }

    /**
     * Rebuilds the "e_payeetype" options from the chosen payment type's "biztype" and
     * "ispartpayment". A null or empty payment type leaves the combo untouched.
     */
    private void updateEntryPayeeType(DynamicObject paymentType) {
        if (EmptyUtil.isEmpty(paymentType)) {
            return;
        }
        //初始化所有往来对象类型
        ComboItem customerCI = new ComboItem(new LocaleString(AsstActTypeEnum.CUSTOMER.getName()), AsstActTypeEnum.CUSTOMER.getValue());
        ComboItem supplierCI = new ComboItem(new LocaleString(AsstActTypeEnum.SUPPLIER.getName()), AsstActTypeEnum.SUPPLIER.getValue());
        ComboItem employeeCI = new ComboItem(new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()), AsstActTypeEnum.EMPLOYEE.getValue());
        ComboItem companyCI = new ComboItem(new LocaleString(AsstActTypeEnum.COMPANY.getName()), AsstActTypeEnum.COMPANY.getValue());
        ComboItem otherCI = new ComboItem(new LocaleString(AsstActTypeEnum.OTHER.getName()), AsstActTypeEnum.OTHER.getValue());
        String bizType = paymentType.getString("biztype");
        boolean isPartPay = paymentType.getBoolean("ispartpayment");
        ComboEdit ePayeeType = this.getView().getControl("e_payeetype");
        List<ComboItem> comboItems = new ArrayList<ComboItem>();
        //同行互转和现金存取时，收款对象类型先放入单位并选中
        if (PayAndRecBizTypeEnum.TRANSFER_SAME.getValue().equals(bizType)
                || PayAndRecBizTypeEnum.CASH_ACCESS.getValue().equals(bizType)) {
            comboItems.add(companyCI);
            ePayeeType.setComboItems(comboItems);
            ePayeeType.selectedStore(companyCI);
        }
        //部分付款时追加供应商、客户、职员，否则追加全部往来类型
        if (isPartPay) {
            comboItems.add(supplierCI);
            comboItems.add(customerCI);
            comboItems.add(employeeCI);
            ePayeeType.setComboItems(comboItems);
        } else {
            comboItems.add(supplierCI);
            comboItems.add(customerCI);
            if(!comboItems.contains(companyCI)){
                comboItems.add(companyCI);
            }
            comboItems.add(employeeCI);
            comboItems.add(otherCI);
            ePayeeType.setComboItems(comboItems);
        }
    }
    /**
     * Rebuilds the "payertype" options for a receipt bill from the business type value passed in.
     * When it equals RecTypeEnum.OtherRec the list starts with employee and has five entries;
     * otherwise it is customer, supplier, employee. With setDefaultValue true the first entry is
     * selected.
     */
    private void fillPayerType(String rectype,boolean setDefaultValue){
        ComboEdit payertypeList = this.getView().getControl("payertype");
        List<ComboItem> comboItem = new ArrayList<ComboItem>();
        if(RecTypeEnum.OtherRec.toString().equals(rectype)){
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()),AsstActTypeEnum.EMPLOYEE.getValue()));
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.OTHER.getName()),AsstActTypeEnum.OTHER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.COMPANY.getName()),AsstActTypeEnum.COMPANY.getValue()));
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.CUSTOMER.getName()),AsstActTypeEnum.CUSTOMER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.SUPPLIER.getName()),AsstActTypeEnum.SUPPLIER.getValue()));
        }else{
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.CUSTOMER.getName()),AsstActTypeEnum.CUSTOMER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.SUPPLIER.getName()),AsstActTypeEnum.SUPPLIER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()),AsstActTypeEnum.EMPLOYEE.getValue()));
        }
        payertypeList.setComboItems(comboItem);
        if (setDefaultValue) this.getModel().setValue("payertype", comboItem.get(0).getValue());
    }
    /**
     * All six keys are always put, even the ones for panels that were hidden, so the parent gets
     * null or the copied value for fields of other bill kinds.
     */
    private void btnOk(){
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("paymenttype",this.getValue("paymenttype"));
        resultMap.put("e_payeetype",this.getValue("e_payeetype"));
        //针对调整付款单时候的设置
        resultMap.put("entrance",this.getValue("entrance"));
        resultMap.put("payeetype",this.getValue("payeetype"));
        //针对调整收款单时候的业务类型和往来类型的设置
        resultMap.put("biztype", this.getValue("biztype"));
        resultMap.put("payertype",this.getValue("payertype"));
        // The map must be handed to the parent before close(), since closing ends the dialog's
        // view.
        this.getView().returnDataToParent(resultMap);
        this.getView().close();
    }
}
