/*
 * Opens each claim-notice dialog plugin by class name through the host's Lifecycle, with only the
 * controls it touches and the custom params it reads. Each test then acts as the user with a
 * click, a set value or an operation. It checks the data the dialog returns to its parent, its
 * closed state, the forms it shows or the result of an operation. The last test runs the
 * claim-to-receipt conversion through Convert with a stored botp_crlist rule naming the convert
 * plugin. DataStore is cleared before each test, so every row a plugin looks up is stored in that
 * test.
 */
package kd.fi.cas.formplugin.recclaim.claimnotice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Convert;
import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.ListShowParameter;
import kd.fi.cas.formplugin.Rows;

/** The claim notice's dialogs: whom to notify returns the chosen groups' names; a reject returns the claim and its reason, and a confirmed notice is not rejected; the claim info returns its fields and closes on OK, and opens the core bill list of a type that needs no settlement org without one; a customer's receipt from a notice names the account of the opposite number. */
class ClaimNoticeDialogsTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
    }

    @Test
    void chosenUserGroupsAreReturnedWithTheirNames() {
        // Each usergroup entry points at a stored bos_usergroup row; only the names are expected
        // back, in entry order.
        DynamicObject notice = Rows.of("cas_noticeclaimtype", "btngroup", "A");
        for (String name : new String[] {"Receivables", "Treasury"}) {
            notice.getDynamicObjectCollection("usergroup").addNew().set("fbasedataid", Rows.stored("bos_usergroup", "name", name));
        }
        Map<String, Control> controls = new HashMap<>();
        controls.put("usergroup", new BasedataEdit());
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.recclaim.claimnotice.NoticeClaimTypeFormPlugin",
                "cas_noticeclaimtype", notice, controls, Collections.<String, Object>singletonMap("orgId", 1L));

        // OK sets the return data, a map whose usergroupnames list keeps the entries' order.
        Lifecycle.click(view, "btnok");
        assertEquals(Arrays.asList("Receivables", "Treasury"), ((Map<?, ?>) view.getReturnData()).get("usergroupnames"));
    }

    @Test
    void aRejectWithNoDownstreamReceiptReturnsTheClaimAndTheReason() {
        // A notice CN-1 and one claim CLB-1 that points to it by claimno; no receipt row is
        // stored, so the reject meets no downstream receipt.
        Rows.stored("cas_claimcenterbill", "billno", "CN-1");
        Rows.stored("cas_claimbill", "billno", "CLB-1", "claimno", "CN-1");
        Map<String, Control> controls = new HashMap<>();
        controls.put("rejectclaimbill", new ComboEdit());
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.recclaim.claimnotice.RejectClaimPlugin", "cas_rejectclaim",
                Rows.of("cas_rejectclaim"), controls, Collections.<String, Object>singletonMap("rejectData", "{\"CLB-1\":\"CLB-1\"}"));

        Lifecycle.setValue(view, "rejectreason", "wrong payer");
        // The OK operation gathers the reason set just before and the chosen claims into the
        // return data.
        Lifecycle.doOperation(view, "bthok", null);
        Map<?, ?> returned = (Map<?, ?>) view.getReturnData();
        // Claim numbers come back wrapped in commas: ',CLB-1,' for one claim.
        assertEquals(",CLB-1,", returned.get("rejectbill"));
        assertEquals("wrong payer", returned.get("rejectreason"));
    }

    @Test
    void aConfirmedNoticeIsNotRejected() {
        // The notice is stored with claimstatus 3 and payamount 0, the state this test treats as
        // confirmed.
        DynamicObject notice = Rows.stored("cas_claimcenterbill", "billno", "CN-1", "claimstatus", "3", "payamount", BigDecimal.ZERO);
        Map<String, Control> controls = new HashMap<>();
        for (String key : new String[] {"entryentity", "detailentryentity", "ticketentryentity", "payentity"}) {
            controls.put(key, new EntryGrid());
        }
        controls.put("flexpanelap", new Container());
        controls.put("progressbarap", new ProgressBar());
        // Five progress nodes, each an image and a label keyed nodeimg0 to nodeimg4 and nodetext0
        // to nodetext4.
        for (int node = 0; node < 5; node++) {
            controls.put("nodeimg" + node, new Image());
            controls.put("nodetext" + node, new Label());
        }
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.recclaim.claimnotice.ClaimNoticeEditPlugin",
                "cas_claimcenterbill", notice, controls);

        // doOperation returns null when the plugin cancels the operation, so no reject runs.
        assertNull(Lifecycle.doOperation(view, "rejectclaim", null), "the reject is cancelled");
    }

    @Test
    void theClaimInfoReturnsTheChosenCoreBillTypeAndClosesOnOk() {
        DynamicObject org = Rows.stored("bos_org", "name", "Shanghai Co");
        DynamicObject currency = Rows.stored("bd_currency", "number", "CNY");
        Map<String, Control> controls = new HashMap<>();
        controls.put("paymenttype", new ComboEdit());
        controls.put("corebilltype", new ComboEdit());
        controls.put("settleorg", new BasedataEdit());
        controls.put("payerid", new BasedataEdit());
        Map<String, Object> params = new HashMap<>();
        // A batch edit with a settleorg and a currency passed as a JSONObject holding only its id;
        // claimtag is false.
        params.put("isbatchedit", true);
        params.put("settleorg", org.getPkValue());
        params.put("currency", new JSONObject(Collections.<String, Object>singletonMap("id", currency.getPkValue())));
        params.put("claimtag", false);
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.recclaim.claimnotice.BatchClaimEditPlugin",
                "cas_batchclaim_info", Rows.of("cas_batchclaim_info"), controls, params);

        // Choosing the core bill type through Lifecycle.setValue fires the change the plugin
        // handles before OK collects it.
        Lifecycle.setValue(view, "corebilltype", "ar_finarbill");
        Lifecycle.click(view, "btnok");
        assertEquals("ar_finarbill", ((Map<?, ?>) view.getReturnData()).get("corebilltype"));
        // OK both sets the return data and closes the view.
        assertTrue(view.isClosed(), "the dialog closes itself after OK");
    }

    @Test
    void aCoreBillTypeThatNeedsNoSettlementOrgOpensItsListWithoutOne() {
        Map<String, Control> controls = new HashMap<>();
        controls.put("corebilltype", new ComboEdit());
        controls.put("paymenttype", new ComboEdit());
        controls.put("settleorg", new BasedataEdit());
        controls.put("payerid", new BasedataEdit());
        Map<String, Object> params = new HashMap<>();
        // No settleorg param here, so the settlement org is still empty when corebillno is
        // clicked.
        params.put("isbatchedit", false);
        params.put("claimtag", false);
        params.put("currency", new JSONObject(Collections.<String, Object>singletonMap("id", Rows.stored("bd_currency").getPkValue())));
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.recclaim.claimnotice.BatchClaimEditPlugin",
                "cas_batchclaim_info", Rows.of("cas_batchclaim_info"), controls, params);

        Lifecycle.setValue(view, "corebilltype", "er_repaymentbill");
        // Clicking the core bill number field opens a list form, and the first shown form must be
        // the list of the chosen type even with no settlement org.
        Lifecycle.click(view, "corebillno");
        assertEquals("er_repaymentbill", ((ListShowParameter) view.getShownForms().get(0)).getBillFormId());
    }

    @Test
    void aCustomersReceiptNamesTheGroupsAccountOfTheOppositeNumber() {
        DynamicObject org = Rows.stored("bos_org", "name", "Shanghai Co");
        // The org gets a finished cash management init with an exchange rate table.
        Rows.stored("cas_cashmgtinit", "org", org, "isfinishinit", true, "exratetable", Rows.stored("bd_exratetable"));
        DynamicObject customer = Rows.of("bd_customer", "name", "Customer One");
        customer.getDynamicObjectCollection("entry_bank").addNew().set("bankaccount", "6228");
        DataStore.put("bd_customer", customer);
        // Account 6228 belongs to the same org as the notice, making it the group's account for
        // the opposite number.
        DynamicObject account = Rows.stored("bd_accountbanks", "bankaccountnumber", "6228", "company", org);
        // The rule is enabled, marked as the default and names the convert plugin, so Convert runs
        // it from cas_claimcenterbill to cas_recbill.
        DynamicObject rule = Rows.stored("botp_crlist", "sourceentitynumber", "cas_claimcenterbill", "targetentitynumber", "cas_recbill",
                "enabled", "1", "defrule", true, "plugins", "kd.fi.cas.formplugin.recclaim.convert.Claim2RecBillConvertPlugin");
        // recpayer holds the customer's pk as a string, and oppbanknumber 6228 matches both the
        // customer's bank entry and the account's number.
        DynamicObject notice = Rows.stored("cas_claimcenterbill", "billno", "CN-1", "businesstype", "rec", "org", org,
                "paymenttype", "bd_customer", "recpayer", String.valueOf(customer.getPkValue()), "oppbanknumber", "6228");

        DynamicObject receipt = Convert.convert(rule, "cas_claimcenterbill", "cas_recbill",
                Collections.singletonList(new ListSelectedRow(notice.getPkValue())), null).get(0);
        // payeracctbank is read as a long: the pk of the account whose number and company match.
        assertEquals(account.getPkValue(), receipt.getLong("payeracctbank"));
    }
}
