/*
 * Runs the repay operation on a list view for single bills of different states. A result comes
 * back only for a bill in status D that is repulsed and has a failed row. Every other combination
 * returns null and records a message.
 */
package kd.fi.cas.formplugin.agentpay;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.mvc.list.ListView;
import kd.fi.cas.formplugin.Rows;

/** Repaying failed agent payments: only a paid, repulsed bill with a failed row not yet repaid is repaid. */
class AgentPayRepayListTest {

    /**
     * Reopened for each test after the store is cleared, so messages and selections do not carry
     * over between tests.
     */
    private ListView view;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        view = (ListView) Lifecycle.openForm("kd.fi.cas.formplugin.agentpay.AgentPayRepayListPlugin", "cas_agentpaybill", Rows.of("cas_agentpaybill"));
    }

    /**
     * Builds bill A1 with the given status and repulsed flag and one row per succeeded flag, none
     * of them repaid or refunded. It stores the bill, selects it and returns what the repay
     * operation returns.
     */
    private Object repay(String status, boolean repulsed, boolean... rowSucceeded) {
        DynamicObject bill = Rows.of("cas_agentpaybill", "billno", "A1", "billstatus", status, "isrepulsed", repulsed);
        for (boolean succeeded : rowSucceeded) {
            DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
            row.set("e_issuccess", succeeded);
            row.set("e_isrepaid", false);
            row.set("e_isrefund", false);
        }
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        selected.add(new ListSelectedRow(DataStore.put("cas_agentpaybill", bill)[0].getPkValue()));
        view.setSelectedRows(selected);
        return Lifecycle.doOperation(view, "repay", null);
    }

    @Test
    void onlyAPaidRepulsedBillWithAFailedRowIsRepaid() {
        // Status D, repulsed, with one failed row out of two, so the bill is repaid.
        assertNotNull(repay("D", true, true, false));

        assertNull(repay("D", true, true, true), "no failed row");
        assertNull(repay("C", true, false), "not paid");
        assertNull(repay("D", false, false), "not repulsed");
        // The first refusal was the bill whose two rows both succeeded, so its message lists rows
        // 1 and 2 of bill A1.
        assertTrue(view.getMessages().get(0).contains("A1：分录第1,2行：不存在交易失败的分录"), view.getMessages().toString());
    }
}
