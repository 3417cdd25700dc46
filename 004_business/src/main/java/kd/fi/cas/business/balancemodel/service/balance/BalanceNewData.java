/*
 * Fills in BalanceDataAbstract's data source with the stored period balances, read through the
 * balance calculation's dao between the given start and end dates.
 */
package kd.fi.cas.business.balancemodel.service.balance;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.fi.cas.business.balancemodel.calculate.dao.CalculateBalanceDao;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.util.BalanceUtil;

/**
 * Balances of the balance model: the period balances that the balance calculation keeps.
 */
public class BalanceNewData extends BalanceDataAbstract {

    @Override
    protected Map<String, BalanceData> getDataSource(Set<Long> orgIds, Set<Long> accountIds, Set<Long> currencyIds,
            String type, Date minStartDate, Date maxEndDate, RequestBalanceParameter balParams) {
        // The cash and statement codes map to their own entities; any other type, null included,
        // reads cas_bankjournalbalance.
        String entityName = BalanceUtil.getBalanceEntity(type);
        return CalculateBalanceDao.getInstance().getDataSource(orgIds, accountIds, currencyIds, entityName,
                entityName, minStartDate, maxEndDate);
    }
}
