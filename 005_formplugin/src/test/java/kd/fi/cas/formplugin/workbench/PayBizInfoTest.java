/*
 * Tests PayBizInfoPlugin. open() starts the form with an empty paymenttype, receivertype and
 * handlebill and with controls for those fields. The tests then set paymenttype or handlebill and
 * read the model, the visible map and the messages. Custom params go on the parameter field before
 * open().
 */
package kd.fi.cas.formplugin.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.fi.cas.formplugin.Rows;

/** The payment's business info of the workbench: a payment type gives the receiver type; a down bill needs one account. */
class PayBizInfoTest {

    /**
     * Each test gets a new parameter; the second test adds multiAccountBankId to it before open().
     */
    private final FormShowParameter parameter = new FormShowParameter();
    private FormView view;

    @BeforeEach
    void setUp() {
        DataStore.clear();
    }

    private void open() {
        Map<String, Control> controls = new HashMap<>();
        for (String key : new String[] {"sonacct", "fundflowitem", "paymenttype", "payorg"}) {
            controls.put(key, new BasedataEdit());
        }
        controls.put("receivertype", new ComboEdit());
        view = Lifecycle.openForm(new PayBizInfoPlugin(), "cas_paybizinfo", Rows.of("cas_paybizinfo", "paymenttype", null,
                "receivertype", "", "handlebill", null), controls, parameter);
    }

    @Test
    void aPaymentTypeGivesItsFlowItemAndReceiverTypeAndClearingItClearsThem() {
        open();
        DynamicObject flowItem = Rows.stored("bd_fundflowitem", "number", "F1");
        // A part-payment type that names flow item F1.
        DynamicObject partPayment = Rows.stored("cas_paymenttype", "ispartpayment", true, "fundflowitem", flowItem);

        // Setting it copies its flow item to fundflowitem, sets e_recerbasetype to bd_supplier and
        // shows e_recerid.
        Lifecycle.setValue(view, "paymenttype", partPayment);
        assertEquals(flowItem, view.getModel().getValue("fundflowitem"));
        assertEquals("bd_supplier", view.getModel().getValue("e_recerbasetype"));
        assertEquals(Boolean.TRUE, view.getVisible().get("e_recerid"));

        // A type that is not a part payment gives "other" and shows e_recer.
        Lifecycle.setValue(view, "paymenttype", Rows.stored("cas_paymenttype", "ispartpayment", false));
        assertEquals("other", view.getModel().getValue("e_recerbasetype"));
        assertEquals(Boolean.TRUE, view.getVisible().get("e_recer"));

        // Clearing the type empties e_recerbasetype.
        Lifecycle.setValue(view, "paymenttype", null);
        assertEquals("", view.getModel().getValue("e_recerbasetype"));
    }

    @Test
    void aDownBillOfSeveralAccountsIsRefused() {
        // Marks the selected transaction details as spread over several bank accounts.
        parameter.setCustomParam("multiAccountBankId", true);
        open();
        Lifecycle.setValue(view, "handlebill", "downbill");

        // btnok is cancelled for a down bill, with the message asking that the details share one
        // bank account number.
        assertNull(Lifecycle.doOperation(view, "btnok", null), "the confirmation is cancelled");
        assertTrue(view.getMessages().stream().anyMatch(m -> m.contains("需保证交易明细银行账号一致")), view.getMessages().toString());
    }
}
