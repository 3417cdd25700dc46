package kd.fi.cas.formplugin.journal.manual;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.fi.cas.helper.AccountBankHelper;

/**
 * 手工银行日记账编辑插件
 */
public class ManualBankJournalEditPlugin extends ManualJournalEditPlugin {

    @Override
    protected String getBillType() {
        // The bill type of the journals this form builds; the cash journal plugin returns its own.
        return "cas_manualbankjournal";
    }

    /**
     * The bank accounts of the organisations: all of them, or only the usable ones.
     */
    @Override
    protected QFilter[] getAcctFilter(boolean containClosed, List<Long> orgIds) {
        // The all-accounts helper gives a single QFilter, so it is wrapped in an array to match
        // the usable-account filter's type.
        return containClosed ? new QFilter[]{AccountBankHelper.getAccountBankFilterByOrg(orgIds)}
                : AccountBankHelper.getUsableAccountFilter(orgIds);
    }
}
