/*
 * Supplies the table name and the six SQL texts that AbstractUpgradeBookDate uses to fill a
 * missing fbookdate on t_cas_agentpaybill rows, and marks itself as an agent bill. The queries
 * come in count/select pairs for three cases: journal (status D, F or I), period (status A, also
 * returning org and bizdate), and business date (any status, returning bizdate). A null or empty
 * id set scopes each query to the whole table, while a non-empty one adds an fid IN list. Every
 * select query has one placeholder for a lower fid bound and sorts by fid ascending.
 */
package kd.fi.cas.business.upgrade.bookdate;

import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.cas.util.EmptyUtil;

public class AgentUpgradeBookDate extends AbstractUpgradeBookDate {

    /**
     * Passes straight through to the base implementation; the override adds no behaviour.
     */
    @Override
    public String upgradeBookDate() {
        return super.upgradeBookDate();
    }

    @Override
    public String upgradeBookDateByIds(Set<Long> ids) {
        return super.upgradeBookDateByIds(ids);
    }

    @Override
    protected String metaTable() {
        return "t_cas_agentpaybill";
    }

    @Override
    protected String sqlCountByJournal(Set<Long> idSet) {
        // A null or empty idSet means no id filter, so the count covers every qualifying row in
        // the table.
        if (EmptyUtil.isEmpty(idSet)) {
            return "SELECT COUNT(1) AS cnt FROM " + "t_cas_agentpaybill" + " WHERE fbillstatus IN('D', 'F', 'I') AND fbookdate IS NULL";
        }
        // Ids are joined as plain numbers, e.g. a set holding 5 and 12 gives "5,12" and the clause
        // fid IN (5,12); the set's iteration order only affects list order, not which rows match.
        String idString = idSet.stream().map(id -> id + "").collect(Collectors.joining(","));
        return "SELECT COUNT(1) AS cnt FROM " + "t_cas_agentpaybill"
                + " WHERE fbillstatus IN('D', 'F', 'I') AND fbookdate IS NULL AND fid IN (" + idString + ")";
    }

    /**
     * The ? is a lower fid bound and rows come back sorted by fid, so passing the last fid read
     * yields the next rows; a bound of 100 returns only matching fids from 101 up.
     */
    @Override
    protected String sqlUpgradeByJournal(Set<Long> idSet) {
        if (EmptyUtil.isEmpty(idSet)) {
            return "SELECT fid AS id FROM " + "t_cas_agentpaybill"
                    + " WHERE fid > ? AND fbillstatus IN('D', 'F', 'I') AND fbookdate IS  NULL ORDER BY fid ASC";
        }
        String idString = idSet.stream().map(id -> id + "").collect(Collectors.joining(","));
        return "SELECT fid AS id FROM " + "t_cas_agentpaybill"
                + " WHERE fid > ? AND fbillstatus IN('D', 'F', 'I') AND fbookdate IS  NULL AND fid IN ("
                + idString + ") ORDER BY fid ASC";
    }

    @Override
    protected String sqlCountByPeriod(Set<Long> idSet) {
        if (EmptyUtil.isEmpty(idSet)) {
            return "SELECT COUNT(1) AS cnt FROM " + "t_cas_agentpaybill" + " WHERE fbillstatus = 'A' AND fbookdate IS NULL";
        }
        String idString = idSet.stream().map(id -> id + "").collect(Collectors.joining(","));
        return "SELECT COUNT(1) AS cnt FROM " + "t_cas_agentpaybill"
                + " WHERE fbillstatus = 'A' AND fbookdate IS NULL AND fid IN (" + idString + ")";
    }

    /**
     * Unlike the journal query, this one also returns forgid and fbizdate, giving the org and
     * business date of each bill.
     */
    @Override
    protected String sqlUpgradeByPeriod(Set<Long> idSet) {
        if (EmptyUtil.isEmpty(idSet)) {
            return "SELECT fid AS id, forgid AS org, fbizdate AS bizdate FROM " + "t_cas_agentpaybill"
                    + " WHERE fid > ? AND fbillstatus = 'A' AND fbookdate IS NULL ORDER BY fid ASC";
        }
        String idString = idSet.stream().map(id -> id + "").collect(Collectors.joining(","));
        return "SELECT fid AS id, forgid AS org, fbizdate AS bizdate FROM " + "t_cas_agentpaybill"
                + " WHERE fid > ? AND fbillstatus = 'A' AND fbookdate IS NULL AND fid IN (" + idString + ") ORDER BY fid ASC";
    }

    /**
     * No status condition here: every row with a null fbookdate is counted, so this covers the
     * rows matched by the journal and period counts and more.
     */
    @Override
    protected String sqlCountByBusinessDate(Set<Long> idSet) {
        if (EmptyUtil.isEmpty(idSet)) {
            return "SELECT COUNT(1) AS cnt FROM "+ "t_cas_agentpaybill" +" WHERE  fbookdate is null";
        } else {
            String idString = idSet.stream().map(id -> id + "").collect(Collectors.joining(","));
            return "SELECT COUNT(1) AS cnt FROM "+ "t_cas_agentpaybill" +" WHERE  fbookdate is null AND fid IN (" + idString + ")";
        }
    }

    /**
     * Returns fbizdate as bizdate for each row regardless of status.
     */
    @Override
    protected String sqlUpgradeByBusinessDate(Set<Long> idSet) {
        if (EmptyUtil.isEmpty(idSet)) {
            return "SELECT fid AS id, fbizdate AS bizdate FROM " +  "t_cas_agentpaybill" +" WHERE fid > ? AND  fbookdate is null ORDER BY fid ASC";
        } else {
            String idString = idSet.stream().map(id -> id + "").collect(Collectors.joining(","));
            return "SELECT fid AS id, fbizdate AS bizdate FROM " + "t_cas_agentpaybill" +" WHERE fid > ? AND  fbookdate is null AND fid IN (" + idString + ")" + " ORDER BY fid ASC";
        }
    }

    /**
     * Returns true, while the exchange, payment and receive strategies return false.
     */
    @Override
    protected boolean isAgentBill() {
        return true;
    }
}
