/*
 * Stores three exchange bills, runs the upgrade's beforeExecuteSqlWithResult once, and then checks
 * each bill's actual receipt amount.
 */
package kd.fi.cas.business.upgrade.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The upgrade gives exchange bills with no actual receipt amount their buy amount, and leaves the others. */
class ExchangeBillAmtUpgradeServiceTest {

    private static DynamicObject bill(long id, String buy, String received) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_exchangebill");
        bill.set("id", id);
        bill.set("buyamount", new BigDecimal(buy));
        // A null received leaves the field unset, which is the second case the upgrade must fill.
        if (received != null) {
            bill.set("actualrecamount", new BigDecimal(received));
        }
        return DataStore.put(bill)[0];
    }

    @Test
    void billsWithoutActualReceiptTakeTheBuyAmount() {
        DataStore.clear();
        // Bill 1 has zero and takes 7100, and bill 2 has no value and takes 3550. Bill 3 keeps 705
        // although its buy amount is 710.
        bill(1L, "7100", "0");
        bill(2L, "3550", null);
        bill(3L, "710", "705");

        new ExchangeBillAmtUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "cas", "upgrade.sql");

        // compareTo compares value only, so a difference in scale does not fail the check.
        assertEquals(0, new BigDecimal("7100").compareTo(DataStore.byId("cas_exchangebill", 1L).getBigDecimal("actualrecamount")));
        assertEquals(0, new BigDecimal("3550").compareTo(DataStore.byId("cas_exchangebill", 2L).getBigDecimal("actualrecamount")));
        assertEquals(0, new BigDecimal("705").compareTo(DataStore.byId("cas_exchangebill", 3L).getBigDecimal("actualrecamount")));
    }
}
