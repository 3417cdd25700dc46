/*
 * Drives PaymentBillEdit through the host's Lifecycle against the in-memory DataStore. Each test
 * builds a cas_paybill DynamicObject with newBill and row, and opens it with open, which pairs the
 * plugin with a fresh set of typed controls and a BillShowParameter. It then fires edits,
 * operations or a close through Lifecycle and reads back model values, label texts, visibility and
 * messages from the FormView. DataStore is static and shared, so it is cleared before every test,
 * and rows made with Rows.stored are the data the plugin looks up. The preOpenForm tests skip the
 * lifecycle and call the plugin directly on a show parameter.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.util.DateUtils;

/** The payment bill (PaymentBillEdit) opened and edited through the host's lifecycle. */
class PaymentBillTest {

    /**
     * DataStore is static state shared by all tests; clearing it first keeps rows stored by one
     * test from being found by the plugin in the next.
     */
    @BeforeEach
    void store() {
        DataStore.clear();
    }

    /** The bill form's typed controls. */
    private static Map<String, Control> controls() {
        // A new map and new control objects on every call, so no two views share a control and a
        // label text written in one test never shows in another.
        Map<String, Control> controls = new HashMap<>();
        for (String key : new String[] {"applyid", "currency", "e_expenseitem", "e_paymenttype", "entrustorg", "netbankacct",
                "paymenttype", "settletype", "payeracctbank", "payeracctcash", "org"}) {
            controls.put(key, new BasedataEdit());
        }
        for (String key : new String[] {"balancelb", "balancev", "payeebanknamev", "payeebanknumv", "payerbanknamev",
                "payerbanknumv", "rbalancelb", "rbalancev", "recaccbanknamev", "recbanknumberv"}) {
            controls.put(key, new Label());
        }
        for (String key : new String[] {"m_addrow", "copyentryrow"}) {
            controls.put(key, new Button());
        }
        controls.put("orgpic", new Image());
        controls.put("payeepic", new Image());
        controls.put("payeetype", new ComboEdit());
        controls.put("paymentchannel", new ComboEdit());
        controls.put("entry", new EntryGrid());
        controls.put("splitcontainerap", new SplitContainer());
        return controls;
    }

    /** A new bill as the platform creates it: the defaults of the bill's fields. */
    private static DynamicObject newBill() {
        // Status A, with every listed flag false and every listed amount BigDecimal.ZERO; tests
        // set only what differs from these, such as an exchangerate of 2.
        DynamicObject bill = Rows.of("cas_paybill", "billstatus", "A");
        for (String flag : new String[] {"multipaymenttype", "isdiffcur", "feepay", "iscrosspay", "issupplecontract", "iswaitsche"}) {
            bill.set(flag, false);
        }
        for (String amount : new String[] {"actpayamt", "localamt", "agreedrate", "dpexchangerate", "exchangerate", "fee",
                "dpamt", "dplocalamt", "lossamt"}) {
            bill.set(amount, BigDecimal.ZERO);
        }
        return bill;
    }

    private static FormView open(DynamicObject bill) {
        // Lifecycle.openForm runs the plugin's open events over the given bill, so assertions made
        // right after open see what those events wrote, such as today's bizdate.
        return Lifecycle.openForm(new PaymentBillEdit(), "cas_paybill", bill, controls(), new BillShowParameter());
    }

    private static DynamicObject row(DynamicObject bill, String payable, String discount, String settled) {
        // The row is appended to the bill's entry collection before the form opens, so row indexes
        // follow call order: the first call is row 0. Amounts are parsed from strings so the test
        // fixes their exact values.
        DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
        row.set("e_payableamt", new BigDecimal(payable));
        row.set("e_discountamt", new BigDecimal(discount));
        row.set("e_settledamt", new BigDecimal(settled));
        row.set("e_lockAmt", BigDecimal.ZERO);
        return row;
    }

