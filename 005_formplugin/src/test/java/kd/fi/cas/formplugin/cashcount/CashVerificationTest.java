/*
 * Opens the cash count form on an unsaved count that has one cash row for the 100 face value, a
 * balance of 80, and nine zero item rows. It sets the denominations field twice: first both of the
 * currency's face values, then only the 50. After each setting it checks the rebuilt cash rows,
 * and after the first also the item totals.
 */
package kd.fi.cas.formplugin.cashcount;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.fi.cas.formplugin.Rows;

/**
 * A cash count: choosing denominations rebuilds the cash rows from them once, the choice set again being no change, and
 * the totals go to their rows of the nine-item grid.
 */
class CashVerificationTest {

    @Test
    void choosingTheCurrencysDenominationsBuildsOneCashRowEach() {
        DataStore.clear();
        DynamicObject currency = Rows.stored("bd_currency", "number", "CNY");
        // The currency's face values are 100 and 50, both in use, each with a conversion ratio
        // equal to its value.
        DynamicObject faceValues = Rows.of("cas_currencyfacevalue", "currency", currency);
        for (String value : new String[] {"100", "50"}) {
            DynamicObject row = faceValues.getDynamicObjectCollection("entryentity").addNew();
            row.set("denomination", value);
            row.set("conversionratio", new java.math.BigDecimal(value));
            row.set("usestatus", true);
        }
        DataStore.put("cas_currencyfacevalue", faceValues);
        Map<String, Control> controls = new HashMap<>();
        controls.put("denselect", new BasedataEdit());
        controls.put("currency", new BasedataEdit());
        controls.put("cashaccount", new BasedataEdit());
        DynamicObject count = Rows.of("cas_cash_verification", "id", 1L, "billstatus", "B", "currency", currency);
        count.getDynamicObjectCollection("denselect");
        for (String total : new String[] {"accountBalance", "bookedunpaid", "unbookedreceived", "bookedunreceived", "unbookedpaid"}) {
            count.set(total, java.math.BigDecimal.ZERO);
        }
        // Every total starts at zero except the account balance of 80.
        count.set("accountBalance", new java.math.BigDecimal("80"));
        DynamicObject row = count.getDynamicObjectCollection("cashentity").addNew();
        row.set("denomination", "100");
        row.set("conversionratio", new java.math.BigDecimal("100"));
        // The existing cash row points at the stored 100 face value by its primary key, as a
        // string.
        row.set("denominationid", String.valueOf(faceValues.getDynamicObjectCollection("entryentity").get(0).getPkValue()));
        // Nine item rows, each with a money of zero, for the totals to be written into.
        for (int i = 0; i < 9; i++) {
            count.getDynamicObjectCollection("accountentity").addNew().set("itemmoney", java.math.BigDecimal.ZERO);
        }
        FormView view = Lifecycle.openForm(new CashVerificationPlugin(), "cas_cash_verification", count, controls, new kd.bos.form.FormShowParameter());

        // The chosen denominations as basedata entries, each with the object and its id.
        DynamicObjectCollection chosen = new DynamicObjectCollection();
        for (DynamicObject faceValue : faceValues.getDynamicObjectCollection("entryentity")) {
            DynamicObject item = chosen.addNew();
            item.set("fbasedataid", faceValue);
            item.set("fbasedataid_id", faceValue.getPkValue());
        }
        Lifecycle.setValue(view, "denselect", chosen);

        DynamicObjectCollection cash = view.getModel().getEntryEntity("cashentity");
        // Both face values give two cash rows, 100 first and then 50.
        assertEquals(2, cash.size());
        assertEquals("50", cash.get(1).getString("denomination"));
        DynamicObjectCollection items = view.getModel().getEntryEntity("accountentity");
        // The balance of 80 reaches item rows 5 and 8.
        assertEquals(0, new java.math.BigDecimal("80").compareTo(items.get(5).getBigDecimal("itemmoney")));
        assertEquals(0, new java.math.BigDecimal("80").compareTo(items.get(8).getBigDecimal("itemmoney")));

        // A new choice holding only the 50 face value.
        DynamicObjectCollection fifty = new DynamicObjectCollection();
        DynamicObject item = fifty.addNew();
        item.set("fbasedataid", faceValues.getDynamicObjectCollection("entryentity").get(1));
        item.set("fbasedataid_id", faceValues.getDynamicObjectCollection("entryentity").get(1).getPkValue());
        Lifecycle.setValue(view, "denselect", fifty);
        // The cash rows are rebuilt from the new choice, so only the 50 row remains.
        assertEquals(1, view.getModel().getEntryEntity("cashentity").size()); // the chosen denomination alone
    }
}
