/*
 * Checks PayInfoChgDataUpdateService.setAcctBankInfo on two pay change bills that share one bank:
 * bill 901 has a row with a blank name and bill 903 does not. The test reads both the returned
 * summary text and the stored rows to see which names changed.
 */
package kd.fi.cas.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The payee-change upgrade renames every banked row of a bill that has a blank bank name after its bank; other bills keep theirs. */
class PayInfoChgDataUpdateServiceTest {

    @Test
    void billsWithABlankBankNameGetEveryRowNamedAfterItsBank() {
        DataStore.clear();
        DynamicObject bank = BusinessDataServiceHelper.newDynamicObject("bd_bebank");
        // A fixed id lets the bill rows reference this bank and makes the expected name known.
        bank.set("id", 41L);
        bank.set("name", "Lakeside Bank");
        DataStore.put(bank);
        // Both the blank-named row and the "old name" row of bill 901 are expected to be renamed,
        // which is why the summary count is 2.
        DataStore.put(bill(901L, bank, " ", "old name"));
        // Bill 903 has no blank name, so its single row keeps "Lakeside old".
        DataStore.put(bill(903L, bank, "Lakeside old"));

        String answer = new PayInfoChgDataUpdateService().setAcctBankInfo();

        // The answer is passed as the failure message, so a wrong count shows the whole summary.
        assertTrue(answer.contains("支付信息变更银行字段分录行升级数量: 2"), answer);
        DynamicObject renamed = DataStore.byId("cas_paychgbill", 901L);
        assertEquals("Lakeside Bank", renamed.getDynamicObjectCollection("entrys").get(0).getString("payeebankname"));
        assertEquals("Lakeside Bank", renamed.getDynamicObjectCollection("entrys").get(1).getString("payeebankname"));
        assertEquals("Lakeside old", DataStore.byId("cas_paychgbill", 903L).getDynamicObjectCollection("entrys").get(0).getString("payeebankname"));
    }

    /**
     * Builds a pay change bill with one entry row per name, all pointing at the same bank. Row ids
     * are id * 10 + position, e.g. 9011 and 9012 for bill 901.
     */
    private static DynamicObject bill(long id, DynamicObject bank, String... names) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_paychgbill");
        bill.set("id", id);
        for (int i = 0; i < names.length; i++) {
            DynamicObject row = bill.getDynamicObjectCollection("entrys").addNew();
            row.set("id", id * 10 + i + 1);
            row.set("recerbank", bank);
            row.set("payeebankname", names[i]);
        }
        return bill;
    }
}
