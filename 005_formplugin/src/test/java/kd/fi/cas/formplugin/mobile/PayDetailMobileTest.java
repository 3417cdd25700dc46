/*
 * Opens the mobile payment detail plugin under a parent view that shows a payment bill. It checks
 * that the detail takes its amount from the entry row focused in the parent and its contract
 * number from the bill header.
 */
package kd.fi.cas.formplugin.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.fi.cas.formplugin.Rows;

/** A payment bill's row detail on a phone, opened by tapping a row of the bill: it shows that row, read from its parent view. */
class PayDetailMobileTest {

    @Test
    void theDetailShowsTheTappedRowOfTheBill() {
        DataStore.clear();
        DynamicObject bill = Rows.of("cas_paybill_mobile", "contractnumber", "HT-1");
        for (String amount : new String[] {"200.00", "150.00"}) {
            bill.getDynamicObjectCollection("entry").addNew().set("e_actamt", new BigDecimal(amount));
        }
        // The parent's entry focus is index 1, the second row (150.00), so reading 150.00 proves
        // the detail used the focused row and not the first one.
        FormView parent = Lifecycle.openParent("cas_paybill_mobile", bill, Collections.singletonMap("entry", 1));
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.mobile.pay.PayDetailMobilePlugin", "cas_paydetail_mobile",
                Rows.of("cas_paydetail_mobile"), Collections.<String, Control>emptyMap(), Collections.<String, Object>emptyMap(), parent);

        assertEquals(new BigDecimal("150.00"), view.getModel().getValue("e_actamt"));
        // The header field contractnumber on the bill reappears as conbillnumber in the detail's
        // model.
        assertEquals("HT-1", view.getModel().getValue("conbillnumber"));
    }
}
