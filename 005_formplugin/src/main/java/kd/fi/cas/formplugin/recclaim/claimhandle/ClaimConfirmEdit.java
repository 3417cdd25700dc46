/*
 * A confirmation dialog shown before a claim rejection whose downstream receipt bills are already
 * confirmed and settled. On creation it writes a warning title and lists the affected bill numbers
 * from the JSON custom parameter unSettleBillNoList. Pressing OK reads the matching ids from
 * unSettleBillIdList and asks the ar service ArUniversalUnSettleService to reverse the settlement.
 * The dialog then closes, and the user must reject again.
 */
package kd.fi.cas.formplugin.recclaim.claimhandle;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.util.EmptyUtil;

public class ClaimConfirmEdit extends AbstractFormPlugin {
    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";

    @Override
    public void registerListener(EventObject e) {
        // Both buttons are registered, but click acts only on btnok; btncancel reaches the default
        // branch and this plugin does nothing for it.
        addClickListeners(BTN_OK, BTN_CANCEL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();

        Html titleControl = (Html)this.getView().getControl("title");
        // The first argument fills %1$s as plain text, the irreversibility warning. The second
        // fills %2$s inside b tags, so the explanation of the automatic reverse settlement is
        // shown in bold.
        String title = String.format("<p style=\"font-size: 14px; line-height: 25px\">%1$s<b>%2$s</b></p>",
                ResManager.loadKDString("一旦反结算，流程不可逆，请您务必谨慎操作。",
                        "CAS-D-118677", "fi-cas-formplugin"),
                ResManager.loadKDString("以下即将被驳回的认领单，其下游收款单已确认收款并且已完成结算。如需继续驳回，需要先进行反结算。点击确定按钮，系统将自动执行反结算，稍后请您重新驳回认领结果。",
                        "CAS-W-558110", "fi-cas-formplugin"));
        titleControl.setConent(title);

        // The parent passes bill numbers as a JSON array string. If it is missing or empty, only
        // the title is shown.
        String billNoData = (String)customParams.get("unSettleBillNoList");
        if (EmptyUtil.isNoEmpty(billNoData)) {
            List<String> billNoList = SerializationUtils.fromJsonString(billNoData, List.class);
            if (EmptyUtil.isNoEmpty(billNoList)) {
                Html contentControl = (Html)this.getView().getControl("content");
                StringBuilder content = new StringBuilder();
                content.append("<p style=\"font-size: 13px; line-height: 20px; color: #cccccc;\">");
                // Each bill number is followed by a br tag, so the list renders one number per
                // line in grey text.
                billNoList.forEach(billNo -> content.append(billNo).append("<br/>"));
                content.append("</p>");
                contentControl.setConent(content.toString());
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button)evt.getSource();
        String key = btn.getKey();

        switch (key) {
            case BTN_OK:
                doOk();
                break;
            default:
                break;
        }
    }

    private void doOk() {
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String billIdData = (String)customParams.get("unSettleBillIdList");
        // The ids come from a separate parameter from the displayed numbers, so the two lists are
        // not checked against each other here.
        if (EmptyUtil.isNoEmpty(billIdData)) {
            List<Object> unSetBillIds = SerializationUtils.fromJsonString(billIdData, List.class);
            if(EmptyUtil.isNoEmpty(unSetBillIds)) {
                // Empty entries are dropped, and each id is turned to text and parsed as a long.
                // An entry whose text is not a plain integer throws NumberFormatException and
                // stops the service call.
                List<Long> billIdList = unSetBillIds.stream()
                        .filter(EmptyUtil::isNoEmpty)
                        .map(id -> Long.parseLong(id.toString()))
                        .collect(Collectors.toList());
                // The whole id list is sent as the single argument of canCelUnSettle in the fi/ar
                // application.
                DispatchServiceHelper.invokeBizService("fi", "ar", "ArUniversalUnSettleService", "canCelUnSettle", new Object[] {billIdList});
            }
        }
        // The dialog closes whether or not any ids were sent.
        this.getView().close();
    }
}
