/*
 * Drives the agent pay list form through four paths. Submitting prunes empty rows. Submitting to
 * the bank waits for a signature. A batch pay is refused when one bill is marked isdiffcur.
 * Answering No to submit warnings leaves the warned bill alone. Each test clears the store, stores
 * its bills, and opens the list plugin on an empty bill with a BillList as its list control. The
 * bills acted on come from the selected rows, and results are read back from the store or from the
 * view's messages.
 */
package kd.fi.cas.formplugin.agentpay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.formplugin.Rows;
import kd.fi.cas.formplugin.helper.WarningMsgHelper;
import kd.fi.cas.helper.SystemParameterHelper;

/**
 * The agent pay list: submitting drops the rows that pay nothing; submitting to the bank is signed first; paying
 * several bills is refused when one needs its rate confirmed, also when a pay date is asked first; answering No to
 * the submit warnings submits only the bills that have none.
 */
class AgentPayBillListTest {

    @Test
    void submittingDropsTheRowsWithNoAmount() {
        DataStore.clear();
        DynamicObject bill = Rows.of("cas_agentpaybill", "isencryption", false);
        // One row of each kind, an amount, none and zero; after submitting, only the row of 10 is
        // expected to remain.
        for (BigDecimal amount : new BigDecimal[] {new BigDecimal("10"), null, BigDecimal.ZERO}) {
            bill.getDynamicObjectCollection("entry").addNew().set("e_amount", amount);
        }
        // Keeps the stored copy, since its primary key is what the list selection refers to.
        bill = DataStore.put("cas_agentpaybill", bill)[0];
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        selected.add(new ListSelectedRow(bill.getPkValue()));
        BillList list = new BillList();
        list.setSelectedRows(selected);
        // The form's own data is an empty bill; the selection is set on the list control and again
        // on the list view, which is where the operation reads it from.
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.AgentPayBillList", "cas_agentpaybill", Rows.of("cas_agentpaybill"),
                Collections.<String, Control>singletonMap("billlistap", list));
        ((ListView) view).setSelectedRows(selected);

        Lifecycle.doOperation(view, "submit", null);

        // Read back from the store, so the check sees what the submit saved rather than the object
        // built above.
        DynamicObject stored = DataStore.byId("cas_agentpaybill", bill.getPkValue());
        assertEquals(1, stored.getDynamicObjectCollection("entry").size());
        assertEquals(0, new BigDecimal("10").compareTo(stored.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_amount")));
    }

    @Test
    void submittingToTheBankAsksForTheSignatureThenCommitsSigned() {
        DataStore.clear();
        // The bill goes out through the bei payment channel, which is what the commitbe click acts
        // on.
        DynamicObject bill = DataStore.put("cas_agentpaybill", Rows.of("cas_agentpaybill", "billno", "AP-1", "paymentchannel", "bei"))[0];
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        selected.add(new ListSelectedRow(bill.getPkValue()));
        BillList list = new BillList();
        list.setSelectedRows(selected);
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.AgentPayBillList", "cas_agentpaybill", Rows.of("cas_agentpaybill"),
                Collections.<String, Control>singletonMap("billlistap", list));

        // Right after the click no message is recorded, so the operation has not run yet; it runs
        // only once the signature is given.
        Lifecycle.itemClick(view, "tbmain", "commitbe", "commitbe");
        assertEquals(Collections.emptyList(), view.getMessages());
        Lifecycle.sign(view);

        // Both steps succeed and in this order: the before-step first, then the commit itself.
        assertEquals(java.util.Arrays.asList("invoked beforecommitbe: success: true", "invoked commitbe: success: true"), view.getMessages());
    }

    @Test
    void payingSeveralBillsWithAPayDateIsRefusedWhenOneNeedsItsRateConfirmed() {
        DataStore.clear();
        DynamicObject org = Rows.stored("bos_org", "name", "O1");
        java.util.Map<String, Object> params = new java.util.HashMap<>();
        params.put("cs1050", ",1,");
        params.put("cs1046", ",1,");
        // Stores the two app parameters, each set to ",1,", under the organisation that both bills
        // below belong to.
        SystemParamServiceHelper.saveAppParameter(SystemParameterHelper.CAS_APP_ID, SystemParameterHelper.viewType,
                (Long) org.getPkValue(), 0L, params);
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        // Only the first bill is marked isdiffcur; the second is plain, so the pay covers several
        // bills of which one is marked.
        selected.add(new ListSelectedRow(Rows.stored("cas_agentpaybill", "org", org, "isdiffcur", true).getPkValue()));
        selected.add(new ListSelectedRow(Rows.stored("cas_agentpaybill", "org", org).getPkValue()));
        BillList list = new BillList();
        list.setSelectedRows(selected);
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.AgentPayBillList", "cas_agentpaybill", Rows.of("cas_agentpaybill"),
                Collections.<String, Control>singletonMap("billlistap", list));

        // The click throws instead of recording a message, and no form is shown afterwards, so the
        // refusal comes before any pay date dialog opens.
        KDBizException refused = assertThrows(KDBizException.class, () -> Lifecycle.itemClick(view, "tbmain", "pay", "pay"));
        assertTrue(refused.getMessage().contains("不能批量确认付款"), refused.getMessage());
        assertEquals(0, view.getShownForms().size(), "no pay date is asked");
    }

    @Test
    void answeringNoToTheSubmitWarningsSubmitsOnlyTheBillsWithoutOne() {
        DataStore.clear();
        DynamicObject warned = DataStore.put("cas_agentpaybill", Rows.of("cas_agentpaybill", "billno", "AP-1", "billstatus", "A"))[0];
        DynamicObject plain = DataStore.put("cas_agentpaybill", Rows.of("cas_agentpaybill", "billno", "AP-2", "billstatus", "A"))[0];
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.AgentPayBillList", "cas_agentpaybill", Rows.of("cas_agentpaybill"),
                Collections.<String, Control>singletonMap("billlistap", new BillList()));
        // Bill numbers by primary key, kept in insertion order, as the warning helper receives
        // them.
        Map<Object, String> billNos = new LinkedHashMap<>();
        billNos.put(warned.getPkValue(), "AP-1");
        billNos.put(plain.getPkValue(), "AP-2");
        // A warning-level entry on the first bill only; the second bill has none.
        OperateErrorInfo warning = new OperateErrorInfo("", ErrorLevel.Warning, warned.getPkValue());
        warning.setMessage("the payee's account is new");
        // The warnings are shown through the helper with the view's page cache, the view and its
        // first plugin, which then handles the answer.
        WarningMsgHelper.showWarningMsg(Collections.singletonList(warning), billNos, view.getPageCache(), view, view.getPlugins().get(0));

        // Answering No: the warned bill keeps status A, while the bill without a warning is
        // submitted and moves to B.
        Lifecycle.answer(view, MessageBoxResult.No);

        assertEquals("A", DataStore.byId("cas_agentpaybill", warned.getPkValue()).getString("billstatus"), view.getMessages().toString());
        assertEquals("B", DataStore.byId("cas_agentpaybill", plain.getPkValue()).getString("billstatus"), view.getMessages().toString());
    }
}
