/*
 * Carries existing grants on the cas_cash_verification form over to two other permission items
 * after the upgrade SQL has run. afterExecuteSqlWithResult builds a one-row mapping for each grant
 * and passes it to PermissionServiceHelper.appendPermItemAuthUpgrade along with a StringBuilder
 * that collects progress text, then logs that text. Both mappings run inside one try block, so an
 * exception in the first one skips the second and turns the returned result into a failure.
 */
package kd.fi.cas.business.upgrade.cash;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.cas.business.upgrade.rec.RecChgBillUpgradeService;

public class CashVerifiPermUpgradeService extends PermUpgradeService implements IUpgradeService{
    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(RecChgBillUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The result is set to warning level at the start. It is flagged unsuccessful only in the
        // catch block; otherwise it is returned as built.
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        final String cashVerBillId = "cas_cash_verification";
        //您的出纳核销：
        try {
            //查看核销联查
            List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(new Object[][]
                    {{"cas_cash_verification", "47150e89000000ac","cas_cash_verification", "4RD1FWID4FTI",new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID} }, new Object[0]});
            StringBuilder pProcessInfo = new StringBuilder();
            //升级
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList,pProcessInfo); //权限分配升级（普通权限点续权）
            logger.info("{} lookupbook perm upgrade finish: {}", cashVerBillId,pProcessInfo.toString());

            //凭证联查
            oldEntPerItem2NewMapList = Arrays.asList(new Object[][]
                    {{"cas_cash_verification", "/LRTO/JV2TYZ","cas_cash_verification", "0F5H0E/N0+8K",new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID} }, new Object[0]});
            // Clears the buffer left over from the first upgrade, so the second log line carries
            // only the voucher-trace progress.
            pProcessInfo.setLength(0);
            //升级
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList,pProcessInfo); //权限分配升级（普通权限点续权）
            logger.info("{} tracevoucher perm upgrade finish: {}", cashVerBillId,pProcessInfo.toString());
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(Boolean.FALSE);
            logger.error("cas_cash_verification perm upgrade error: ", e);
        }
        return result;
    }
}
