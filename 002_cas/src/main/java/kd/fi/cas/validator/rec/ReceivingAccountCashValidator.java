/*
 * Reuses the cash account checks of AccountCashValidator, reading the cash account from the
 * accountcash property.
 */
package kd.fi.cas.validator.rec;

import kd.fi.cas.validator.pay.AccountCashValidator;

/**
 * @Description 现金账户校验
 */
public class ReceivingAccountCashValidator extends AccountCashValidator {
    @Override
    protected String getAccCashProp() {
        return "accountcash";
    }

}
