/*
 * Opens UpDrawCasBillList on cas_recbill as a child of an expense bill form and loads the list.
 * The expense bill's recentry rows carry recbillid keys, and the list is expected to leave out
 * receipts with those keys. Of the two stored receipts, only the one the bill does not reference
 * comes back.
 */
package kd.fi.cas.formplugin.er;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;
import kd.fi.cas.formplugin.Rows;

/** The receipt list drawn up from an expense bill: the receipts the bill already holds are left out. */
class UpDrawCasBillListTest {

    /**
     * Cleared before each test, so the receipts stored here are the only ones the list can load.
     */
    @BeforeEach
    void clearStore() {
        DataStore.clear();
    }

    @Test
    void receiptsAlreadyInTheExpenseBillAreNotListed() {
        DynamicObject drawn = Rows.stored("cas_recbill", "billno", "SK-1", "billstatus", "D");
        DynamicObject free = Rows.stored("cas_recbill", "billno", "SK-2", "billstatus", "D");
        DynamicObject expense = Rows.of("er_dailyreimbursebill", "billno", "ER-1", "payertype", "bd_supplier");
        expense.getDynamicObjectCollection("recentry").addNew().set("recbillid", drawn.getPkValue());
        // The parent form holds the expense bill, and the list plugin takes the drawn receipt ids
        // from it.
        FormView parent = Lifecycle.openParent("er_dailyreimbursebill", expense, Collections.<String, Integer>emptyMap());

        ListView list = (ListView) Lifecycle.openForm("kd.fi.cas.formplugin.er.list.plugin.UpDrawCasBillList", "cas_recbill",
                Rows.of("cas_recbill"), Collections.<String, Control>emptyMap(), Collections.<String, Object>emptyMap(), parent);
        List<Object> listed = Lifecycle.loadList(list).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());

        assertEquals(Arrays.asList(free.getPkValue()), listed);
    }
}
