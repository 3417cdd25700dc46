/*
 * Declares the reads a balance calculation needs: stored balances grouped by string key as
 * BalanceData, the ids of balance log rows still to process, balances for a daily request or from
 * the log, and a BalanceInitOrAnti.
 */
package kd.fi.cas.business.balancemodel.calculate.dao;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceInitOrAnti;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;

/**
 * Reads the stored balances and the movements that change them.
 */
public interface ICalculateBalanceDao {

    Map<String, BalanceData> getDataSource(Set<Long> orgIds, String tableName, String entityName);

    /**
     * Narrows the first overload by account and currency and by a start-to-end date window.
     */
    Map<String, BalanceData> getDataSource(Set<Long> orgIds, Set<Long> accountIds, Set<Long> currencyIds,
            String tableName, String entityName, Date minStartDate, Date maxEndDate);

    Set<Long> getUndoBalanceLogIds() throws Exception;

    Map<String, BalanceData> balanceData4Daily(RequestBalanceParameter requestBalanceParameter, String type,
            String balanceTableName);

    Map<String, BalanceData> balanceData4Log(String type, String tableName, Set<Long> orgIds);

    BalanceInitOrAnti balance4InitORAnti();
}
