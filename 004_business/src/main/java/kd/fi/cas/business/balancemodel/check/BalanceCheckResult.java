package kd.fi.cas.business.balancemodel.check;

import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;

/**
 * Result of a balance check: whether the stored balances agree with the occurrences, and the
 * request that recalculates the accounts that differ.
 */
public class BalanceCheckResult {
    /**
     * Defaults to agreeing, so a result that is never marked reads as a pass.
     */
    private boolean checkOk = true;
    /**
     * Stays null unless a recalculation request is set.
     */
    private RequestBalanceParameter reCalObj;

    public boolean isCheckOk() {
        return checkOk;
    }

    public void setCheckOk(boolean checkOk) {
        this.checkOk = checkOk;
    }

    public RequestBalanceParameter getReCalObj() {
        return reCalObj;
    }

    public void setReCalObj(RequestBalanceParameter reCalObj) {
        this.reCalObj = reCalObj;
    }
}
