/*
 * Stores a transfer apply with one entry, and a payment bill whose sourceentryid holds that
 * entry's key. It then hands synPayInfo a renote param with one refund pay info aimed at the
 * payment bill, naming the apply as its source. After reloading the apply, its entry is expected
 * to be flagged as sent back, with the refund reason as its status explanation.
 */
package kd.fi.cas.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.refund.RefundEntryInfo;
import kd.fi.cas.refund.RefundPayBillInfo;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;
import kd.fi.cas.refund.SourceBillInfo;

/** The payment bills' write-back of their transfer apply, as the refund write-back hands it a renote. */
class PaySynTransferApplyServiceTest {

    @Test
    void renoteFlagsTheApplyEntryBackWithTheRefundReason() {
        DataStore.clear();
        DynamicObject apply = BusinessDataServiceHelper.newDynamicObject("cas_transferapply");
        apply.getDynamicObjectCollection("cas_transferapply_entry").addNew().set("e_paystatus", "A");
        DataStore.put(apply);
        // Ids are read only after put, since the test sets none itself. The entry's key is what
        // links the payment bill to it.
        DynamicObject entry = apply.getDynamicObjectCollection("cas_transferapply_entry").get(0);
        DynamicObject payBill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        payBill.set("sourceentryid", entry.getPkValue());
        DataStore.put(payBill);

        SourceBillInfo source = new SourceBillInfo();
        source.setSourceEntity("cas_transferapply");
        source.setSourcePk(apply.getLong("id"));
        RefundEntryInfo entryInfo = new RefundEntryInfo();
        // Nothing is left to refund on the entry, and the reason set here is expected to reach the
        // apply entry.
        entryInfo.setEntryRemainRefundAmt(BigDecimal.ZERO);
        entryInfo.setReason("account closed");
        entryInfo.setSourceInfos(Collections.singletonList(source));
        RefundPayBillInfo payInfo = new RefundPayBillInfo();
        payInfo.setTargetPk(payBill.getLong("id"));
        payInfo.setEntryInfos(Collections.singletonList(entryInfo));
        RefundRenoteOrCancelParam param = new RefundRenoteOrCancelParam();
        param.setOperate(WriteBackOperateEnum.RENOTE.getValue());
        param.getRefundPayInfos().add(payInfo);

        new PaySynTransferApplyService().synPayInfo(param);

        // The apply is loaded afresh rather than read from the in-memory object, so the check sees
        // what was written.
        DynamicObject written = BusinessDataServiceHelper.loadSingle(apply.getPkValue(), "cas_transferapply")
                .getDynamicObjectCollection("cas_transferapply_entry").get(0);
        assertTrue(written.getBoolean("e_backbill"));
        assertEquals("account closed", written.getString("e_statusexplain"));
    }
}
