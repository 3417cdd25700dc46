/*
 * Drives refund, renote and cancel-renote write-backs from a paid pay bill to its pay-apply bill
 * through WriteBackConfigInvoker, plus one pay-cancel check through PaymentDisposeConsumer. setUp
 * stores the pay bill, a pay-apply bill with one pay-info entry of 100 paid and 100 still
 * refundable, and an enabled cas_writebackconfig whose entry names the service to call. Each
 * write-back test builds a RefundRenoteOrCancelParam with param and dispatches it with writeBack.
 * It then reloads the entry through applyEntry to read the amounts and flags that were written.
 */
package kd.fi.cas.business.writeback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteBackTask;
import kd.fi.cas.refund.RefundEntryInfo;
import kd.fi.cas.refund.RefundPayBillInfo;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;
import kd.fi.cas.refund.SourceBillInfo;

/**
 * A refund of a paid payment bill written back to its pay-apply bill, as the write-back config
 * invoker dispatches it to the PayWriteBackPayApplyService.
 */
class RefundWriteBackPayApplyTest {

    /**
     * Ids of the stored rows, set in setUp and read by param and applyEntry to point the
     * write-back at them.
     */
    private long payBillId;
    private long applyId;
    private long applyEntryId;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        DynamicObject payBill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        payBill.set("billstatus", "D");
        // No id is set on the bill here, so the id is read off the row put returns.
        payBillId = DataStore.put(payBill)[0].getLong("id");

