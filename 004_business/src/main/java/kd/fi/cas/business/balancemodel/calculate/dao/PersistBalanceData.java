/*
 * Buffers period balances in memory and writes them in one flush. saveBalance and updateBalance
 * both queue a balance under a key built from table, org, account, currency and start date, so a
 * later call for the same period replaces the earlier one. flush turns each queued balance into a
 * row of its balance entity and saves all rows together. It then copies the saved ids back onto
 * the balances, marks the gathered log rows as done, and empties both buffers so the instance can
 * be reused.
 */
package kd.fi.cas.business.balancemodel.calculate.dao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.util.BalanceUtil;

/**
 * Collects the period balances a calculation saves or changes and writes them in one flush,
 * marking the balance log rows they came from as done.
 */
public class PersistBalanceData {

    /**
     * Keeps insertion order, and replacing an existing key keeps its first position; flush relies
     * on this to pair saved rows with balances by index.
     */
    private final Map<String, Balance> balances = new LinkedHashMap<>(16);
    /**
     * Log row ids to mark done at flush; being a set, an id added by several balances is updated
     * only once.
     */
    private final Set<Long> balanceLogIds = new HashSet<>(16);

    public void saveBalance(Balance balance) {
        put(balance);
    }

    public void updateBalance(Balance balance) {
        put(balance);
    }

    /**
     * Adds to the ids already gathered rather than replacing them.
     */
    public void setBalanceLogIds(Set<Long> balanceLogIds) {
        this.balanceLogIds.addAll(balanceLogIds);
    }

    private void put(Balance balance) {
        // A balance with no log ids contributes none.
        if (balance.getBalanceLogIds() != null) {
            balanceLogIds.addAll(balance.getBalanceLogIds());
        }
        // For example, table T, org 1, account 2, currency 3 and a start of 1000 ms give
        // "T_1_2_3_1000". A null start date throws here.
        String key = balance.getBalanceTableName() + "_" + balance.getOrgId() + "_" + balance.getAccountId() + "_" + balance.getCurrencyId() + "_"
                + balance.getStartDate().getTime();
        balances.put(key, balance);
    }

    /**
     * Stores every collected balance in its balance entity (a new row when it has none yet) and
     * marks the log rows as done.
     */
    public void flush() {
        List<DynamicObject> rows = new ArrayList<>(balances.size());
        for (Balance balance : balances.values()) {
            String entityName = balance.getBalanceTableName();
            DynamicObject row = null;
            // An id of null or 0 means the balance is not stored yet; an id with no stored row
            // also falls through to a new row.
            if (balance.getId() != null && balance.getId() != 0L) {
                row = BusinessDataServiceHelper.loadSingle(balance.getId(), entityName);
            }
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject(entityName);
            }
            row.set("org", reference("bos_org", balance.getOrgId()));
            // The account reference points at the cash account entity when BalanceUtil.isCash says
            // the table is a cash one, and at the bank account entity otherwise.
            row.set("account", reference(BalanceUtil.isCash(entityName) ? "cas_accountcash" : "bd_accountbanks",
                    balance.getAccountId()));
            row.set("currency", reference("bd_currency", balance.getCurrencyId()));
            row.set("startdate", balance.getStartDate());
            row.set("enddate", balance.getEndDate());
            row.set("year", balance.getYear());
            row.set("month", balance.getMonth());
            row.set("monthstart", BalanceUtil.dealBigDecimal(balance.getMonthStart()));
            row.set("monthbalance", BalanceUtil.dealBigDecimal(balance.getMonthBalance()));
            row.set("payamount", BalanceUtil.dealBigDecimal(balance.getPayAmount()));
            row.set("revenueamount", BalanceUtil.dealBigDecimal(balance.getRevenueAmount()));
            // A missing stroke count is saved as 0.
            row.set("stroke", balance.getStroke() == null ? 0 : balance.getStroke());
            row.set("isreset", balance.isReset());
            row.set("yearstart", BalanceUtil.dealBigDecimal(balance.getYearStart()));
            row.set("yearbalance", BalanceUtil.dealBigDecimal(balance.getYearBalance()));
            row.set("yearpayamount", BalanceUtil.dealBigDecimal(balance.getYearPayAmount()));
            row.set("yearrecamount", BalanceUtil.dealBigDecimal(balance.getYearRecAmount()));
            rows.add(row);
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
            // rows was filled in the same order as balances.values(), so each position links a
            // saved row to its balance.
            int index = 0;
            for (Balance balance : balances.values()) {
                balance.setId(rows.get(index++).getLong("id"));
            }
        }
        if (!balanceLogIds.isEmpty()) {
            // Only id and isdo are loaded, which is enough to set the flag and save.
            DynamicObject[] logs = BusinessDataServiceHelper.load("cas_balancelog_occur", "id,isdo",
                    new QFilter[]{new QFilter("id", "in", balanceLogIds)});
            for (DynamicObject log : logs) {
                log.set("isdo", "1");
            }
            SaveServiceHelper.save(logs);
        }
        // The buffers are cleared only after both saves return, so if a save throws they keep
        // their contents.
        balances.clear();
        balanceLogIds.clear();
    }

    private static DynamicObject reference(String entityName, Long id) {
        // Builds a reference holding just the entity type and primary key; a null id gives a null
        // reference and leaves the field empty.
        return id == null ? null : new DynamicObject(EntityMetadataCache.getDataEntityType(entityName), id);
    }
}