    /**
     * Callers compare the result with compareTo, which ignores scale, so 110 and 110.00 count as
     * equal.
     */
    private static BigDecimal amount(FormView view, String field, int row) {
        return (BigDecimal) view.getModel().getValue(field, row);
    }

    @Test
    void aNewBillIsDatedTodayForASupplierAndAsksForThePayerWhenTheUserMayPayFromNoOrg() {
        FormView view = open(newBill());

        // Both dates are compared to DateUtils.getCurrentDate, so the test relies on open and this
        // call falling on the same day.
        Date today = DateUtils.getCurrentDate();
        assertEquals(today, view.getModel().getValue("bizdate"));
        assertEquals(today, view.getModel().getValue("bookdate"));
        assertEquals("bd_supplier", view.getModel().getValue("payeetype"));
        // newBill sets no org, and with no org the user may pay from, open is expected to post
        // this error.
        assertTrue(view.getMessages().contains("error: 请先选择付款人。"));
    }

    @Test
    void changingThePayeeTypeClearsThePayeeAndShowsTheAddPayeePanel() {
        DynamicObject bill = newBill();
        FormView view = open(bill);
        // Set straight on the model rather than through Lifecycle.setValue, so these are plain
        // data that the payee type change below must clear.
        view.getModel().setValue("payeename", "Acme");
        view.getModel().setValue("payeebanknum", "6222");

        // Lifecycle.setValue fires the change event the plugin handles; the payee fields and the
        // panels' visibility are read after it.
        Lifecycle.setValue(view, "payeetype", "bd_customer");

        assertNull(view.getModel().getValue("payeename"));
        // a declared text set to nothing holds the empty text
        assertEquals("", view.getModel().getValue("payeebanknum"));
        assertEquals(Boolean.TRUE, view.getVisible().get("flex_addpayee"));
        assertEquals(Boolean.FALSE, view.getVisible().get("flex_payeeinfo"));
    }

    @Test
    void entryAmountsGiveTheActualAndUnsettledAmountsAndTheHeaderTotal() {
        DynamicObject bill = newBill();
        bill.set("exchangerate", new BigDecimal("2"));
        // Trace for row 0 after the edit below: actual is 120 − 10 discount = 110, unsettled is
        // 120 − 30 settled = 90, and payable local is 120 × rate 2 = 240. Row 1 stays at 50 − 0 =
        // 50, so the header actpayamt is 110 + 50 = 160 and localamt is 160 × 2 = 320.
        bill.set("payquotation", "0");
        row(bill, "100", "10", "30");
        row(bill, "50", "0", "0");
        FormView view = open(bill);

        Lifecycle.setValue(view, "e_payableamt", new BigDecimal("120"), 0);

        assertEquals(0, new BigDecimal("110").compareTo(amount(view, "e_actamt", 0)));
        assertEquals(0, new BigDecimal("90").compareTo(amount(view, "e_unsettledamt", 0)));
        assertEquals(0, new BigDecimal("240").compareTo(amount(view, "e_payablelocamt", 0)));
        assertEquals(0, new BigDecimal("160").compareTo((BigDecimal) view.getModel().getValue("actpayamt")));
        assertEquals(0, new BigDecimal("320").compareTo((BigDecimal) view.getModel().getValue("localamt")));
    }

    @Test
    void aDiscountBeyondThePayableAmountIsRefusedAndUndone() {
        DynamicObject bill = newBill();
        row(bill, "100", "10", "0");
        FormView view = open(bill);

        // |−120| is above the payable 100, so the edit is refused and the discount goes back to
        // its former 10 with a tip.
        Lifecycle.setValue(view, "e_discountamt", new BigDecimal("-120"), 0);

        assertEquals(0, BigDecimal.TEN.compareTo(amount(view, "e_discountamt", 0)));
        assertTrue(view.getMessages().contains("tip: 现金折扣绝对值不得超过应付金额绝对值。"));
    }

