/*
 * Audit operation for cash count bills. It adds the audit field keys to the loaded properties and
 * registers one BookPluginValidator. Inside the transaction it passes all bills, together with
 * that validator's accepted booking info, to BookJournalService.doBook. The validator is held in a
 * field so that the same object that checked the bills later supplies getOkBookInfos, which
 * requires validation to run before beginOperationTransaction.
 */
package kd.fi.cas.opplugin.cashcount;

import java.util.Arrays;
import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.journal.book.jourrnalbook.book.BookJournalService;
import kd.fi.cas.business.journal.book.jourrnalbook.check.BookPluginValidator;

public class CashVerficationAuditOp extends AbstractOperationServicePlugIn {
    private BookPluginValidator bookPluginValidator = new BookPluginValidator();
    private static final Log logger = LogFactory.getLog(CashVerficationAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(CashFieldsRegister.getCashFieldsAudit());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(bookPluginValidator);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        try {
            BookJournalService.getInstance().doBook(Arrays.asList(e.getDataEntities()), bookPluginValidator.getOkBookInfos());
        } catch (Exception e1) {
            logger.error("CashVerfication_bookError：", e1);
            // Rethrowing after logging lets the booking failure propagate to the operation instead
            // of being swallowed.
            throw e1;
        }
    }

}
