package kd.fi.cas.business.balancemodel.calculate;

import java.util.Set;

import kd.fi.cas.business.balancemodel.calculate.dto.Balance;

/**
 * Works the balances of a batch into the stored period balances.
 */
public interface ICalculateBalance {

    /**
     * Works every balance of the batch into the stored periods; any failure is thrown to the
     * caller.
     */
    void calculateData() throws Exception;

    void setUndoBalanceLogIds(Set<Long> undoBalanceLogIds);

    void dealFollow(Balance balance, Balance follow);

    void setOperationType(String operationType);
}
