/*
 * Tests ManualSetAmountPlugin. The dialog opens with currency, amount, row and entry as custom
 * params, and the user's amount is set on the model. The ok operation then closes the dialog with
 * an Object[] as its return data.
 */
package kd.fi.cas.formplugin.writeoff;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.fi.cas.formplugin.Rows;

/** The write-off amount dialog: OK gives the row, entry, currency and the amount as the user typed it. */
class ManualSetAmountTest {

    @Test
    void okGivesTheTypedAmountWithTheRowItWasOpenedFor() {
        DataStore.clear();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("currency", "7");
        // The opening amount is 100; the typed 60 replaces it in the result.
        parameter.setCustomParam("amount", new BigDecimal("100"));
        parameter.setCustomParam("row", "r1");
        parameter.setCustomParam("entry", "entryentity");
        FormView view = Lifecycle.openForm(new ManualSetAmountPlugin(), "cas_manualsetamount", Rows.of("cas_manualsetamount"),
                Collections.<String, Control>emptyMap(), parameter);

        Lifecycle.setValue(view, "amount", new BigDecimal("60"));
        Lifecycle.doOperation(view, "ok", null);

        // ok closes the view.
        assertTrue(view.isClosed());
        // The array's order is row, entry, currency, amount. The currency comes back as the same
        // string "7" it was passed in as.
        assertArrayEquals(new Object[] {"r1", "entryentity", "7", new BigDecimal("60")}, (Object[]) view.getReturnData());
    }
}
