/*
 * Checks date helpers and the bill tree builder against fixed 2026 timestamps. Each test parses
 * text with d, calls one helper and compares s of the result, so any change to the time of day
 * shows up in the compared string. Text parsing is checked through DatetimeConvert, and tree
 * building through EntityTreeUtil.
 */
package kd.fi.cas.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.fi.cas.util.dateconvert.DateTimeParserResult;
import kd.fi.cas.util.dateconvert.DatetimeConvert;

class DateUtilsTest {

    /**
     * d and s share one pattern so that a parsed date formats back to identical text; changing
     * only one of them would break every string comparison.
     */
    private static Date d(String text) {
        return DateUtils.stringToDate(text, "yyyy-MM-dd HH:mm:ss");
    }

    private static String s(Date date) {
        return DateUtils.formatString(date, "yyyy-MM-dd HH:mm:ss");
    }

    @Test
    void dayBoundsAndCountsAreInclusive() {
        Date noon = d("2026-03-10 12:34:56");
        assertEquals("2026-03-10 00:00:00", s(DateUtils.getDataFormat(noon, true)));
        assertEquals("2026-03-10 23:59:59", s(DateUtils.getDataFormat(noon, false)));
        // Whole calendar days are counted with both ends included and the time of day ignored:
        // 12:34 and 00:00 on the same day give 1, and Jan 1 08:00 to Jan 31 20:00 gives 31.
        assertEquals(1, DateUtils.getDiffDays(noon, d("2026-03-10 00:00:00")));
        assertEquals(31, DateUtils.getDiffDays(d("2026-01-01 08:00:00"), d("2026-01-31 20:00:00")));
        // 2026 is not a leap year, so Feb 27 to Mar 1 covers Feb 27, Feb 28 and Mar 1, which is
        // three dates.
        assertEquals(3, DateUtils.getDates(d("2026-02-27 10:00:00"), d("2026-03-01 00:00:00")).size());
    }

    @Test
    void monthShiftsAndMonthEnds() {
        Date date = d("2026-03-31 00:00:00");
        // Moving Mar 31 back one month clamps to Feb 28, since February has no 31st; a negative
        // count moves forward and clamps to Apr 30.
        assertEquals("2026-02-28 00:00:00", s(DateUtils.getPreMonth(date, 1)));
        assertEquals("2026-04-30 00:00:00", s(DateUtils.getPreMonth(date, -1)));
        // Both month helpers return midnight whatever the input time: 09:00 on Mar 15 gives Feb 28
        // for offset -1 and Mar 1 for offset 0.
        assertEquals("2026-02-28 00:00:00", s(DateUtils.getLastDateOfAnyMonth(d("2026-03-15 09:00:00"), -1)));
        assertEquals("2026-03-01 00:00:00", s(DateUtils.getFirstDateOfAnyMonth(d("2026-03-15 09:00:00"), 0)));
    }

    @Test
    void preDateIsTheNearestEarlierDateOrTheDateItself() {
        Date start = d("2026-03-10 00:00:00");
        Date earlier = d("2026-02-01 00:00:00");
        Date nearest = d("2026-03-01 00:00:00");
        // The list is unsorted and holds start itself, yet the result is Mar 1, the latest date
        // strictly before start; Apr 1 comes later and Feb 1 is further back.
        assertEquals(nearest, DateUtils.preDate(Arrays.asList(earlier, start, nearest, d("2026-04-01 00:00:00")), start));
        assertEquals(start, DateUtils.preDate(Arrays.asList(start, d("2026-04-01 00:00:00")), start));
    }

    @Test
    void textIsReadAsDateAndTime() throws Exception {
        assertEquals("2020-03-04 12:30:00", DatetimeConvert.toDatetime("2020-03-04 12:30", true).toString());
        // Slash-separated text is read month first, so 5/13/2020 gives May 13, and a missing time
        // becomes midnight.
        assertEquals("2020-05-13 00:00:00", DatetimeConvert.toDatetime("5/13/2020", true).toString());
        DateTimeParserResult timeOnly = DatetimeConvert.toDatetime("1230", true);
        assertTrue(timeOnly.isOnlyTime());
        // Impossible values such as Feb 30 or hour 25 raise KDBizException.
        assertThrows(KDBizException.class, () -> DatetimeConvert.toDatetime("2020-02-30", true));
        assertThrows(KDBizException.class, () -> DatetimeConvert.toDatetime("25:00", true));
    }

    @Test
    void dateAndTimeJoinedByALetterAreBothRead() throws Exception {
        assertEquals("2020-03-04 12:30:00", DatetimeConvert.toDatetime("2020-03-04T12:30:00", true).toString());
    }

    @Test
    void fieldNodesUnderAParentOutsideTheListHangOnTheFieldListRoot() {
        TreeNode bill = new TreeNode("parent", "cas_paybill", "Payment");
        TreeNode field = new TreeNode("cas_paybill", "billno", "Number");

        // The bill's parent id "parent" matches no node in the list, so it hangs on the root whose
        // id is "0"; the field's parent id equals the bill's id, so it nests under the bill.
        TreeNode root = EntityTreeUtil.buildBillTree(Arrays.asList(bill, field));

        assertEquals("0", root.getId());
        assertEquals(Arrays.asList(bill), root.getChildren());
        assertEquals(Arrays.asList(field), bill.getChildren());
    }
}