    @Test
    void aCopyIsANewPurchaseBillWhoseRowsOweTheirWholePayableWithNoApplyOrg() {
        // Rows.stored gives the bill type a row in DataStore; its id is the purchase constant,
        // which makes this a purchase bill.
        DynamicObject purchase = Rows.stored("bos_billtype", "id", BillTypeConstants.PAYBILL_PUR, "number", "pur");
        DynamicObject bill = newBill();
        bill.set("id", 901L);
        bill.set("billstatus", "D");
        bill.set("billtype", purchase);
        bill.set("paymenttype", Rows.stored("cas_paymentbilltype", "number", "202", "ispartpayment", true));
        bill.set("entrance", "OTR");
        bill.set("sourcetype", "AP");
        bill.set("applyorg", Rows.stored("bos_org", "number", "O2"));
        bill.set("exratetable", Rows.stored("bd_exratetable", "number", "ERT-01"));
        // The stored unsettled 150 is 200 − 50 settled; after the copy, the row owes the whole 200
        // again.
        row(bill, "200", "0", "50").set("e_unsettledamt", new BigDecimal("150"));
        // The bill is also put in DataStore, so the copy operation can find it by its id 901.
        DataStore.put(bill);
        FormView view = open(bill);

        // Copy replaces the view's data entity, so the copy read below is the new bill, not the
        // object built above.
        Lifecycle.doOperation(view, "copy", null);

        DynamicObject copy = view.getModel().getDataEntity();
        // Pk 0 marks an unsaved bill. Status, entrance and sourcetype are reset, and entrance now
        // holds the old sourcetype AP instead of OTR.
        assertEquals(0L, copy.getPkValue());
        assertEquals("A", copy.getString("billstatus"));
        assertEquals("AP", copy.getString("entrance"));
        assertEquals("CAS", copy.getString("sourcetype"));
        assertEquals(0, new BigDecimal("200").compareTo(amount(view, "e_unsettledamt", 0)));
        assertNull(copy.get("applyorg"));
    }

    @Test
    void clearingTheReceiptAccountOfASameNameTransferResetsTheReceiptBalanceAndKeepsThePayerBalance() {
        DynamicObject bill = newBill();
        bill.set("billtype", Rows.stored("bos_billtype", "id", BillTypeConstants.PAYBILL_SYN, "number", "syn"));
        DynamicObject org = Rows.stored("bos_org", "number", "O1");
        bill.set("org", org);
        bill.set("payeetype", "bos_org");
        bill.set("payee", org.getPkValue());
        bill.set("payeenumber", "O1");
        bill.set("currency", Rows.stored("bd_currency", "number", "CNY", "sign", "¥", "amtprecision", 2));
        // Both sides get an account with an am_accountbank row and a balance of 500, so both
        // labels can show 500 before the edit. The payer account is set as the object, the payee
        // account only by its pk.
        for (String side : new String[] {"payeracctbank", "payeeacctbank"}) {
            DynamicObject account = Rows.stored("bd_accountbanks", "number", side, "issetbankinterface", false);
            Rows.stored("am_accountbank", "id", account.getPkValue(), "acctclassify", "I");
            Rows.stored("ifm_accountbalance", "accountbank", account.getPkValue(), "amount", new BigDecimal("500"));
            bill.set(side, "payeracctbank".equals(side) ? account : account.getPkValue());
        }
        FormView view = open(bill);
        // The payer balance text as shown on open, compared again after the receipt account is
        // cleared.
        String payer = ((Label) view.getControl("balancev")).getText();

        // Clearing the payee account is expected to change only the receipt-side balance text.
        Lifecycle.setValue(view, "payeeacctbank", null);

        assertEquals(payer, ((Label) view.getControl("balancev")).getText());
        assertFalse(((Label) view.getControl("rbalancev")).getText().contains("500"));
    }

