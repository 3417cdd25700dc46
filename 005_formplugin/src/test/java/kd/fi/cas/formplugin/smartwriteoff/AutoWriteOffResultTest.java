package kd.fi.cas.formplugin.smartwriteoff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.DataStore;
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

    @Test
    void theListShowsOnlyThisRunsResults() {
        DataStore.clear();
        DynamicObject rule = Rows.stored("cas_writeoff_rule", "number", "R1", "direction", "rec");
        DynamicObject mine = Rows.stored("cas_autowriteoffresult", "number", "OP1", "smartmatch", rule);
        Rows.stored("cas_autowriteoffresult", "number", "OP2", "smartmatch", rule);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("thisOpnumber", "OP1");
        parameter.setCustomParam("selectedSize", "3");
        BillList list = new BillList();
        Map<String, Control> controls = new HashMap<>();
        controls.put("billlistap", list);
        for (String key : new String[] {"labelap", "labelap1", "labelap3"}) {
            controls.put(key, new Label());
        }
        Lifecycle.openForm(new AutoWriteOffResultPlugin(), "cas_autowriteoffresult", Rows.of("cas_autowriteoffresult"), controls, parameter);

        List<DynamicObject> shown = QueryServiceHelper.query("cas_autowriteoffresult", "id", new QFilter[] {list.getFilter()});
        assertEquals(1, shown.size());
        assertEquals(mine.getPkValue(), shown.get(0).get("id"));
        assertEquals("所选的3条记录中，", ((Label) controls.get("labelap")).getText());
    }
}
