/*
 * Backs a dialog where the user picks one letter of credit for the payment bill whose id arrives
 * as the custom parameter "payBillId". Each handler reads that parameter and queries cas_paybill
 * on its own, so no state is kept in the plugin. On creation the form shows the bill's actual pay
 * amount and currency. The letter lookup is narrowed by the bill's org, payer bank, currency,
 * amount and payee. Picking a letter copies its amount into the form, and a successful confirm
 * hands the bill id and letter number back to the parent and closes.
 */
package kd.fi.cas.formplugin.pay;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.formplugin.PaymentBillEdit;

public class PayBillSelectCreditEdit extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The lookup listener is attached here, at registration, so it is already in place when
        // the user first opens the letter picker.
        initCreditBillF7();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Other operations, and a confirm whose operation result failed, fall through and do
        // nothing here.
        if ("confirm".equals(operateKey) && e.getOperationResult().isSuccess()) {
            DynamicObject creditBill = (DynamicObject) getModel().getValue("lettercredit");
            if (creditBill != null) {
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                Object payBillId = formShowParameter.getCustomParam("payBillId");

                String lcBillNo = creditBill.getString("billno");
                // 将付款单ID和信用证单号返回给父页面
                Map<String, Object> returnData = new HashMap<>(8);
                // The parent must read the lowercase key "paybillid", although the incoming
                // parameter is named "payBillId".
                returnData.put("paybillid", payBillId);
                returnData.put("lcBillNo", lcBillNo);

                this.getView().returnDataToParent(returnData);
                this.getView().close();
            } else {
                // With no letter chosen, the dialog stays open so the user can pick one and
                // confirm again.
                this.getView().showTipNotification(ResManager.loadKDString("请选择信用证后确定。", "PayBillSelectCreditEdit_0", "fi-cas-formplugin", new Object[0]));
            }
        }
    }

    private void initCreditBillF7() {
        BasedataEdit creditBillEdit = (BasedataEdit) this.getControl("lettercredit");
        creditBillEdit.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object payBillId = formShowParameter.getCustomParam("payBillId");

            // The bill is queried each time the picker opens, so the filter follows the bill's
            // currently stored values.
            DynamicObject payInfo = QueryServiceHelper.queryOne("cas_paybill", "id,org,payerbank,actpayamt,payeetype,payeename,currency", new QFilter[]{new QFilter("id", "=", payBillId)});

            // If no bill matches the id, the picker opens without this filter.
            if (payInfo != null) {
                Long orgId = payInfo.getLong("org");
                Long bankId = payInfo.getLong("payerbank");
                Long currencyId = payInfo.getLong("currency");
                BigDecimal actPayAmt = payInfo.getBigDecimal("actpayamt");
                String payeeType = payInfo.getString("payeetype");
                String payeeName = payInfo.getString("payeename");

                QFilter qFilter = PaymentBillEdit.lcBizF7Filter(orgId, bankId, currencyId, actPayAmt, payeeType, payeeName);
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // Single select, because the field holds one letter and confirm returns one bill
                // number.
                showParameter.setMultiSelect(false);
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 根据付款单ID带出付款金额和币种
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object payBillId = formShowParameter.getCustomParam("payBillId");

        DynamicObject payBill = QueryServiceHelper.queryOne("cas_paybill", "id,actpayamt,currency", new QFilter[]{new QFilter("id", "=", payBillId)});
        // If the bill is not found, payamt and currency keep their defaults, but the two labels
        // below are still filled.
        if (payBill != null) {
            BigDecimal payAmt = payBill.getBigDecimal("actpayamt");
            Long currency = payBill.getLong("currency");

            getModel().setValue("payamt", payAmt);
            getModel().setValue("currency", currency);
        }
        getModel().setValue("textfield", ResManager.loadKDString("信用证合计金额：", "PayBillSelectCreditEdit_1", "fi-cas-formplugin", new Object[0]));
        getModel().setValue("textfield1", ResManager.loadKDString("付款处理合计金额：", "PayBillSelectCreditEdit_2", "fi-cas-formplugin", new Object[0]));

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "lettercredit":
                Object creditObj = getModel().getValue("lettercredit");
                if (null != creditObj) {
                    DynamicObject creditBill = (DynamicObject) creditObj;
                    // creditamt follows the chosen letter's amount. When the selection is cleared
                    // it becomes zero rather than null, so the totals still show a number.
                    getModel().setValue("creditamt", creditBill.getBigDecimal("amount"));
                } else {
                    getModel().setValue("creditamt", BigDecimal.ZERO);
                }
                break;
            default:
                break;

        }
    }

}
