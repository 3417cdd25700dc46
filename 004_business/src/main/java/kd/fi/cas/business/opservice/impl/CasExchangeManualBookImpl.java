/*
 * Books an exchange bill by hand. validate checks it with an ExchangeBillBookJournalBuilder
 * through this instance's JournalServiceAdapter, and process asks the same adapter to book it.
 */
package kd.fi.cas.business.opservice.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.fi.cas.business.journal.ExchangeBillBookJournalBuilder;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.opservice.AbstractOpService;

/**
 * 换汇单手工登账实现类：校验并生成日记账
 */
public class CasExchangeManualBookImpl extends AbstractOpService {

    private final JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();

    @Override
    public List<String> getSelector() {
        // Asks for no extra fields; each call returns a new empty list.
        return new ArrayList<>(0);
    }

    @Override
    public void validate(DynamicObject info) throws KDException {
        journalServiceAdapter.validateBook(new ExchangeBillBookJournalBuilder(), info);
    }

    @Override
    public void process(DynamicObject info) throws KDException {
        // book takes only the bill, not the builder used in validate.
        journalServiceAdapter.book(info);
    }
}
