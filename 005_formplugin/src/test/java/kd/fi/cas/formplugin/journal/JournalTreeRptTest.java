/*
 * Runs the cash journal tree report plug-in through the host lifecycle and reads back its nodes as
 * "id text <parent" lines. The first test stores four cash accounts across two orgs, so that one
 * account is dropped for being closed and one for its currency. The second test filters by period
 * with no cash management setup stored and expects no nodes at all. Each test clears the store
 * first.
 */
package kd.fi.cas.formplugin.journal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.fi.cas.formplugin.Rows;

/** The cash journal report's tree: with no account chosen, each org's open accounts of the chosen currency. */
class JournalTreeRptTest {

    /**
     * Builds a cash account owned and opened by the org, with one currency in its entry and the
     * given close status. It stores the account and returns the first element of the array put
     * gives back.
     */
    private static DynamicObject cash(String name, DynamicObject org, DynamicObject currency, String closeStatus) {
        DynamicObject cash = Rows.of("cas_accountcash", "number", name, "name", name, "org", org, "openorg", org, "closestatus", closeStatus);
        cash.getDynamicObjectCollection("currency").addNew().set("fbasedataid", currency);
        return DataStore.put("cas_accountcash", cash)[0];
    }

    @Test
    void withNoAccountChosenEachOrgGetsItsOpenAccounts() throws Throwable {
        DataStore.clear();
        DynamicObject cny = Rows.stored("bd_currency", "number", "CNY", "name", "Yuan");
        DynamicObject usd = Rows.stored("bd_currency", "number", "USD", "name", "Dollar");
        DynamicObject head = Rows.stored("bos_org", "number", "O1", "name", "Head");
        DynamicObject branch = Rows.stored("bos_org", "number", "O2", "name", "Branch");
        DynamicObject petty = cash("Petty", head, cny, "0");
        // Closed has closestatus "1" and is left out, because iscontainclosed is false.
        cash("Closed", head, cny, "1");
        DynamicObject till = cash("Till", branch, cny, "0");
        // Dollars is open but in USD, which lies outside the CNY currency filter.
        cash("Dollars", branch, usd, "0");
        DynamicObjectCollection orgs = new DynamicObjectCollection();
        orgs.add(head);
        orgs.add(branch);
        DynamicObjectCollection currencies = new DynamicObjectCollection();
        currencies.add(cny);
        ReportQueryParam param = new ReportQueryParam();
        param.getFilter().addFilterItem("org", orgs);
        param.getFilter().addFilterItem("currency", currencies);
        param.getFilter().addFilterItem("datetype", 2);
        param.getFilter().addFilterItem("begindate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-11"));
        param.getFilter().addFilterItem("iscontainclosed", false);
        param.getFilter().addFilterItem("showType", "1");
        param.getFilter().addFilterItem("appid", "cas");

        List<TreeNode> nodes = Lifecycle.runReportTree("kd.fi.cas.formplugin.CashJournalTreeRpt", param, null);

        List<String> tree = new ArrayList<>();
        for (TreeNode node : nodes) {
            tree.add(node.getId() + " " + node.getText() + " <" + node.getParentid());
        }
        List<String> expected = new ArrayList<>();
        // Each org node comes first with a null parent and is followed by its accounts. An
        // account's id has the form currency-account-org-name, and its text is the account name
        // and the currency name.
        expected.add(head.getPkValue() + " Head <null");
        expected.add(cny.getPkValue() + "-" + petty.getPkValue() + "-" + head.getPkValue() + "-Petty Petty Yuan <" + head.getPkValue());
        expected.add(branch.getPkValue() + " Branch <null");
        expected.add(cny.getPkValue() + "-" + till.getPkValue() + "-" + branch.getPkValue() + "-Till Till Yuan <" + branch.getPkValue());
        assertEquals(expected, tree);
    }

    @Test
    void byPeriodWithNoOrgOfTheChosenPeriodTypeTheTreeIsEmpty() throws Throwable {
        DataStore.clear();
        DynamicObjectCollection orgs = new DynamicObjectCollection();
        orgs.add(Rows.stored("bos_org", "number", "O1", "name", "Head"));
        orgs.add(Rows.stored("bos_org", "number", "O2", "name", "Branch"));
        ReportQueryParam param = new ReportQueryParam();
        param.getFilter().addFilterItem("org", orgs);
        // datetype 1 selects by period, with the stored "month" period type. No cas_cashmgtinit
        // row is stored, so neither org is tied to that period type.
        param.getFilter().addFilterItem("datetype", 1);
        param.getFilter().addFilterItem("periodtype", Rows.stored("bd_periodtype", "number", "month"));
        param.getFilter().addFilterItem("showType", "1");
        param.getFilter().addFilterItem("appid", "cas");

        // The result is empty: not even the org nodes are returned.
        assertEquals(0, Lifecycle.runReportTree("kd.fi.cas.formplugin.CashJournalTreeRpt", param, null).size());
    }
}
