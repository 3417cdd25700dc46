/*
 * Stores two payment bills and two bank payment bills. 801 and 901 point at each other, while 802
 * and 902 point at rows that do not exist. Each test runs PayBillDataCheck.execute under a
 * stoptime parameter and reads the check results of the records it writes.
 */
package kd.fi.cas.business.task.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The payment bills' data check, as the data-check schedule runs it: pay and bank pay bills without their counterpart are recorded. */
class PayBillDataCheckTest {

    /**
     * Takes field names and values in pairs; an odd count leaves the last name without a value and
     * throws.
     */
    private static void row(String entity, Object... values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        DataStore.put(entity, row);
    }

    @BeforeEach
    void store() {
        DataStore.clear();
        row("cas_paybill", "id", 801L, "billno", "PAY-801", "billstatus", "E", "bankpaystatus", "D", "bankpayingid", 901L);
        // Bank payment bill 999 is not stored.
        row("cas_paybill", "id", 802L, "billno", "PAY-802", "billstatus", "E", "bankpaystatus", "D", "bankpayingid", 999L);
        row("bei_bankpaybill", "id", 901L, "billno", "BP-901", "srcbilltype", "cas_paybill", "sourcebillid", 801L, "bankpaystate", "TS");
        // Source bill 7777 is not stored.
        row("bei_bankpaybill", "id", 902L, "billno", "BP-902", "srcbilltype", "cas_paybill", "sourcebillid", 7777L, "bankpaystate", "TS");
    }

    private static List<String> recorded() {
        return DataStore.rows("bd_datacheckrecord").stream().map(r -> r.getString("checkresult")).collect(Collectors.toList());
    }

    @Test
    void missingCounterpartsAreRecordedBeforeTheStopHour() {
        row("bd_checkdata_parameter", "id", 1L, "stoptime", 24);

        assertTrue(new PayBillDataCheck().execute());

        List<String> results = recorded();
        // Three records are expected. Only the second and third are checked, for the missing
        // counterparts of BP-902 and PAY-802; the first is left unchecked.
        assertEquals(3, results.size(), results.toString());
        assertTrue(results.get(1).contains("银行付款单“BP-902”对应的付款单不存在"), results.toString());
        assertTrue(results.get(2).contains("付款单“PAY-802”对应的银行付款单不存在"), results.toString());
    }

    @Test
    void nothingIsCheckedFromTheStopHourOn() {
        row("bd_checkdata_parameter", "id", 1L, "stoptime", 0);

        // With stoptime 0, execute returns false and writes no record.
        assertFalse(new PayBillDataCheck().execute());
        assertTrue(recorded().isEmpty());
    }
}
