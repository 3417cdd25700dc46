/*
 * Opens ReceivingBillEdit and ReceivingBillList through the host's Lifecycle over a DataStore
 * cleared before each test. open builds fresh controls and a blank cas_recbill with false flags
 * and zero amounts, then pairs it with the given BillShowParameter, whose custom params select the
 * path, such as an OFFSET copy. Tests fill entry rows inside beginInit/endInit and then trigger a
 * copy, a child-form close or a list callback. They finish by reading the model or the stored
 * bill.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.BillList;
import kd.fi.cas.util.DateUtils;

/** The receiving bill (ReceivingBillEdit) and its list (ReceivingBillList) opened through the host's lifecycle. */
class ReceivingBillTest {

    @BeforeEach
    void store() {
        // DataStore is static and shared, so stored rows from an earlier test must not reach this
        // one.
        DataStore.clear();
    }

    /**
     * Each call builds a new control map and a new bill, so the only input that differs between
     * tests is the show parameter.
     */
    private static FormView open(BillShowParameter parameter) {
        Map<String, Control> controls = new HashMap<>();
        for (String key : new String[] {"accountbank", "currency", "e_expenseitem", "e_receivingtype", "e_settleorg",
                "receivingtype", "settletype"}) {
            controls.put(key, new BasedataEdit());
        }
        for (String key : new String[] {"orgv", "payeebanknamev", "payeebanknumv", "payerbanknamev", "payerbanknumv"}) {
            controls.put(key, new Label());
        }
        controls.put("orgpic", new Image());
        controls.put("payeepic", new Image());
        controls.put("e_corebilltype", new ComboEdit());
        controls.put("payertype", new ComboEdit());
        controls.put("entry", new EntryGrid());
        DynamicObject bill = Rows.of("cas_recbill", "billstatus", "A");
        for (String flag : new String[] {"isorgsdivide", "issupplecontract", "isvirtual", "multireceivingtype"}) {
            bill.set(flag, false);
        }
        for (String amount : new String[] {"actrecamt", "localamt", "exchangerate", "fee"}) {
            bill.set(amount, BigDecimal.ZERO);
        }
        return Lifecycle.openForm(new ReceivingBillEdit(), "cas_recbill", bill, controls, parameter);
    }

    @Test
    void aNewBillIsDatedTodayAndCannotBeSavedBeforeThePayeeOrgIsChosen() {
        FormView view = open(new BillShowParameter());

        assertEquals(DateUtils.getCurrentDate(), view.getModel().getValue("bizdate"));
        // Save and submit are disabled while the payee org is empty, and the matching error is
        // posted on open.
        assertEquals(Boolean.FALSE, view.getEnabled().get("bar_save"));
        assertEquals(Boolean.FALSE, view.getEnabled().get("bar_submit"));
        assertTrue(view.getMessages().contains("error: 请先选择收款人。"));
    }

    @Test
    void anOffsetCopyNegatesTheAmountStillToSettleWithTheReceivableAmount() {
        BillShowParameter offset = new BillShowParameter();
        // The plugin reads the custom param operate=OFFSET from the show parameter.
        offset.setCustomParam("operate", "OFFSET");
        FormView view = open(offset);
        // Values set between beginInit and endInit go in as loaded data, not as user edits made
        // through Lifecycle.setValue.
        view.getModel().beginInit();
        view.getModel().setValue("org", Rows.stored("bos_org", "number", "O1"));
        view.getModel().setValue("currency", Rows.stored("bd_currency", "number", "CNY", "amtprecision", 2));
        view.getModel().setValue("actrecamt", new BigDecimal("100"));
        view.getModel().setValue("localamt", new BigDecimal("100"));
        view.getModel().createNewEntryRow("entry");
        for (String amount : new String[] {"e_actamt", "e_localamt", "e_receivableamt", "e_receivablelocamt", "e_unsettledamt"}) {
            view.getModel().setValue(amount, new BigDecimal("100"), 0);
        }
        // e_unlockamt starts at 0 here yet ends at −100, so after the copy it takes the negated
        // amount still to settle rather than its own negated value.
        for (String amount : new String[] {"e_discountamt", "e_discountlocamt", "e_fee", "e_unlockamt"}) {
            view.getModel().setValue(amount, BigDecimal.ZERO, 0);
        }
        view.getModel().endInit();

        Lifecycle.doOperation(view, "copy", null);

        // Trace: the header's 100 becomes −100, and the row's unsettled 100 becomes −100, with
        // unlock taking that same −100.
        assertEquals(0, new BigDecimal("-100").compareTo((BigDecimal) view.getModel().getValue("actrecamt")));
        assertEquals(0, new BigDecimal("-100").compareTo((BigDecimal) view.getModel().getValue("e_unlockamt", 0)));
        assertEquals(0, new BigDecimal("-100").compareTo((BigDecimal) view.getModel().getValue("e_unsettledamt", 0)));
    }