        DynamicObject apply = BusinessDataServiceHelper.newDynamicObject("cas_payapplybill");
        DynamicObject entry = apply.getDynamicObjectCollection("cas_payinfo").addNew();
        entry.set("entry_payeeamount", new BigDecimal("100"));
        entry.set("entry_paidamount", new BigDecimal("100"));
        // The refundable remainder starts at the full 100, so a refund of 30 should leave 70.
        entry.set("entry_remainrfamount", new BigDecimal("100"));
        entry.set("entry_paystatus", "A");
        DataStore.put(apply);
        // Both ids are read after the put, from the apply object and from its first pay-info
        // entry.
        applyId = apply.getLong("id");
        applyEntryId = apply.getDynamicObjectCollection("cas_payinfo").get(0).getLong("id");

        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("cas_writebackconfig");
        // targetentity is the field writeBack filters on; sourceentity names the apply bill the
        // service writes to.
        config.set("targetentity", "cas_paybill");
        config.set("sourceentity", "cas_payapplybill");
        config.set("enable", "1");
        DynamicObject configEntry = config.getDynamicObjectCollection("entry").addNew();
        // The invoke type RT and the service string in this entry are what the invoker receives
        // when writeBack queries the config.
        configEntry.set("invoketype", "RT");
        configEntry.set("service", "fi.cas.PayWriteBackPayApplyService.writeBack");
        DataStore.put(config);
    }

    /**
     * Builds a request for one pay bill with one entry. The refund amount and reason sit on the
     * entry, which points through a single SourceBillInfo at the apply bill and its only pay-info
     * entry. The operate code comes from the enum, and recId is fixed at 99.
     */
    private RefundRenoteOrCancelParam param(WriteBackOperateEnum operate, String amount) {
        SourceBillInfo source = new SourceBillInfo();
        source.setSourceEntity("cas_payapplybill");
        source.setSourcePk(applyId);
        source.setSourceEntryPks(Collections.singleton(applyEntryId));
        RefundEntryInfo entryInfo = new RefundEntryInfo();
        entryInfo.setRefundAmt(new BigDecimal(amount));
        entryInfo.setReason("bank returned");
        entryInfo.setSourceInfos(Collections.singletonList(source));
        RefundPayBillInfo payInfo = new RefundPayBillInfo();
        payInfo.setTargetPk(payBillId);
        payInfo.setEntryInfos(Collections.singletonList(entryInfo));
        RefundRenoteOrCancelParam param = new RefundRenoteOrCancelParam();
        param.setOperate(operate.getValue());
        param.setRecId(99L);
        param.getRefundPayInfos().add(payInfo);
        return param;
    }

    /** Dispatched as the invoker does with the enabled config of the refund write-back. */
    private void writeBack(RefundRenoteOrCancelParam param) {
        // Only id and the entry's invoketype and service are selected; that row is handed to the
        // invoker with the param as its sole argument.
        DynamicObject config = QueryServiceHelper.queryOne("cas_writebackconfig", "id,entry.invoketype,entry.service",
                new QFilter("targetentity", "=", "cas_paybill").and(new QFilter("enable", "=", "1")).toArray());
        new WriteBackConfigInvoker().invoke(config, new Object[]{param});
    }

    private DynamicObject applyEntry() {
        // Loads the apply bill from the store on every call, so each read sees what the last
        // write-back saved.
        return BusinessDataServiceHelper.loadSingle(applyId, "cas_payapplybill").getDynamicObjectCollection("cas_payinfo").get(0);
    }

    @Test
    void refundMarksThePayApplyEntryRefunded() {
        // A refund of 30 against 100 remaining should give refundamount 30 and a remainder of 100
        // - 30 = 70. It should also set the refund flag and copy the reason into the status text.
        writeBack(param(WriteBackOperateEnum.REFUND, "30"));

        DynamicObject entry = applyEntry();
        assertEquals(0, new BigDecimal("30").compareTo(entry.getBigDecimal("entry_refundamount")));
        assertEquals(0, new BigDecimal("70").compareTo(entry.getBigDecimal("entry_remainrfamount")));
        assertTrue(entry.getBoolean("entry_refund"));
        assertEquals("bank returned", entry.getString("entry_statusexplain"));
    }

    @Test
    void renoteAndItsCancelSetAndClearTheBackBillFlag() {
        writeBack(param(WriteBackOperateEnum.RENOTE, "100"));
        assertTrue(applyEntry().getBoolean("entry_backbill"));
        // A renote sets only the back-bill flag; the refund flag stays off.
        assertFalse(applyEntry().getBoolean("entry_refund"));

        // The cancel carries -100 to undo the renote of 100. The flag clears, refundamount returns
        // to 0 and the remainder to 100.
        writeBack(param(WriteBackOperateEnum.CANCELRENOTE, "-100"));
        DynamicObject entry = applyEntry();
        assertFalse(entry.getBoolean("entry_backbill"));
        assertEquals(0, BigDecimal.ZERO.compareTo(entry.getBigDecimal("entry_refundamount")));
        assertEquals(0, new BigDecimal("100").compareTo(entry.getBigDecimal("entry_remainrfamount")));
    }

    @Test
    void theCancelPayCheckOfAPaidBillInABatchIsNoSuccess() {
        DynamicObject payBill = BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill");
        // The pay bill gets one empty entry row before the check runs.
        payBill.getDynamicObjectCollection("entry").addNew();
        DataStore.put(payBill);
        WriteBackTask task = new WriteBackTask();
        task.setBillPk(payBillId);
        task.setOperation(WriteBackOperateEnum.CANCELPAYVALIDATE);

        // The consumer turns the task list into invoke params. The first param is a list holding a
        // row for the task, and the paid bill's row must carry issuccess false.
        Object[] params = new PaymentDisposeConsumer().getInvokeParamsList(Collections.singletonList(task));

        List<Map<String, Object>> rows = (List<Map<String, Object>>) params[0];
        assertEquals(Boolean.FALSE, rows.get(0).get("issuccess"));
    }

    @Test
    void otherOperationsWriteNothingBack() {
        // PAY is passed in place of a refund operation, so the entry must keep its refund flag off
        // and its 100 remainder.
        writeBack(param(WriteBackOperateEnum.PAY, "30"));

        DynamicObject entry = applyEntry();
        assertFalse(entry.getBoolean("entry_refund"));
        assertEquals(0, new BigDecimal("100").compareTo(entry.getBigDecimal("entry_remainrfamount")));
    }
}
