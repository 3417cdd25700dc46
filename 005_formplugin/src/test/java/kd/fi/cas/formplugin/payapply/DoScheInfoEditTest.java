/*
 * Opens the batch scheduling info form with an empty successPkIds list and expects the open to be
 * cancelled: the view ends up closed, and its first message is the cancellation text.
 */
package kd.fi.cas.formplugin.payapply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The batch scheduling info form does not open without payment applications. */
class DoScheInfoEditTest {

    @Test
    void noApplicationsKeepTheFormClosed() {
        DataStore.clear();
        FormShowParameter parameter = new FormShowParameter();
        // The parameter is present but holds an empty list, as opposed to being absent.
        parameter.setCustomParam("successPkIds", new ArrayList<Object>());

        FormView view = Lifecycle.openForm(new DoScheInfoEdit(), "cas_doscheinfo", BusinessDataServiceHelper.newDynamicObject("cas_doscheinfo"),
                Collections.<String, Control>emptyMap(), parameter);

        assertTrue(view.isClosed());
        // The first message is the refusal text prefixed with "cancelled: ".
        assertEquals("cancelled: 排款信息页面打开失败。暂无付款申请单数据，无法批量填充排款信息。", view.getMessages().get(0));
    }
}
