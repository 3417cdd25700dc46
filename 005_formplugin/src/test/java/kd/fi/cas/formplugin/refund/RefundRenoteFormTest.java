/*
 * Stores an audited receipt with two entries and opens the renote dialog with the receipt's id and
 * the renote operation key in the opener parameters. The dialog must record the receipt id and
 * show the receipt's totals of receivable, discount and actual amounts, at the currency's two
 * decimals.
 */
package kd.fi.cas.formplugin.refund;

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
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.fi.cas.formplugin.Rows;

/** The renote dialog of a receipt, opened with the receipt's id as its opener passes it: the receipt's amounts are loaded. */
class RefundRenoteFormTest {

    @Test
    void theReceiptOfTheOpenerIsLoaded() {
        DataStore.clear();
        // An amount precision of 2 is why the totals are expected as 300.00 rather than 300.
        DynamicObject currency = Rows.stored("bd_currency", "number", "CNY", "amtprecision", 2);
        DynamicObject receipt = Rows.of("cas_recbill", "id", 301L, "billno", "SK-301", "billstatus", "D", "currency", currency,
                "actrecamt", new BigDecimal("300.00"));
        // Each triple is receivable, discount and actual. Summed, they give 300.00, 5.00 and
        // 295.00.
        String[][] entries = {{"200.00", "0.00", "200.00"}, {"100.00", "5.00", "95.00"}};
        for (String[] amounts : entries) {
            DynamicObject entry = receipt.getDynamicObjectCollection("entry").addNew();
            entry.set("e_receivableamt", new BigDecimal(amounts[0]));
            entry.set("e_discountamt", new BigDecimal(amounts[1]));
            entry.set("e_actamt", new BigDecimal(amounts[2]));
        }
        DataStore.put("cas_recbill", receipt);
        Map<String, Control> controls = new HashMap<>();
        controls.put("revlist", new EntryGrid());
        controls.put("relebilltype", new ComboEdit());
        controls.put("title", new Label());
        Map<String, Object> opener = new HashMap<>();
        // The receipt id travels under billId, with the operation key renote beside it.
        opener.put("billId", 301L);
        opener.put("operateKey", "renote");

        // The dialog starts with pay bill as the related bill type and relewithinfo off.
        FormView view = Lifecycle.openForm(RefundRenoteFormPlugin.class.getName(), "cas_refund_renote",
                Rows.of("cas_refund_renote", "relebilltype", "cas_paybill", "relewithinfo", false), controls, opener);

        DynamicObject dialog = view.getModel().getDataEntity();
        // The dialog's revid must hold the receipt's id.
        assertEquals(301L, dialog.getLong("revid"));
        // toPlainString also checks scale. The expected actual of 295.00 is the entries' sum,
        // 200.00 + 95.00, not the header's 300.00.
        assertEquals("300.00 5.00 295.00", String.join(" ", dialog.getBigDecimal("receivableamt").toPlainString(),
                dialog.getBigDecimal("discountamt").toPlainString(), dialog.getBigDecimal("actamt").toPlainString()));
    }
}
