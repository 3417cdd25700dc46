/*
 * Password change form; it reports business type "update" to the shared check.
 */
package kd.fi.cas.formplugin.ebext;

/**
 * Description: 银企直联密码变更插件
 *
 */
public class BankPasswordUpdatePlugin extends AbstractBankPwdPlugin {

    @Override
    public String getBizType() {
        return "update";
    }
}
