/*
 * Opens the cash journal report form with its print-all plug-in, passing in a progress bar under
 * the key multiorgsprint_bar, and searches for org Head over 2024-03-11 to 2024-03-15. It then
 * presses the print button and drives the bar by hand with tickProgress. A preferred, enabled
 * print scheme for the form with default template TPL is stored in every run. The only difference
 * between the two tests is whether a cash account with one journal on 03-12 exists. The second
 * test checks that a refused print leaves the bar stopped and that the next press starts it again.
 */
package kd.fi.cas.formplugin.journal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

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
 * "Print all" of the cash journal report: the press starts the progress bar, whose ticks gather the report's rows by org
 * and print each org that has rows; with no account to print the tick refuses, the print ends and the bar stops, so a new press starts again.
 */
class JournalPrintAllTest {

    private static Date date(String day) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(day);
    }

    /** The report on org Head, after its search; with a journal, Head's cash account has a row on 2024-03-12. */
    private static FormView searched(ProgressBar bar, boolean journal) throws Exception {
        // Clearing the store here means each call starts from only the rows stored below. The
        // search runs before the view is returned, so a test always presses print on an already
        // searched report.
        DataStore.clear();
        DynamicObject org = Rows.stored("bos_org", "number", "O1", "name", "Head");
        // The scheme is keyed by the report form, marked preferred and enabled, and names TPL as
        // its default template; TPL is stored below with type "B".
        Rows.stored("bos_printingscheme", "billformid", "cas_cashjournalformrpt", "ispreference", true, "enable", true, "defaultprinter", "TPL");
        Rows.stored("bos_manageprinttpl", "printtplid", "TPL", "type", "B");
        if (journal) {
            DynamicObject cny = Rows.stored("bd_currency", "number", "CNY", "name", "Yuan", "amtprecision", 2);
            DynamicObject periodType = Rows.stored("bd_periodtype", "number", "PT");
            DynamicObject period = Rows.stored("bd_period", "periodtype", periodType, "periodyear", 2024, "periodnumber", 3,
                    "begindate", date("2024-03-01"), "enddate", date("2024-03-31"), "isadjustperiod", "0");
            Rows.stored("cas_cashmgtinit", "org", org, "periodtype", periodType, "currentperiod", period, "startperiod", period,
                    "isfinishinit", true, "startdate", date("2024-03-01"));
            // closestatus "0" is the status the tree report keeps when closed accounts are
            // excluded.
            DynamicObject cash = Rows.of("cas_accountcash", "number", "C1", "name", "Petty", "org", org, "openorg", org, "closestatus", "0");
            cash.getDynamicObjectCollection("currency").addNew().set("fbasedataid", cny);
            DataStore.put("cas_accountcash", cash);
            Rows.stored("cas_cashjournal", "org", org, "accountcash", cash, "currency", cny, "period", period, "bookdate", date("2024-03-12"),
                    "bizdate", date("2024-03-12"), "debitamount", new BigDecimal("80"), "creditamount", BigDecimal.ZERO, "source", "1");
        }
        DynamicObject filter = Rows.of("cas_cashjournalformrpt", "queryorgtype", "org", "datetype", "2", "begindate", date("2024-03-11"),
                "enddate", date("2024-03-15"), "showtype", "1");
        filter.getDynamicObjectCollection("org").addNew().set("fbasedataid", org);
        // The bar is handed to the form as a control, so the test can tick it and read whether it
        // is running.
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.journalprintall.JournalPrintFormPlugin", "cas_cashjournalformrpt", filter,
                Collections.<String, Control>singletonMap("multiorgsprint_bar", bar));
        ((ReportFilter) view.getControl("reportfilterap")).search();
        return view;
    }

    @Test
    void printingPrintsEachOrgWithRowsOnTheBarsTicks() throws Exception {
        ProgressBar bar = new ProgressBar();
        FormView view = searched(bar, true);
        Lifecycle.itemClick(view, "toolbarap", "printbar", null);
        // Three ticks carry the print through, and the print page is the last form the view has
        // shown.
        Lifecycle.tickProgress(bar, 3);
        String printPage = view.getShownForms().get(view.getShownForms().size() - 1).getPageId();
        // The success message reports Head as org 1 of 1, since Head is the only org in the filter
        // and it has a row.
        assertEquals("[success: 正在打印Head组织的日记账（第1家/共1家）。]", view.shownPage(printPage).getMessages().toString());
    }

    @Test
    void printingNoRowsEndsThePrintOnTheBarsTick() throws Exception {
        ProgressBar bar = new ProgressBar();
        FormView view = searched(bar, false);
        // The message count before the first press; it is compared again at the end.
        int shown = view.getMessages().size();

        Lifecycle.itemClick(view, "toolbarap", "printbar", null);
        assertTrue(bar.isRunning());
        // With no account to print, a KDBizException is thrown within two ticks, with a message
        // saying there is no data to print.
        KDBizException refused = assertThrows(KDBizException.class, () -> Lifecycle.tickProgress(bar, 2));
        assertEquals("没有需要打印的数据", refused.getMessage());
        // One more tick after the refusal ends the print and stops the bar.
        Lifecycle.tickProgress(bar, 1);
        assertFalse(bar.isRunning());

        // A second press starts the bar again. The unchanged count shows that neither press nor
        // the refusal added a message to the report view.
        Lifecycle.itemClick(view, "toolbarap", "printbar", null);
        assertTrue(bar.isRunning());
        assertEquals(shown, view.getMessages().size(), view.getMessages().toString());
    }
}
