/*
 * Opens the pay purpose code tree list, refreshes it, and reads the listed ids back from the
 * view's messages. Three countries are stored but only two have codes. The test checks the tree's
 * node texts, then clicks one country's node and checks that only its code is listed.
 */
package kd.fi.cas.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.list.AbstractListView;
import kd.fi.cas.formplugin.Rows;

/** The pay purpose code tree list: a tree of the countries that have codes; a country's node limits the list to its codes. */
class PayPurposeTreeListTest {

    /**
     * Collects the ids of the list-row messages recorded from index from onward, so a caller can
     * look only at the rows listed after a given point.
     */
    private static List<Object> listed(FormView view, int from) {
        List<Object> ids = new ArrayList<>();
        for (String message : view.getMessages().subList(from, view.getMessages().size())) {
            if (message.startsWith("list row: ")) {
                // Keeps the digits after {id= in the message and parses them as a Long to compare
                // with the stored primary keys.
                ids.add(Long.valueOf(message.replaceAll(".*\\{id=(\\d+).*", "$1")));
            }
        }
        return ids;
    }

    @Test
    void aCountrysNodeFiltersTheList() {
        DataStore.clear();
        DynamicObject china = Rows.stored("bd_country", "number", "CN", "name", "China");
        DynamicObject singapore = Rows.stored("bd_country", "number", "SG", "name", "Singapore");
        // Japan is stored without any codes, so it is expected to be missing from the tree.
        Rows.stored("bd_country", "number", "JP", "name", "Japan");
        DynamicObject goods = Rows.stored("cas_pay_purpose_code", "number", "CN-01", "name", "Goods", "country", china, "enable", "1");
        DynamicObject services = Rows.stored("cas_pay_purpose_code", "number", "CN-02", "name", "Services", "country", china, "enable", "1");
        DynamicObject salary = Rows.stored("cas_pay_purpose_code", "number", "SG-01", "name", "Salary", "country", singapore, "enable", "1");
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.basedata.paypurpose.PayPurposeTreeListPlugin", "cas_pay_purpose_code",
                Rows.of("cas_pay_purpose_code"));

        Lifecycle.doOperation(view, "refresh", null);
        assertEquals(Arrays.asList(goods.getPkValue(), services.getPkValue(), salary.getPkValue()), listed(view, 0));
        List<String> countries = new ArrayList<>();
        for (TreeNode node : ((TreeView) view.getControl("treeview")).getNodes().values()) {
            countries.add(node.getText());
        }
        // The tree starts with a 全部 node, then has one node for each country that has codes.
        assertEquals(Arrays.asList("全部", "China", "Singapore"), countries);

        // Messages from the refresh are skipped by counting them first.
        int before = view.getMessages().size();
        Lifecycle.treeNodeClick((AbstractListView) view, singapore.getPkValue().toString());
        assertEquals(Arrays.asList(salary.getPkValue()), listed(view, before));
    }
}
