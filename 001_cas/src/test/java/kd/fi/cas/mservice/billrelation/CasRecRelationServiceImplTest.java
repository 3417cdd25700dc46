/*
 * Tests CasRecRelationServiceImpl.getDirectTargetBillBySrcBill on cas_recbill rows stored in
 * DataStore, rebuilt before each test as the chain 1, 2, 3. related asks about one receipt id and
 * reads the id set returned under "cas_recbill". The expected sets show three things. A receipt is
 * related to the others of its chain, whether they lie before or after it. Receipts made from a
 * claim center bill are grouped by their shared sourcebillid. Empty or unknown input gives an
 * empty map.
 */
package kd.fi.cas.mservice.billrelation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The receipt relation service: which receipts are related to a receipt. */
class CasRecRelationServiceImplTest {

    private final CasRecRelationServiceImpl service = new CasRecRelationServiceImpl();

    @BeforeEach
    void store() {
        DataStore.clear();
        // 1 is an original receipt, 2 was made from it, 3 was made from 2.
        receipt(1L, "1", 0L, "cas_recbill");
        receipt(2L, "2", 1L, "cas_recbill");
        receipt(3L, "0", 2L, "cas_recbill");
    }

    private static void receipt(long id, String hotAccount, long sourceBillId, String sourceBillType) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_recbill");
        bill.set("id", id);
        bill.set("hotaccount", hotAccount);
        bill.set("sourcebillid", sourceBillId);
        bill.set("sourcebilltype", sourceBillType);
        DataStore.put("cas_recbill", bill);
    }

    private Set<String> related(String pk) {
        Map<String, Set<String>> result = service.getDirectTargetBillBySrcBill("cas_recbill",
                Collections.singletonList(pk), Collections.emptyMap());
        return result.get("cas_recbill");
    }

    @Test
    void anOriginalReceiptIsRelatedToTheReceiptMadeFromItAndTheNextOne() {
        assertEquals(new HashSet<>(Arrays.asList("2", "3")), related("1"));
    }

    @Test
    void aDerivedReceiptIsRelatedToItsOriginalAndToTheReceiptMadeFromIt() {
        assertEquals(new HashSet<>(Arrays.asList("1", "3")), related("2"));
    }

    @Test
    void anyOtherReceiptIsRelatedToItsDerivedSourceAndThatSourcesOriginal() {
        assertEquals(new HashSet<>(Arrays.asList("2", "1")), related("3"));
    }

    @Test
    void aClaimCenterReceiptIsRelatedToTheOtherReceiptsOfItsClaim() {
        // Receipts 4 and 5 share source 9 while 6 has source 8, so receipt 4 is related to 5 only,
        // and neither to itself nor to 6.
        receipt(4L, "0", 9L, "cas_claimcenterbill");
        receipt(5L, "0", 9L, "cas_claimcenterbill");
        receipt(6L, "0", 8L, "cas_claimcenterbill");
        assertEquals(Collections.singleton("5"), related("4"));
    }

    @Test
    void noReceiptsGiveNoRelation() {
        // A null third argument is passed here; an id with no stored receipt also gives an empty
        // map.
        assertTrue(service.getDirectTargetBillBySrcBill("cas_recbill", Collections.emptyList(), null).isEmpty());
        assertTrue(service.getDirectTargetBillBySrcBill("cas_recbill", Collections.singletonList("42"), null).isEmpty());
    }
}
