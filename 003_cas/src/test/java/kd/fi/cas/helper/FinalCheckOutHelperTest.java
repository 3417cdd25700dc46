/*
 * Checks that FinalCheckOutHelper.checkItemIsEffective reports false for an org whose only stored
 * check item is effective but numbered other than 4.1. Before asking, the fixture puts three
 * things into DataStore: an org, an account book for that org with a "cas" entry that relates the
 * org, and one check item.
 */
package kd.fi.cas.helper;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Reopening a period asks whether the org's check item 4.1 (balance with finished initialisation) is effective. */
class FinalCheckOutHelperTest {

    @Test
    void anOrgWhoseCheckItemsLackItemFourOneHasItNotEffective() {
        // DataStore is shared across tests, so it is emptied first; otherwise rows left by another
        // test could supply a matching check item.
        DataStore.clear();
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        DataStore.put("bos_org", org);
        DynamicObject book = BusinessDataServiceHelper.newDynamicObject("gl_accountbook");
        book.set("org", org);
        DynamicObject entry = book.getDynamicObjectCollection("o_entry").addNew();
        entry.set("o_app", "cas");
        entry.getDynamicObjectCollection("o_relateorg").addNew().set("fbasedataid", org);
        DataStore.put("gl_accountbook", book);
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("fcm_checkitem");
        // The item is effective but numbered 2.1, so being effective alone must not make the
        // answer true.
        item.set("number", "2.1-CheckWithPayBillChecker");
        item.set("iseffective", true);
        DataStore.put("fcm_checkitem", item);

        assertFalse(FinalCheckOutHelper.getInstance().checkItemIsEffective((Long) org.getPkValue()));
    }
}
