package kd.fi.cas.formplugin.journal.manual;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.fi.cas.helper.AccountCashHelper;

/**
 * 手工现金日记账编辑插件
 */
public class ManualCashJournalEditPlugin extends ManualJournalEditPlugin {

    @Override
    protected String getBillType() {
        return "cas_manualcashjournal";
    }

    /**
     * The cash accounts of the organisations: all of them, or only the usable ones.
     */
    @Override
    protected QFilter[] getAcctFilter(boolean containClosed, List<Long> orgIds) {
        // Both cash helpers already return arrays, so neither branch needs wrapping, unlike the
        // bank plugin's all-accounts filter.
        return containClosed ? AccountCashHelper.getAccountFilter(orgIds) : AccountCashHelper.getUsableAccountFilter(orgIds);
    }
}
