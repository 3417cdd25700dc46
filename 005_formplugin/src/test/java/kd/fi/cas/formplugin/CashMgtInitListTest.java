/*
 * Tests the "tblinit" toolbar item of CashMgtInitSetList on a cas_cashmgtinit list. One init row
 * is stored with its org, standard currency, period type, start period and exchange rate table. It
 * is put into the BillList's selection before the form opens. Clicking the item should open
 * cas_cashmgtinit with the org's pk as the "orgid" parameter, using the show type from the list
 * form's own config.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;

/** The cash management init list: "initialise" on a set-up org opens its init bill in the list's own show type. */
class CashMgtInitListTest {

    @Test
    void initialisingASetUpOrgOpensItsInitBill() {
        DataStore.clear();
        DynamicObject org = Rows.stored("bos_org", "number", "O4");
        // Every set-up field is filled, so the org counts as set up and the item opens the bill
        // instead of refusing.
        DynamicObject init = Rows.stored("cas_cashmgtinit", "org", org, "standardcurrency", Rows.stored("bd_currency", "number", "CNY"),
                "periodtype", Rows.stored("bd_periodtype", "number", "P"), "startperiod", Rows.stored("bd_period", "number", "202405"),
                "exratetable", Rows.stored("bd_exratetable", "number", "R"));
        BillList list = new BillList();
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        selected.add(new ListSelectedRow(init.getPkValue()));
        // The selection is set before openForm, so it is already there when the list is built.
        list.setSelectedRows(selected);
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.CashMgtInitSetList", "cas_cashmgtinit", Rows.of("cas_cashmgtinit"),
                Collections.<String, Control>singletonMap("billlistap", list));

        Lifecycle.itemClick(view, "toolbarap", "tblinit", null);

        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("cas_cashmgtinit", shown.getFormId());
        assertEquals(org.getPkValue(), shown.getCustomParam("orgid"));
        // The expected show type comes from the list view's own form config, not from a fixed
        // constant.
        assertEquals(view.getFormShowParameter().getFormConfig().getShowType(), shown.getOpenStyle().getShowType());
    }
}
