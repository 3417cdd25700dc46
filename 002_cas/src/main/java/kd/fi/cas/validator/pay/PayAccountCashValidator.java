/*
 * Applies the inherited cash account checks to the payer cash account field (payeracctcash) of a
 * bill.
 */
package kd.fi.cas.validator.pay;

/**
 * @Descriptio 付款单  付款账号现金账户不能被禁用和销户
 */
public class PayAccountCashValidator  extends AccountCashValidator {

    @Override
    protected String getAccCashProp() {
        return "payeracctcash";
    }

}
