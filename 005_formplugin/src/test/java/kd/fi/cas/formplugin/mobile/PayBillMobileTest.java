/*
 * Opens the mobile payment bill plugin on a stored bill with two detail rows and checks the count
 * and total labels. Each control key is registered up front as a Label, Vector, CardEntry,
 * AttachmentPanel or AmountEdit. The labels are read back from this same map after the form opens,
 * so the assertions see what the plugin wrote into these instances.
 */
package kd.fi.cas.formplugin.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.field.AmountEdit;
import kd.fi.cas.formplugin.Rows;

/** The payment bill on a phone: its labels count the detail rows and total their amounts in the bill's currency. */
class PayBillMobileTest {

    @Test
    void theBillCountsAndTotalsItsRows() {
        DataStore.clear();
        Map<String, Control> controls = new HashMap<>();
        for (String key : new String[] {"payorg", "paybanknumv", "payerbankv", "labelpayeename", "payeebanknumv",
                "payeebanknamev", "label_balance", "balancev", "rbalancev", "pay_count", "payamount", "draft_count", "draftamount", "atta_count"}) {
            controls.put(key, new Label());
        }
        for (String key : new String[] {"ico_base", "ico_payinfo", "ico_pay"}) {
            controls.put(key, new Vector());
        }
        controls.put("entry", new CardEntry());
        controls.put("cas_draftinfo", new CardEntry());
        controls.put("attachmentpanel", new AttachmentPanel());
        controls.put("e_actamt", new AmountEdit());
        // CNY has amount precision 2 and a sign, which is why the total is looked for as 350.00
        // rather than 350.
        DynamicObject cny = Rows.stored("bd_currency", "number", "CNY", "amtprecision", 2, "sign", "¥");
        DynamicObject bill = Rows.of("cas_paybill_mobile", "org", Rows.stored("bos_org", "name", "Head"), "currency", cny,
                "basecurrency", cny, "payeetype", "bd_supplier");
        // Two rows, 200 and 150: the expected count is 2 and the expected total is 200 + 150 =
        // 350.
        for (String rowAmount : new String[] {"200", "150"}) {
            bill.getDynamicObjectCollection("entry").addNew().set("e_actamt", new BigDecimal(rowAmount));
        }
        // The form opens on the row that DataStore.put returns, not on the local bill object.
        Lifecycle.openForm("kd.fi.cas.formplugin.mobile.pay.PayBillMobilePlugin", "cas_paybill_mobile", DataStore.put(bill)[0], controls);

        // The count label shows the row count inside full-width parentheses, here 2.
        assertEquals("（2）", ((Label) controls.get("pay_count")).getText());
        // Only containment is checked, so the currency sign or any other text around the amount
        // does not matter.
        assertTrue(((Label) controls.get("payamount")).getText().contains("350.00"), ((Label) controls.get("payamount")).getText());
    }
}
