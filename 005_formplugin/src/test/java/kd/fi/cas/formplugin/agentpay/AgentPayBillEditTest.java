/*
 * Opens the agent pay bill form on a stored bill that has two zero-amount rows and an exchange
 * rate of 7. It then types an amount into each row and checks three values the form derives from
 * them: the header pay amount, the header local amount and a row's local amount. The bill and the
 * controls handed to the form are built here, and the form plugin is named by its class.
 */
package kd.fi.cas.formplugin.agentpay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.fi.cas.formplugin.Rows;

/** The agent pay bill: its rows' amounts give the bill's pay amount and local amounts. */
class AgentPayBillEditTest {

    /**
     * Compares with compareTo rather than equals, so scale does not matter: 105 and 105.00 both
     * pass. The failure message shows the actual value. The cast fails if the field holds
     * something other than a BigDecimal.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), String.valueOf(actual));
    }

    @Test
    void aRowsAmountGivesThePayAmountAndTheLocalAmounts() {
        DataStore.clear();
        Map<String, Control> controls = new HashMap<>();
        // Registers a control under each of these keys before the form opens: basedata edits here,
        // then a split container, a combo and an amount edit below.
        for (String key : new String[] {"openorg", "org", "payeracctbank", "accountcash", "currency", "erpayeef7",
                "payeeaccountf7", "payee", "delegorg", "netbankacct", "settletype", "bebank", "applyid"}) {
            controls.put(key, new BasedataEdit());
        }
        controls.put("splitcontainerap", new SplitContainer());
        controls.put("paymentchannel", new ComboEdit());
        controls.put("balance", new AmountEdit());
        // The bill starts in status A with rate 7 and a base currency of amount precision 2; the
        // currency row and the bill type are stored first so the bill can refer to them.
        DynamicObject bill = Rows.stored("cas_agentpaybill", "billstatus", "A", "billtype", Rows.stored("bos_billtype"),
                "basecurrency", Rows.stored("bd_currency", "amtprecision", 2), "exchangerate", new BigDecimal("7"), "payquotation", "0",
                "isdiffcur", false, "isencryption", false, "count", 2, "actcount", 0, "agreedrate", BigDecimal.ZERO);
        // Rows.stored has already put the bill without entries, so after adding the two zero rows
        // the bill is put again to store it with them.
        for (int i = 0; i < 2; i++) {
            bill.getDynamicObjectCollection("entry").addNew().set("e_amount", BigDecimal.ZERO);
        }
        DataStore.put("cas_agentpaybill", bill);
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.AgentPayBillEdit", "cas_agentpaybill", bill, controls);

        // Worked through: 10 + 5 = 15 is the pay amount, 15 × 7 = 105 the local amount, and row
        // 1's 5 × 7 = 35 its local amount.
        Lifecycle.setValue(view, "e_amount", new BigDecimal("10"), 0);
        Lifecycle.setValue(view, "e_amount", new BigDecimal("5"), 1);

        assertAmount("15", view.getModel().getValue("payamount"));
        assertAmount("105", view.getModel().getValue("localamt"));
        assertAmount("35", view.getModel().getValue("e_localamt", 1));
    }
}
