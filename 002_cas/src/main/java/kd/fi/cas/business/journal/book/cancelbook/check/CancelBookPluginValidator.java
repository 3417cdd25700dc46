/*
 * Asks the given adapter to check each bill for cancelling its booking, one bill at a time. An
 * exception from one bill becomes that bill's error message, with the exception's own text, and
 * the remaining bills are still checked.
 */
package kd.fi.cas.business.journal.book.cancelbook.check;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.journal.JournalServiceAdapter;

/**
 * 取消登账校验器：校验单据的日记账能否取消登账，并把可取消的日记账记录在适配器中。
 */
public class CancelBookPluginValidator extends AbstractValidator {

    private final JournalServiceAdapter journalServiceAdapter;

    public CancelBookPluginValidator(JournalServiceAdapter journalServiceAdapter) {
        this.journalServiceAdapter = journalServiceAdapter;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            try {
                journalServiceAdapter.validateCancelBook(dataEntity.getDataEntity());
            } catch (Exception e) {
                this.addErrorMessage(dataEntity, e.getMessage());
            }
        }
    }
}
