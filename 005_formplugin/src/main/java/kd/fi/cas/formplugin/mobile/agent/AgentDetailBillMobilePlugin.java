/*
 * Fills the mobile detail form for one payment row, opened from the agent bill's row click. After
 * binding it copies values from the parent view's model and writes the payment method as label
 * text. It then hides, on the current card row, unused cross-border fields, the local amount when
 * both currencies match, and either the plain or the encoded account and amount. For cross-border
 * bills it resolves the sendway and checkuse codes to localized text. Finally it clears the
 * changed flag so the copied values do not count as edits.
 */
package kd.fi.cas.formplugin.mobile.agent;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractMobBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.fi.cas.formplugin.mobile.CommonHelper;
import kd.fi.cas.util.EmptyUtil;

public class AgentDetailBillMobilePlugin extends AbstractMobBasePlugIn {

    /**
     * 付款详细信息——跨境付款业务
     */
    private static final List<String> CROSS_PAY = new ArrayList<>(10);

    static {
        // These fields stay hidden unless the bill is cross-border and the parent value is filled.
        // paymethod, sendway and checkuse are not copied into the model; their text goes to the
        // paymethodvalue, sendvalue and checkusevalue labels.
        CROSS_PAY.add("paymentterm");
        CROSS_PAY.add("reccountry");
        CROSS_PAY.add("recbankaddress");
        CROSS_PAY.add("recemail");
        CROSS_PAY.add("mobile");
        CROSS_PAY.add("paymentfps");
        CROSS_PAY.add("paymentareacode");
        CROSS_PAY.add("recswiftcode");
        CROSS_PAY.add("recroutingnum");
        CROSS_PAY.add("recothercode");
        CROSS_PAY.add("paymethod");
        CROSS_PAY.add("auditparam");
        CROSS_PAY.add("transtype");
        CROSS_PAY.add("sendway");
        CROSS_PAY.add("checkuse");
        CROSS_PAY.add("paynature");
    }

    @Override
    public void afterBindData(EventObject e) {
        // The base binding runs first, so these copies overwrite whatever it loaded.
        super.afterBindData(e);

        /**
         * 设置模型中的值
         */
        IDataModel model = this.getModel();
        // The form must be opened as a child, because every value is read from the parent view's
        // model.
        IDataModel parentModel = this.getView().getParentView().getModel();
        model.setValue("e_bookdate", parentModel.getValue("e_bookdate"));
        model.setValue("payee", parentModel.getValue("payee"));
        model.setValue("payeename", parentModel.getValue("payeename"));
        model.setValue("payeeacctbank", parentModel.getValue("payeeacctbank"));
        model.setValue("payeebankname", parentModel.getValue("payeebankname"));
        model.setValue("e_amount", parentModel.getValue("e_amount"));
        model.setValue("e_localamt", parentModel.getValue("e_localamt"));
        model.setValue("e_fundflowitem", parentModel.getValue("e_fundflowitem"));
        model.setValue("e_remark", parentModel.getValue("e_remark"));
        model.setValue("certtype", parentModel.getValue("certtype"));
        model.setValue("certnum", parentModel.getValue("certnum"));

        // 币种及跨境付款信息
        model.setValue("currency", parentModel.getValue("currency"));
        model.setValue("basecurrency", parentModel.getValue("basecurrency"));
        model.setValue("paymentterm", parentModel.getValue("paymentterm"));
        model.setValue("reccountry", parentModel.getValue("reccountry"));
        model.setValue("recbankaddress", parentModel.getValue("recbankaddress"));
        model.setValue("recemail", parentModel.getValue("recemail"));
        model.setValue("mobile", parentModel.getValue("mobile"));
        model.setValue("paymentfps", parentModel.getValue("paymentfps"));
        model.setValue("paymentareacode", parentModel.getValue("paymentareacode"));
        model.setValue("recswiftcode", parentModel.getValue("recswiftcode"));
        model.setValue("recroutingnum", parentModel.getValue("recroutingnum"));
        model.setValue("recothercode", parentModel.getValue("recothercode"));
        model.setValue("auditparam", parentModel.getValue("auditparam"));
        model.setValue("transtype", parentModel.getValue("transtype"));
        model.setValue("paynature", parentModel.getValue("paynature"));

        // 写入付款方式标签值
        Label paymentMethodValue = this.getControl("paymethodvalue");
        // The parent's paymethod value must be a String for this cast.
        paymentMethodValue.setText((String) parentModel.getValue("paymethod"));

        boolean isCrossPay = (boolean) parentModel.getValue("iscrosspay");
        // All visibility changes below apply only to the current row of entryentity.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        CardEntry cardEntry = this.getControl("entryentity");

        // This loop only hides fields and never shows them, leaving visible ones as the form
        // defines them.
        for (String field : CROSS_PAY) {
            if (isCrossPay && !EmptyUtil.isEmpty(parentModel.getValue(field))) {
                continue;
            }

            cardEntry.setChildVisible(false, rowIndex, new String[]{field});
        }

        // 如果是单一本币,则折本位币字段不可见
        DynamicObject currency = (DynamicObject) parentModel.getValue("currency");
        DynamicObject baseCurrency = (DynamicObject) parentModel.getValue("basecurrency");
        // Both currencies must be set in the parent, since isSameCurrency dereferences them.
        if (CommonHelper.isSameCurrency(currency, baseCurrency)) {
            cardEntry.setChildVisible(false, rowIndex, new String[]{"e_localamt"});
        }

        // 加密付款信息的显示
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> mapCustomParam = showParameter.getCustomParams();
        // With the parameter, exactly one set of each pair shows: isEncode true shows
        // encodepayeeacctbank and encodeamount and hides the plain pair. Without the parameter,
        // only the encoded pair is hidden.
        if (mapCustomParam.containsKey("isEncode")) {
            boolean isEncode = (boolean) mapCustomParam.get("isEncode");
            cardEntry.setChildVisible(!isEncode, rowIndex, new String[]{"payeeacctbank", "e_amount"});
            cardEntry.setChildVisible(isEncode, rowIndex, new String[]{"encodepayeeacctbank", "encodeamount"});

        } else {
            cardEntry.setChildVisible(false, rowIndex, new String[]{"encodepayeeacctbank", "encodeamount"});
        }

        // 处理固定值显示
        if (isCrossPay) {
            // Only the sendway and checkuse options are collected from the transaction type.
            List<String> props = new ArrayList<>(10);
            props.add("sendway");
            props.add("checkuse");
            DynamicObject crossTranType = (DynamicObject) parentModel.getValue("crosstrantype");
            Map<String, String> fieldValues = CommonHelper.getFieldValues(crossTranType, props);
            Label sendValue = this.getControl("sendvalue");
            // The parent's stored code is the lookup key. A code missing from the map, or an empty
            // transaction type, gives a null label text.
            sendValue.setText(fieldValues.get(parentModel.getValue("sendway")));
            Label checkuseValue = this.getControl("checkusevalue");
            checkuseValue.setText(fieldValues.get(parentModel.getValue("checkuse")));
        }
        // This must come after every setValue above, or the copied values would leave the form
        // marked as changed.
        this.getModel().setDataChanged(false);
    }


}
