/*
 * A dialog that lets the user pick claim bill numbers and hand the choice back to the opening
 * form. On creation it fills the claimbills combo field from the JSON custom parameter
 * claimBillNoList. OK returns the field's value to the parent under selectedClaimNoList and
 * closes, but only when something was chosen.
 */
package kd.fi.cas.formplugin.recclaim.claimhandle;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.cas.util.EmptyUtil;

public class ClaimConfirmResEdit extends AbstractFormPlugin {
    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";
    /**
     * Key of the combo field that both fills the options and supplies the value returned on OK.
     */
    private static final String HEAD_CLAIM_BILLS = "claimbills";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BTN_OK, BTN_CANCEL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String billNoData = (String)customParams.get("claimBillNoList");
        // With a missing or empty parameter the combo keeps its default items.
        if (EmptyUtil.isNoEmpty(billNoData)) {
            List<String> billNoList = SerializationUtils.fromJsonString(billNoData, List.class);
            if (EmptyUtil.isNoEmpty(billNoList)) {
                ComboEdit comboEdit = (ComboEdit)this.getControl(HEAD_CLAIM_BILLS);
                List<ComboItem> comboItemList = new ArrayList<>(10);
                // Each bill number serves as both the displayed caption and the stored value, so
                // the returned value is the bill number itself.
                billNoList.forEach(billNo -> comboItemList.add(new ComboItem(new LocaleString(billNo), billNo)));
                comboEdit.setComboItems(comboItemList);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button)evt.getSource();
        String key = btn.getKey();

        // Only btnok triggers work; any other button key, btncancel included, falls to the default
        // branch and is ignored here.
        switch (key) {
            case BTN_OK:
                doOk();
                break;
            default:
                break;
        }
    }

    private void doOk() {
        Map<String, Object> resultMap = new HashMap<>(8);
        IDataModel model = this.getModel();
        // The field value is passed to the parent as the raw string held by the model, without
        // parsing.
        String claimBills = (String)model.getValue(HEAD_CLAIM_BILLS);

        // With nothing selected the dialog stays open and shows no message, so OK has no visible
        // effect until a choice is made.
        if(EmptyUtil.isNoEmpty(claimBills)) {
            resultMap.put("selectedClaimNoList", claimBills);
            this.getView().returnDataToParent(resultMap);
            this.getView().close();
        }
    }
}
