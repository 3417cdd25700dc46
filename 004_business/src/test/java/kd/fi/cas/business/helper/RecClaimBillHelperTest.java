/*
 * Stores a transaction detail with an empty received-bill number, and a claim notice of business
 * type rec that points at it through sourceid. It then writes back from a receipt whose source is
 * that notice. The receipt itself is never stored. The detail read back must carry the receipt's
 * entity name and bill number.
 */
package kd.fi.cas.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** A receipt from a claim notice writes its bill back to the notice's transaction detail, through the step the host runs after the save. */
class RecClaimBillHelperTest {

    @Test
    void theNoticesTransactionDetailNamesTheReceipt() {
        DataStore.clear();
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("bei_transdetail");
        detail.set("id", 5001L);
        // Starts empty, so the assertion shows that the write-back filled it in.
        detail.set("recedbillnumber", "");
        DataStore.put(detail);
        DynamicObject notice = BusinessDataServiceHelper.newDynamicObject("cas_claimcenterbill");
        notice.set("id", 6001L);
        notice.set("businesstype", "rec");
        notice.set("sourceid", 5001L);
        DataStore.put(notice);
        DynamicObject receipt = BusinessDataServiceHelper.newDynamicObject("cas_recbill");
        receipt.set("id", 1001L);
        receipt.set("billno", "REC-001");
        receipt.set("sourcebilltype", "cas_claimcenterbill");
        receipt.set("sourcebillid", 6001L);

        // Runs with the flag set to true; only that case is checked here.
        RecClaimBillHelper.writeBackTransDetail(new DynamicObject[] {receipt}, true);

        DynamicObject written = DataStore.byId("bei_transdetail", 5001L);
        assertEquals("cas_recbill", written.getString("recedbilltype"));
        assertEquals("REC-001", written.getString("recedbillnumber"));
    }
}
