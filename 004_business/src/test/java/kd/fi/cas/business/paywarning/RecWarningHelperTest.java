/*
 * Exercises the receipt duplicate warning. Each test clears the DataStore, stores org 100, a
 * cas_recwarnset rule and two receipts through recBill, then asks
 * RecWarningHelper.getResultByPkIds about receipt 201 alone. The rule turns on one matching flag
 * (recamount or bizdate) with day 7 and status "1". It either lists the org in its entry
 * collection or leaves that collection empty. The assertions count the result rows and, where
 * checked, expect 2 rows in the result's entry collection for the two receipts.
 */
package kd.fi.cas.business.paywarning;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The receipt list's duplicate warning before submit (RecWarningHelper.getResultByPkIds). */
class RecWarningHelperTest {

    /**
     * Builds and stores a receipt with a fixed amount of 100 and the current time as createtime,
     * so any two receipts made here share their amount. Its number is "REC-" plus the id, e.g.
     * REC-150. It returns the first row DataStore.put hands back, which callers may change and put
     * again.
     */
    private static DynamicObject recBill(long id, String billStatus, DynamicObject org) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_recbill");
        bill.set("id", id);
        bill.set("billno", "REC-" + id);
        bill.set("billstatus", billStatus);
        bill.set("org", org);
        bill.set("actrecamt", new BigDecimal("100"));
        bill.set("createtime", new Date());
        return DataStore.put(bill)[0];
    }

    @Test
    void aDraftWithTheAmountOfAnAuditedBillOfItsOrgIsWarned() {
        // Clearing first keeps rows left by other tests from being matched.
        DataStore.clear();
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", 100L);
        DataStore.put(org);
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("cas_recwarnset");
        rule.set("billstatus", "1");
        rule.set("day", 7);
        rule.set("recamount", true);
        // The entry row ties the rule to org 100; the next test leaves it out.
        rule.getDynamicObjectCollection("entry").addNew().set("org", org);
        DataStore.put(rule);
        // Receipt 150 in status C is the one 201 is compared against; only 201, in status A, is
        // passed to the helper.
        recBill(150L, "C", org);
        recBill(201L, "A", org);

        List<DynamicObject> results = RecWarningHelper.getResultByPkIds(Collections.<Object>singletonList(201L));

        assertEquals(1, results.size());
        assertEquals(2, results.get(0).getDynamicObjectCollection("entry").size());
    }

    @Test
    void aRuleWithNoOrgWarnsTheDraftsOfEveryOrg() {
        DataStore.clear();
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", 100L);
        DataStore.put(org);
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("cas_recwarnset");
        rule.set("billstatus", "1");
        rule.set("day", 7);
        rule.set("recamount", true);
        // No entry row is added, so the rule names no org, yet the result must still hold one row
        // for receipt 201.
        DataStore.put(rule);
        recBill(150L, "C", org);
        recBill(201L, "A", org);

        List<DynamicObject> results = RecWarningHelper.getResultByPkIds(Collections.<Object>singletonList(201L));

        assertEquals(1, results.size());
    }

    @Test
    void anAuditedBillOfTheSameBusinessDateCreatedLaterIsWarned() {
        DataStore.clear();
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", 100L);
        DataStore.put(org);
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("cas_recwarnset");
        rule.set("billstatus", "1");
        rule.set("day", 7);
        // This rule turns on bizdate instead of recamount, so the match rests on the business
        // date.
        rule.set("bizdate", true);
        rule.getDynamicObjectCollection("entry").addNew().set("org", org);
        DataStore.put(rule);
        // One day before now: 24 * 3600 * 1000 = 86,400,000 ms. Both receipts get this same
        // bizdate.
        Date yesterday = new Date(System.currentTimeMillis() - 24L * 3600 * 1000);
        // recBill stored each bill without a bizdate, so the date set here reaches the store only
        // through the second put.
        for (DynamicObject bill : new DynamicObject[] {recBill(150L, "C", org), recBill(201L, "A", org)}) {
            bill.set("bizdate", yesterday);
            DataStore.put(bill);
        }

        List<DynamicObject> results = RecWarningHelper.getResultByPkIds(Collections.<Object>singletonList(201L));

        assertEquals(1, results.size());
        assertEquals(2, results.get(0).getDynamicObjectCollection("entry").size());
    }
}
