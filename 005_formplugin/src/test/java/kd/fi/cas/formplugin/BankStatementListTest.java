/*
 * Exercises the "modifynew" operation of BankStatementListPlugin on a cas_bankstatement list.
 * setUp stores an account, a CNY currency, an org and the org's cas_cashmgtinit, whose current
 * period begins at the epoch, so statements dated now fall after it. statement() stores statements
 * that differ only in source, check flag and account. modify() makes exactly those statements the
 * selection and runs the operation. The test expects a result when the statements are accepted and
 * null when they are refused. One accepted case checks the manual form that opens, and three
 * refused cases each leave their own message.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;

/** The bank statement list: only unchecked, hand-made statements of one account and currency are modified. */
class BankStatementListTest {

    private final BillList list = new BillList();
    private FormView view;
    private DynamicObject account;
    private DynamicObject cny;
    private DynamicObject org;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        account = Rows.stored("bd_accountbanks", "bankaccountnumber", "6222");
        cny = Rows.stored("bd_currency", "number", "CNY");
        org = Rows.stored("bos_org", "number", "O1");
        // A begin date of 0 puts the current period's start at the epoch, before every statement
        // dated now.
        Rows.stored("cas_cashmgtinit", "org", org, "currentperiod", Rows.stored("bd_period", "begindate", new Date(0L)));
        view = Lifecycle.openForm("kd.fi.cas.formplugin.BankStatementListPlugin", "cas_bankstatement", Rows.of("cas_bankstatement"),
                Collections.<String, Control>singletonMap("billlistap", list));
    }

    private DynamicObject statement(String source, boolean checked, DynamicObject accountBank) {
        return Rows.stored("cas_bankstatement", "org", org, "bizdate", new Date(), "source", source, "ischeck", checked, "accountbank", accountBank, "currency", cny);
    }

    private Object modify(DynamicObject... statements) {
        // Clearing first means a call selects only the statements passed to it, not those left
        // from earlier calls.
        list.getSelectedRows().clear();
        for (DynamicObject statement : statements) {
            list.getSelectedRows().add(new ListSelectedRow(statement.getPkValue()));
        }
        // the list view operates on the rows selected in its list
        ((ListView) view).setSelectedRows(list.getSelectedRows());
        return Lifecycle.doOperation(view, "modifynew", null);
    }

    @Test
    void modifyTakesOnlyUncheckedHandMadeStatementsOfOneAccount() {
        DynamicObject handMade = statement("3", false, account);
        DynamicObject imported = statement("4", false, account);
        // Sources "3" and "4" are accepted together, and selectids keeps the same order as the
        // selection.
        assertNotNull(modify(handMade, imported));
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("cas_bankstatement_manual", shown.getFormId());
        assertEquals(Arrays.asList(handMade.getPkValue(), imported.getPkValue()), shown.getCustomParams().get("selectids"));

        // The second statement uses a newly stored, different account, which breaks the
        // one-account rule.
        assertNull(modify(statement("3", false, account), statement("3", false, Rows.stored("bd_accountbanks"))));
        // Source "1" is refused even though the statement is unchecked and on the same account.
        assertNull(modify(statement("1", false, account)));
        assertNull(modify(statement("3", true, account)));
        // Messages pile up over all three refused calls, so one string is searched for each
        // expected message.
        String messages = view.getMessages().toString();
        assertTrue(messages.contains("只允许修改相同账号、相同币种"), messages);
        assertTrue(messages.contains("来源为“手工导入”或“手工新增”"), messages);
        assertTrue(messages.contains("未勾对"), messages);
    }
}
