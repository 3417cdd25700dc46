/*
 * Checks the cross-tenant upgrade for cas_paybill and cas_cashmgtinit. Rows are stored with put,
 * doCtUpgrade gets a one-org list, and the stored rows are read back by id to see which were
 * marked. An enabled tenant row is stored first in each test.
 */
package kd.fi.cas.business.xnyos.uprelation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The cross-tenant link upgrade marks the bills of the orgs it is given as transferred. */
class CasXnyosUpRelationTest {

    /**
     * Takes field names and values in alternating pairs, e.g. ("number", "ORG1"). An odd count
     * reads past the end of the array on the last name.
     */
    private static DynamicObject put(String entity, Object... fieldValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return DataStore.put(row)[0];
    }

    @Test
    void anOrgsUpgradeLeavesTheBillsOfOtherOrgs() {
        DataStore.clear();
        put("ctsy_tenant", "tenantid", "tenant", "accountid", 5L, "tenanttype", "0", "enable", true);
        DynamicObject org = put("bos_org", "number", "ORG1");
        DynamicObject otherOrg = put("bos_org", "number", "ORG2");
        DynamicObject bill = put("cas_paybill", "transbillid", " ", "org", org);
        DynamicObject otherBill = put("cas_paybill", "transbillid", " ", "org", otherOrg);

        // Only the first org's id is passed. Its bill's transbillid must become the bill's own
        // primary key as text, while the other org's bill keeps the " " it was stored with.
        new PaybillXnyosUpRelation().doCtUpgrade(Collections.singletonList((Long) org.getPkValue()));

        assertEquals(String.valueOf(bill.getPkValue()), DataStore.byId("cas_paybill", bill.getPkValue()).getString("transbillid"));
        assertEquals(" ", DataStore.byId("cas_paybill", otherBill.getPkValue()).getString("transbillid"));
    }

    @Test
    void anOrgsUpgradeMarksItsCashInitialisation() {
        DataStore.clear();
        put("ctsy_tenant", "tenantid", "tenant", "accountid", 5L, "tenanttype", "0", "enable", true);
        DynamicObject org = put("bos_org", "number", "ORG1");
        DynamicObject init = put("cas_cashmgtinit", "transbillid", " ", "org", org);

        // The factory supplies the upgrade for cas_cashmgtinit, and the init row of the given org
        // must end with transstatus "4".
        CasXnyosUpRelationFactory.createCasXnyosUpRelation("cas_cashmgtinit").doCtUpgrade(Collections.singletonList((Long) org.getPkValue()));

        assertEquals("4", DataStore.byId("cas_cashmgtinit", init.getPkValue()).getString("transstatus"));
    }
}
