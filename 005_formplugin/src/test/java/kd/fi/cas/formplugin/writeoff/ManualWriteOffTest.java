/*
 * Exercises the manual write-off form, ManualWriteOffPlugin, through the host's Lifecycle, and
 * calls the rule loading in ManualWriteOffHelper directly. The form tests give the plugin a tab, a
 * transaction detail BillList and three filter fields, then click the filter or run the
 * manualwriteoff operation and read the messages. The write-off test stores a rule, a tab config,
 * a core bill setting, a receipt and two details whose sums agree. Each test clears DataStore
 * itself, since no BeforeEach does it here.
 */
package kd.fi.cas.formplugin.writeoff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.fi.cas.helper.ManualWriteOffHelper;
import kd.fi.cas.model.WriteOffBillAmountConfig;
import kd.fi.cas.formplugin.Rows;

/** Manual write-off: the precise filter needs a precise option and selected details of one direction; details written off against a tab's bill. */
class ManualWriteOffTest {

    @Test
    void thePreciseFilterNeedsAPreciseOptionAndDetailsOfOneDirection() {
        DataStore.clear();
        Map<String, Control> controls = new HashMap<>();
        controls.put("tabap", new Tab());
        BillList details = new BillList();
        controls.put("list_bei_transdetail_cas", details);
        for (String key : new String[] {"filter_org", "filter_accountbank", "filter_currency"}) {
            controls.put(key, new BasedataEdit());
        }
        // Both precise options start false, so the first click meets the missing-option check.
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.writeoff.ManualWriteOffPlugin", "cas_manualwriteoff",
                Rows.of("cas_manualwriteoff", "autofilter", "transdetail", "amtprecisematch", false, "bizdateprecisematch", false), controls);

        Lifecycle.click(view, "btn_filter");
        // The flag is set on the data entity directly rather than through Lifecycle.setValue, so
        // no change event runs; the second click passes the option check but has no selected
        // details.
        view.getModel().getDataEntity().set("amtprecisematch", true);
        Lifecycle.click(view, "btn_filter");
        // One detail is debit 10, the other debit 0 and credit 1, so the third click finds two
        // directions.
        details.getSelectedRows().add(new ListSelectedRow(Rows.stored("bei_transdetail_cas", "debitamount", BigDecimal.TEN).getPkValue()));
        details.getSelectedRows().add(new ListSelectedRow(Rows.stored("bei_transdetail_cas", "debitamount", BigDecimal.ZERO,
                "creditamount", BigDecimal.ONE).getPkValue()));
        Lifecycle.click(view, "btn_filter");

