/*
 * Builds an import scheme with three entryentity rows plus outdated main and second grid rows,
 * stores it, and opens BankStaImpScheEdit on it. On open, the grids are expected to be rebuilt
 * from the scheme's rows and the saved grid rows dropped. Shown category-1 rows go to the main
 * grid, and category-2 rows go to the second grid even when not shown. Setting a date-time format
 * rule on the transtime row is expected to append transtime_date and transtime_time rows, and a
 * plain date rule removes them again.
 */
package kd.fi.cas.formplugin.importscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.fi.cas.formplugin.Rows;

/** The bank statement import scheme: shown rows go to the main and second grids; a date-time rule splits the trade time. */
class BankStaImpScheEditTest {

    /**
     * Reads one field from each row of an entry in row order, so a whole grid can be compared as a
     * list.
     */
    private static List<String> fields(FormView view, String entry, String field) {
        List<String> fields = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity(entry)) {
            fields.add(row.getString(field));
        }
        return fields;
    }

    private static void row(DynamicObject scheme, String billField, String category, boolean shown) {
        DynamicObject row = scheme.getDynamicObjectCollection("entryentity").addNew();
        row.set("billfield", billField);
        row.set("category", category);
        row.set("isshow", shown);
        // fieldrule starts null, so the only rule present is the one the test sets later.
        row.set("fieldrule", null);
    }

    @Test
    void theSchemesRowsFillTheGridsAndADateTimeRuleSplitsTheTradeTime() {
        DataStore.clear();
        DynamicObject scheme = Rows.of("cas_bankstaimpsche");
        row(scheme, "transtime", "1", true);
        row(scheme, "note", "1", false);
        row(scheme, "payername", "2", false);
        // the grids as the scheme's last save left them
        scheme.getDynamicObjectCollection("entryentity_main").addNew().set("billfield_main", "note");
        scheme.getDynamicObjectCollection("entryentity_second").addNew().set("billfield_second", "debit_flag");
        // DataStore.put returns the stored objects; the first is the scheme opened below.
        scheme = DataStore.put("cas_bankstaimpsche", scheme)[0];
        Map<String, Control> controls = new HashMap<>();
        controls.put("fieldrule", new BasedataEdit());
        controls.put("entryentity", new EntryGrid());
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.importscheme.BankStaImpScheEdit", "cas_bankstaimpsche", scheme, controls);

        assertEquals(Arrays.asList("transtime"), fields(view, "entryentity_main", "billfield_main"));
        assertEquals(Arrays.asList("payername"), fields(view, "entryentity_second", "billfield_second"));

        // Row 0 is the transtime row; the rule is a stored cas_formatrule whose number is
        // date-time.
        Lifecycle.setValue(view, "fieldrule", Rows.stored("cas_formatrule", "number", "date-time"), 0);
        assertEquals(Arrays.asList("transtime", "note", "payername", "transtime_date", "transtime_time"), fields(view, "entryentity", "billfield"));

        // A rule with another number removes the two split rows, leaving the original three.
        Lifecycle.setValue(view, "fieldrule", Rows.stored("cas_formatrule", "number", "date"), 0);
        assertEquals(Arrays.asList("transtime", "note", "payername"), fields(view, "entryentity", "billfield"));
    }
}
