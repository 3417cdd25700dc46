package kd.fi.cas.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.opservice.impl.BillPropertyValueHandle;

/**
 * The match state of an exchange bill as its save works it out: the header follows the match
 * states of the buy, sell and fee parts.
 */
class ExchangeBillMatchTest {

    private DynamicObject currency;
    private DynamicObject org;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        currency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        currency.set("id", 20L);
        DataStore.put(currency);
        org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", 1L);
        DataStore.put(org);
    }

    private DynamicObject exchangeBill(String buyFlag, String sellFlag) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_exchangebill");
        bill.set("org", org);
        // Every currency field points at the same currency row.
        for (String field : new String[]{"buyingcurrency", "sellingcurrency", "commissioncurrency", "basecurrency"}) {
            bill.set(field, currency);
        }
        bill.set("actualrecamount", new BigDecimal("100"));
        bill.set("sellamount", new BigDecimal("100"));
        // No fee amount goes with the fee flag set to need no match.
        bill.set("commissionamount", BigDecimal.ZERO);
        bill.set("buymatchflag", buyFlag);
        bill.set("sellmatchflag", sellFlag);
        // no fee: nothing to match
        bill.set("feematchflag", "8");
        // The constructor works the header match flag out on this bill itself, which is why the
        // bill is returned after it.
        new BillPropertyValueHandle(bill);
        return bill;
    }

    // The header is matched when every part to match is, unmatched when none is, else partly
    // matched; a part that needs no match is left out.
    @Test
    void headerFollowsTheMatchOfItsParts() {
        assertEquals("1", exchangeBill("1", "1").getString("matchflag"));
        assertEquals("2", exchangeBill("1", "0").getString("matchflag"));
        assertEquals("0", exchangeBill("0", "0").getString("matchflag"));
        // Buy matched and sell needing no match count as all matched, so the header is "1" as with
        // both matched.
        assertEquals("1", exchangeBill("1", "8").getString("matchflag"));
    }
}
