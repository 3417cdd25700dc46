package kd.fi.cas.formplugin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.fi.cas.formplugin.Rows;

/** A cash-management page opened straight from a hyperlink, with no form it was opened from, does not open. */
class CasCheckAccessFormPluginTest {

    @Test
    void aPageOpenedByHyperlinkIsRefused() {
        DataStore.clear();
        // The bill is opened with no parent form, which is the hyperlink case the plugin must
        // refuse.
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.common.CasCheckAccessFormPlugin", "cas_paybill", Rows.of("cas_paybill"));

        // Refusing means the form is closed during opening and the cancel message is the first one
        // shown.
        assertTrue(view.isClosed());
        assertEquals("cancelled: 不允许通过超链接直接打开页面。", view.getMessages().get(0));
    }
}
