/*
 * Stores a payment bill in status E with iscommitbe false, then feeds syncBankBillStatus a JSON
 * report with bank status TS and one detail sequence id. The call must throw KDBizException.
 * Exactly one sync-log row must exist afterwards, holding the bill's id and the same message the
 * exception carries.
 */
package kd.fi.cas.business.ebservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.ebservice.rpc.EBPayRpcApiImpl;

/** The bank interface reports a payment's status: a bill never sent to the bank is refused and the failure logged. */
class BankPayStatusSyncTest {

    @Test
    void aBillNotSentToTheBankIsRefusedAndTheFailureLogged() {
        DataStore.clear();
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        bill.set("billno", "FK-1");
        bill.set("billstatus", "E");
        bill.set("iscommitbe", false);
        DataStore.put(bill);
        // The report names the bill by its stored key, so the lookup finds the row just put.
        String report = "{\"payBillId\":" + bill.getPkValue() + ",\"entityType\":\"cas_paybill\",\"bankPayStatus\":\"TS\","
                + "\"detailList\":[{\"bankDetailSeqId\":\"SEQ-1\"}]}";

        KDBizException refused = assertThrows(KDBizException.class,
                () -> new EBPayRpcApiImpl().syncBankBillStatus("cas_paybill", report));

        List<DynamicObject> logs = DataStore.rows("cas_synclog");
        assertEquals(1, logs.size());
        assertEquals(bill.getPkValue(), logs.get(0).get("billid"));
        assertEquals(refused.getMessage(), logs.get(0).getString("errormsg"));
    }
}
