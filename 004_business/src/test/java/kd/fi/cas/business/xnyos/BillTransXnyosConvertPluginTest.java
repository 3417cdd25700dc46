/*
 * Checks BillTransXnyosConvertPlugin.beforeSave on bills pulled from another tenant. Each test
 * stores local rows with store and builds unsaved pulled bills with pulled. It hands those bills
 * to beforeSave in one BeforeSaveEventArgs, then reads back either the pulled bills' own fields or
 * the source links reported by BFTrackerServiceHelper. The cases are linking a payment change
 * bill, relinking two receipt change bills, and keeping receiver banks and payees apart; the last
 * two first store an enabled tenant row.
 */
package kd.fi.cas.business.xnyos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/** The cross-tenant save plug-in maps pulled change bills onto the local bills before they are saved. */
class BillTransXnyosConvertPluginTest {

    @BeforeEach
    void clear() {
        // Runs before each test so rows from one case are never found by the next.
        DataStore.clear();
    }

    /**
     * Stores one row with a single field set and returns its primary key cast to Long, e.g. a pay
     * bill whose transbillid is the text "5001".
     */
    private static long store(String entity, String field, Object value) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set(field, value);
        return (Long) DataStore.put(row)[0].getPkValue();
    }

    /**
     * The pulled bill is left unstored. The tests pair its sourcebillid with a local row whose
     * transbillid is the same number as text.
     */
    private static DynamicObject pulled(String entity, long id, long sourceBillId) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("id", id);
        bill.set("sourcebillid", sourceBillId);
        return bill;
    }

    @Test
    void aPaymentChangeBillIsLinkedToItsLocalPaymentBill() {
        long payBillId = store("cas_paybill", "transbillid", "5001");
        DynamicObject change = pulled("cas_paychgbill", 9001L, 5001L);
        change.set("chgtype", "paychg");

        // The change bill's sourcebillid 5001 equals the local pay bill's transbillid "5001".
        // After beforeSave, the tracker must report that pay bill as the source of change bill
        // 9001.
        new BillTransXnyosConvertPlugin().beforeSave(new BeforeSaveEventArgs(Collections.singletonList(change)));

        assertEquals(Collections.singleton(payBillId),
                BFTrackerServiceHelper.findSourceBills("cas_paychgbill", new Long[] {9001L}).get("cas_paybill"));
    }

    @Test
    void eachReceiptChangeBillPointsToItsOwnLocalReceipt() {
        long firstRecId = store("cas_recbill", "transbillid", "5001");
        long secondRecId = store("cas_recbill", "transbillid", "5002");
        DynamicObject first = pulled("cas_recchgbill", 9001L, 5001L);
        DynamicObject second = pulled("cas_recchgbill", 9002L, 5002L);

        // Both receipts go through in one call. Each must be rewritten to its own local id: 5001
        // to the first stored receipt, 5002 to the second.
        new BillTransXnyosConvertPlugin().beforeSave(new BeforeSaveEventArgs(Arrays.asList(first, second)));

        assertEquals(firstRecId, first.getLong("sourcebillid"));
        assertEquals(secondRecId, second.getLong("sourcebillid"));
    }

    @Test
    void receiverBankChangeBillsWithDifferentBanksEachKeepTheirOwnBank() {
        DynamicObject mainTenant = BusinessDataServiceHelper.newDynamicObject("ctsy_tenant");
        // The tenant row is stored before the plugin runs; this one carries accountid 5, which the
        // payee test omits.
        mainTenant.set("tenantid", "tenant");
        mainTenant.set("accountid", 5L);
        mainTenant.set("tenanttype", "0");
        mainTenant.set("enable", true);
        DataStore.put(mainTenant);
        long firstBankId = store("bd_bebank", "number", "BANK1");
        long secondBankId = store("bd_bebank", "number", "BANK2");
        DynamicObject first = pulled("cas_paychgbill", 9001L, 5001L);
        DynamicObject second = pulled("cas_paychgbill", 9002L, 5002L);
        first.set("chgtype", "recchg");
        second.set("chgtype", "recchg");
        // Each change bill holds one entry whose afterrecerbank is a different stored bank. After
        // the call, each entry must still resolve to its own bank id.
        first.getDynamicObjectCollection("entrys").addNew().set("afterrecerbank", DataStore.byId("bd_bebank", firstBankId));
        second.getDynamicObjectCollection("entrys").addNew().set("afterrecerbank", DataStore.byId("bd_bebank", secondBankId));

        new BillTransXnyosConvertPlugin().beforeSave(new BeforeSaveEventArgs(Arrays.asList(first, second)));

        assertEquals(firstBankId, first.getDynamicObjectCollection("entrys").get(0).getDynamicObject("afterrecerbank").getLong("id"));
        assertEquals(secondBankId, second.getDynamicObjectCollection("entrys").get(0).getDynamicObject("afterrecerbank").getLong("id"));
    }

    @Test
    void aPayeeWithNoLocalMatchKeepsItsPayeeWhileAMatchedOneIsMapped() {
        DynamicObject mainTenant = BusinessDataServiceHelper.newDynamicObject("ctsy_tenant");
        mainTenant.set("tenantid", "tenant");
        mainTenant.set("tenanttype", "0");
        mainTenant.set("enable", true);
        DataStore.put(mainTenant);
        long supplierId = store("bd_supplier", "number", "SUP1");
        DynamicObject matched = pulled("cas_paybill", 9001L, 0L);
        DynamicObject unmatched = pulled("cas_paybill", 9002L, 0L);
        matched.set("payeetype", "bd_supplier");
        unmatched.set("payeetype", "bd_supplier");
        matched.set("payee", supplierId);
        // 888 has no stored supplier, while supplierId does. The matched payee must equal
        // supplierId, the only local supplier, and the unmatched one must stay 888.
        unmatched.set("payee", 888L);

        new BillTransXnyosConvertPlugin().beforeSave(new BeforeSaveEventArgs(Arrays.asList(matched, unmatched)));

        assertEquals(supplierId, matched.getLong("payee"));
        assertEquals(888L, unmatched.getLong("payee"));
    }
}
