/*
 * Password reset form; it reports business type "reset" to the shared check.
 */
package kd.fi.cas.formplugin.ebext;

/**
 * Description: 银企直联密码重置插件
 *
 */
public class BankResetPasswordPlugin extends AbstractBankPwdPlugin {

    @Override
    public String getBizType() {
        return "reset";
    }
}
