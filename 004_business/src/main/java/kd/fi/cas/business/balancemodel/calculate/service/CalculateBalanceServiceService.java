/*
 * Brings pending input into the stored period balances: fresh input and the existing balances of
 * the same orgs are handed together to CalculateBalance. calculateLog does this for one balance
 * type's log rows. doInitOrAntiInit turns each init row into an opening Balance keyed by org,
 * account and currency, groups these by balance entity, runs one calculation per entity, then sets
 * isdo to "1" on every init row it read. No state is kept between calls.
 */
package kd.fi.cas.business.balancemodel.calculate.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.CalculateBalance;
import kd.fi.cas.business.balancemodel.calculate.dao.CalculateBalanceDao;
import kd.fi.cas.business.balancemodel.calculate.dao.ICalculateBalanceDao;
import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceInitOrAnti;
import kd.fi.cas.business.balancemodel.calculate.util.BalanceUtil;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.util.StringUtils;

/**
 * Calculates the balance model: the pending balance log rows and opening balances are worked into
 * the period balances of their org, account and currency.
 */
public class CalculateBalanceServiceService implements ICalculateBalanceService {

    /**
     * Eager singleton; the class holds only the dao reference, so one instance can serve every
     * caller.
     */
    private static final CalculateBalanceServiceService INSTANCE = new CalculateBalanceServiceService();

    private final ICalculateBalanceDao dao = CalculateBalanceDao.getInstance();

    public static CalculateBalanceServiceService getInstance() {
        return INSTANCE;
    }

    @Override
    public void calculateLog(String type) throws Exception {
        String entityName = BalanceUtil.getBalanceEntity(type);
        Set<Long> orgIds = new HashSet<>(16);
        // orgIds goes in empty and is read afterwards as the org filter of the source query, so
        // this call must come first.
        Map<String, BalanceData> logBalances = dao.balanceData4Log(type, entityName, orgIds);
        // No pending rows means nothing is loaded or recalculated.
        if (logBalances.isEmpty()) {
            return;
        }
        Map<String, BalanceData> sourceBalances = dao.getDataSource(orgIds, entityName, entityName);
        new CalculateBalance(sourceBalances, logBalances).calculateData();
    }

    @Override
    public void doInitOrAntiInit() throws Exception {
        BalanceInitOrAnti initOrAnti = dao.balance4InitORAnti();
        // The order set here decides which init counts as later when the replace below keeps one
        // opening per key.
        initOrAnti.orderBalanceInitOrAntiDESC();
        // the opening balances by balance entity, then by org_account_currency
        Map<String, Map<String, BalanceData>> openings = new HashMap<>(4);
        Map<String, Set<Long>> orgIdsByEntity = new HashMap<>(4);
        Set<Long> initIds = new HashSet<>(16);
        for (BalanceInitOrAnti.BalanceInitOrAntiInit init : initOrAnti.getBalanceInitOrAntiInitList()) {
            // Ids are kept before the completeness check, so an init skipped for a missing org,
            // account, currency or period is still flagged done at the end.
            initIds.add(init.getId());
            DynamicObject period = init.getPeriod();
            // Any balance type other than cash takes the bank account.
            DynamicObject account = BalanceType.CASH.getValue().equals(init.getBalanceType())
                    ? init.getCashAcct() : init.getBankAcct();
            if (init.getOrg() == null || account == null || init.getCurrency() == null || period == null) {
                continue;
            }
            String entityName = BalanceUtil.getBalanceEntity(init.getBalanceType());
            Long orgId = init.getOrg().getLong("id");
            Long accountId = account.getLong("id");
            Long currencyId = init.getCurrency().getLong("id");
            Balance balance = new Balance();
            balance.setBalanceTableName(entityName);
            balance.setOrgId(orgId);
            balance.setAccountId(accountId);
            balance.setCurrencyId(currencyId);
            balance.setStartDate(period.getDate("begindate"));
            balance.setEndDate(period.getDate("enddate"));
            balance.setYear(period.getInt("periodyear"));
            balance.setMonth(period.getInt("periodnumber"));
            // A null amount counts as zero; the month starts and ends at the opening with no
            // payment, revenue or bills.
            BigDecimal amount = BalanceUtil.dealBigDecimal(init.getAmount());
            balance.setMonthStart(amount);
            balance.setMonthBalance(amount);
            balance.setPayAmount(BigDecimal.ZERO);
            balance.setRevenueAmount(BigDecimal.ZERO);
            balance.setStroke(0);
            balance.setReset(true);
            // True only for the statement entity, whose debit and credit sides are swapped.
            balance.setState(BalanceUtil.isState(entityName));
            balance.setYearDebit(BalanceUtil.dealBigDecimal(init.getYearDebit()));
            balance.setYearCredit(BalanceUtil.dealBigDecimal(init.getYearCredit()));
            // E.g. org 10, account 20, currency 30 give the key 10_20_30.
            String latKey = StringUtils.joinKeyString("_", orgId, accountId, currencyId);
            BalanceData balanceData = openings.computeIfAbsent(entityName, k -> new HashMap<>(16))
                    .computeIfAbsent(latKey, k -> new BalanceData());
            // a later opening of the same period replaces an earlier one
            balanceData.replaceBalance(balance);
            balanceData.setStartDate(balance.getStartDate());
            balanceData.setOrgId(orgId);
            orgIdsByEntity.computeIfAbsent(entityName, k -> new HashSet<>(16)).add(orgId);
        }
        for (Map.Entry<String, Map<String, BalanceData>> entry : openings.entrySet()) {
            String entityName = entry.getKey();
            // Each entity reads existing balances only for the orgs that got an opening there.
            Map<String, BalanceData> sourceBalances =
                    dao.getDataSource(orgIdsByEntity.get(entityName), entityName, entityName);
            new CalculateBalance(sourceBalances, entry.getValue()).calculateData();
        }
        // Reached only after every entity has been recalculated; an exception above leaves all
        // inits unflagged for a later run.
        if (!initIds.isEmpty()) {
            DynamicObject[] inits = BusinessDataServiceHelper.load("cas_balancelog_init", "id,isdo",
                    new QFilter[]{new QFilter("id", "in", initIds)});
            for (DynamicObject init : inits) {
                init.set("isdo", "1");
            }
            SaveServiceHelper.save(inits);
        }
    }
}
