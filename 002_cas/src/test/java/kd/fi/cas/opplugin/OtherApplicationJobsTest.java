/*
 * Runs operations through the host lifecycle against the in-memory DataStore, with rows stored for
 * other applications' entities such as bank receipts, transaction details and drafts. One test
 * calls the pay schedule RPC service directly. Each test clears the store first, builds and stores
 * bills through Bills and the local helpers, and runs the operation. It then reads the stored rows
 * back by pk to check what was written.
 */
package kd.fi.cas.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import host.Lifecycle;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.cas.business.paysche.rpc.PayScheRpcApiImpl;

/** Operations whose result rests on another application's answer (tmc/bei, tmc/cdm), run through the host's lifecycle, and another application's call of a cas service. */
class OtherApplicationJobsTest {

    @BeforeEach
    void clearStore() {
        // The store is shared static state, so clearing it keeps rows from one test out of the
        // next.
        DataStore.clear();
    }

    @Test
    void receiptSyncMarksOnlyBillsWhoseReceiptIsStored() {
        // The receipt's bankcheckflag SEQ-1 equals the first bill's bank check row flag, which
        // links the two; SEQ-2 has no receipt.
        Bills.stored("bei_elecreceipt", "billno", "HD-1", "bankcheckflag", "SEQ-1");
        DynamicObject withReceipt = paidBill("FK-1", "SEQ-1");
        DynamicObject without = paidBill("FK-2", "SEQ-2");

        Lifecycle.runOperation("kd.fi.cas.opplugin.receipt.SyncReceiptStatusOp", "cas_paybill", "syncreceiptstatus",
                new DynamicObject[] {withReceipt, without}, null);

        // The row is read back from the store rather than from the local object, so only what the
        // operation saved counts.
        assertTrue(DataStore.byId("cas_paybill", withReceipt.getPkValue()).getBoolean("isgetreceipt"));
        assertFalse(DataStore.byId("cas_paybill", without.getPkValue()).getBoolean("isgetreceipt"));
    }

    private static DynamicObject paidBill(String billNo, String bankCheckFlag) {
        DynamicObject bill = Bills.of("cas_paybill", "billno", billNo, "billstatus", "D", "isgetreceipt", false);
        bill.getDynamicObjectCollection("bankcheckentity").addNew().set("ebankcheckflag", bankCheckFlag);
        // put returns the stored rows, and index 0 is this bill, now carrying its pk.
        return DataStore.put("cas_paybill", bill)[0];
    }

    @Test
    void deletingAPaymentApplicationHandsItsLockedDraftBack() {
        // The draft starts with 0 available out of 300.00, as if the application had locked all of
        // it.
        DynamicObject draft = Bills.stored("cdm_draftbillf7", "draftbillno", "DR-1", "amount", new BigDecimal("300.00"),
                "availableamount", BigDecimal.ZERO);
        DynamicObject apply = Bills.of("cas_payapplybill", "billno", "FKSQ-1", "billstatus", "A");
        DynamicObject row = apply.getDynamicObjectCollection("cas_payinfo").addNew();
        row.set("entry_paystatus", "C");
        row.getDynamicObjectCollection("entry_draftbill").addNew().set("fbasedataid", draft);
        // The lock row records the 300.00 taken from the draft, which deleting the application
        // should hand back.
        DynamicObject lock = apply.getDynamicObjectCollection("cas_draftinfo").addNew();
        lock.set("draftbillinfo", draft);
        lock.set("transamount", new BigDecimal("300.00"));
        DataStore.put("cas_payapplybill", apply);

        OperationResult deleted = Lifecycle.runOperation("kd.fi.cas.opplugin.payapply.PayApplyDelDraftOp", "cas_payapplybill",
                "delete", new DynamicObject[] {apply}, null);

        assertTrue(deleted.isSuccess());
        // compareTo ignores scale, so any 300 handed back counts as equal.
        assertEquals(0, new BigDecimal("300.00").compareTo(DataStore.byId("cdm_draftbillf7", draft.getPkValue()).getBigDecimal("availableamount")));
    }

    @Test
    void confirmWriteOffMatchesResultsWhoseDetailsAreNotYetWrittenOff() {
        // The detail exists in the store, and the result row points to its pk.
        DynamicObject detail = Bills.stored("bei_transdetail_cas", "billno", "TD-1", "writeoffstatus", "A");
        DynamicObject result = writeOffResult(detail.getPkValue());

        OperationResult confirmed = confirm(result);

        assertTrue(confirmed.isSuccess());
        assertEquals(Arrays.asList(result.getPkValue()), confirmed.getSuccessPkIds());
        // matchstatus moves from 0 to 1 on success; the failure test checks that it stays 0.
        assertEquals("1", DataStore.byId("cas_autowriteoffresult", result.getPkValue()).getString("matchstatus"));
    }

