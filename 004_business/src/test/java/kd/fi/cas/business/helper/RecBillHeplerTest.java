package kd.fi.cas.business.helper;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Deleting a red receipt gives its original receipt back its plain state. */
class RecBillHeplerTest {

    /**
     * Both receipts point at claim notice 6001 as their source.
     */
    private static DynamicObject receipt(String hotAccount) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_recbill");
        bill.set("hotaccount", hotAccount);
        bill.set("sourcebilltype", "cas_claimcenterbill");
        bill.set("sourcebillid", 6001L);
        return DataStore.put(bill)[0];
    }

    // Both came from one claim notice, so the red receipt's source is the notice, not the original.
    @Test
    void theOriginalOfAClaimNoticesRedReceiptLosesItsReversedMark() {
        DataStore.clear();
        DynamicObject original = receipt("1");
        DynamicObject red = receipt("2");
        // The red receipt reaches its original only through hotedrecvid.
        red.set("hotedrecvid", original.getPkValue());

        // Given the red receipt, this clears the original's hotaccount.
        RecBillHepler.checkJournal(red);

        // Read back from the store, so the cleared mark must have been saved, not only set on an
        // object.
        assertNull(DataStore.byId("cas_recbill", original.getPkValue()).getString("hotaccount"));
    }
}
