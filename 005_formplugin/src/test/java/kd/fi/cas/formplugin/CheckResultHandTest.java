/*
 * Tests CheckResultPlugin, the manual reconciliation form. It uses three BillLists (checked
 * results, statements, journals), a filter container, a tab and a search control. open() clears
 * the store and builds a bankroll org with a finished init, a period running from the epoch far
 * ahead, a CNY currency with precision 2, an account, a journal debiting 1000 and a statement
 * crediting 1000. It then opens the form with org, account, currency and verifystatus parameters.
 * Tests either select one row in the statement list and one in the journal list and click "check",
 * or use the search box or filter panel. They then read messages, stored check flags,
 * cas_checkedresult rows or the filter text of each list.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterContainer;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

/** Manual bank reconciliation (CheckResultPlugin): a statement and a journal of equal amounts on opposite sides are checked. */
class CheckResultHandTest {

    /**
     * The keys are the control names the form is opened with, and select() casts entries back to
     * BillList.
     */
    private final Map<String, Control> controls = new HashMap<>();
    private DynamicObject journal;
    private DynamicObject statement;

    /**
     * This replaces the list's whole selection with a collection holding just this one row.
     */
    private void select(String list, Object pk) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(pk));
        ((BillList) controls.get(list)).setSelectedRows(rows);
    }

    private FormView open() {
        DataStore.clear();
        DynamicObject org = Rows.stored("bos_org", "number", "O1", "fisbankroll", true);
        // The period runs from the epoch to a date far ahead, so bills dated now fall inside it.
        DynamicObject period = Rows.stored("bd_period", "begindate", new Date(0), "enddate", new Date(Long.MAX_VALUE / 2));
        Rows.stored("cas_cashmgtinit", "org", org, "isfinishinit", true, "startperiod", period, "currentperiod", period);
        DynamicObject cny = Rows.stored("bd_currency", "number", "CNY", "amtprecision", 2);
        DynamicObject account = Rows.stored("bd_accountbanks", "number", "ACC01", "company", org, "openorg", org, "createorg", org);
        // The journal debits 1000 and the statement below credits 1000: equal amounts on opposite
        // sides, which is the pair the check accepts.
        journal = Rows.of("cas_bankjournal", "billno", "BJ-1", "org", org, "accountbank", account, "currency", cny,
                "bookdate", new Date(), "bizdate", new Date(), "debitamount", new BigDecimal("1000"), "creditamount", BigDecimal.ZERO, "ischeck", false);
        // The statement names its org under "company", while the journal uses "org".
        statement = Rows.of("cas_bankstatement", "billno", "BS-1", "company", org, "accountbank", account, "currency", cny,
                "bizdate", new Date(), "debitamount", BigDecimal.ZERO, "creditamount", new BigDecimal("1000"), "ischeck", false);
        for (DynamicObject bill : new DynamicObject[] {journal, statement}) {
            bill.getDynamicObjectCollection("entry");
            DataStore.put(bill);
        }
        Rows.of("cas_checkedresult").getDynamicObjectCollection("entry"); // its entry, which 002_cas declares
        for (String list : new String[] {"billlistap_checked", "billlistap_state", "billlistap_journal"}) {
            controls.put(list, new BillList());
        }
        controls.put("filtercontainerap", new FilterContainer());
        controls.put("tabap", new Tab());
        controls.put("searchap_result", new Search());
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", org.getPkValue());
        params.put("accountbankid", account.getPkValue());
        params.put("currencyid", cny.getPkValue());
        // The verifystatus flag goes in with the org, account and currency ids as custom
        // parameters of the opened form.
        params.put("verifystatus", true);
        return Lifecycle.openForm("kd.fi.cas.formplugin.CheckResultPlugin", "cas_checkresult", Rows.of("cas_checkresult"), controls, params);
    }

    @Test
    void anEqualOppositePairIsChecked() {
        FormView view = open();

        select("billlistap_state", statement.getPkValue());
        select("billlistap_journal", journal.getPkValue());
        Lifecycle.itemClick(view, "toolbarap", "check", null);

        assertTrue(view.getMessages().contains("success: 手工勾对成功。"), view.getMessages().toString());
        assertTrue(DataStore.byId("cas_bankjournal", journal.getPkValue()).getBoolean("ischeck"));
        assertTrue(DataStore.byId("cas_bankstatement", statement.getPkValue()).getBoolean("ischeck"));
        assertFalse(DataStore.rows("cas_checkedresult").isEmpty(), "the check is recorded");
    }

    @Test
    void aLoneSignInTheCheckedListsSearchIsNoAmount() {
        FormView view = open();
        select("billlistap_state", statement.getPkValue());
        select("billlistap_journal", journal.getPkValue());
        Lifecycle.itemClick(view, "toolbarap", "check", null);
        // One check gives one result row, so the first stored row is the one just recorded.
        Object checked = DataStore.rows("cas_checkedresult").get(0).getPkValue();

        // The sign is separated from the digits by a space. The test expects it not to be read as
        // part of the amount, so the filter still finds the recorded result by id.
        Lifecycle.searchEnter(view, "searchap_result", "- 1000", Collections.singletonList("creditamount"));

        assertEquals("id in [" + checked + "]", view.getControlFilters().get("billlistap_checked"));
    }

    @Test
    void theFilterPanelsConditionsAndFastSearchReachEachListUnderItsOwnFieldName() {
        FormView view = open();
        // This mapping row names the field for each list. The statement list gets oppaccountnumber
        // and the journal list oppacctnumber, so one panel field is renamed for each list.
        Rows.stored("cas_statement_journal", "filterfiled", "oppacctnumber", "statementfiled", "oppaccountnumber", "journalfiled", "oppacctnumber");
        ((FilterContainer) controls.get("filtercontainerap")).getFilterValues().put("oppacctnumber", Collections.singletonList("6228"));

        // The panel's value 6228 becomes an equality condition and the fast search becomes a like
        // condition, and both appear under each list's mapped field name.
        Lifecycle.filterPanelSearch(view, Collections.singletonList(new QFilter("oppacctnumber", "like", "%62%")));

        String state = view.getControlFilters().get("billlistap_state");
        String journals = view.getControlFilters().get("billlistap_journal");
        assertTrue(state.contains("(oppaccountnumber = '6228')") && state.contains("(oppaccountnumber like '%62%')"), state);
        assertTrue(journals.contains("(oppacctnumber = '6228')") && journals.contains("(oppacctnumber like '%62%')"), journals);
    }

    @Test
    void aFastSearchOnAFieldNoMappingNamesIsLeftOut() {
        FormView view = open();

        // No mapping row is stored here. The fast search field is then dropped, leaving "1 = 1"
        // with no "null" field name in the statement filter.
        Lifecycle.filterPanelSearch(view, Collections.singletonList(new QFilter("oppacctnumber", "like", "%62%")));

        String state = view.getControlFilters().get("billlistap_state");
        assertTrue(state.contains("1 = 1") && !state.contains("null"), state);
    }
}