    @Test
    void confirmWriteOffFailsWhenTheBankRefusesTheWriteOff() {
        // No stored detail has pk 4711, so the write-off is refused.
        DynamicObject result = writeOffResult(4711L);

        OperationResult confirmed = confirm(result);

        assertFalse(confirmed.isSuccess());
        // The message is also passed as the assertion text, so a failing run shows the real
        // reason.
        assertTrue(confirmed.getMessage().startsWith("核销失败，失败原因："), confirmed.getMessage());
        assertEquals("0", DataStore.byId("cas_autowriteoffresult", result.getPkValue()).getString("matchstatus"));
    }

    /** A stored auto write-off result matching the transaction detail with a receipt, one to one. */
    private static DynamicObject writeOffResult(Object detailId) {
        DynamicObject rule = Bills.of("cas_writeoff_rule", "direction", "rec");
        // The rule's only entry row carries the one-one relation, and the result refers to that
        // row's pk.
        rule.getDynamicObjectCollection("entryentity").addNew().set("e_matchrel", "one-one");
        DataStore.put("cas_writeoff_rule", rule);
        DynamicObject result = Bills.of("cas_autowriteoffresult", "billno", "AWR-1", "matchstatus", "0", "smartmatch", rule,
                "ruleentry", rule.getDynamicObjectCollection("entryentity").get(0).getPkValue());
        DynamicObject currency = Bills.stored("bd_currency", "number", "CNY");
        // Both rows share batch WB-1, amount 300 and currency: one for the detail and one for
        // receipt 9001.
        writeOffRow(result, "bei_transdetail_cas", detailId, "TD-1", currency);
        writeOffRow(result, "cas_recbill", 9001L, "REC-1", currency);
        return DataStore.put("cas_autowriteoffresult", result)[0];
    }

    private static OperationResult confirm(DynamicObject result) {
        OperateOption option = OperateOption.create();
        // The pk of the result to confirm goes in as a string.
        option.setVariableValue("selectedRowsData", String.valueOf(result.getPkValue()));
        return Lifecycle.runOperation("kd.fi.cas.opplugin.smartwriteoff.ConfirmWriteOffOp", "cas_autowriteoffresult",
                "confirmwriteoff", new DynamicObject[] {result}, option);
    }

    private static void writeOffRow(DynamicObject result, String record, Object billId, String number, DynamicObject currency) {
        DynamicObject row = result.getDynamicObjectCollection("entryentity").addNew();
        row.set("record", record);
        row.set("billid", billId);
        row.set("num", number);
        row.set("writebatchno", "WB-1");
        row.set("amount", new BigDecimal("300"));
        row.set("currency", currency);
    }

    @Test
    void aChargeBackWhoseSaveIsRefusedLeavesTheBillAndWritesNoReleaseRecords() {
        // No bill type is set on this bill, which the save inside chargeBack refuses.
        DynamicObject bill = Bills.of("cas_paybill", "billno", "FK-1", "billstatus", "A", "createtime", new Date(),
                "currency", Bills.stored("bd_currency", "number", "CNY"), "org", Bills.stored("bos_org", "name", "Head office"),
                "payeetype", "bd_supplier", "payee", 41L);
        bill.getDynamicObjectCollection("entry").addNew().set("e_payableamt", new BigDecimal("200.00"));
        bill.getDynamicObjectCollection("entry").addNew().set("e_payableamt", new BigDecimal("300.00"));
        DataStore.put("cas_paybill", bill);

        // Asks to charge back 250 across both entry rows, whose amounts are 200 and 300.
        String answer = new PayScheRpcApiImpl().chargeBack("[{\"payIdList\":[" + bill.getPkValue() + "],\"payEntryIdList\":["
                + bill.getDynamicObjectCollection("entry").get(0).getPkValue() + "," + bill.getDynamicObjectCollection("entry").get(1).getPkValue()
                + "],\"applyAmt\":250}]");

        // ROLLBACK plus the save error shows the refusal; no schedule records and both entry rows
        // still present show that nothing was kept.
        assertTrue(answer.contains("\"status\":\"ROLLBACK\"") && answer.contains("单据类型不能为空"), answer);
        assertTrue(DataStore.rows("cas_paysche_record").isEmpty());
        assertEquals(2, DataStore.byId("cas_paybill", bill.getPkValue()).getDynamicObjectCollection("entry").size());
    }
}
