/*
 * Tests DapVoucherWriteBackPay through Recording, which notes each batchExecuteSql call before
 * letting it run, so the test can check both the statements and their effect on the stored bills.
 * payBills stores bills 1 to count with source type ap_finapbill and maps each one to a voucher.
 * The tests cover the update that a create makes and how a submit splits it into batches. They
 * also cover a delete, which clears isvoucher only where the tracker rows show no other voucher.
 */
package kd.fi.cas.writeback;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The voucher write-back of payment bills: the bills are marked as having a voucher, and cleared when none is left. */
class DapVoucherWriteBackPayTest {

    /** Keeps the statements that the write-back runs. */
    private static class Recording extends DapVoucherWriteBackPay {
        final List<String> sqls = new ArrayList<>();
        /**
         * Each batch is copied before super runs, so the recorded rows do not change if the list
         * passed in is changed later.
         */
        final List<List<Object[]>> batches = new ArrayList<>();

        @Override
        public int[] batchExecuteSql(DBRoute db, String sql, List<Object[]> params) {
            sqls.add(sql);
            batches.add(new ArrayList<>(params));
            return super.batchExecuteSql(db, sql, params);
        }
    }

    private final Recording writeBack = new Recording();

    @BeforeEach
    void store() {
        DataStore.clear();
    }

    private static Map<Long, Voucher> payBills(int count) {
        // Insertion order keeps the ids 1, 2, … count in turn, so batch rows can be checked by
        // position.
        Map<Long, Voucher> billToVch = new LinkedHashMap<>();
        for (long id = 1; id <= count; id++) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
            bill.set("id", id);
            bill.set("sourcebilltype", "ap_finapbill");
            DataStore.put("cas_paybill", bill);
            // The voucher id is 1000 plus the bill id, so bill 2 gets 1002; these are the ids that
            // the delete test's tracker rows use.
            billToVch.put(id, new Voucher(1000L + id));
        }
        return billToVch;
    }

    @Test
    void aVoucherMadeFromPaymentBillsMarksEachBill() {
        writeBack.writeBack(VoucherOperation.Create, "cas_paybill", payBills(2));

        assertEquals(1, writeBack.sqls.size());
        assertTrue(writeBack.sqls.get(0).matches("update .* set fisvoucher = \\?  where fid = \\?"), writeBack.sqls.get(0));
        // Each parameter row is {flag, fid}, so bill 1 gives {true, 1L}.
        assertArrayEquals(new Object[]{true, 1L}, writeBack.batches.get(0).get(0));
        assertArrayEquals(new Object[]{true, 2L}, writeBack.batches.get(0).get(1));
        assertTrue(DataStore.byId("cas_paybill", 1L).getBoolean("isvoucher"));
        assertTrue(DataStore.byId("cas_paybill", 2L).getBoolean("isvoucher"));
    }

    @Test
    void aSubmittedVoucherMarksTheBillsInBatchesOfAThousand() {
        writeBack.writeBack(VoucherOperation.Submit, "cas_paybill", payBills(1001));

        // 1001 bills give one full batch of 1000 and a second batch that holds only bill 1001.
        assertEquals(2, writeBack.batches.size());
        assertEquals(1000, writeBack.batches.get(0).size());
        assertArrayEquals(new Object[]{true, 1001L}, writeBack.batches.get(1).get(0));
    }

    @Test
    void aDeletedVoucherClearsOnlyBillsLeftWithoutAnother() {
        Map<Long, Voucher> billToVch = payBills(2);
        writeBack.writeBack(VoucherOperation.Create, "cas_paybill", billToVch);
        // the accounting platform still links bill 1 to a second voucher
        for (long[] link : new long[][] {{1L, 1001L}, {1L, 2001L}, {2L, 1002L}}) {
            DynamicObject tracker = BusinessDataServiceHelper.newDynamicObject("ai_daptracker");
            tracker.set("billtype", "cas_paybill");
            tracker.set("sourcebillid", link[0]);
            tracker.set("voucherid", link[1]);
            DataStore.put("ai_daptracker", tracker);
        }

        // Deleting vouchers 1001 and 1002 leaves bill 1 linked to 2001, so only bill 2 loses
        // isvoucher.
        writeBack.writeBack(VoucherOperation.Delete, "cas_paybill", billToVch);

        assertTrue(DataStore.byId("cas_paybill", 1L).getBoolean("isvoucher"));
        assertEquals(false, DataStore.byId("cas_paybill", 2L).getBoolean("isvoucher"));
    }
}
