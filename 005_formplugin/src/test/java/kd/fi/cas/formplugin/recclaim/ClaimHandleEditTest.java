/*
 * Checks how the claim handling plugin keeps one entry row's receivable, discount, fee and actual
 * amounts in step, and how it sums them into the header claim amount. The form runs through the
 * host lifecycle against the in-memory data store. The open helper stores an org and saves that
 * org's cs117 parameter. It then builds a draft claim with one row and opens it with the controls
 * prepared in setUp. Each test changes one field through the lifecycle, so the plugin's change
 * handling runs, and then reads the model back.
 */
package kd.fi.cas.formplugin.recclaim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.formplugin.Rows;
import kd.fi.cas.helper.SystemParameterHelper;

/** The claim handling bill: an entry's amounts follow each other as the org's parameter says. */
class ClaimHandleEditTest {

    /**
     * Controls by field key, handed to openForm. The view serves these same objects back to the
     * plugin, so tests could inspect any state the plugin writes onto them.
     */
    private final Map<String, Control> controls = new HashMap<>();

    @BeforeEach
    void setUp() {
        // DataStore is reached statically and so is shared between tests; clearing it first keeps
        // rows stored by one test out of the next.
        DataStore.clear();
        // Each key gets a control of its field's kind (basedata, combo, plain field, entry grid or
        // split container), so the opened view can resolve every control the plugin asks for.
        for (String key : new String[]{"e_paymenttype", "e_receivingtype", "e_settleorg", "inneraccount", "paytype",
                "recbasepayer", "recorg", "recpaytype"}) {
            controls.put(key, new BasedataEdit());
        }
        for (String key : new String[]{"e_corebilltype", "payeetype", "paymenttype"}) {
            controls.put(key, new ComboEdit());
        }
        for (String key : new String[]{"detailid", "oppunit", "recbasepayee", "recpayee", "recpayer", "tradedetailno", "tradetime"}) {
            controls.put(key, new FieldEdit());
        }
        for (String key : new String[]{"entryentity", "payentity", "detailentryentity", "ticketentryentity"}) {
            controls.put(key, new EntryGrid());
        }
        controls.put("splitcontainerap", new SplitContainer());
    }

    /** Parameter cs117: "1" when the receivable amount is entered, otherwise the actual amount is. */
    private FormView open(String receivableEntered) {
        // put returns the stored rows; the first is the org, and its primary key, a Long,
        // identifies the org in the parameter save below.
        DynamicObject org = DataStore.put("bos_org", new DynamicObject(DataStore.type("bos_org")))[0];
        // Stores cs117 for this org under the cash app, so the plugin reads the mode the test
        // chose when the form opens.
        SystemParamServiceHelper.saveAppParameter(SystemParameterHelper.CAS_APP_ID, SystemParameterHelper.viewType,
                (Long) org.getPkValue(), 0L, Collections.singletonMap("cs117", receivableEntered));
        DynamicObject claim = new DynamicObject(DataStore.type("cas_claimbill"));
        claim.set("org", org);
        claim.set("billstatus", "A");
        claim.set("businesstype", "rec");
        claim.set("multireceivingtype", false);
        claim.set("isnoticemerge", false);
        // Both header amounts start at zero, so any claim amount the tests assert can only come
        // from the plugin recomputing it.
        claim.set("payamount", BigDecimal.ZERO);
        claim.set("claimamount", BigDecimal.ZERO);
        // The single row is consistent before any edit: receivable 100, minus discount 0, minus
        // fee 2, gives actual 98.
        DynamicObject row = claim.getDynamicObjectCollection("entryentity").addNew();
        row.set("e_receivableamt", new BigDecimal("100"));
        row.set("e_discountamt", BigDecimal.ZERO);
        row.set("e_fee", new BigDecimal("2"));
        row.set("e_actamt", new BigDecimal("98"));
        row.set("e_receivingtype", null);
        row.set("e_fundflowitem", null);
        return Lifecycle.openForm("kd.fi.cas.formplugin.recclaim.claimhandle.ClaimHandleEditPlugin", "cas_claimbill", claim, controls);
    }

    @Test
    void aDiscountLowersTheActualAmountOfTheRow() {
        FormView view = open("1");

        // With cs117 "1" the receivable amount is the entered one. A discount of 5 gives an actual
        // of 100 − 5 − 2 = 93, and the receivable, and with it the claim amount, stays at 100.
        Lifecycle.setValue(view, "e_discountamt", new BigDecimal("5"), 0);

        // compareTo is used instead of equals so that a result of 93.00 still matches 93 despite
        // its different scale.
        assertEquals(0, new BigDecimal("93").compareTo((BigDecimal) view.getModel().getValue("e_actamt", 0)));
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) view.getModel().getValue("claimamount")));
    }

    @Test
    void whenTheActualAmountIsEnteredTheReceivableFollowsIt() {
        FormView view = open("2");

        // With cs117 "2" the actual amount is entered, so the receivable is rebuilt from it: 93 +
        // 0 discount + 2 fee = 95. The claim amount follows as 95.
        Lifecycle.setValue(view, "e_actamt", new BigDecimal("93"), 0);

        assertEquals(0, new BigDecimal("95").compareTo((BigDecimal) view.getModel().getValue("e_receivableamt", 0)));
        assertEquals(0, new BigDecimal("95").compareTo((BigDecimal) view.getModel().getValue("claimamount")));
    }

    @Test
    void aHeaderReceivingTypeGivesEveryRowItsFundFlowItem() {
        FormView view = open("1");
        // Sets a first receiving type straight on the entity, bypassing the lifecycle, so only the
        // later setValue triggers the plugin's reaction.
        view.getModel().getDataEntity().set("recpaytype", Rows.stored("cas_receivingbilltype"));
        // A second, blank row shows that rows other than the first also receive the item.
        view.getModel().getDataEntity().getDynamicObjectCollection("entryentity").addNew();
        DynamicObject fundFlow = Rows.stored("bd_fundflowitem", "number", "FF-01");

        // The new receiving type carries a fund flow item, which the plugin is expected to copy
        // into each entry row.
        Lifecycle.setValue(view, "recpaytype", Rows.stored("cas_receivingbilltype", "fundflowitem", fundFlow));

        for (int row = 0; row < 2; row++) {
            // Each row's value read from the model must equal the item's primary key.
            assertEquals(fundFlow.getPkValue(), view.getModel().getValue("e_fundflowitem", row));
        }
    }
}
