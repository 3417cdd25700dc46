/*
 * Opens the cash journal report form plug-in on a filter for org Head and searches. It reads back
 * two things: the tree nodes the form logs as "report node: " messages, and the rows in the report
 * list. Head's petty cash account has a credit of 80 on 03-12, a debit of 100 on 03-13 and no
 * balance row, so its running balance goes to -80 and then to 20. The two nodes are compared in
 * full, while the two journal rows are compared without their ids.
 */
package kd.fi.cas.formplugin.journal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.filter.ReportFilter;
import kd.fi.cas.formplugin.Rows;

/**
 * The cash journal report form's search: the tree and list-data plug-ins its metadata names give the first account's rows,
 * which the form then shows with a direction from the balance's sign and the balance unsigned.
 */
class JournalReportFormTest {

    private static Date date(String day) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(day);
    }

    @Test
    void theSearchShowsTheFirstAccountsRowsWithTheirDirection() throws Exception {
        DataStore.clear();
        DynamicObject cny = Rows.stored("bd_currency", "number", "CNY", "name", "Yuan", "amtprecision", 2);
        DynamicObject org = Rows.stored("bos_org", "number", "O1", "name", "Head");
        DynamicObject periodType = Rows.stored("bd_periodtype", "number", "PT");
        DynamicObject period = Rows.stored("bd_period", "periodtype", periodType, "periodyear", 2024, "periodnumber", 3,
                "begindate", date("2024-03-01"), "enddate", date("2024-03-31"), "isadjustperiod", "0");
        Rows.stored("cas_cashmgtinit", "org", org, "periodtype", periodType, "currentperiod", period, "startperiod", period,
                "isfinishinit", true, "startdate", date("2024-03-01"));
        DynamicObject cash = Rows.of("cas_accountcash", "number", "C1", "name", "Petty", "org", org, "openorg", org, "closestatus", "0");
        cash.getDynamicObjectCollection("currency").addNew().set("fbasedataid", cny);
        DataStore.put("cas_accountcash", cash);
        String[][] journals = {{"2024-03-12", "0", "80"}, {"2024-03-13", "100", "0"}};
        for (String[] journal : journals) {
            Rows.stored("cas_cashjournal", "org", org, "accountcash", cash, "currency", cny, "period", period, "bookdate", date(journal[0]),
                    "bizdate", date(journal[0]), "debitamount", new BigDecimal(journal[1]), "creditamount", new BigDecimal(journal[2]),
                    "source", "1");
        }
        // The filter carries both a period range and a date range. datetype "2" is the value the
        // other tests pair with a begin and end date.
        DynamicObject filter = Rows.of("cas_cashjournalformrpt", "queryorgtype", "org", "datetype", "2", "periodtype", periodType,
                "beginperiod", period, "endperiod", period, "begindate", date("2024-03-11"), "enddate", date("2024-03-15"),
                "iscontainclosed", false, "isprintnull", false, "showtype", "1", "radiogroup", "1");
        filter.getDynamicObjectCollection("org").addNew().set("fbasedataid", org);
        Map<String, Control> controls = new HashMap<>();
        // The form gets a control under each of these keys, so its plug-in can reach the filter's
        // fields and grids by key.
        for (String key : new String[]{"org", "openorg", "accountcash", "accountbank", "currency", "periodtype", "beginperiod", "endperiod"}) {
            controls.put(key, new BasedataEdit());
        }
        controls.put("begindate", new DateEdit());
        controls.put("enddate", new DateEdit());
        controls.put("datetype", new ComboEdit());
        controls.put("showtype", new ComboEdit());
        controls.put("queryorgtype", new ComboEdit());
        controls.put("cashfiltergridap", new FilterGrid());
        controls.put("bankfiltergridap", new FilterGrid());
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.CashJournalFormRpt", "cas_cashjournalformrpt", filter, controls);

        ((ReportFilter) view.getControl("reportfilterap")).search();

        List<String> rows = new ArrayList<>();
        for (String message : view.getMessages()) {
            // Each tree node the report builds is logged with this prefix, followed by "id=...,
            // text=..., parent=...".
            if (message.startsWith("report node: ")) {
                rows.add(message.substring("report node: ".length()));
            }
        }
        AbstractReportListModel list = ((ReportView) view).getReportList().getAbstractReportModel();
        for (DynamicObject row : list.getRowData(0, list.getRowCount())) {
            // Rows with no id, such as the opening and totals, are left out. Each remaining row is
            // reduced to "id direction balance".
            if (row.get("id") != null) {
                rows.add(row.get("id") + " " + row.get("direction") + " " + row.getBigDecimal("actualbalance").setScale(2));
            }
        }
        List<String> expected = new ArrayList<>();
        expected.add("id=" + org.getPkValue() + ", text=Head, parent=null");
        // The account node's text is the account name followed by the currency name, and its
        // parent is the org node's id.
        expected.add("id=" + cny.getPkValue() + "-" + cash.getPkValue() + "-" + org.getPkValue() + "-Petty, text=Petty Yuan, parent=" + org.getPkValue());
        assertEquals(expected, rows.subList(0, 2), rows.toString());
        // Two nodes and two journal rows make four lines.
        assertEquals(4, rows.size(), rows.toString());
        // After the 80 credit the balance is -80, shown as direction "2" with the unsigned amount
        // 80.00. The id before the first space is cut off.
        assertEquals(" 2 80.00", rows.get(2).substring(rows.get(2).indexOf(' ')), rows.toString());
        // After the 100 debit the balance is -80 + 100 = 20, shown as direction "1" with 20.00.
        assertEquals(" 1 20.00", rows.get(3).substring(rows.get(3).indexOf(' ')), rows.toString());
    }
}
