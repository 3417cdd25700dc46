/*
 * Opens BankPaymentCodePlugin with a forgetpwd button, clicks it, then closes the child form it
 * showed, returning resetsuccess 1. The plugin is expected to have shown cas_bankresetpwd and, on
 * that close, to add a success message as the last one.
 */
package kd.fi.cas.formplugin.ebext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.fi.cas.formplugin.Rows;

/** The bank payment password box: "forgot password" opens the reset form, whose successful close is told to the user. */
class BankPaymentCodeTest {

    @Test
    void aSuccessfulResetIsTold() {
        DataStore.clear();
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.ebext.BankPaymentCodePlugin", "cas_bankpaymentcode", Rows.of("cas_bankpaymentcode"),
                Collections.<String, Control>singletonMap("forgetpwd", new Button()));
        Lifecycle.click(view, "forgetpwd");
        // The action id is taken from the shown form's own close callback, so the close reaches
        // the callback the plugin registered.
        String actionId = view.getShownForms().get(0).getCloseCallBack().getActionId();
        Lifecycle.closeChild(view, actionId, Collections.singletonMap("resetsuccess", "1"));

        assertEquals("cas_bankresetpwd", view.getShownForms().get(0).getFormId());
        assertEquals("success: 密码重置成功。", view.getMessages().get(view.getMessages().size() - 1));
    }
}
