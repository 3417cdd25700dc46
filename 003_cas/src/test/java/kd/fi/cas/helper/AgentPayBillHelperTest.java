/*
 * Checks how AgentPayBillHelper stores entry amounts as encoded text and restores them on load,
 * using the in-memory DataStore that clear empties after each test so no bill carries over. The
 * first test stores zero plain amounts next to encoded copies and expects loadSingle to show the
 * decoded values. The second checks that encoding truncates to six decimals and that blank or null
 * text decodes to zero.
 */
package kd.fi.cas.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

class AgentPayBillHelperTest {

    @AfterEach
    void clear() {
        DataStore.clear();
    }

    @Test
    void loadedAgentPayBillShowsItsStoredEncodedAmounts() {
        DynamicObject bill = new DynamicObject(DataStore.type("cas_agentpaybill"));
        bill.set("billno", "AP-1");
        DynamicObject entry = bill.getDynamicObjectCollection("entry").addNew();
        entry.set("e_amount", BigDecimal.ZERO);
        entry.set("e_encryptamount", AgentPayBillHelper.encodeAmount(new BigDecimal("1500.25")));
        entry.set("e_localamt", BigDecimal.ZERO);
        // The local amount uses the older encoding, yet the load below still restores 10875.5, so
        // loading reads both encodings.
        entry.set("e_encryptlocalamt", AgentPayBillHelper.encodeAmountOld(new BigDecimal("10875.5")));
        DataStore.put("cas_agentpaybill", bill);

        DynamicObject loaded = AgentPayBillHelper.loadSingle(bill.getPkValue(), "id,billno,entry.e_amount,entry.e_localamt");
        DynamicObject row = loaded.getDynamicObjectCollection("entry").get(0);
        assertEquals(0, new BigDecimal("1500.25").compareTo(row.getBigDecimal("e_amount")));
        assertEquals(0, new BigDecimal("10875.5").compareTo(row.getBigDecimal("e_localamt")));
        // With only id and billno requested, the entry amount is not restored and reads as the
        // stored zero.
        assertEquals(0, AgentPayBillHelper.load("id,billno", new QFilter[]{new QFilter("billno", "=", "AP-1")})[0]
                .getDynamicObjectCollection("entry").get(0).getBigDecimal("e_amount").signum());
    }

    @Test
    void amountIsEncodedTruncatedToSixPlaces() {
        String stored = AgentPayBillHelper.encodeAmount(new BigDecimal("1234.5678919"));
        // The stored text differs from the plain number, and decoding gives 1234.567891: the
        // seventh decimal 9 is dropped, not rounded up to ...892.
        assertNotEquals("1234.567891", stored);
        assertEquals(new BigDecimal("1234.567891"), AgentPayBillHelper.decodeAmount(stored));
        // assertEquals uses BigDecimal.equals, which compares scale, so the old encoding must also
        // decode at scale six: 88.5 returns as 88.500000.
        assertEquals(new BigDecimal("88.500000"),
                AgentPayBillHelper.decodeAmount(AgentPayBillHelper.encodeAmountOld(new BigDecimal("88.5"))));
        assertEquals(BigDecimal.ZERO, AgentPayBillHelper.decodeAmount("  "));
        assertEquals(BigDecimal.ZERO, AgentPayBillHelper.decodeAmount((String) null));
    }
}
