/*
 * Fills the payee bank name on payment-apply entry rows that have a payee bank ID but a blank
 * name, before the upgrade's SQL runs. The three SQL statements are handed to
 * BankNameUpgradeHelper. Any exception is caught and turned into a failed result carrying its
 * message.
 */
package kd.fi.cas.business.upgrade.payapply;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.cas.business.upgrade.helper.BankNameUpgradeHelper;

/**
 * @desc 付款申请单-分单信息历史数据的“收款银行名称”的默认值
 */
public class ApplyEntryBankNameUpgradeService implements IUpgradeService {
    private static final Log LOGGER = LogFactory.getLog(ApplyEntryBankNameUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            LOGGER.info("[ApplyEntryBankNameUpgradeService]Upgrade start");
            updatePayApplyData();
            LOGGER.info("[ApplyEntryBankNameUpgradeService]Upgrade end");
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
        }

        return result;
    }

    /**
     * A row qualifies when fepayeebankid is non-zero and fpayeebankname is exactly one space. The
     * count and select share this filter, the select aliases the columns entryId and bankId, and
     * the update takes the name first and the entry ID second.
     */
    private static void updatePayApplyData() {
        String countSql = "SELECT COUNT(1) as cnt FROM t_cas_payapplyentry where fepayeebankid != 0 and fpayeebankname = ' '";
        String queryDataSql = "select fentryid as entryId, fepayeebankid as bankId from t_cas_payapplyentry where fepayeebankid != 0 and fpayeebankname = ' '";
        String updateSql = "update t_cas_payapplyentry set fpayeebankname = ? where fentryid = ?";

        BankNameUpgradeHelper.updateBankNameData(countSql, queryDataSql, updateSql);
    }
}
