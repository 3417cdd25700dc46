package kd.fi.cas.business.balancemodel.calculate.service;

/**
 * Brings the stored period balances up to date.
 */
public interface ICalculateBalanceService {

    /**
     * Works the pending balance log rows of a balance type (a BalanceType value) into the balances.
     */
    void calculateLog(String type) throws Exception;

    /**
     * Works the pending opening balances into the balances.
     */
    void doInitOrAntiInit() throws Exception;
}
