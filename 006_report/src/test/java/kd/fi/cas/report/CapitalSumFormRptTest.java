/*
 * Tests the capital summary report form's search. Before each test the store is cleared and
 * refilled with two currencies, one rate table and one enabled rate row from USD to CNY. The form
 * is then opened through Lifecycle.openForm on a filter entity for March 2024 that uses CNY as the
 * report currency. Each test changes one filter field on the model and calls the report filter's
 * search. A search that goes through leaves no messages and puts the chosen currencies in the
 * query parameter; a refused one leaves a message.
 */
package kd.fi.cas.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The capital summary report form refuses a query whose conditions cannot give right figures. */
class CapitalSumFormRptTest {

    private DynamicObject cny;
    private DynamicObject usd;
    private DynamicObject rates;
    private FormView view;

    /**
     * Builds a row of the entity, sets its id and then the key/value pairs taken from the
     * alternating arguments, and stores it so lookups by id find it. A key that is not a String,
     * or a key with no value after it, makes the loop throw.
     */
    private static DynamicObject row(String entity, long id, Object... values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        DataStore.put(entity, row);
        return row;
    }

    /**
     * Midnight of the day in the system's default zone, so 2024-03-01 becomes the start of that
     * local day.
     */
    private static Date date(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Wraps the rows in a collection, the form a multi-select field's value takes here.
     */
    private static DynamicObjectCollection of(DynamicObject... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        for (DynamicObject row : rows) {
            collection.add(row);
        }
        return collection;
    }

    @BeforeEach
    void openForm() {
        // Clears the store so rows from an earlier test do not count.
        DataStore.clear();
        cny = row("bd_currency", 1L, "number", "CNY", "name", "Yuan");
        usd = row("bd_currency", 2L, "number", "USD", "name", "Dollar");
        rates = row("bd_exratetable", 3L, "number", "R1", "name", "Rates");
        // The only rate row: under table R1 it pairs USD with CNY, and CNY is the report currency
        // set below. EUR, added in one test, gets no such row.
        row("bd_exrate_tree", 4L, "exctable", rates, "orgcur", usd, "cur", cny, "enable", "1");
        DynamicObject filter = BusinessDataServiceHelper.newDynamicObject("cas_capitalsumrpt");
        // The user's current org.
        filter.set("org", of(row("bos_org", RequestContext.get().getOrgId(), "number", "O1", "name", "Org")));
        // Time type 2 goes with the datefrom/dateto range set next; the parameter test pairs type
        // 1 with periodfrom/periodto instead.
        filter.set("timetype", 2);
        filter.set("datefrom", date(LocalDate.of(2024, 3, 1)));
        filter.set("dateto", date(LocalDate.of(2024, 3, 31)));
        filter.set("exratetable", rates);
        filter.set("calccurrency", cny);
        // The form opens with a control under each of these keys: base data edits for the eight
        // pickers and date edits for the two dates.
        Map<String, Control> controls = new HashMap<>();
        for (String key : new String[]{"org", "filter_bankaccountnumber", "filter_accountcash", "bank", "currency",
                "periodfrom", "periodto", "periodtype"}) {
            controls.put(key, new BasedataEdit());
        }
        controls.put("datefrom", new DateEdit());
        controls.put("dateto", new DateEdit());
        view = Lifecycle.openForm("kd.fi.cas.report.CapitalSumFormRpt", "cas_capitalsumrpt", filter, controls);
    }

    private void search() {
        ReportFilter filter = view.getControl("reportfilterap");
        filter.search();
    }

    @Test
    void aQueryWithRatesForAllItsCurrenciesRuns() {
        view.getModel().getDataEntity().set("currency", of(cny, usd));
        search();
        assertTrue(view.getMessages().isEmpty(), view.getMessages().toString());
        // Both chosen rows, CNY and USD, reach the query's currency filter, so its size is 2.
        assertEquals(2, ((DynamicObjectCollection) ((ReportView) view).getQueryParam().getFilter().getValue("currency")).size());
    }

    @Test
    void aCurrencyWithoutARateToTheReportCurrencyStopsTheQuery() {
        // Id 6 is not named by any bd_exrate_tree row, so no rate links EUR to CNY.
        DynamicObject eur = row("bd_currency", 6L, "number", "EUR", "name", "Euro");
        view.getModel().getDataEntity().set("currency", of(cny, eur));
        search();
        // Exactly one refusal, and it names the currency without a rate by its name.
        assertEquals(1, view.getMessages().size());
        assertTrue(view.getMessages().get(0).contains("请维护汇率表Euro汇率。"), view.getMessages().get(0));
    }

    @Test
    void aDateRangeEndingBeforeItStartsStopsTheQuery() {
        // An end of 1 February falls before the 1 March start set when the form opened.
        view.getModel().getDataEntity().set("dateto", date(LocalDate.of(2024, 2, 1)));
        search();
        assertTrue(view.getMessages().get(0).contains("结束日期不能早于开始日期。"));
    }
}
