/*
 * Gives AbstractUpgradeBookDate the t_cas_paymentbill table and the SQL it needs to fill a null
 * fbookdate on payment bills. Three cases each have a count query and a select query. The journal
 * case covers statuses D, F and I, the period case status A along with org and business date, and
 * the business-date case any status. Passing ids narrows every query with fid IN; a null or empty
 * set applies it to the whole table. Each select query has one parameter, a lower fid bound, and
 * sorts by fid ascending.
 */
package kd.fi.cas.business.upgrade.bookdate;

import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.cas.util.EmptyUtil;

/**
 * @Description  付款 业务日期、流水过账日期赋值
 */
public class PaymentUpgradeBookDate extends AbstractUpgradeBookDate {

    /**
     * Delegates unchanged to the base class.
     */
    @Override
    public String upgradeBookDate() {
        return super.upgradeBookDate();
    }

    @Override
    protected String metaTable() {
        return "t_cas_paymentbill";
    }

    @Override
    public String upgradeBookDateByIds(Set<Long> ids) {
        return super.upgradeBookDateByIds(ids);
    }

    @Override
    protected String sqlCountByJournal(Set<Long> idSet) {
        if (EmptyUtil.isEmpty(idSet)) {
            return "SELECT COUNT(1) AS cnt FROM " + "t_cas_paymentbill" + " WHERE fbillstatus IN('D', 'F', 'I') AND fbookdate IS NULL";
        }
        // Each Long is turned into its decimal text and joined with commas, so ids 9 and 40 give
        // fid IN (9,40) in some order.
        String idString = idSet.stream().map(id -> id + "").collect(Collectors.joining(","));
        return "SELECT COUNT(1) AS cnt FROM " + "t_cas_paymentbill" + " WHERE fbillstatus IN('D', 'F', 'I') AND fbookdate IS NULL AND fid IN (" + idString + ")";
    }

    @Override
    protected String sqlUpgradeByJournal(Set<Long> idSet) {
        if (EmptyUtil.isEmpty(idSet)) {
            // Selects only fid. The ? must be bound to a lower fid limit, e.g. 0 to start from the
            // smallest positive id.
            return "SELECT fid AS id FROM " + "t_cas_paymentbill"
                    + " WHERE fid > ? AND fbillstatus IN('D', 'F', 'I') AND fbookdate IS NULL ORDER BY fid ASC";
        } else {
            String idString = idSet.stream().map(id -> id + "").collect(Collectors.joining(","));
            return "SELECT fid AS id FROM " + "t_cas_paymentbill"
                    + " WHERE fid > ? AND fbillstatus IN('D', 'F', 'I') AND fbookdate IS NULL AND fid IN (" + idString + ") ORDER BY fid ASC";
        }
    }

    @Override
    protected String sqlCountByPeriod(Set<Long> idSet) {
        // A null or empty idSet drops the id filter and counts every status-A bill with no
        // bookdate.
        if (EmptyUtil.isEmpty(idSet)) {
            return "SELECT COUNT(1) AS cnt FROM " + "t_cas_paymentbill" + " WHERE fbillstatus = 'A' AND fbookdate IS NULL ";
        }
        String idString = idSet.stream().map(id -> id + "").collect(Collectors.joining(","));
        return "SELECT COUNT(1) AS cnt FROM " + "t_cas_paymentbill" + " WHERE fbillstatus = 'A' AND fbookdate IS NULL AND fid IN (" + idString + ")";
    }

    @Override
    protected String sqlUpgradeByPeriod(Set<Long> idSet) {
        if (EmptyUtil.isEmpty(idSet)) {
            // Returns org and bizdate next to each id, which the journal query does not supply.
            return "SELECT fid AS id, forgid AS org, fbizdate AS bizdate FROM " + "t_cas_paymentbill"
                    + " WHERE fid > ? AND fbillstatus = 'A' AND fbookdate IS NULL ORDER BY fid ASC";
        } else {
            String idString = idSet.stream().map(id -> id + "").collect(Collectors.joining(","));
            return "SELECT fid AS id, forgid AS org, fbizdate AS bizdate FROM " + "t_cas_paymentbill"
                    + " WHERE fid > ? AND fbillstatus = 'A' AND fbookdate IS NULL AND fid IN ("+ idString +") ORDER BY fid ASC";
        }
    }

    @Override
    protected String sqlCountByBusinessDate(Set<Long> idSet) {
        if (EmptyUtil.isEmpty(idSet)) {
            // Counts every row lacking fbookdate, whatever its status, so it covers the journal
            // and period counts and more.
            return "SELECT COUNT(1) AS cnt FROM "+ "t_cas_paymentbill" +" WHERE  fbookdate is null";
        } else {
            String idString = idSet.stream().map(id -> id + "").collect(Collectors.joining(","));
            return "SELECT COUNT(1) AS cnt FROM "+ "t_cas_paymentbill" +" WHERE  fbookdate is null AND fid IN (" + idString + ")";
        }
    }

    @Override
    protected String sqlUpgradeByBusinessDate(Set<Long> idSet) {
        if (EmptyUtil.isEmpty(idSet)) {
            // Same shape as the other select queries: a lower fid bound and ascending fid order,
            // here returning bizdate with each id.
            return "SELECT fid AS id, fbizdate AS bizdate FROM " +  "t_cas_paymentbill" +" WHERE fid > ? AND  fbookdate is null ORDER BY fid asc";
        } else {
            String idString = idSet.stream().map(id -> id + "").collect(Collectors.joining(","));
            return "SELECT fid AS id, fbizdate AS bizdate FROM " + "t_cas_paymentbill" +" WHERE fid > ? AND  fbookdate is null AND fid IN (" + idString + ") ORDER BY fid asc";
        }
    }

    /**
     * False here; the agent strategy is the one that returns true.
     */
    @Override
    protected boolean isAgentBill() {
        return false;
    }
}
