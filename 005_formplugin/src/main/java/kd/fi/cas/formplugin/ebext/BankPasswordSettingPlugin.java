/*
 * Initial password setup form: it prefills the user field with the current user's id when new data
 * is created and reports business type "init" to the shared check.
 */
package kd.fi.cas.formplugin.ebext;

import java.util.EventObject;

import kd.bos.context.RequestContext;

/**
 * Description: 银企直联密码设置插件
 *
 */
public class BankPasswordSettingPlugin extends AbstractBankPwdPlugin {

    @Override
    public void afterCreateNewData(EventObject evt) {
        RequestContext requestContext = RequestContext.get();
        Long userId = Long.valueOf(requestContext.getUserId());
        this.getModel().setValue("user", userId);
    }

    @Override
    public String getBizType() {
        return "init";
    }

}
