/*
 * Tests ReceivPayeeInfoEdit on a cas_recpayeeinfo dialog whose parent view holds a blank
 * cas_recbill. Each test sets org, accountbank or openorg through Lifecycle.setValue, so the
 * plugin's change handling runs, and then reads openorg. pk() turns a basedata value into its pk,
 * so the comparison holds whether the model keeps a row or just an id.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormModel;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;

/** The payee dialog of a receiving bill (ReceivPayeeInfoEdit): its open org follows the org or the bank account. */
class PayeeDialogTest {

    private FormView dialog;

    @BeforeEach
    void openDialog() {
        DataStore.clear();
        Map<String, Control> controls = new HashMap<>();
        for (String key : new String[] {"org", "accountbank", "accountcash", "payeebank", "openorg"}) {
            controls.put(key, new BasedataEdit());
        }
        dialog = Lifecycle.openForm("kd.fi.cas.formplugin.ReceivPayeeInfoEdit", "cas_recpayeeinfo",
                Rows.of("cas_recpayeeinfo", "id", 1L), controls);
        // The parent view is attached after the dialog opens, giving it a receiving bill to look
        // up.
        dialog.setParentView(new FormView(new FormShowParameter(), new FormModel(Rows.of("cas_recbill"))));
    }

    private static Object pk(Object value) {
        // Values that are not rows, null among them, are returned unchanged, so a null openorg
        // still compares as null.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    @Test
    void anAccountingOrgIsItsOwnOpenOrg() {
        DynamicObject company = Rows.stored("bos_org", "number", "C1", "fisaccounting", true);

        Lifecycle.setValue(dialog, "org", company);

        assertEquals(company.getPkValue(), pk(dialog.getModel().getValue("openorg")));
    }

    @Test
    void otherwiseTheOpenOrgComesFromTheBankAccountOnlyWhenThatIsAnAccountingOrg() {
        DynamicObject branch = Rows.stored("bos_org", "number", "B1", "fisaccounting", false);
        DynamicObject company = Rows.stored("bos_org", "number", "C1", "fisaccounting", true);
        DynamicObject account = Rows.stored("bd_accountbanks", "bankaccountnumber", "6222", "openorg", company);
        DynamicObject branchAccount = Rows.stored("bd_accountbanks", "bankaccountnumber", "6333", "openorg", branch);
        Lifecycle.setValue(dialog, "org", branch);
        // The branch is not an accounting org, so picking it leaves openorg empty.
        assertNull(dialog.getModel().getValue("openorg"));

        Lifecycle.setValue(dialog, "accountbank", account);
        // The account's open org is an accounting company, so it becomes the dialog's open org.
        assertEquals(company.getPkValue(), pk(dialog.getModel().getValue("openorg")));

        // openorg is cleared first, so a null afterwards shows that the branch account left it
        // empty, not that the company was left over.
        Lifecycle.setValue(dialog, "openorg", null);
        Lifecycle.setValue(dialog, "accountbank", branchAccount);
        assertNull(dialog.getModel().getValue("openorg"));
    }
}