        List<String> tips = view.getMessages();
        // The three clicks post one tip each, read from the end: option missing, no details, mixed
        // directions.
        assertTrue(tips.get(tips.size() - 3).contains("请勾选精准查询选项"), tips.toString());
        assertTrue(tips.get(tips.size() - 2).contains("请选择交易明细"), tips.toString());
        assertTrue(tips.get(tips.size() - 1).contains("请选择同一流水方向的交易明细"), tips.toString());
        // isaccuquery stays false because every click stopped at a check.
        assertFalse(view.getModel().getDataEntity().getBoolean("isaccuquery"), "no precise query ran");
    }

    @Test
    void detailsAreWrittenOffAgainstTheBillSelectedInTheTabsList() {
        DataStore.clear();
        DynamicObject org = Rows.stored("bos_org", "id", 100L, "number", "ORG-A");
        DynamicObject cny = Rows.stored("bd_currency", "id", 1L, "number", "CNY", "amtprecision", 2);
        DynamicObject account = Rows.stored("bd_accountbanks", "id", 31L, "company", org);
        // A receipt rule mapping each bill field the write-off reads, enabled for ORG-A through
        // its org entry below.
        DynamicObject rule = Rows.of("cas_writeoff_rule", "writeoffbill", "cas_recbill", "direction", "rec", "enable", "1", "bizdateprop", "bizdate",
                "bizamountprop", "actrecamt", "bizcurrencyprop", "currency", "bizaccountprop", "accountbank", "bizorgprop", "org",
                "bizwriteoffamtprop", true, "range_bizcondition_real_tag", "");
        rule.getDynamicObjectCollection("org_entry").addNew().set("u_org", org);
        DataStore.put("cas_writeoff_rule", rule);
        Rows.stored("cas_manualwf_config", "tabkey", "tab_rec", "name", "Receipts", "billtypepic", "cas_recbill", "billtype", "cas_recbill",
                "appid", "cas", "writeofffield", "", "enable", "1");
        Rows.stored("cas_corebill_setting", "corebill", "cas_recbill", "biztype", "cas_writeoff", "enable", "1", "isentrywriteoff", false);
        Date day = new Date();
        // Receipt 7001 for 350.00, on the same org, account, currency and day as the details.
        Rows.stored("cas_recbill", "id", 7001L, "billno", "REC-7001", "billstatus", "C", "org", org, "currency", cny,
                "accountbank", account, "actrecamt", new BigDecimal("350.00"), "bizdate", day);
        // Two credit details of 200.00 and 150.00, summing to the receipt's 350.00.
        for (Object[] detail : new Object[][] {{5001L, "200.00"}, {5002L, "150.00"}}) {
            Rows.stored("bei_transdetail_cas", "id", detail[0], "billno", "TD-" + detail[0], "bizdate", day, "company", org,
                    "accountbank", account, "currency", cny, "creditamount", new BigDecimal((String) detail[1]), "debitamount", BigDecimal.ZERO);
        }
        Map<String, Control> controls = new HashMap<>();
        controls.put("tabap", new Tab());
        BillList details = new BillList();
        // The details list is given its entity id, so the selected pks name bei_transdetail_cas
        // rows.
        details.setEntityId("bei_transdetail_cas");
        controls.put("list_bei_transdetail_cas", details);
        for (String key : new String[] {"filter_org", "filter_accountbank", "filter_currency"}) {
            controls.put(key, new BasedataEdit());
        }
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.writeoff.ManualWriteOffPlugin", "cas_manualwriteoff",
                Rows.of("cas_manualwriteoff", "autofilter", "transdetail", "sourcebill", ""), controls);
        Lifecycle.setValue(view, "filter_org", org);
        // The value rec matches the rule's direction.
        Lifecycle.setValue(view, "fitler_direction", "rec");
        // Clicking the tab shows the receipts list inside it; shownIn then reaches that child
        // form's billlistap.
        Lifecycle.click(view, "tab_rec");
        view.shownIn("tab_rec").<BillList>getControl("billlistap").getSelectedRows().add(new ListSelectedRow(7001L));
        details.getSelectedRows().add(new ListSelectedRow(5001L));
        details.getSelectedRows().add(new ListSelectedRow(5002L));
        // The bill is taken from the tab's list and the details from the details list, and success
        // posts the message checked below.
        Lifecycle.doOperation(view, "manualwriteoff", null);

        assertTrue(view.getMessages().contains("success: 手工核销成功。"), view.getMessages().toString());
    }

    @Test
    void theNewestRuleOfTheOrgComesFirst() {
        DataStore.clear();
        DynamicObject org = Rows.stored("bos_org", "id", 100L, "number", "ORG-A");
        // 86,400,000 ms is one day, so this date is 400 days after the epoch, while the older rule
        // sits at the epoch itself. The L suffix keeps the product, 34,560,000,000, from
        // overflowing int.
        DynamicObject newer = writeOffRule(new Date(86_400_000L * 400));
        DynamicObject older = writeOffRule(new Date(0L));
        for (DynamicObject rule : new DynamicObject[] {newer, older}) {
            rule.getDynamicObjectCollection("org_entry").addNew().set("u_org", org);
            DataStore.put("cas_writeoff_rule", rule);
        }

        // Loads the configs for org id 100, the org both rules list; the first config should be
        // the rule with the later enable date.
        List<WriteOffBillAmountConfig> configs = ManualWriteOffHelper.loadConfigFromDb(100L);

        assertEquals(newer.getPkValue(), configs.get(0).getRuleId());
    }

    /** An enabled receipt write-off rule (with its tab and core bill setting) enabled on the day given. */
    private static DynamicObject writeOffRule(Date enableDate) {
        // Only the first call stores the tab config and the core bill setting, so the two rules
        // share one of each.
        if (DataStore.rows("cas_manualwf_config").isEmpty()) {
            Rows.stored("cas_manualwf_config", "tabkey", "tab_rec", "billtype", "cas_recbill", "enable", "1");
            Rows.stored("cas_corebill_setting", "corebill", "cas_recbill", "biztype", "cas_writeoff", "enable", "1");
        }
        // The rule is built with Rows.of and stored by the caller after its org entry is added.
        return Rows.of("cas_writeoff_rule", "writeoffbill", "cas_recbill", "direction", "rec", "enable", "1", "enabledate", enableDate);
    }
}

