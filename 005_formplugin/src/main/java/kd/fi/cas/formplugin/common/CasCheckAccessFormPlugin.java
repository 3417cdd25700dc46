/*
 * Refuses to open a form reached by direct hyperlink, meaning a show parameter with no parent
 * form, unless the login tenant is multi-tenant or the unit_test system property equals cas.
 * preOpenForm runs the check before the base handler and returns early once the open is cancelled,
 * so the base handler never sees a refused form.
 */
package kd.fi.cas.formplugin.common;

import java.lang.reflect.Method;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.xnyos.BillTransXnyosCommon;

public class CasCheckAccessFormPlugin extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        preOpenFormCheckAccess(e);
        if (e.isCancel()) {
            return;
        }
        super.preOpenForm(e);

    }

    private void preOpenFormCheckAccess(PreOpenFormEventArgs e) {
        if (!(e.getSource() instanceof FormShowParameter)) {
            return;
        }
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        // Both conditions must hold to cancel: hyperlink opening is not allowed and the form has
        // no parent.
        if (!isCanOpenPageByHyperlink() && isHyperlinkView(formShowParameter)) {
            e.setCancel(true);
            String message = ResManager.loadKDString("不允许通过超链接直接打开页面。", "TmcCheckAccessFormPlugin_0", "tmc-fbp-formplugin", new Object[0]);
            e.setCancelMessage(message);
            // The message is also passed to setCancelFormShowParameter by reflection; if that
            // method is missing or throws, the error is swallowed and setCancelMessage alone
            // carries the text.
            setCustomLicWindowMsg(e, message);
        }
    }

    /**
     * 判断是否超链接的页面
     */
    private boolean isHyperlinkView(FormShowParameter formShowParameter) {
        return formShowParameter == null || EmptyUtil.isEmpty(formShowParameter.getParentFormId());
    }

    /**
     * 判断是否能超链接打开页面 (单元测试 或者 多租户模式都可以)
     */
    private boolean isCanOpenPageByHyperlink() {
        String property = System.getProperty("unit_test");
        boolean isUnitTest = EmptyUtil.isNoEmpty(property) && "cas".equals(property);
        CtsyTenant login_tenant = BillTransXnyosCommon.getLoginTenant();
        return BillTransXnyosCommon.isMultiTenant(login_tenant) || isUnitTest;
    }

    /**
     * 通过反射，设定自定义用户提示信息框的信息。
     *
     * @param evt       ：事件参数
     * @param customMsg ：用户框消息
     */
    private static void setCustomLicWindowMsg(PreOpenFormEventArgs evt, String customMsg) {
        try {
            Method method = PreOpenFormEventArgs.class.getDeclaredMethod("setCancelFormShowParameter", String.class);
            method.invoke(evt, customMsg);
        } catch (Exception ignored) {
        }
    }

}
