/*
 * Opens BankJournalDownloadEditPlugin with a customorg parameter listing one org key, plus the org
 * and accountbank base-data controls. The first test expects the org multi-select to be filled
 * from that parameter. It also expects the download operation to be cancelled for a missing begin
 * date, a begin date after the end date, and one 40 days before it. The second test calls
 * successHandler with two succeeded keys and expects successCount 2 in the return data.
 */
package kd.fi.cas.formplugin.journal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.fi.cas.formplugin.Rows;

/** Downloading bank journals: the opener's orgs are given; the dates must be set, in order and at most a month apart; the list hears the count booked. */
class BankJournalDownloadTest {

    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86_400_000L;

    @Test
    void theOpenersOrgsAreGivenAndTheDownloadNeedsAtMostAMonthInOrder() {
        DataStore.clear();
        DynamicObject org = Rows.stored("bos_org", "number", "O1");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("customorg", Arrays.asList(org.getPkValue()));
        Map<String, Control> controls = new HashMap<>();
        controls.put("org", new BasedataEdit());
        controls.put("accountbank", new BasedataEdit());
        DynamicObject download = Rows.of("cas_bankjournaldownload");
        FormView view = Lifecycle.openForm(new BankJournalDownloadEditPlugin(), "cas_bankjournaldownload", download, controls, parameter);

        DynamicObjectCollection orgs = (DynamicObjectCollection) view.getModel().getValue("org");
        // The org field is a multi-basedata collection, and each of its rows holds the org under
        // fbasedataid.
        assertEquals(org.getPkValue(), orgs.get(0).getDynamicObject("fbasedataid").getPkValue());

        // The end date is whatever the form holds after opening, and each begin date below is
        // derived from it.
        Date end = (Date) view.getModel().getValue("enddate");
        // null fails the required check, end + 1 day puts begin after end, and end - 40 days goes
        // past the 31-day limit.
        for (Date begin : new Date[] {null, new Date(end.getTime() + DAY), new Date(end.getTime() - 40 * DAY)}) {
            Lifecycle.setValue(view, "begindate", begin);
            assertNull(Lifecycle.doOperation(view, "download", null), "the download is cancelled");
        }
        String messages = view.getMessages().toString();
        assertTrue(messages.contains("请选择开始日期") && messages.contains("开始日期不能晚于结束日期")
                && messages.contains("不超过31天"), messages);
    }

    @Test
    void aDoneDownloadTellsTheListAsManyRecordsAsItBooked() {
        DataStore.clear();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("customorg", Arrays.asList(Rows.stored("bos_org", "number", "O1").getPkValue()));
        Map<String, Control> controls = new HashMap<>();
        controls.put("org", new BasedataEdit());
        controls.put("accountbank", new BasedataEdit());
        BankJournalDownloadEditPlugin plugin = new BankJournalDownloadEditPlugin();
        FormView view = Lifecycle.openForm(plugin, "cas_bankjournaldownload", Rows.of("cas_bankjournaldownload"), controls, parameter);
        OperationResult result = new OperationResult();
        // Two succeeded primary keys are expected to be reported as successCount 2.
        result.setSuccessPkIds(Arrays.<Object>asList(801L, 802L));

        plugin.successHandler(result);

        assertEquals(2, ((Map<?, ?>) view.getReturnData()).get("successCount"));
    }
}
