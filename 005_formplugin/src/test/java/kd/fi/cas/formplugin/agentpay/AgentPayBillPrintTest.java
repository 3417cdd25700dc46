/*
 * Prints a stored agent pay bill through the print plugin and checks the values it writes into the
 * print data. The bill is encrypted, has payee type other, and has one row carrying an account
 * number and an amount.
 */
package kd.fi.cas.formplugin.agentpay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.print.core.data.DataRowSet;
import kd.fi.cas.formplugin.AgentPayBillPrintPluginNew;
import kd.fi.cas.formplugin.Rows;

/** The agent pay bill's print: an encrypted bill of payee type "other" prints 其他 and masks each row's amount. */
class AgentPayBillPrintTest {

    @Test
    void anEncryptedBillPrintsMaskedAmounts() {
        DataStore.clear();
        // A currency with price precision 2 is attached to the bill the print runs against.
        DynamicObject currency = Rows.stored("bd_currency", "priceprecision", 2);
        DynamicObject bill = Rows.of("cas_agentpaybill", "payeetype", "other", "isencryption", true, "currency", currency);
        DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
        row.set("payeeacctbank", "6217000012345678");
        row.set("e_amount", new BigDecimal("1200.00"));
        Object pk = DataStore.put("cas_agentpaybill", bill)[0].getPkValue();

        // The print result is a map keyed by entity; the bill's data rows are taken, and the first
        // one holds the header and its entry collection.
        List<DataRowSet> printed = Lifecycle.runPrint(AgentPayBillPrintPluginNew.class.getName(), new ReportQueryParam(), pk,
                Collections.<DynamicObject>emptyList(), "cas_agentpaybill").get("cas_agentpaybill");

        assertEquals("其他", printed.get(0).getField("payeetypelist").getValue());
        DataRowSet printedRow = printed.get(0).getCollectionField("entry").getValue().get(0);
        // The row's amount of 1200.00 is not printed as such; the encrypted amount field shows
        // **.** instead.
        assertEquals("**.**", printedRow.getField("e_encryptamount").getValue());
        // The 16-digit account prints as its first four digits, four stars and its last four.
        assertEquals("6217****5678", printedRow.getField("payeeacctbank").getValue());
    }
}