    @Test
    void anImportedOtherPaymentBillPaysThroughItsAccountsBankInterface() {
        DynamicObject other = Rows.stored("bos_billtype", "id", BillTypeConstants.PAYBILL_OTR, "number", "other");
        DynamicObject account = Rows.stored("bd_accountbanks", "number", "ACC03", "issetbankinterface", true);

        // importBill takes the plugin by class name and a bill row holding only billno, bill type
        // and payer account. The account's issetbankinterface is true, and the expected channel is
        // bei.
        FormView view = Lifecycle.importBill(PaymentBillEdit.class.getName(), "cas_paybill", controls(),
                Rows.of("cas_paybill", "billno", "IMP-2", "billtype", other, "payeracctbank", account), new HashMap<>());

        assertEquals("bei", view.getModel().getValue("paymentchannel"));
        assertEquals("OTR", view.getModel().getValue("entrance"));
    }

    @Test
    void closingASavedBillWithChangesAsksToSaveFirst() {
        DynamicObject bill = newBill();
        bill.set("billno", "P1");
        // DataStore.put returns the stored rows; the first is opened, so the bill counts as saved
        // before the edit below.
        FormView view = open(DataStore.put("cas_paybill", bill)[0]);
        Lifecycle.setValue(view, "payeename", "Acme");

        // The close is held back while the confirmation is open; answering No then closes the view
        // without saving.
        Lifecycle.close(view);

        assertFalse(view.isClosed());
        assertTrue(view.getMessages().contains("confirm: 数据已修改，是否保存？"), view.getMessages().toString());
        Lifecycle.answer(view, MessageBoxResult.No);
        assertTrue(view.isClosed());
    }

    @Test
    void aClearedDiscountHoldsZeroAndLeavesThePayableAmountToPay() {
        DynamicObject bill = newBill();
        row(bill, "100", "10", "0");
        FormView view = open(bill);

        // A null discount is stored as zero, so the actual amount is 100 − 0 = 100.
        Lifecycle.setValue(view, "e_discountamt", null, 0);

        assertEquals(0, BigDecimal.ZERO.compareTo(amount(view, "e_discountamt", 0)));
        assertEquals(0, new BigDecimal("100").compareTo(amount(view, "e_actamt", 0)));
    }

    @Test
    void theFormOpensAsTheVariantANewBillAsksForOrAStoredBillsTypeGives() {
        // For a new bill, the variant comes from the form id on the show parameter, and the
        // caption is written onto that same parameter.
        BillShowParameter cash = new BillShowParameter();
        cash.setFormId("cas_paybill_cash");
        new PaymentBillEdit().preOpenForm(new PreOpenFormEventArgs(cash));
        assertEquals("现金存取", cash.getCaption());

        DynamicObject dcep = Rows.stored("bos_billtype", "id", BillTypeConstants.PAYBILL_DCEP, "number", "dcep");
        DynamicObject bill = Rows.stored("cas_paybill", "billno", "P1", "billtype", dcep);
        BillShowParameter stored = new BillShowParameter();
        stored.setFormId("cas_paybill");
        // With a pk id, the plugin reads the stored bill's type and rewrites the form id and
        // caption on the parameter in place.
        stored.setPkId(bill.getPkValue());
        new PaymentBillEdit().preOpenForm(new PreOpenFormEventArgs(stored));
        assertEquals("cas_paybill_dcep", stored.getFormId());
        assertEquals("数币存取", stored.getCaption());
    }

    @Test
    void aStoredCrossEntityTransferOpensInItsOwnForm() {
        DynamicObject span = Rows.stored("bos_billtype", "id", BillTypeConstants.PAYBILL_SPAN, "number", "span");
        DynamicObject bill = Rows.stored("cas_paybill", "billno", "P2", "billtype", span);
        BillShowParameter stored = new BillShowParameter();
        stored.setFormId("cas_paybill");
        stored.setPkId(bill.getPkValue());
        // The span bill type alone sends the stored bill to its own form id; the caption is not
        // checked here.
        new PaymentBillEdit().preOpenForm(new PreOpenFormEventArgs(stored));
        assertEquals("cas_paybill_spanmainpart", stored.getFormId());
    }
}
