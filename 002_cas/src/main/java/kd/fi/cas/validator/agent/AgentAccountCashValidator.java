/*
 * Extends the pay account-cash validator, overriding getAccCashProp to return accountcash.
 */
package kd.fi.cas.validator.agent;

import kd.fi.cas.validator.pay.AccountCashValidator;

public class AgentAccountCashValidator extends AccountCashValidator{

    @Override
    protected String getAccCashProp() {
        return "accountcash";
    }
}
