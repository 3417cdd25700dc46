package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;

/** An imported bank statement row: it gets its org's period and source "import"; it is a debit or a credit. */
class BankStatementImportTest {

    private static final long DAY = 86_400_000L;

    @Test
    void anImportedRowGetsItsPeriodAndMustBeADebitOrACredit() {
        DataStore.clear();
        DynamicObject org = Rows.stored("bos_org", "number", "O1");
        DynamicObject periodType = Rows.stored("bd_periodtype", "number", "PT");
        Rows.stored("cas_cashmgtinit", "org", org, "periodtype", periodType);
        DynamicObject period = Rows.stored("bd_period", "periodtype", periodType, "begindate", new Date(10 * DAY), "enddate", new Date(40 * DAY));
        Rows.stored("cas_bankstatement", "org", org, "period", period); // an earlier statement
        DynamicObject statement = Rows.of("cas_bankstatement", "ischeck", false, "org", org, "bizdate", new Date(20 * DAY),
                "debitamount", new BigDecimal("100"), "creditamount", BigDecimal.ZERO);
        BankStatementEdit plugin = new BankStatementEdit();
        FormView view = Lifecycle.openForm(plugin, "cas_bankstatement", statement,
                Collections.<String, Control>singletonMap("accountbank", new BasedataEdit()), new FormShowParameter());

        plugin.afterImportData(new ImportDataEventArgs(view.getModel()));
        assertEquals(period.getPkValue(), ((DynamicObject) view.getModel().getValue("period")).getPkValue());
        assertEquals("3", view.getModel().getValue("source"));

        view.getModel().setValue("creditamount", new BigDecimal("50"));
        KDBizException refused = assertThrows(KDBizException.class, () -> plugin.afterImportData(new ImportDataEventArgs(view.getModel())));
        assertTrue(refused.getMessage().contains("借贷金额不合法"), refused.getMessage());
    }
}
