/*
 * Drives CasBillDraftInfoPlugin through Lifecycle on two bill forms and reads back the draft rows
 * and totals it writes. On a payment bill, setting the header draftbill field to two drafts is
 * expected to give one cas_draftinfo row per draft, the draft numbers joined by semicolons into
 * settletnumber, and a label showing the currency sign with the sum. Each draft's amount comes
 * from the payable or receivable table row whose id is the draft's own key, chosen by its rptype.
 * On a payment application, drafts chosen on one pay-info row are expected to total on that row
 * only.
 */
package kd.fi.cas.formplugin.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.fi.cas.formplugin.Rows;

/** Drafts chosen to pay a payment bill: each gives a draft row for its available amount, and the bill's total. */
class CasBillDraftInfoTest {

    @Test
    void choosingDraftsGivesTheirRowsAndTheTotal() {
        DataStore.clear();
        // amtprecision 2 sets the label format: 300.00 + 60.00 is expected to show as ¥360.00.
        DynamicObject currency = Rows.stored("bd_currency", "number", "CNY", "sign", "¥", "amtprecision", 2);
        DynamicObject payable = Rows.stored("cdm_draftbillinfo", "draftbillno", "DR-1", "rptype", "paybill", "currency", currency);
        DynamicObject receivable = Rows.stored("cdm_draftbillinfo", "draftbillno", "DR-2", "rptype", "recbill", "currency", currency);
        // The available amounts are kept apart from the drafts and keyed by each draft's primary
        // key; rptype paybill leads to cdm_payablebill and recbill to cdm_receivablebill.
        Rows.stored("cdm_payablebill", "id", payable.getPkValue(), "availableamount", new BigDecimal("300.00"));
        Rows.stored("cdm_receivablebill", "id", receivable.getPkValue(), "availableamount", new BigDecimal("60.00"));
        DynamicObject bill = Rows.of("cas_paybill", "billno", "FK-1", "currency", currency);
        bill.getDynamicObjectCollection("entry").addNew();
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.CasBillDraftInfoPlugin", "cas_paybill", bill,
                Collections.<String, Control>singletonMap("draftamttotal", new Label()));

        Lifecycle.setValue(view, "draftbill", new Object[] {payable, receivable});

        DynamicObjectCollection rows = view.getModel().getEntryEntity("cas_draftinfo");
        assertEquals(2, rows.size());
        // Rows follow the order of the chosen drafts, so index 1 is DR-2, whose receivable amount
        // is 60.00.
        assertEquals(0, new BigDecimal("60.00").compareTo(rows.get(1).getBigDecimal("transamount")));
        assertEquals("DR-1;DR-2", view.getModel().getValue("settletnumber"));
        assertEquals("¥360.00", ((Label) view.getControl("draftamttotal")).getText());
    }

    @Test
    void draftsChosenOnAPaymentApplicationsSecondPayInfoRowTotalOnThatRow() {
        DataStore.clear();
        DynamicObject currency = Rows.stored("bd_currency", "number", "CNY");
        DynamicObject payable = Rows.stored("cdm_draftbillinfo", "draftbillno", "DR-1", "rptype", "paybill", "currency", currency);
        Rows.stored("cdm_payablebill", "id", payable.getPkValue(), "availableamount", new BigDecimal("300.00"));
        DynamicObject bill = Rows.of("cas_payapplybill", "billno", "FKSQ-1");
        for (int seq = 1; seq <= 2; seq++) {
            DynamicObject payInfo = bill.getDynamicObjectCollection("cas_payinfo").addNew();
            payInfo.set("seq", seq);
            payInfo.set("entry_draftamttotal", BigDecimal.ZERO);
            payInfo.set("entry_payeeamount", BigDecimal.ZERO);
            payInfo.getDynamicObjectCollection("entry_draftbill");
        }
        bill.getDynamicObjectCollection("cas_draftinfo");
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.CasBillDraftInfoPlugin", "cas_payapplybill", bill);
        DynamicObjectCollection chosen = new DynamicObjectCollection();
        chosen.addNew().set("fbasedataid", payable);

        // Index 1 is the second pay-info row (seq 2); the first row is expected to keep its zero
        // payee amount.
        Lifecycle.setValue(view, "entry_draftbill", chosen, 1);

        DynamicObjectCollection payInfos = view.getModel().getEntryEntity("cas_payinfo");
        // The only chosen draft has 300.00 available, so both the row's draft total and its payee
        // amount are expected to become 300.00.
        assertEquals(0, new BigDecimal("300.00").compareTo(payInfos.get(1).getBigDecimal("entry_draftamttotal")));
        assertEquals(0, new BigDecimal("300.00").compareTo(payInfos.get(1).getBigDecimal("entry_payeeamount")));
        assertEquals(0, BigDecimal.ZERO.compareTo(payInfos.get(0).getBigDecimal("entry_payeeamount")));
    }
}
