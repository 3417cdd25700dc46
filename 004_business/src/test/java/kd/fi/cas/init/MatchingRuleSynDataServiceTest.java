/*
 * Tests the matching rule upgrade service, called through the dispatch helper with four empty
 * arguments. Stored rows for an org, a bank account, a receipt type, a fund flow item and a
 * payment type back two old receipt matching rules of the same org and account. The test expects
 * them merged into one receipt/payment rule with one entry for each old rule, and both old rules
 * flagged as updated.
 */
package kd.fi.cas.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * The matching rule list's request to migrate the old matching rules into receipt/payment rules.
 */
class MatchingRuleSynDataServiceTest {

    @BeforeEach
    void setUp() {
        // Each test starts from an empty store, so the loads below see only the rows this test
        // puts.
        DataStore.clear();
    }

    /**
     * Builds and stores a row of the given entity with a name and, when field is not null, one
     * more field; returns the stored object that DataStore.put gives back.
     */
    private static DynamicObject stored(String entity, String name, String field, Object value) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("name", name);
        if (field != null) {
            row.set(field, value);
        }
        return DataStore.put(row)[0];
    }

    @Test
    void oldReceiptRulesOfAnOrgAreMergedIntoOneRule() {
        DynamicObject org = stored("bos_org", "Org", null, null);
        DynamicObject account = stored("bd_accountbanks", "Bank", "bankaccountnumber", "6222");
        DynamicObject recType = stored("cas_receivingbilltype", "Sale", "ispartreceivable", true);
        DynamicObject flow = stored("cas_fundflowitem", "Goods", null, null);
        // a receipt rule pays nothing: its payment type is the "other" one
        stored("cas_paymentbilltype", "Other", "biztype", "999");
        DynamicObject[] olds = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            DynamicObject old = BusinessDataServiceHelper.newDynamicObject("cas_matchingrule");
            old.set("org", org);
            old.set("businesstype", "REC");
            old.set("accountbank", account);
            // Starts as not yet migrated; the loop at the end expects it to be true after the
            // service runs.
            old.set("isupdate", "0");
            DynamicObject entry = old.getDynamicObjectCollection("entryentity").addNew();
            entry.set("fundflowitem", flow);
            entry.set("rectype", recType);
            entry.set("abstract", "sale " + i);
            olds[i] = DataStore.put(old)[0];
        }

        UpgradeResult result = DispatchServiceHelper.invokeBizService("fi", "cas", "MatchingRuleSynDataServiceImpl",
                "afterExecuteSql", new Object[]{"", "", "", ""});

        assertTrue(result.isSuccess(), result.getErrorInfo());
        // The load has no filter, so the single rule asserted must hold both old rules together.
        DynamicObject[] rules = BusinessDataServiceHelper.load("cas_recpayrule", "name,biztype,entryentity", null);
        assertEquals(1, rules.length);
        assertEquals("Org-收款单", rules[0].getString("name"));
        assertEquals("rec", rules[0].getString("biztype"));
        DynamicObjectCollection entries = rules[0].getDynamicObjectCollection("entryentity");
        assertEquals(2, entries.size());
        // Entry 1 comes from the second old rule, at seq 2; its name matches the stored account's
        // and fund flow item's names joined by a slash.
        assertEquals("Bank/Goods", entries.get(1).getString("e_rulesname"));
        assertEquals(2, entries.get(1).getInt("seq"));
        assertEquals("bd_customer", entries.get(1).getString("e_payertype"));
        for (DynamicObject old : olds) {
            assertTrue(BusinessDataServiceHelper.loadSingle(old.getPkValue(), "cas_matchingrule").getBoolean("isupdate"));
        }
    }
}
