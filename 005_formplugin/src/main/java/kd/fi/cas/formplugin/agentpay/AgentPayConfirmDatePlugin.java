/*
 * This dialog lets the user enter a pay date for an agent payment. Unless the caller passed
 * "isList", it shows the pay amount and currency from the caller's custom parameters. Clicking
 * "btnok" checks the date and rejects it if empty or if it is more than one day after the current
 * date. It then returns a map with the single key "paydate" to the parent form and closes.
 */
package kd.fi.cas.formplugin.agentpay;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.cas.util.DateUtils;

/**
* 代付 输入付款日期
*/
public class AgentPayConfirmDatePlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration the click handler never receives "btnok" events.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Only the presence of the key counts, not its value. Any caller that passes "isList" gets
        // blank amount and currency fields.
        if(!customParams.containsKey("isList")){
            getModel().setValue("payamount", customParams.get("payamount"));
            getModel().setValue("currency", customParams.get("currency"));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "btnok":
                Date paydate = (Date)getModel().getValue("paydate");
                if(paydate == null){
                    this.getView().showTipNotification(ResManager.loadKDString("付款日期为空。","AgentPayConfirmDatePlugin_2", "fi-cas-formplugin",new Object[0]));
                    return;
                }
                // The date is rejected when DateUtils.getDiffDays from the current date to paydate
                // is greater than 1.
                if(paydate != null && DateUtils.getDiffDays(DateUtils.getCurrentDate(),paydate)>1 ){
                    this.getView().showTipNotification(ResManager.loadKDString("“付款日期”应早于或等于当前日期。","AgentPayConfirmDatePlugin_1", "fi-cas-formplugin",new Object[0]));
                    return;
                }
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("paydate",paydate);
                // The data is returned before close so the parent receives the chosen date when
                // the dialog closes.
                this.getView().returnDataToParent(dataMap);
                this.getView().close();
                break;
            default:
                break;
        }
    }
}
