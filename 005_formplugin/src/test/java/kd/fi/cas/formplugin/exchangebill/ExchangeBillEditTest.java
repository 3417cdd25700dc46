/*
 * Opens ExchangeBillEdit on stored exchange bills, giving it the base-data and split-container
 * controls it looks up, then changes amounts through Lifecycle and reads the model back. The first
 * test traces the amount rules at rates of 7 on both sides. The second stores a bill-tracker row
 * that links a bei_transdetail source to the bill, and expects save to succeed when amounts and
 * currencies are left as they are.
 */
package kd.fi.cas.formplugin.exchangebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.field.BasedataEdit;
import kd.fi.cas.formplugin.Rows;

/** The exchange bill: its amounts give each other and their local amounts at the bill's rates. */
class ExchangeBillEditTest {

    /**
     * Compares with compareTo, so a scale difference such as 100 against 100.00 does not fail the
     * check.
     */
    private static void assertAmount(String expected, FormView view, String field) {
        BigDecimal actual = (BigDecimal) view.getModel().getValue(field);
        assertEquals(0, new BigDecimal(expected).compareTo(actual), field + " " + actual);
    }

    @Test
    void theSellAmountFillsAnEmptyBuyAmountAndTheBuySideGivesItsLocalAndReceivedAmounts() {
        DataStore.clear();
        Map<String, Control> controls = new HashMap<>();
        // One BasedataEdit is registered for each base-data field key listed.
        for (String key : new String[] {"buyingaccount", "sellingaccount", "paycommissionaccount", "sellingcurrency", "commissioncurrency"}) {
            controls.put(key, new BasedataEdit());
        }
        controls.put("splitcontainerap", new SplitContainer());
        // Both rates are 7 but the two quotation modes differ. From the expected numbers, a sell
        // amount of 700 gives buy amount 100 (700 / 7), selling local amount 100 (700 / 7 under
        // salequotation 1) and buying local amount 700 (100 × 7 under quotation 0).
        DynamicObject bill = Rows.stored("cas_exchangebill", "basecurrency", Rows.stored("bd_currency", "amtprecision", 2),
                "buyingexchangerate", new BigDecimal("7"), "quotation", "0", "sellingexchangerate", new BigDecimal("7"),
                "salequotation", "1", "buyamount", BigDecimal.ZERO, "commission", BigDecimal.ZERO);
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.exchangebill.ExchangeBillEdit", "cas_exchangebill", bill, controls);

        Lifecycle.setValue(view, "sellamount", new BigDecimal("700"));
        assertAmount("100", view, "buyamount");
        assertAmount("100", view, "sellinglocalamount");
        assertAmount("700", view, "buyinglocalamount");

        // The buy amount is only filled while it is zero, so raising the sell amount to 1400
        // leaves it at 100.
        Lifecycle.setValue(view, "sellamount", new BigDecimal("1400"));
        assertAmount("100", view, "buyamount"); // a buy amount already there stays
        // The received amount is the buy amount less the commission: 100 - 5 = 95.
        Lifecycle.setValue(view, "commission", new BigDecimal("5"));
        assertAmount("95", view, "actualrecamount");
    }

    @Test
    void aBillPushedFromATransactionDetailWithNoFeeSavesWhenItsAmountsAndCurrenciesStay() {
        DataStore.clear();
        Map<String, Control> controls = new HashMap<>();
        for (String key : new String[] {"buyingaccount", "sellingaccount", "paycommissionaccount", "sellingcurrency", "commissioncurrency"}) {
            controls.put(key, new BasedataEdit());
        }
        controls.put("splitcontainerap", new SplitContainer());
        DynamicObject cny = Rows.stored("bd_currency", "amtprecision", 2);
        DynamicObject bill = Rows.stored("cas_exchangebill", "basecurrency", cny, "buyingcurrency", cny, "sellingcurrency", cny,
                "buyamount", new BigDecimal("100"), "sellamount", new BigDecimal("100"), "commissionamount", BigDecimal.ZERO);
        // The tracker row links source id 901 in the bei_transdetail table to this bill through
        // their table ids, so the bill counts as pushed from a transaction detail.
        Rows.stored("t_botp_billtracker", "sbillid", 901L, "tbillid", bill.getPkValue(),
                "stableid", EntityMetadataCache.loadTableDefine("bei_transdetail", "bei_transdetail").getTableId(),
                "ttableid", EntityMetadataCache.loadTableDefine("cas_exchangebill", "cas_exchangebill").getTableId());
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.exchangebill.ExchangeBillEdit", "cas_exchangebill", bill, controls);

        // A null result means the operation was cancelled, so non-null means save went through;
        // the messages explain a failure.
        assertNotNull(Lifecycle.doOperation(view, "save", null), view.getMessages().toString());
    }
}
