package kd.fi.cas.formplugin.writeoff;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.fi.cas.formplugin.Rows;

/** Manual write-off: the precise filter needs a precise option and selected details of one direction. */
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
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.writeoff.ManualWriteOffPlugin", "cas_manualwriteoff",
                Rows.of("cas_manualwriteoff", "autofilter", "transdetail", "amtprecisematch", false, "bizdateprecisematch", false), controls);

        Lifecycle.click(view, "btn_filter");
        view.getModel().getDataEntity().set("amtprecisematch", true);
        Lifecycle.click(view, "btn_filter");
        details.getSelectedRows().add(new ListSelectedRow(Rows.stored("bei_transdetail_cas", "debitamount", BigDecimal.TEN).getPkValue()));
        details.getSelectedRows().add(new ListSelectedRow(Rows.stored("bei_transdetail_cas", "debitamount", BigDecimal.ZERO,
                "creditamount", BigDecimal.ONE).getPkValue()));
        Lifecycle.click(view, "btn_filter");

        List<String> tips = view.getMessages();
        assertTrue(tips.get(tips.size() - 3).contains("请勾选精准查询选项"), tips.toString());
        assertTrue(tips.get(tips.size() - 2).contains("请选择交易明细"), tips.toString());
        assertTrue(tips.get(tips.size() - 1).contains("请选择同一流水方向的交易明细"), tips.toString());
        assertFalse(view.getModel().getDataEntity().getBoolean("isaccuquery"), "no precise query ran");
    }
}
