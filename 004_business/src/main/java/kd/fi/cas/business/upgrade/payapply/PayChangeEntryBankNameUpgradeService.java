/*
 * Upgrade hook that runs the bank-name upgrade for payee-change bill entries by passing three SQL
 * statements to BankNameUpgradeHelper. The statements pick entries whose changed payee bank id is
 * non-zero but whose stored bank name is a single space, limited to 'recchg' change bills whose
 * source type is cas_payapplybill. The count and select statements use identical joins and
 * filters, and the update writes a bank name by entry id.
 */
package kd.fi.cas.business.upgrade.payapply;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.cas.business.upgrade.helper.BankNameUpgradeHelper;

public class PayChangeEntryBankNameUpgradeService implements IUpgradeService {


    private static final Log LOGGER = LogFactory.getLog(PayChangeEntryBankNameUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        // Failures only set the error info and mark the result unsuccessful; unlike the refund
        // upgrade, the exception is not logged here.
        result.setEl("warning");
        try {
            LOGGER.info("[PayChangeEntryBankNameUpgradeService]Upgrade start");

            updatePayChangeBillEntry();

            LOGGER.info("[PayChangeEntryBankNameUpgradeService]Upgrade end");

        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(Boolean.FALSE);
        }

        return result;
    }

    private static void updatePayChangeBillEntry () {
        String countSql = "SELECT COUNT(1) as cnt FROM t_cas_paychgbillentry t1 left join t_cas_paychgbill t2 on t1.fid = t2.fid where t1.fafterrecerbankid != 0 and t1.fafterrecerbankname = ' ' and t2.fchgtype = 'recchg' and t2.fsourcetype = 'cas_payapplybill'";
        // Columns are aliased entryId and bankId, and the update takes its parameters in order:
        // bank name first, entry id second.
        String queryDataSql = "select t1.fentryid as entryId, t1.fafterrecerbankid as bankId from t_cas_paychgbillentry t1 left join t_cas_paychgbill t2 on t1.fid = t2.fid where t1.fafterrecerbankid != 0 and t1.fafterrecerbankname = ' ' and t2.fchgtype = 'recchg' and t2.fsourcetype = 'cas_payapplybill'";
        String updateSql = "update t_cas_paychgbillentry set fafterrecerbankname = ? where fentryid = ?";
        BankNameUpgradeHelper.updateBankNameData(countSql, queryDataSql, updateSql);
    }
}
