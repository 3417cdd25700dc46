/*
 * Base for the bank-enterprise password forms. It listens to the btnok and btncancel buttons. On
 * btnok it passes the form model, the view, the current user id and the subclass's business type
 * to BankPasswordHelper.checkBankPassword. Subclasses only supply getBizType.
 */
package kd.fi.cas.formplugin.ebext;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.cas.helper.ebext.BankPasswordHelper;

/**
 * Description: 银企直联密码设置插件抽象类
 *
 */
public abstract class AbstractBankPwdPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only buttons registered here reach click below; the keys must match the button
        // identifiers on the form.
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        if ("btnok".equals(key)) {
            RequestContext req = RequestContext.get();
            Long userId = req.getCurrUserId();
            BankPasswordHelper.checkBankPassword(this.getModel(), this.getView(), userId, this.getBizType());
        }
    }

    /**
     * 获取业务类型：
     *
     * @return 密码设置业务类型
     *         <li>初始化设置</li>
     *         <li>重置密码</li>
     *         <li>修改密码</li>
     */
    public abstract String getBizType();
}
