/*
 * Opens the pay date dialog with a pay amount passed as a custom parameter and clicks OK three
 * times. The first click has no date, the second a date of tomorrow, the third today's date. Each
 * refusal adds a message and keeps the dialog open. Only the last click closes it and returns the
 * date.
 */
package kd.fi.cas.formplugin.agentpay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.fi.cas.formplugin.Rows;

/** The agent pay date dialog: OK gives the pay date back only when one is given and it is not after today. */
class AgentPayConfirmDateTest {

    @Test
    void okNeedsAPayDateNotAfterToday() {
        DataStore.clear();
        FormShowParameter parameter = new FormShowParameter();
        // The pay amount handed in by the opener shows up in the dialog's own model.
        parameter.setCustomParam("payamount", java.math.BigDecimal.TEN);
        FormView view = Lifecycle.openForm(new AgentPayConfirmDatePlugin(), "cas_agentpayconfirmdate", Rows.of("cas_agentpayconfirmdate"),
                Collections.<String, Control>emptyMap(), parameter);
        assertEquals(java.math.BigDecimal.TEN, view.getModel().getValue("payamount"));

        // No pay date yet, so this click only adds the empty-date message, 付款日期为空.
        Lifecycle.click(view, "btnok");
        // Tomorrow, built as now plus one day in milliseconds, is refused with the message
        // 应早于或等于当前日期.
        Lifecycle.setValue(view, "paydate", new Date(System.currentTimeMillis() + 86_400_000L));
        Lifecycle.click(view, "btnok");
        assertFalse(view.isClosed());
        assertTrue(view.getMessages().get(0).contains("付款日期为空"), view.getMessages().toString());
        assertTrue(view.getMessages().get(1).contains("应早于或等于当前日期"), view.getMessages().toString());

        // The same Date object is expected back, as the only entry under paydate.
        Date today = new Date();
        Lifecycle.setValue(view, "paydate", today);
        Lifecycle.click(view, "btnok");
        assertTrue(view.isClosed());
        assertEquals(Collections.singletonMap("paydate", today), view.getReturnData());
    }
}
