/*
 * Stores a flow and a receipt bill that share currency, account, amount and date. It then opens
 * the match plan plugin for the rec business type and direction, with matching by entry off, on a
 * plan with no rows. Clicking OK must return, under displayInfo, the default conditions as one
 * text in which referenced fields show their path.
 */
package kd.fi.cas.formplugin.smartmatch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.fi.cas.formplugin.Rows;

/** A receipt match plan: its default conditions, the referenced fields among them, are returned with their display text. */
class MatchPlanTest {

    @Test
    void theDefaultConditionsAreReturnedAsDisplayText() {
        DataStore.clear();
        DynamicObject currency = Rows.stored("bd_currency", "number", "CNY");
        DynamicObject account = Rows.stored("bd_accountbanks", "bankaccountnumber", "6222-0001");
        Rows.stored("bei_transdetail_cas", "currency", currency, "accountbank", account, "creditamount", java.math.BigDecimal.TEN,
                "bizdate", new java.util.Date());
        Rows.stored("cas_recbill", "currency", currency, "accountbank", account, "actrecamt", java.math.BigDecimal.TEN,
                "bizdate", new java.util.Date());
        FormShowParameter parameter = new FormShowParameter();
        // These three custom parameters select which default conditions the plugin builds.
        parameter.setCustomParam("biztype", "rec");
        parameter.setCustomParam("direction", "rec");
        parameter.setCustomParam("matchByEntry", false);
        Map<String, Control> controls = new HashMap<>();
        controls.put("transdetailfields", new ComboEdit());
        controls.put("bizfields", new ComboEdit());
        DynamicObject plan = Rows.of("cas_matchplan");
        // The entry collection is fetched but left empty, so every condition returned comes from
        // the plugin.
        plan.getDynamicObjectCollection("entryentity");
        // Passes a plugin instance rather than a class name, together with the show parameter.
        FormView view = Lifecycle.openForm(new MatchPlanPlugin(), "cas_matchplan", plan, controls, parameter);

        // OK must set return data on the view as a map.
        Lifecycle.click(view, "btnok");

        // Four conditions joined by " and ". Currency and account show the number fields they
        // reference, and for the rec direction the flow's creditamount pairs with the bill's
        // actrecamt.
        assertEquals("'currency.number'等于'currency.number' and 'accountbank.bankaccountnumber'等于'accountbank.bankaccountnumber'"
                + " and 'creditamount'等于'actrecamt' and 'bizdate'等于'bizdate'",
                ((Map<?, ?>) view.getReturnData()).get("displayInfo"));
    }
}
