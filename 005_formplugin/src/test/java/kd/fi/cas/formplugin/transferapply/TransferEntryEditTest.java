/*
 * Tests TransferEntryEdit on one entry row whose payer account bank and settlement type are stored
 * rows. The form opens with controls for the entry's fields and its grid. A change of
 * e_paymentchannel is then checked against what the payer account has opened.
 */
package kd.fi.cas.formplugin.transferapply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.fi.cas.formplugin.Rows;

/** A transfer apply row: its payment channel must be one the payer account has opened. */
class TransferEntryEditTest {

    @Test
    void aChannelThePayerAccountHasNotOpenedIsRefusedAndTheOldOneKept() {
        DataStore.clear();
        Map<String, Control> controls = new HashMap<>();
        // Each basedata field of the entry gets a BasedataEdit, the two account-number fields a
        // TextEdit, and the entry itself an EntryGrid.
        for (String key : new String[] {"e_payee", "e_payeeaccbank", "e_payeebank", "e_payeraccbank", "e_payorg", "e_settlementtype", "e_useraccbank"}) {
            controls.put(key, new BasedataEdit());
        }
        controls.put("e_payeeaccbanknum", new TextEdit());
        controls.put("e_payeraccbanknum", new TextEdit());
        controls.put("cas_transferapply_entry", new EntryGrid());
        DynamicObject apply = Rows.of("cas_transferapply");
        DynamicObject row = apply.getDynamicObjectCollection("cas_transferapply_entry").addNew();
        // The payer account is open at the bank but has no bank interface set.
        row.set("e_payeraccbank", Rows.stored("bd_accountbanks", "isopenbank", true, "issetbankinterface", false));
        // The settlement type lists both channels, comma-delimited with a comma at each end. The
        // refusal of bei therefore comes from the payer account, not from the settlement type.
        row.set("e_settlementtype", Rows.stored("bd_settlementtype", "paymentchannel", ",onlinebank,bei,"));
        row.set("e_paymentchannel", "onlinebank");
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.transferapply.TransferEntryEdit", "cas_transferapply",
                DataStore.put("cas_transferapply", apply)[0], controls);

        Lifecycle.setValue(view, "e_paymentchannel", "bei", 0);

        // The refused change leaves row 0 on onlinebank. The first message says the payer account
        // has not opened the bank-enterprise interface (付款账户未开通银企接口).
        assertEquals("onlinebank", view.getModel().getValue("e_paymentchannel", 0));
        assertTrue(view.getMessages().get(0).contains("付款账户未开通银企接口"), view.getMessages().toString());
    }
}
