/*
 * Opens the cross-border plugin on an agent pay bill and changes its fields. Setting the payer's
 * account fills in the account's country and picks the matching default trade type. Setting the
 * fee account narrows the currencies the fee currency list offers. Basedata rows are stored first
 * so that lookups can find them, and results are read from the model or from the F7 selection.
 */
package kd.fi.cas.formplugin.agentpay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.fi.cas.formplugin.Rows;

/** Cross-border agent pay: the payer's account gives the pay country and its bank category's default trade type. */
class AgentPayCrossTest {

    @Test
    void thePayersAccountGivesItsCountryAndTheDefaultTradeTypeAndClearsTheRowsTypes() {
        DataStore.clear();
        Map<String, Control> controls = new HashMap<>();
        // A basedata edit for each field the plugin works with here: fee account, fee currency and
        // both trade-type fields.
        for (String key : new String[] {"feeactbank", "feecurrency", "crosstrantype", "transtype"}) {
            controls.put(key, new BasedataEdit());
        }
        DynamicObject country = Rows.stored("bd_country", "number", "US", "name", "United States");
        DynamicObject category = Rows.stored("bd_bankcgsetting", "number", "C1");
        // Enabled and default, but for another bank category; it starts as the bill's trade type
        // and is expected to be replaced.
        DynamicObject otherCategorys = Rows.stored("bei_crosstrantype", "enable", "1", "isdefault", "1", "bankcate",
                Rows.stored("bd_bankcgsetting"), "bdcountry", country);
        // Same category and country but not default, so it is not the one chosen.
        Rows.stored("bei_crosstrantype", "enable", "1", "isdefault", "0", "bankcate", category, "bdcountry", country);
        // The only enabled, default trade type for this category and country, so it is expected in
        // the bill.
        DynamicObject wanted = Rows.stored("bei_crosstrantype", "enable", "1", "isdefault", "1", "bankcate", category, "bdcountry", country);
        // The payer account starts empty so that setting it is a change; the CN country and the
        // other trade type are what that change must overwrite.
        DynamicObject bill = Rows.of("cas_agentpaybill", "org", Rows.stored("bos_org"), "iscrosspay", true,
                "payerbank", null,
                "paycountry", Rows.stored("bd_country", "number", "CN"), "crosstrantype", otherCategorys);
        // One row with a transaction type of its own, which the account change is expected to
        // clear.
        bill.getDynamicObjectCollection("entry").addNew().set("transtype", Rows.stored("bei_transtype"));
        bill = DataStore.put("cas_agentpaybill", bill)[0];
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.agentpay.AgentPayCrossPlugin", "cas_agentpaybill", bill, controls);

        // The account carries the US country and category C1, the two keys the trade type is
        // matched on.
        Lifecycle.setValue(view, "payerbank", Rows.stored("bd_accountbanks", "country", country, "bank_cate", category));

        assertEquals(country.getPkValue(), ((DynamicObject) view.getModel().getValue("paycountry")).getPkValue());
        assertEquals(wanted.getPkValue(), ((DynamicObject) view.getModel().getValue("crosstrantype")).getPkValue());
        assertNull(view.getModel().getValue("transtype", 0));
    }

    @Test
    void theFeeCurrencyListOffersTheFeeAccountsCurrenciesOnly() {
        DataStore.clear();
        Map<String, Control> controls = new HashMap<>();
        for (String key : new String[] {"feeactbank", "feecurrency", "crosstrantype", "transtype"}) {
            controls.put(key, new BasedataEdit());
        }
        // Two enabled currencies; both are offered while no fee account is set.
        DynamicObject yuan = Rows.stored("bd_currency", "number", "CNY", "enable", "1");
        DynamicObject dollar = Rows.stored("bd_currency", "number", "HKD", "enable", "1");
        // The account's default currency and its only currency entry are the same HKD row.
        DynamicObject account = Rows.of("bd_accountbanks", "defaultcurrency", dollar);
        account.getDynamicObjectCollection("currency").addNew().set("fbasedataid", dollar);
        account = DataStore.put("bd_accountbanks", account)[0];
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.agentpay.AgentPayCrossPlugin", "cas_agentpaybill",
                Rows.of("cas_agentpaybill", "org", Rows.stored("bos_org")), controls);

        // Before any fee account is set, the list offers both enabled currencies.
        assertEquals(2, Lifecycle.selectF7(view, "feecurrency", -1, "bd_currency").size());
        Lifecycle.setValue(view, "feeactbank", account);
        // Cleared, so the checks below show whether a pick from the list is taken.
        Lifecycle.setValue(view, "feecurrency", null);
        // With the account set only one currency is offered, and picking the CNY row leaves the
        // field empty.
        assertEquals(1, Lifecycle.selectF7(view, "feecurrency", -1, "bd_currency", yuan.getPkValue()).size());
        assertNull(view.getModel().getValue("feecurrency"));
        // Picking the account's own currency sets the field to it.
        Lifecycle.selectF7(view, "feecurrency", -1, "bd_currency", dollar.getPkValue());
        assertEquals(dollar.getPkValue(), ((DynamicObject) view.getModel().getValue("feecurrency")).getPkValue());
    }
}
