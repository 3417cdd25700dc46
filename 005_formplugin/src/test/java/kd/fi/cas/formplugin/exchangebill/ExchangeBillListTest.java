/*
 * Opens ExchangeBillList with a BillList holding two selected exchange bills, only E1 having a
 * voucher, and clicks the cancel-exchange toolbar item. The plugin is expected to name only E1 in
 * a confirm message and to change nothing until the CONFIRM_CANCELPAY_CALLBACK answer is Yes.
 * After that answer, the view records a list refresh.
 */
package kd.fi.cas.formplugin.exchangebill;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.Lifecycle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.fi.cas.formplugin.Rows;

/** The exchange bill list: cancelling the exchange of a bill with a voucher asks first. */
class ExchangeBillListTest {

    @Test
    void cancellingAnExchangeWithAVoucherAsksFirst() {
        DataStore.clear();
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        selected.add(new ListSelectedRow(Rows.stored("cas_exchangebill", "billno", "E1", "isvoucher", true).getPkValue()));
        selected.add(new ListSelectedRow(Rows.stored("cas_exchangebill", "billno", "E2", "isvoucher", false).getPkValue()));
        BillList list = new BillList();
        // The same selection is set on this control and, after opening, on the ListView.
        list.setSelectedRows(selected);
        ListView view = (ListView) Lifecycle.openForm("kd.fi.cas.formplugin.exchangebill.ExchangeBillList", "cas_exchangebill",
                Rows.of("cas_exchangebill"), Collections.<String, Control>singletonMap("billlistap", list));
        view.setSelectedRows(selected);

        Lifecycle.itemClick(view, "toolbarap", "tblcancelexchange", "cancelexchange");
        assertTrue(view.getMessages().stream().anyMatch(m -> m.contains("(E1)单据已经生成凭证") && !m.contains("E2")), view.getMessages().toString());
        // An empty-string entry in getUpdated marks a refresh of the list; there must be none
        // before the confirm is answered.
        assertFalse(view.getUpdated().contains(""), "nothing is cancelled yet");

        Lifecycle.confirm(view, "CONFIRM_CANCELPAY_CALLBACK", MessageBoxResult.Yes);
        assertTrue(view.getUpdated().contains(""), "the exchange is cancelled and the list refreshed");
    }
}
