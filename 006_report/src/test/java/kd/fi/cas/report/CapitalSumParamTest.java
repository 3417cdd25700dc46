/*
 * Tests CapitalSumListDataRpt.getCapitalSumParam on a bare ReportQueryParam whose filter items are
 * added by hand. Two currency rows are stored before each test.
 */
package kd.fi.cas.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The capital summary report's conditions as read from its filter. */
class CapitalSumParamTest {

    /**
     * JUnit makes a new test instance for each test, so every test gets a fresh, empty query.
     */
    private final ReportQueryParam query = new ReportQueryParam();

    private static DynamicObject row(String entity, long id, Object... values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        DataStore.put(entity, row);
        return row;
    }

    @BeforeEach
    void store() {
        DataStore.clear();
        // These two stored rows are what an empty currency choice expands to, which gives the size
        // of 2 asserted below.
        row("bd_currency", 1L, "number", "CNY");
        row("bd_currency", 2L, "number", "USD");
    }

    @Test
    void noCurrencyChosenMeansEveryCurrency() {
        query.getFilter().addFilterItem("timetype", 2);

        assertEquals(2, CapitalSumListDataRpt.getCapitalSumParam(query).getCurrencys().size());
    }

    @Test
    void aPeriodRangeEndingBeforeItStartsGivesNoConditions() {
        query.getFilter().addFilterItem("timetype", 1);
        // The range runs from period 5 of 2024 back to period 4 of 2024, so it ends one period
        // before it starts and the call returns null rather than conditions.
        query.getFilter().addFilterItem("periodfrom", row("bd_period", 3L, "periodyear", 2024, "periodnumber", 5));
        query.getFilter().addFilterItem("periodto", row("bd_period", 4L, "periodyear", 2024, "periodnumber", 4));

        assertNull(CapitalSumListDataRpt.getCapitalSumParam(query));
    }
}