    @Test
    void aPickedRepaymentRowFillsTheRowWithWhatIsStillToBeRepaid() {
        // A repayment bill with one entry: 1000.00 to repay and 300.00 already received, which
        // leaves 700.00.
        DynamicObject repayment = Rows.of("er_repaymentbill", "id", 6001L, "billno", "RP-0001");
        DynamicObject repaid = repayment.getDynamicObjectCollection("repaymententry").addNew();
        repaid.set("id", 60011L);
        repaid.set("orirepayamount", new BigDecimal("1000.00"));
        repaid.set("orirecamount", new BigDecimal("300.00"));
        repaid.set("remarks", "advance return A");
        DataStore.put("er_repaymentbill", repayment);
        FormView view = open(new BillShowParameter());
        view.getModel().beginInit();
        view.getModel().createNewEntryRow("entry");
        // The core bill type on row 0 decides which bill the pick below is read from.
        view.getModel().setValue("e_corebilltype", "er_repaymentbill", 0);
        view.getModel().endInit();

        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        // The row key joins the bill id and the entry id with a colon, naming entry 60011 of bill
        // 6001.
        picked.add(Lifecycle.listRow("er_repaymentbill", "6001:60011"));
        // Closing the e_corebillno child with the picked rows runs the plugin's close callback for
        // that action.
        Lifecycle.closeChild(view, "e_corebillno", picked);

        // This uses equals, not compareTo, so the scale must also match: 1000.00 − 300.00 =
        // 700.00.
        assertEquals(new BigDecimal("700.00"), view.getModel().getValue("e_receivableamt", 0));
        assertEquals("advance return A", view.getModel().getValue("e_remark", 0));
    }

    @Test
    void everyDraftChosenForOneReceiptFromTheListIsLinkedToIt() {
        DynamicObject cny = Rows.stored("bd_currency", "number", "CNY", "amtprecision", 2);
        DynamicObject org = Rows.stored("bos_org", "number", "O1", "name", "Head");
        DynamicObject receipt = Rows.stored("cas_recbill", "billno", "REC-1", "billstatus", "C", "org", org, "currency", cny,
                "actrecamt", new BigDecimal("350.00"), "settletype", Rows.stored("bd_settlementtype", "settlementtype", "5"));
        // Two drafts of 175.00 each add up to the receipt's 350.00.
        Object[] drafts = new Object[2];
        for (int i = 0; i < 2; i++) {
            drafts[i] = Rows.stored("cdm_draftbillf7", "draftbillno", "DP-" + i, "currency", cny, "amount", new BigDecimal("175.00"),
                    "availableamount", new BigDecimal("175.00")).getPkValue();
        }
        // The list is opened by class name with only the billlistap control, over an empty
        // cas_recbill row.
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.ReceivingBillList", "cas_recbill", Rows.of("cas_recbill"),
                Collections.<String, Control>singletonMap("billlistap", new BillList()));
        Map<String, Object> chosen = new HashMap<>();
        chosen.put("draftBillIdList", Arrays.asList(drafts));
        // The receipt id goes in a one-element JSONArray and the draft ids in a plain list, both
        // under the keys the callback reads.
        chosen.put("recBillId", new JSONArray(Collections.singletonList(receipt.getPkValue())));

        Lifecycle.closeChild(view, "CALLBACK_SELECTDRAFT", chosen);

        // The receipt is read back from DataStore, so the links must be saved to the stored
        // receipt; the messages are printed if the count is off.
        assertEquals(2, DataStore.byId("cas_recbill", receipt.getPkValue()).getDynamicObjectCollection("cas_draftinfo").size(),
                view.getMessages().toString());
    }
}
