/*
 * Checks the checks and results of manual matching between bank transaction flows and business
 * bills. setUp opens the screen with a tab, three filter fields and, for each list key the plugin
 * maps, a bill list and its tab page. select replaces a list's selection. payFlow and payBill
 * store rows on bank 11 and currency 1, so they agree on account and currency. Each test runs a
 * match operation through the lifecycle and inspects the forms shown, the messages, the list state
 * or the flow confirm log rows written.
 */
package kd.fi.cas.formplugin.smartmatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;

/** The manual match screen: the checks a match runs before its operation, on the selected rows. */
class ManualMatchTest {

    /**
     * Every control is shared with the view, so selections, filters and badges set by either side
     * can be read back from here.
     */
    private final Map<String, Control> controls = new HashMap<>();
    /**
     * Opened in setUp; the test that needs custom parameters reopens it.
     */
    private FormView view;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        controls.put("tabap", new Tab());
        for (String key : new String[]{"filter_org", "filter_accountbank", "filter_currency"}) {
            controls.put(key, new BasedataEdit());
        }
        // Keys look like "list_cas_paybill". substring(5) strips "list_" to give the entity id
        // "cas_paybill", and the tab key becomes "tab_cas_paybill".
        for (String listKey : ManualMatchPlugin.billListFieldMap.keySet()) {
            BillList list = new BillList();
            list.setEntityId(listKey.substring(5));
            controls.put(listKey, list);
            controls.put(listKey.replace("list_", "tab_"), new TabPage());
        }
        view = Lifecycle.openForm("kd.fi.cas.formplugin.smartmatch.ManualMatchPlugin", "cas_manualmatch",
                new DynamicObject(DataStore.type("cas_manualmatch")), controls);
    }

    /**
     * Takes field names and values in pairs; an odd count makes fieldValues[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private static DynamicObject stored(String entity, Object... fieldValues) {
        DynamicObject row = new DynamicObject(DataStore.type(entity));
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return DataStore.put(entity, row)[0];
    }

    /**
     * Sets a new collection on the list, so a second call on the same list drops the rows chosen
     * earlier.
     */
    private void select(String listKey, DynamicObject... rows) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (DynamicObject row : rows) {
            selected.add(new ListSelectedRow(row.getPkValue()));
        }
        ((BillList) controls.get(listKey)).setSelectedRows(selected);
    }

    /**
     * A paying flow of 100 (debit 100, credit 0) whose write-off status is chosen by the caller.
     */
    private DynamicObject payFlow(String writeOffStatus) {
        return stored("bei_transdetail_cas", "billno", "T-1", "writeoffstatus", writeOffStatus,
                "debitamount", new BigDecimal("100"), "creditamount", BigDecimal.ZERO, "accountbank", 11L, "currency", 1L);
    }

    /**
     * A pay bill whose unmatched pay amount is chosen by the caller, with nothing unmatched on the
     * receiving side.
     */
    private DynamicObject payBill(String unmatchedPay) {
        return stored("cas_paybill", "billno", "P-1", "payeracctbank", 11L, "dpcurrency", 1L,
                "unmatchamountpay", new BigDecimal(unmatchedPay), "unmatchamountrec", BigDecimal.ZERO);
    }

    @Test
    void aPayFlowMatchedWithALargerPayBillGoesToAllocation() {
        // A bill of 150 against a flow of 100 leaves 50 over, so the plugin must open the partial
        // allocation confirm form, passing the pay bill list's key as bizBillKey.
        select("list_bei_transdetail_cas", payFlow("A"));
        select("list_cas_paybill", payBill("150"));

        Lifecycle.doOperation(view, "routinematch", null);

        // The last form shown is the one the match opened.
        FormShowParameter allocation = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("cas_partamtallotconfirm", allocation.getFormId(), view.getMessages().toString());
        assertEquals("list_cas_paybill", allocation.getCustomParam("bizBillKey"));
    }

    @Test
    void aPayFlowMatchedWithEqualPayBillsGoesAheadAndRefreshesTheLists() {
        // Sets an org filter before matching, as the transfer bill test also does.
        Lifecycle.setValue(view, "filter_org", stored("bos_org", "number", "O1"));
        select("list_bei_transdetail_cas", payFlow("A"));
        // Bills of 60 and 40 sum to exactly the flow's 100, so the match proceeds without
        // allocation and doOperation returns a result.
        select("list_cas_paybill", payBill("60"), payBill("40"));

        assertNotNull(Lifecycle.doOperation(view, "routinematch", null), view.getMessages().toString());
        // After success, the bill list's selection is emptied, its tab badge drops to 0, and the
        // first log entry names the flow T-1.
        assertTrue(((BillList) controls.get("list_cas_paybill")).getSelectedRows().isEmpty());
        assertEquals(0, ((TabPage) controls.get("tab_cas_paybill")).getBadgeInfo().getCount());
        assertEquals("T-1", DataStore.rows("cas_flowconfirmlog").get(0).getDynamicObjectCollection("entryentity").get(0).getString("bizbillno"));
    }

    @Test
    void aScreenOpenedFromFlowsLoadsEachOfItsListsWithTheFlowsLocked() {
        DynamicObject currency = stored("bd_currency", "number", "CNY");
        DynamicObject account = stored("bd_accountbanks", "number", "6222");
        Map<String, Object> params = new HashMap<>();
        params.put("filter_org", stored("bos_org", "number", "O1"));
        params.put("filter_accountbank", new JSONArray(Collections.singletonList(account.getPkValue())));
        params.put("filter_currency", new JSONArray(Collections.singletonList(currency.getPkValue())));
        // Flow ids arrive as a JSONArray, just as the account and currency filters do.
        params.put("transdetailid", new JSONArray(Arrays.asList(901L, 902L)));

        view = Lifecycle.openForm("kd.fi.cas.formplugin.smartmatch.ManualMatchPlugin", "cas_manualmatch",
                new DynamicObject(DataStore.type("cas_manualmatch")), controls, params);

        // Opening from flows must set autofilter to transdetail, limit the flow list to the passed
        // ids, and limit the pay bill list to the passed account.
        assertEquals("transdetail", view.getModel().getValue("autofilter"));
        assertEquals("id in [901, 902]", String.valueOf(((BillList) controls.get("list_bei_transdetail_cas")).getFilter()));
        assertTrue(String.valueOf(((BillList) controls.get("list_cas_paybill")).getFilter()).startsWith("payeracctbank in [" + account.getPkValue() + "]"));
    }

    @Test
    void aMatchIsRefusedBeforeItsOperation() {
        // With no selection the operation returns null and a tip asks for a selection in both
        // lists.
        assertNull(Lifecycle.doOperation(view, "routinematch", null), "nothing selected");
        assertTrue(view.getMessages().contains("tip: 请在交易明细和业务单据两个列表中分别选择需要匹配的数据。"), view.getMessages().toString());

        // Flow status B is the written-off case, and that is checked before amounts.
        select("list_bei_transdetail_cas", payFlow("B"));
        select("list_cas_paybill", payBill("80"));
        assertNull(Lifecycle.doOperation(view, "routinematch", null), "a written-off flow");
        assertTrue(view.getMessages().stream().anyMatch(m -> m.contains("已核销")), view.getMessages().toString());

        // With the flow reselected in status A, the remaining bill of 80 falls short of the flow's
        // 100 and is refused.
        select("list_bei_transdetail_cas", payFlow("A"));
        assertNull(Lifecycle.doOperation(view, "routinematch", null), "bills short of the flow");
        assertTrue(view.getMessages().stream().anyMatch(m -> m.contains("不能小于交易明细金额合计绝对值")), view.getMessages().toString());

        // Adding a receipt bill while the pay bill is still selected mixes two bill types, which
        // reverse matching refuses.
        select("list_cas_recbill", stored("cas_recbill", "billno", "R-1"));
        assertNull(Lifecycle.doOperation(view, "reversematch", null), "bills of two types");
        assertTrue(view.getMessages().stream().anyMatch(m -> m.contains("均属于同一单据类型")), view.getMessages().toString());
    }

    @Test
    void aTransferBillSelectedWholeIsMatchedByItsEntries() {
        Lifecycle.setValue(view, "filter_org", stored("bos_org", "number", "O1"));
        select("list_bei_transdetail_cas", payFlow("A"));
        // Only the entry carries an amount (100); the test's name says a bill selected whole is
        // matched by its entries.
        DynamicObject bill = new DynamicObject(DataStore.type("fca_transdownbill"));
        bill.set("billno", "XB-1");
        bill.set("accountbank", 11L);
        bill.set("currency", 1L);
        bill.getDynamicObjectCollection("entrys").addNew().set("entryunmatchamount", new BigDecimal("100"));
        select("list_fca_transdownbill", DataStore.put("fca_transdownbill", bill)[0]);

        assertNotNull(Lifecycle.doOperation(view, "routinematch", null), view.getMessages().toString());
        // The second log entry is the bill's. Its pay amount of 100 comes from the entry's
        // unmatched amount.
        DynamicObject billLog = DataStore.rows("cas_flowconfirmlog").get(0).getDynamicObjectCollection("entryentity").get(1);
        assertEquals("XB-1 100", billLog.getString("bizbillno") + " " + billLog.getBigDecimal("payamount").toPlainString());
    }
}
