/*
 * Upgrade hook that runs the same helper-driven bank-name upgrade for payment-info entries of
 * payment application bills. Entries with a non-zero payee bank id and a bank name of a single
 * space are counted, read as entryId and bankId, and updated by entry id. Errors only set the
 * error info and mark the result unsuccessful.
 */
package kd.fi.cas.business.upgrade.payapply;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.cas.business.upgrade.helper.BankNameUpgradeHelper;

public class PayInfoEntryBankNameUpgradeService implements IUpgradeService {

    private static final Log LOGGER = LogFactory.getLog(PayInfoEntryBankNameUpgradeService.class);


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {

            LOGGER.info("[PayInfoEntryBankNameUpgradeService]Upgrade start");

            updatePayApplyData();

            LOGGER.info("[PayInfoEntryBankNameUpgradeService]Upgrade end");

        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(Boolean.FALSE);
        }
        return result;
    }


    private static void updatePayApplyData () {
        // The count and select statements share the same table and filter, so the count covers the
        // same rows that the select returns.
        String countSql = "SELECT COUNT(1) as cnt FROM t_cas_payinfoentry where fpayeebank != 0 and fpayeebankname = ' '";
        String queryDataSql = "select fentryid as entryId, fpayeebank as bankId from t_cas_payinfoentry where fpayeebank != 0 and fpayeebankname = ' '";
        String updateSql = "update t_cas_payinfoentry set fpayeebankname = ? where fentryid = ?";
        BankNameUpgradeHelper.updateBankNameData(countSql, queryDataSql, updateSql);
    }
}
