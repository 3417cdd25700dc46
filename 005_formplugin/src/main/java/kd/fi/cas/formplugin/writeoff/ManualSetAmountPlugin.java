/*
 * Shows a currency and an amount passed in by the parent form, lets the user edit the amount, and
 * hands it back when the "ok" operation succeeds. The currency and amount parameters are copied
 * into the model when data is created. The row and entry parameters are only passed through and
 * return to the parent with the currency and the model's amount, after which the popup closes.
 */
package kd.fi.cas.formplugin.writeoff;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ManualSetAmountPlugin extends AbstractFormPlugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The currency is read through toString and parsed, so either a Long or numeric text is
        // accepted; non-numeric text throws NumberFormatException.
        Long currency = Long.parseLong(parameter.getCustomParam("currency").toString());
        // Unlike currency, the amount is cast directly, so the parent must pass a BigDecimal or
        // nothing.
        BigDecimal amount = (BigDecimal) parameter.getCustomParam("amount");
        IDataModel model = this.getModel();
        model.setValue("currency", currency);
        model.setValue("amount", amount);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // A null operation result counts as failure, so nothing is returned to the parent.
        boolean isSuccess = null != args.getOperationResult() && args.getOperationResult().isSuccess();
        if (!isSuccess) {
            return;
        }

        String operateKey = args.getOperateKey();
        if ("ok".equals(operateKey)) {
            //自定义填写
            IDataModel model = this.getModel();
            FormShowParameter parameter = this.getView().getFormShowParameter();
            String rowPk = (String) parameter.getCustomParam("row");

            // The parent reads this array by position: row key, entry, currency, amount. Currency
            // is the raw parameter rather than the parsed Long, while amount comes from the model
            // and so includes the user's edit.
            this.getView().returnDataToParent(new Object[]{rowPk,
                    parameter.getCustomParam("entry"),
                    parameter.getCustomParam("currency"),
                    model.getValue("amount")});

            this.getView().close();
        }
    }
}
