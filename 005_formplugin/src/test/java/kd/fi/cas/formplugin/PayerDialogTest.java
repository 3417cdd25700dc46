/*
 * Tests ReceivPayerInfoEdit opened under a receipt parent built by Lifecycle.openParent. The
 * receipt names a customer payer and the "pmct_incomeapply" source type. The customer has two bank
 * entries, and only the second is marked as default. The dialog opens with asstActType
 * "bd_customer" and blank payer fields. The test expects it to take the customer from the receipt,
 * fill in the default account number and disable customerf7.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;

/** The payer dialog of a receiving bill (ReceivPayerInfoEdit), opened from a receipt made from an income application. */
class PayerDialogTest {

    @Test
    void aReceiptFromAnIncomeApplicationFillsTheDialogWithItsPayerAndLocksIt() {
        DataStore.clear();
        DynamicObject org = Rows.stored("bos_org", "number", "O1", "fisbankroll", true);
        DynamicObject bank = Rows.stored("bd_bebank", "number", "BB2", "name", "CCB Xuhui");
        DynamicObject customer = Rows.of("bd_customer", "number", "C001", "name", "Acme Retail");
        // Only the second account is the default, which is why 6228000012340002 is the number
        // expected in the dialog.
        for (Object[] row : new Object[][] {{"6228000012340001", false}, {"6228000012340002", true}}) {
            DynamicObject account = customer.getDynamicObjectCollection("entry_bank").addNew();
            account.set("bankaccount", row[0]);
            account.set("isdefault_bank", row[1]);
            account.set("bank", bank);
        }
        // The stored copy replaces the local row, so the receipt refers to the customer's stored
        // pk.
        customer = DataStore.put("bd_customer", customer)[0];
        FormView receipt = Lifecycle.openParent("cas_recbill", Rows.of("cas_recbill", "org", org, "payertype", "bd_customer",
                "payer", customer.getPkValue(), "payername", "Acme Retail", "sourcebilltype", "pmct_incomeapply"),
                Collections.<String, Integer>emptyMap());
        Map<String, Control> controls = new HashMap<>();
        for (String key : new String[] {"customerf7", "supplierf7", "userf7", "orgf7", "payeracctbankf7", "bebankf7", "erpayeef7"}) {
            controls.put(key, new BasedataEdit());
        }
        controls.put("payeracctbanknum", new TextEdit());
        controls.put("payerbank", new TextEdit());

        // The payer fields start blank (0L, "" and null), so any value read afterwards was filled
        // in by the plugin.
        FormView dialog = Lifecycle.openForm("kd.fi.cas.formplugin.ReceivPayerInfoEdit", "cas_recaddpayer",
                Rows.of("cas_recaddpayer", "payer", 0L, "payername", "", "payeracctbanknum", "", "customerf7", null), controls, Collections.<String, Object>singletonMap("asstActType", "bd_customer"), receipt);

        assertEquals(customer.getPkValue(), ((DynamicObject) dialog.getModel().getValue("customerf7")).getPkValue());
        assertEquals("6228000012340002", dialog.getModel().getValue("payeracctbanknum"));
        // A FALSE entry in the dialog's enabled map shows that the plugin locked the customer
        // field.
        assertEquals(Boolean.FALSE, dialog.getEnabled().get("customerf7"));
    }
}
