/*
 * Unaudit operation for cash count bills. It loads the id, status and organisation fields and
 * registers an unaudit validator plus a CancelBookPluginValidator. In the transaction it collects
 * the bill ids and asks CancelBookService to cancel their journal bookings. One
 * JournalServiceAdapter instance is shared by the cancel-book validator and the cancel call, so
 * both work through the same adapter object.
 */
package kd.fi.cas.opplugin.cashcount;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.journal.book.cancelbook.CancelBookService;
import kd.fi.cas.business.journal.book.cancelbook.check.CancelBookPluginValidator;
import kd.fi.cas.validator.cashcount.CashVerficationUnauditValidator;

public class CashVerficationUnauditOp extends AbstractOperationServicePlugIn {

    private JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(CashFieldsRegister.getCashFieldsSave());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CashVerficationUnauditValidator());
        e.addValidator(new CancelBookPluginValidator(journalServiceAdapter));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Maps each data entity to its id field, keeping the order in which the entities arrive.
        List<Long> billIds = Arrays.stream(e.getDataEntities()).map(o -> o.getLong("id")).collect(Collectors.toList());
        CancelBookService.getInstance().cancelBooks(billIds, journalServiceAdapter);
    }

}
