/*
 * Drives BankJournalListPlugin on a cas_bankjournal list whose only control is the BillList under
 * the key "billlistap". Each test starts from a cleared DataStore and a newly opened view. It then
 * does one of two things: it fills the list's selection and runs the "view" operation, or it
 * closes the "voucherbyhand" child with a chosen voucher. Afterwards it reads the thrown error,
 * the view's messages or the stored journals. Because the plugin sees the shared list field, rows
 * must be selected before the operation is run.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;

/** The bank journal list: one journal is viewed at a time; a voucher gives journals by hand only once. */
class BankJournalListTest {

    /**
     * This same instance is handed to the form in setUp and filled by the tests, so its selected
     * rows are the ones the plugin acts on.
     */
    private final BillList list = new BillList();
    private FormView view;

    @BeforeEach
    void setUp() {
        // Clearing first stops rows from an earlier test from counting in the journal totals
        // checked below.
        DataStore.clear();
        view = Lifecycle.openForm("kd.fi.cas.formplugin.BankJournalListPlugin", "cas_bankjournal", Rows.of("cas_bankjournal"),
                Collections.<String, Control>singletonMap("billlistap", list));
    }

    @Test
    void viewingTwoJournalsAtOnceIsRefused() {
        // Each selected row comes from its own stored journal, so the refusal is about selecting
        // two rows, not about a repeated key.
        list.getSelectedRows().add(new ListSelectedRow(Rows.stored("cas_bankjournal").getPkValue()));
        list.getSelectedRows().add(new ListSelectedRow(Rows.stored("cas_bankjournal").getPkValue()));

        KDBizException refused = assertThrows(KDBizException.class, () -> Lifecycle.doOperation(view, "view", null));
        assertTrue(refused.getMessage().contains("请选择单条数据进行查看"), refused.getMessage());
    }

    @Test
    void aVoucherThatAlreadyGaveJournalsIsRefused() {
        DynamicObject voucher = Rows.stored("gl_voucher", "billno", "V1");
        Rows.stored("cas_bankjournal", "sourcebilltype", "gl_voucher", "sourcebillid", voucher.getPkValue());

        // Handing the voucher back from the hand-picking child starts the check against journals
        // whose sourcebilltype and sourcebillid already point at it.
        Lifecycle.closeChild(view, "voucherbyhand", Collections.singletonList(new ListSelectedRow(voucher.getPkValue())));

        assertTrue(view.getMessages().stream().anyMatch(m -> m.contains("所选凭证已生成日记账")), view.getMessages().toString());
        // The only journal in the store is the one linked to the voucher, so a count of one means
        // nothing new was written.
        assertEquals(1, DataStore.rows("cas_bankjournal").size(), "no journal is added");
    }

    @Test
    void aVoucherThatAlreadyGaveCashJournalsIsRefused() {
        DynamicObject voucher = Rows.stored("gl_voucher", "billno", "V1");
        // Here a cash journal, not a bank journal, carries the link, so the refusal covers both
        // kinds of journal.
        Rows.stored("cas_cashjournal", "sourcebilltype", "gl_voucher", "sourcebillid", voucher.getPkValue());

        Lifecycle.closeChild(view, "voucherbyhand", Collections.singletonList(new ListSelectedRow(voucher.getPkValue())));

        assertTrue(view.getMessages().stream().anyMatch(m -> m.contains("所选凭证已生成日记账")), view.getMessages().toString());
    }
}
