/*
 * Builds a chain of stored rows: an organization, a supplier whose internal company is that
 * organization, a pay bill paying that supplier, and a bank journal whose source is the pay bill.
 * It then runs updateBillValues on the journal and expects it to be marked internal, showing that
 * the counterparty is resolved from the source bill's payee through to the supplier's internal
 * company.
 */
package kd.fi.cas.helper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The batch update of bank journals takes the counterparty of their source bill. */
class CasBankJournalHelperTest {

    /**
     * values alternates field name and value; the row returned is the first element of what
     * DataStore.put returns.
     */
    private static DynamicObject stored(String entity, Object... values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return DataStore.put(entity, row)[0];
    }

    @Test
    void aJournalPaidToAnInternalSupplierIsInternal() {
        // Clearing first gives an empty store whatever earlier tests left behind.
        DataStore.clear();
        DynamicObject org = stored("bos_org", "number", "O1");
        DynamicObject supplier = stored("bd_supplier", "number", "S1", "internal_company", org);
        DynamicObject payBill = stored("cas_paybill", "payeetype", "bd_supplier", "payee", supplier.getPkValue());
        DynamicObject journal = stored("cas_bankjournal", "org", org, "creditamount", new BigDecimal("100"),
                "sourcebilltype", "cas_paybill", "sourcebillid", payBill.getPkValue());

        Map<Long, List<DynamicObject>> journalsMap = new HashMap<>();
        journalsMap.put(1L, Arrays.asList(journal));
        // Only journalsMap is filled, with the first map and the set empty.
        CasBankJournalHelper.updateBillValues(new HashMap<>(), journalsMap, new HashSet<>());

        // The assertion reads the same journal object, so updateBillValues has to set isinternal
        // on the object passed in.
        assertTrue(journal.getBoolean("isinternal"));
    }
}
