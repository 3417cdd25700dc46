package kd.fi.cas.formplugin.transferapply;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;

/** The transfer apply bill: the checks on its rows before they are saved or edited. */
class TransferApplyEditTest {

    private FormView view;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        DynamicObject apply = new DynamicObject(DataStore.type("cas_transferapply"));
        apply.set("id", 1L);
        apply.set("invalidflag", false);
        apply.set("transfertype", null);
        DynamicObject row = apply.getDynamicObjectCollection("cas_transferapply_entry").addNew();
        row.set("e_payeeaccbanknum", "6222000011112222");
        row.set("e_payeeaccbank", null);
        row.set("e_payeraccbank", null);
        view = Lifecycle.openForm("kd.fi.cas.formplugin.transferapply.TransferApplyEdit", "cas_transferapply", apply,
                Collections.singletonMap("applyorg", new BasedataEdit()));
    }

    @Test
    void aTypedAccountNumberStopsTheSave() {
        assertNull(Lifecycle.doOperation(view, "save", null), "the save is cancelled");
        assertTrue(view.getMessages().stream().anyMatch(m -> m.contains("收款账号") && m.contains("第1行")), view.getMessages().toString());
    }

    @Test
    void thePayeeIsPickedOnlyAfterTheTransferType() {
        Lifecycle.click(view, "e_payee");
        assertTrue(view.getMessages().stream().anyMatch(m -> m.contains("请先选择调拨类型")), view.getMessages().toString());
    }
}
