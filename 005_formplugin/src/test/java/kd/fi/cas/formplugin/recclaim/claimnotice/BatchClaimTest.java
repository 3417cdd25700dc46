/*
 * Stores a non-accounting org, a claim notice and a draft claim bill created by the current user.
 * It then opens the batch claim plugin with the notice's id among the custom parameters and
 * expects the draft to be listed in the first row of the claim grid. The claim's number equals the
 * notice's bill number, and no settlement org is set on it.
 */
package kd.fi.cas.formplugin.recclaim.claimnotice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.fi.cas.formplugin.Rows;

/** The batch claim screen lists the user's draft claim of each chosen notice. */
class BatchClaimTest {

    @Test
    void aDraftWithNoSettlementOrgUnderANonAccountingOrgIsListed() {
        DataStore.clear();
        // fisaccounting false makes this org a non-accounting org, which is the case the test
        // targets.
        DynamicObject org = Rows.stored("bos_org", "name", "Sales Co", "fisaccounting", false);
        Object notice = Rows.stored("cas_claimannounce", "billno", "CA-1").getPkValue();
        // The creator is the id of the user in the current request context, stored as a Long, so
        // the draft counts as this user's own.
        DynamicObject claim = Rows.of("cas_claimbill", "claimno", "CA-1", "billstatus", "A", "claimtype", "0", "org", org,
                "currency", Rows.stored("bd_currency", "number", "CNY"),
                "creator", Long.valueOf(RequestContext.get().getUserId()), "createtime", new Date());
        // Gives the claim one blank entry row.
        claim.getDynamicObjectCollection("entryentity").addNew();
        DataStore.put("cas_claimbill", claim);

        // The notice's primary key is passed in a list under claimannounceid, and the page entity
        // carries the same org.
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.recclaim.claimnotice.BatchClaimPlugin", "cas_batchclaim",
                Rows.of("cas_batchclaim", "org", org), Collections.<String, Control>singletonMap("cas_claim", new EntryGrid()),
                Collections.<String, Object>singletonMap("claimannounceid", Collections.singletonList(notice)));

        // The first grid row must show the draft's claim number.
        assertEquals("CA-1", view.getModel().getValue("claimno", 0));
    }
}
