/*
 * Stores two drafts with ranges 1-100 and 1-150, and one payment bill with two draft rows pointing
 * at them. It runs PayBillSubBillRangeUpgradeService once and reads the rows' ranges back.
 */
package kd.fi.cas.business.upgrade.paybill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The sub-bill range step gives draft rows without a range the range of the draft they refer to, and leaves the rows of drafts that no blank row refers to. */
class PayBillSubBillRangeUpgradeServiceTest {

    @Test
    void blankRangesOfDraftRowsTakeTheirDraftsRange() {
        DataStore.clear();
        DynamicObject draft = BusinessDataServiceHelper.newDynamicObject("cdm_draftbillinfo");
        draft.set("id", 5001L);
        draft.set("subbillrange", "1-100");
        DataStore.put(draft);
        DynamicObject other = BusinessDataServiceHelper.newDynamicObject("cdm_draftbillinfo");
        other.set("id", 5002L);
        other.set("subbillrange", "1-150");
        DataStore.put(other);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        bill.set("id", 990L);
        DynamicObject blank = bill.getDynamicObjectCollection("cas_draftinfo").addNew();
        blank.set("id", 9901L);
        blank.set("draftbillinfo", draft);
        // This range is blank but for a space, so the row is expected to take its draft's 1-100.
        blank.set("subbillrange", " ");
        DynamicObject given = bill.getDynamicObjectCollection("cas_draftinfo").addNew();
        given.set("id", 9902L);
        given.set("draftbillinfo", other);
        // This range is already given, so the row keeps 101-150 rather than its draft's 1-150.
        given.set("subbillrange", "101-150");
        DataStore.put(bill);

        new PayBillSubBillRangeUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "cas", "upgrade.sql");

        DynamicObject stored = DataStore.byId("cas_paybill", 990L);
        // Index 0 is the row that was blank, and index 1 is the one that had a range.
        assertEquals("1-100", stored.getDynamicObjectCollection("cas_draftinfo").get(0).getString("subbillrange"));
        assertEquals("101-150", stored.getDynamicObjectCollection("cas_draftinfo").get(1).getString("subbillrange"));
    }
}
