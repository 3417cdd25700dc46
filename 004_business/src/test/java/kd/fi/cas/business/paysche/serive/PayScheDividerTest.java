/*
 * Builds PaySchePayInfo values by hand and divides them with PayScheDivider. Each value has a
 * schedule id, a batch id, a source bill id and payment bill ids, and all share the source type
 * cas_payapplybill. scheIds turns the resulting groups into sorted id lists, so the assertions
 * compare group membership and group order but not the order inside a group.
 */
package kd.fi.cas.business.paysche.serive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.fi.cas.business.paysche.bean.PaySchePayInfo;
import kd.fi.cas.business.paysche.serive.PayScheDivider.DivideMode;
import kd.fi.cas.business.paysche.serive.PayScheDivider.PayGroup;

class PayScheDividerTest {

    private static PaySchePayInfo info(long scheId, String batch, long srcId, Long... payIds) {
        PaySchePayInfo info = new PaySchePayInfo();
        info.setScheId(scheId);
        info.setBatchPayId(batch);
        info.setSourceBillType("cas_payapplybill");
        info.setSourceBillId(srcId);
        info.setPayIdList(Arrays.asList(payIds));
        return info;
    }

    private static List<List<Long>> scheIds(List<PayGroup> groups) {
        return groups.stream().map(g -> g.getPaySchePayInfoList().stream().map(PaySchePayInfo::getScheId)
                .sorted().collect(Collectors.toList())).collect(Collectors.toList());
    }

    // A batch stays together; batches sharing a source bill, or (dividing by ALL) a waiting payment
    // bill, fall into one group.
    @Test
    void schedulesAreDividedIntoGroupsThatLockTheSameBills() {
        // Trace for ALL: 1 and 2 share batch B1, 4 shares source 200 with 2, and 3 shares payment
        // bill 11 with 1, giving {1,2,3,4}, while 5 shares nothing. By SRC the payment bill link
        // is not used, so 3 (source 300) stands alone, giving {1,2,4}, {3} and {5}.
        List<PaySchePayInfo> infos = Arrays.asList(
                info(1, "B1", 100, 11L),
                info(2, "B1", 200, 12L),
                info(3, "B2", 300, 11L),
                info(4, "B3", 200, 14L),
                info(5, "B4", 500, 15L));

        List<PayGroup> all = new PayScheDivider(infos).divide(DivideMode.ALL);
        assertEquals(Arrays.asList(Arrays.asList(1L, 2L, 3L, 4L), Collections.singletonList(5L)), scheIds(all));
        assertEquals("cas_payapplybill", all.get(0).getSrcType());

        List<PayGroup> bySource = new PayScheDivider(infos).divide(DivideMode.SRC);
        assertEquals(Arrays.asList(Arrays.asList(1L, 2L, 4L), Collections.singletonList(3L),
                Collections.singletonList(5L)), scheIds(bySource));
    }

    // The lock checks: a group goes ahead only when every source bill and waiting payment bill of it
    // was locked.
    @Test
    void groupNeedsAllItsBillsLocked() {
        // One batch yields one group, with sources 100 and 200 and payment bills 11, 12 and 13.
        PayGroup group = new PayScheDivider(Arrays.asList(info(1, "B1", 100, 11L, 12L), info(2, "B1", 200, 13L)))
                .divide(DivideMode.ALL).get(0);
        assertTrue(group.allSrcIdContains(new HashSet<>(Arrays.asList(100L, 200L))));
        // Leaving out source 200 alone makes the check fail.
        assertFalse(group.allSrcIdContains(Collections.singleton(100L)));
        assertTrue(group.allPayIdContains(new HashSet<>(Arrays.asList(11L, 12L, 13L))));
        // Payment bill 12 is absent, so this check fails too.
        assertFalse(group.allPayIdContains(new HashSet<>(Arrays.asList(11L, 13L))));
    }
}
