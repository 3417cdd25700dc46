/*
 * Copies payment detail values from the parent view's model into this form's model once data is
 * bound. It then clears the data-changed flag so the copied values don't mark the form as edited.
 */
package kd.fi.cas.formplugin.mobile.pay;

import java.util.EventObject;

import kd.bos.base.AbstractMobBasePlugIn;
import kd.bos.entity.datamodel.IDataModel;

public class PayDetailMobilePlugin extends AbstractMobBasePlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        IDataModel parentModel = this.getView().getParentView().getModel();
        model.setValue("settleorg", parentModel.getValue("settleorg"));//结算组织
        model.setValue("e_paymenttype", parentModel.getValue("e_paymenttype"));//付款类型
        model.setValue("e_payableamt", parentModel.getValue("e_payableamt"));//本次应付金额
        model.setValue("e_discountamt", parentModel.getValue("e_discountamt"));//本次折扣(含税)
        model.setValue("e_actamt", parentModel.getValue("e_actamt"));//实付金额
        model.setValue("e_settledamt", parentModel.getValue("e_settledamt"));//已结算金额
        model.setValue("e_unsettledamt", parentModel.getValue("e_unsettledamt"));//待结算金额
        model.setValue("e_fundflowitem", parentModel.getValue("e_fundflowitem"));//资金流向项目
        model.setValue("costcenter", parentModel.getValue("costcenter"));//归集成本中心
        model.setValue("productline", parentModel.getValue("productline"));//归集产品线
        model.setValue("project", parentModel.getValue("project"));//归集项目
        // The parent's contractnumber lands in the local conbillnumber; all other fields keep the
        // same key.
        model.setValue("conbillnumber", parentModel.getValue("contractnumber"));//合同编码
        model.setValue("e_material", parentModel.getValue("e_material"));//物料信息
        model.setValue("e_expenseitem", parentModel.getValue("e_expenseitem"));//费用项目
        model.setValue("currency", parentModel.getValue("currency"));//币种
        model.setValue("e_remark", parentModel.getValue("e_remark"));//备注
        // Must follow every setValue above; clearing the flag earlier would leave the form marked
        // as changed.
        this.getModel().setDataChanged(false);
    }
}
