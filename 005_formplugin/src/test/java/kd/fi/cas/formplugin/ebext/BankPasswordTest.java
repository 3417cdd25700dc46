/*
 * Runs the setting and change forms through one helper that opens a plugin, types field pairs and
 * clicks OK, then inspects the cas_banketppwd rows they leave. The stored password is read as it
 * is and later expected at the head of the history string. A wrong old password must bring the
 * old-password error, and the right one must return resetsuccess 1 and update the single stored
 * row.
 */
package kd.fi.cas.formplugin.ebext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.fi.cas.formplugin.Rows;

/** The bank payment password: what the setting screen saves is the old password that the change screen checks. */
class BankPasswordTest {

    /**
     * Both forms share this control map; setUp fills it with the OK and cancel buttons before each
     * test.
     */
    private final Map<String, Control> controls = new HashMap<>();

    @BeforeEach
    void setUp() {
        DataStore.clear();
        controls.put("btnok", new Button());
        controls.put("btncancel", new Button());
    }

    /**
     * fieldValues alternates field key and value, so an odd count would read past the end at i +
     * 1; values are set in the given order before OK is clicked.
     */
    private FormView enter(String plugin, String formId, String... fieldValues) {
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.ebext." + plugin, formId, Rows.of(formId), controls);
        for (int i = 0; i < fieldValues.length; i += 2) {
            Lifecycle.setValue(view, fieldValues[i], fieldValues[i + 1]);
        }
        Lifecycle.click(view, "btnok");
        return view;
    }

    @Test
    void aPasswordSetByTheUserIsTheOldPasswordOfTheChange() {
        enter("BankPasswordSettingPlugin", "cas_bankpwdsetting", "newpsw", "Abc#12345", "newpswrepead", "Abc#12345");
        String set = DataStore.rows("cas_banketppwd").get(0).getString("password");

        FormView wrong = enter("BankPasswordUpdatePlugin", "cas_bankpwdupdate", "oldpasswd", "Abc#99999",
                "newpsw", "New#2026ab", "newpswrepead", "New#2026ab");
        assertTrue(wrong.getMessages().stream().anyMatch(m -> m.contains("旧密码错误")), "a wrong old password is refused");
        FormView changed = enter("BankPasswordUpdatePlugin", "cas_bankpwdupdate", "oldpasswd", "Abc#12345",
                "newpsw", "New#2026ab", "newpswrepead", "New#2026ab");

        assertEquals(Collections.singletonMap("resetsuccess", "1"), changed.getReturnData());
        DynamicObject stored = DataStore.rows("cas_banketppwd").get(0);
        // The change updates the one stored row rather than adding another, and pswhisstr is
        // expected to hold the earlier stored value, a comma, then the new one.
        assertEquals(1, DataStore.rows("cas_banketppwd").size());
        assertEquals(set + "," + stored.getString("password"), stored.getString("pswhisstr"));
    }
}
