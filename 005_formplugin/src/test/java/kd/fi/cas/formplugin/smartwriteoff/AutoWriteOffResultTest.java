/*
 * Checks that the automatic write-off result page is scoped to one run. open passes the run's
 * operation number and a selected count of 3, with a fresh list and fresh labels on each call. One
 * test stores two results of different runs and checks which of them the list filter lets through
 * and what the header label says. The other checks that cancel closes the page and deletes only
 * this run's results.
 */
package kd.fi.cas.formplugin.smartwriteoff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.formplugin.Rows;

/** The automatic write-off results: the list and its title show only this run's results. */
class AutoWriteOffResultTest {

    /**
     * Refilled by each open call, which replaces the list and labels with new instances.
     */
    private final Map<String, Control> controls = new HashMap<>();

    private FormView open(String opNumber) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("thisOpnumber", opNumber);
        // The selected count is passed as text; the label below shows it as 3.
        parameter.setCustomParam("selectedSize", "3");
        controls.put("billlistap", new BillList());
        for (String key : new String[] {"labelap", "labelap1", "labelap3"}) {
            controls.put(key, new Label());
        }
        return Lifecycle.openForm(new AutoWriteOffResultPlugin(), "cas_autowriteoffresult", Rows.of("cas_autowriteoffresult"), controls, parameter);
    }

    @Test
    void theListShowsOnlyThisRunsResults() {
        DataStore.clear();
        // Both results share one rule with direction rec, so only their numbers, OP1 and OP2, tell
        // the runs apart.
        DynamicObject rule = Rows.stored("cas_writeoff_rule", "number", "R1", "direction", "rec");
        DynamicObject mine = Rows.stored("cas_autowriteoffresult", "number", "OP1", "smartmatch", rule);
        Rows.stored("cas_autowriteoffresult", "number", "OP2", "smartmatch", rule);
        open("OP1");

        BillList list = (BillList) controls.get("billlistap");
        // Runs the list's own filter through the query service to see which stored results it
        // would admit.
        List<DynamicObject> shown = QueryServiceHelper.query("cas_autowriteoffresult", "id", new QFilter[] {list.getFilter()});
        assertEquals(1, shown.size());
        assertEquals(mine.getPkValue(), shown.get(0).get("id"));
        // The first label must carry the selected count of 3 in its text.
        assertEquals("所选的3条记录中，", ((Label) controls.get("labelap")).getText());
    }

    @Test
    void cancellingThePageRemovesThisRunsResultsOnly() {
        DataStore.clear();
        DynamicObject rule = Rows.stored("cas_writeoff_rule", "number", "R1", "direction", "rec");
        Rows.stored("cas_autowriteoffresult", "number", "OP1", "smartmatch", rule);
        Rows.stored("cas_autowriteoffresult", "number", "OP2", "smartmatch", rule);
        FormView view = open("OP1");

        // Cancel must close the view and delete OP1 while OP2 remains stored.
        Lifecycle.click(view, "btncancel");

        assertTrue(view.isClosed());
        assertEquals(1, DataStore.rows("cas_autowriteoffresult").size());
        assertEquals("OP2", DataStore.rows("cas_autowriteoffresult").get(0).getString("number"));
    }
}
