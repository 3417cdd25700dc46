/*
 * Sets up two orgs that share one period type and gives only the first a February 2026 start
 * period and a bank account. It then checks RecDecInitHelper.getValid by org and date, and
 * BalanceAccHelper.validateRecInit by account and date. Each test gets a fresh fixture: setUp
 * writes the rows before it and clear empties DataStore after it.
 */
package kd.fi.cas.helper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.util.DateUtils;

/**
 * Whether a journal dated in a period counts (is valid) against the org's balance adjustment
 * start period, read from the stored cash init, periods and start settings.
 */
class RecDecInitHelperTest {

    private DynamicObject org;
    private DynamicObject otherOrg;

    /**
     * Builds a row of the given entity from alternating property names and values, stores it and
     * returns the stored instance. For example, ("bos_org", "number", "O1") sets number to O1. An
     * odd-length list fails when it reads kv[i + 1].
     */
    private static DynamicObject row(String entity, Object... kv) {
        DynamicObject row = new DynamicObject(DataStore.type(entity));
        for (int i = 0; i < kv.length; i += 2) {
            row.set((String) kv[i], kv[i + 1]);
        }
        return DataStore.put(entity, row)[0];
    }

    /**
     * Makes the given period of 2026, running from the first to the last day of that month. The
     * date text is "2026-0" plus the number, so it is only well formed for numbers 1 to 9.
     */
    private static DynamicObject period(DynamicObject type, int number) {
        return row("bd_period", "periodtype", type, "periodyear", 2026, "periodnumber", number,
                "begindate", DateUtils.stringToDate("2026-0" + number + "-01", "yyyy-MM-dd"),
                "enddate", DateUtils.getLastDateOfMonth(DateUtils.stringToDate("2026-0" + number + "-01", "yyyy-MM-dd")));
    }

    @BeforeEach
    void setUp() {
        org = row("bos_org", "number", "O1");
        otherOrg = row("bos_org", "number", "O2");
        DynamicObject type = row("bd_periodtype", "number", "PT");
        // Both orgs get a cash init with the same period type, so the only difference between them
        // is the start period row below.
        row("cas_cashmgtinit", "org", org, "periodtype", type);
        row("cas_cashmgtinit", "org", otherOrg, "periodtype", type);
        period(type, 1);
        DynamicObject february = period(type, 2);
        // Only org gets a start setting, and it points at the February period; otherOrg has none.
        row("cas_rec_edc", "org", org, "recperiod", february);
        row("bd_accountbanks", "number", "ACC1", "openorg", org);
    }

    @AfterEach
    void clear() {
        DataStore.clear();
    }

    @Test
    void journalsBeforeTheStartPeriodAreNotValid() {
        long orgId = org.getLong("id");
        // January 20 falls in period 1, before the February start, so it is not valid; February 3
        // is valid.
        assertFalse(RecDecInitHelper.getValid(orgId, DateUtils.stringToDate("2026-01-20", "yyyy-MM-dd")));
        assertTrue(RecDecInitHelper.getValid(orgId, DateUtils.stringToDate("2026-02-03", "yyyy-MM-dd")));
        // otherOrg has no start setting and is expected to be valid even in January.
        assertTrue(RecDecInitHelper.getValid(otherOrg.getLong("id"), DateUtils.stringToDate("2026-01-20", "yyyy-MM-dd")));
    }

    @Test
    void accountRecInitFollowsItsOpeningOrg() {
        long acctId = DataStore.find("bd_accountbanks").get(0).getLong("id");
        // ACC1 is opened by org, so it follows org's February start: February 10 is valid and
        // January 10 is not.
        assertTrue(BalanceAccHelper.validateRecInit(acctId, DateUtils.stringToDate("2026-02-10", "yyyy-MM-dd")));
        assertFalse(BalanceAccHelper.validateRecInit(acctId, DateUtils.stringToDate("2026-01-10", "yyyy-MM-dd")));
        DynamicObject other = row("bd_accountbanks", "number", "ACC2", "openorg", otherOrg);
        // An account opened by otherOrg is expected to be not valid here, even though getValid for
        // otherOrg itself returns true.
        assertFalse(BalanceAccHelper.validateRecInit(other.getLong("id"), DateUtils.stringToDate("2026-02-10", "yyyy-MM-dd")));
    }
}
