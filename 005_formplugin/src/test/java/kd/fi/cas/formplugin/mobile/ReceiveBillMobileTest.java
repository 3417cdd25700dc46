/*
 * Opens the mobile receiving bill plugin on a stored bill and checks what it shows: the payee
 * account label, the row count and total labels, and which panels are visible. The test then
 * clicks a section header and its icon in turn to show and hide that section. The control map is
 * filled with every key first, and its labels are read back after the form opens.
 */
package kd.fi.cas.formplugin.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.AmountProp;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.field.AmountEdit;
import kd.fi.cas.formplugin.Rows;

/** The receiving bill on a phone: its labels show the accounts and the rows' total; a section header folds it. */
class ReceiveBillMobileTest {

    @Test
    void theBillShowsItsAccountsAndTotalAndAHeaderFoldsItsSection() {
        DataStore.clear();
        Map<String, Control> controls = new HashMap<>();
        for (String key : new String[] {"orgv", "payeebanknumv", "payeebanknamev", "labelpayername", "payerbanknumv",
                "payerbanknamev", "rec_count", "recamount", "draft_count", "draftamount", "atta_count"}) {
            controls.put(key, new Label());
        }
        for (String key : new String[] {"ico_base", "ico_recinfo", "ico_amount", "ico_recdetail", "ico_draft", "ico_atta"}) {
            controls.put(key, new Vector());
        }
        controls.put("entry", new CardEntry());
        controls.put("cas_draftinfo", new CardEntry());
        controls.put("attachmentpanel", new AttachmentPanel());
        // Unlike the other controls, the amount edit is given an AmountProp property before it is
        // registered.
        AmountEdit amount = new AmountEdit();
        amount.setProperty(new AmountProp());
        controls.put("e_actamt", amount);
        // CNY has precision 2 and an empty sign, so the total label carries no currency symbol.
        DynamicObject cny = Rows.stored("bd_currency", "number", "CNY", "amtprecision", 2, "sign", "");
        DynamicObject bill = Rows.of("cas_recbill", "org", Rows.stored("bos_org", "name", "Head"), "currency", cny, "basecurrency", cny,
                "accountbank", Rows.stored("bd_accountbanks", "bankaccountnumber", "6222000011112222"),
                "payername", "Li", "payeracctbanknum", "95588", "payerbankname", "ICBC");
        for (String rowAmount : new String[] {"10", "5.5"}) {
            bill.getDynamicObjectCollection("entry").addNew().set("e_actamt", new BigDecimal(rowAmount));
        }
        // Reads the draft collection without adding rows, so the bill has no drafts and the draft
        // panel is expected hidden.
        bill.getDynamicObjectCollection("cas_draftinfo");
        // The row returned by put replaces the local bill, and the form opens on that row.
        bill = DataStore.put("cas_recbill", bill)[0];
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.mobile.receive.ReceiveBillMobilePlugin", "cas_recbill_mobile", bill, controls);

        // The 16-digit account number 6222000011112222 is shown in groups of four separated by
        // spaces.
        assertEquals("6222 0000 1111 2222", ((Label) controls.get("payeebanknumv")).getText());
        assertEquals("（2）", ((Label) controls.get("rec_count")).getText());
        // 10 + 5.5 = 15.5; the check uses containment, so a text padded to precision 2 such as
        // 15.50 also passes.
        assertTrue(((Label) controls.get("recamount")).getText().contains("15.5"), ((Label) controls.get("recamount")).getText());
        // Currency and base currency are the same row, so the exchange rate field is expected
        // hidden.
        assertEquals(Boolean.FALSE, view.getVisible().get("exchangerate"), "no rate in the base currency");
        assertEquals(Boolean.FALSE, view.getVisible().get("flex_draftinfo"), "no drafts");

        // Order matters here: the header click shows flex_recdetail, and the later icon click is
        // expected to hide it again from that shown state.
        Lifecycle.click(view, "flow_recdetail");
        assertEquals(Boolean.TRUE, view.getVisible().get("flex_recdetail"));
        Lifecycle.click(view, "ico_recdetail");
        assertEquals(Boolean.FALSE, view.getVisible().get("flex_recdetail"));
    }
}
