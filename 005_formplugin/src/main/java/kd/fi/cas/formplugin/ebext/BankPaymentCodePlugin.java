/*
 * Confirms the current user's bank-enterprise payment password in a dialog. New data is bound to
 * the current user. Clicking OK reads the passwd field and checks it against the user's stored
 * record through PasswordEncryptUtil.authenticate. On a match it returns loginpass "1" plus the
 * caller's randomIdx to the parent and closes; otherwise it shows a field tip. The forgetpwd
 * button opens the cas_bankresetpwd form, and closedCallBack shows a success notification when
 * that form reports a reset.
 */
package kd.fi.cas.formplugin.ebext;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.PasswordEncryptUtil;
import kd.fi.cas.helper.ebext.BankPasswordHelper;

/**
 * 描述：银企直联支付密码确认
 */
public class BankPaymentCodePlugin extends AbstractFormPlugin {

    /**
     * “忘记密码”子表单回调Key标识
     */
    private static final String KEY_FORGETPWD_CALLBACK = "KEY_FORGETPWD_CALLBACK";

    @Override
    public void afterCreateNewData(EventObject evt) {
        RequestContext requestContext = RequestContext.get();
        Long userId = Long.valueOf(requestContext.getUserId());
        this.getModel().setValue("user", userId);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // forgetpwd is registered next to OK and cancel so that click can open the reset form.
        this.addClickListeners("btnok", "btncancel", "forgetpwd");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // Only Button sources are handled. userId is read on every button click but is used only
        // on the btnok path.
        if (source instanceof Button) {
            Button button = (Button) source;
            String key = button.getKey();
            RequestContext requestContext = RequestContext.get();
            Long userId = Long.valueOf(requestContext.getUserId());
            if ("btnok".equals(key)) {
                loginByPwd(userId);
            } else if ("forgetpwd".equals(key)) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("cas_bankresetpwd");
                showParameter.setCloseCallBack(new CloseCallBack(this, KEY_FORGETPWD_CALLBACK));
                // The reset form opens as a new main tab. The CloseCallBack tagged
                // KEY_FORGETPWD_CALLBACK routes its closing back to closedCallBack in this plugin.
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                IFormView view = this.getView();
                view.showForm(showParameter);
            }
        }
    }

    /**
     * 描述：根据密码确认登录
     *
     * @param userId 当前登录用户Id
     */
    private void loginByPwd(Long userId) {
        // 获取银企密码（明文）
        Object passWd = this.getModel().getValue("passwd");
        // isNotBlank rejects null, empty and whitespace-only input. That input gets the "fill in
        // password" tip, and the stored record is never read.
        if (StringUtils.isNotBlank(passWd)) {
            DynamicObject bankEtpPwdObjs = BankPasswordHelper.getBankPasswordById(userId);
            // 校验密码
            boolean isSuccess = PasswordEncryptUtil.authenticate((String) bankEtpPwdObjs.get("password"), (String) passWd);
            if (!isSuccess) {
                showFieldTips("passwd",
                        ResManager.loadKDString(
                                "密码错误，请重新输入。", "BankPaymentCodePlugin_1", "fi-cas-formplugin", new Object[0]), false);
            } else {
                //校验通过
                showFieldTips("passwd", "", true);
                // Success payload: loginpass "1" is the pass flag, and randomIdx is the custom
                // parameter the caller opened this form with, echoed back unchanged. The data is
                // returned before close so the parent receives it.
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("loginpass", "1");
                resultMap.put("randomIdx", this.getView().getFormShowParameter().getCustomParam("randomIdx"));
                this.getView().returnDataToParent(resultMap);
                this.getView().close();
            }
        } else {
            showFieldTips("passwd",
                    ResManager.loadKDString(
                            "请填写密码", "BankPaymentCodePlugin_3", "fi-cas-formplugin", new Object[0]), false);
        }
    }

    /**
     * 描述：显示TIPS
     *
     * @param field     字段标识
     * @param tips      TIPS文案
     * @param isHidden  是否隐藏TIPS
     */
    private void showFieldTips(String field, String tips, boolean isHidden) {
        FieldTip fieldTip = new FieldTip();
        fieldTip.setFieldKey(field);
        LocaleString ls = new LocaleString(tips);
        fieldTip.setTip(ls.getLocaleValue());
        // The isHidden argument becomes the tip's success flag. true is used with empty text after
        // a correct password to mark the field as passed. false shows the text as an error.
        fieldTip.setSuccess(isHidden);
        this.getView().showFieldTip(fieldTip);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Only the closing of the forget-password form is handled; other action ids get just the
        // superclass handling.
        if (StringUtils.equals(event.getActionId(), KEY_FORGETPWD_CALLBACK)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) event.getReturnData();
            // The null check covers a close that returns no data. Only resetsuccess "1" triggers
            // the notification, which is shown for 2000 ms.
            if (data != null && "1".equals(data.get("resetsuccess"))) {
                this.getView().showSuccessNotification(ResManager.loadKDString(
                        "密码重置成功。", "BankPasswordSettingPlugin_6", "fi-cas-formplugin", new Object[0]), 2000);
            }
        }
    }

}
