package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;

/** The cash parameters: ticking the actual pay date for a blank fee option adds it as text; the closing control flag sets its nodes. */
class AppParameterTest {

    @Test
    void thePayDateTicksTheFeeOptionAndTheClosingFlagClearsItsNodes() {
        DataStore.clear();
        // cs1046 starts blank and cs11911 holds ",B," so both changes can be seen.
        DynamicObject parameters = Rows.of("cas_parameter", "cs1046", "", "cs1050", "", "cs127", false, "cs11911", ",B,");
        Map<String, Control> controls = new HashMap<>();
        controls.put("cs104", new ComboEdit());
        FormView view = Lifecycle.openForm(new AppParameterPlugin(), "cas_parameter", parameters, controls, new kd.bos.form.FormShowParameter());

        // Values are stored as comma-delimited text with leading and trailing commas.
        Lifecycle.setValue(view, "cs1050", "1");
        assertEquals(",4,", view.getModel().getValue("cs1046"));

        // Once the flag is set, cs11911 keeps only its delimiters.
        Lifecycle.setValue(view, "cs127", "true");
        assertEquals(",,", view.getModel().getValue("cs11911"));
    }
}
