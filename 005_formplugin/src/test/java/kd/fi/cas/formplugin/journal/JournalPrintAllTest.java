package kd.fi.cas.formplugin.journal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.report.filter.ReportFilter;
import kd.fi.cas.formplugin.Rows;

/**
 * "Print all" of the cash journal report: the press starts the progress bar, whose ticks gather the report's rows by org;
 * with no account to print the tick refuses, the print ends and the bar stops, so a new press starts again.
 */
class JournalPrintAllTest {

    @Test
    void printingNoRowsEndsThePrintOnTheBarsTick() throws Exception {
        DataStore.clear();
        DynamicObject org = Rows.stored("bos_org", "number", "O1", "name", "Head");
        Rows.stored("bos_printingscheme", "billformid", "cas_cashjournalformrpt", "ispreference", true, "enable", true, "defaultprinter", "TPL");
        Rows.stored("bos_manageprinttpl", "printtplid", "TPL", "type", "B");
        DynamicObject filter = Rows.of("cas_cashjournalformrpt", "datetype", "2", "begindate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-11"));
        filter.getDynamicObjectCollection("org").addNew().set("fbasedataid", org);
        ProgressBar bar = new ProgressBar();
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.journalprintall.JournalPrintFormPlugin", "cas_cashjournalformrpt", filter,
                Collections.<String, Control>singletonMap("multiorgsprint_bar", bar));
        ((ReportFilter) view.getControl("reportfilterap")).search();
        int shown = view.getMessages().size();

        Lifecycle.itemClick(view, "toolbarap", "printbar", null);
        assertTrue(bar.isRunning());
        KDBizException refused = assertThrows(KDBizException.class, () -> Lifecycle.tickProgress(bar, 2));
        assertEquals("没有需要打印的数据", refused.getMessage());
        Lifecycle.tickProgress(bar, 1);
        assertFalse(bar.isRunning());

        Lifecycle.itemClick(view, "toolbarap", "printbar", null);
        assertTrue(bar.isRunning());
        assertEquals(shown, view.getMessages().size(), view.getMessages().toString());
    }
}
