/*
 * Fills the changed payee bank name on payment-apply entry rows that have a changed-payee bank ID
 * but a blank changed name, before the upgrade's SQL runs. The three SQL statements are passed to
 * BankNameUpgradeHelper. Any exception becomes a failed result with its message.
 */
package kd.fi.cas.business.upgrade.payapply;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.cas.business.upgrade.helper.BankNameUpgradeHelper;

/**
 * @desc 付款申请单-分单信息历史数据的“变更收款银行名称”的默认值
 */
public class ApplyEntryChgBankNameUpgradeService implements IUpgradeService {
    private static final Log LOGGER = LogFactory.getLog(ApplyEntryChgBankNameUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            LOGGER.info("[ApplyEntryChgBankNameUpgradeService]Upgrade start");
            updatePayApplyData();
            LOGGER.info("[ApplyEntryChgBankNameUpgradeService]Upgrade end");
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
        }

        return result;
    }

    /**
     * A row qualifies when fechgpayeebankid is non-zero and fchgpayeebankname is exactly one
     * space. The count and select share this filter, the select aliases the columns entryId and
     * bankId, and the update binds the name first and the entry ID second.
     */
    private static void updatePayApplyData() {
        String countSql = "SELECT COUNT(1) as cnt FROM t_cas_payapplyentry where fechgpayeebankid != 0 and fchgpayeebankname = ' '";
        String queryDataSql = "select fentryid as entryId, fechgpayeebankid as bankId from t_cas_payapplyentry where fechgpayeebankid != 0 and fchgpayeebankname = ' '";
        String updateSql = "update t_cas_payapplyentry set fchgpayeebankname = ? where fentryid = ?";

        BankNameUpgradeHelper.updateBankNameData(countSql, queryDataSql,  updateSql);
    }
}
