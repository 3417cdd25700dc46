/*
 * Stores a two-decimal currency and one payment bill, 701, whose two entries owe 200.00 and
 * 300.00, 500.00 in all. It then sends PayScheRpcApiImpl.chargeBack a JSON array asking to charge
 * back 250 across both entries. Finally it checks the answer text, the bill's remaining entries
 * and the record rows.
 */
package kd.fi.cas.business.paysche;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.paysche.rpc.PayScheRpcApiImpl;

/** The pay schedules' charge-back, as another application calls payScheService: the amount is released from the bill's entries, last entry first. */
class PayScheChargeBackTest {

    @Test
    void theChargedBackAmountIsReleasedFromTheEntries() {
        DataStore.clear();
        DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        currency.set("id", 1L);
        currency.set("amtprecision", 2);
        DataStore.put("bd_currency", currency);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        bill.set("id", 701L);
        bill.set("billstatus", "A");
        bill.set("currency", currency);
        bill.set("actpayamt", new BigDecimal("500.00"));
        bill.set("createtime", new Date());
        bill.set("payeetype", "bd_supplier");
        bill.set("payee", 41L);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
        // The entry ids are 7011 and 7012. Their source entry ids come out as 51 and 52 (7011 −
        // 6960 and 7012 − 6960), both under source bill 501.
        for (long id = 7011L; id <= 7012L; id++) {
            DynamicObject entry = entries.addNew();
            entry.set("id", id);
            entry.set("e_payableamt", new BigDecimal(id == 7011L ? "200.00" : "300.00"));
            entry.set("e_actamt", entry.get("e_payableamt"));
            entry.set("e_sourcebillid", 501L);
            entry.set("e_sourcebillentryid", id - 6960L);
        }
        DataStore.put("cas_paybill", bill);

        String answer = new PayScheRpcApiImpl().chargeBack(
                "[{\"payIdList\":[701],\"payEntryIdList\":[7011,7012],\"applyAmt\":250,\"backReason\":\"wrong payee\"}]");

        // Trace: of the 250, entry 7011's whole 200 is released, so it is deleted and listed in
        // delEntryIdSet. The other 50 comes off 7012, leaving 300 − 50 = 250.
        assertTrue(answer.contains("\"delEntryIdSet\":[7011]"), answer);
        DynamicObjectCollection left = DataStore.byId("cas_paybill", 701L).getDynamicObjectCollection("entry");
        assertEquals(1, left.size());
        assertEquals(0, new BigDecimal("250").compareTo(left.get(0).getBigDecimal("e_payableamt")));
        // Both entries take part in the release, and two rows are expected in cas_paysche_record.
        assertEquals(2, DataStore.rows("cas_paysche_record").size());
    }
}
