/*
 * Reuses the inherited appendPerm to carry the same two source items onto a distinct target item
 * for each of bei_intelrec and bei_intelpay. Overriding afterExecuteSqlWithResult replaces the
 * parent's run, so the parent's shared target item is not granted when this class runs. Failures
 * are caught and reported in the result, as in the parent.
 */
package kd.fi.cas.business.upgrade.detail;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * @Description 收款入账/被动付款入账 标记退票标识权限项续权
 **/
public class MarkRenotePermUpgradeService extends DetailRenotePermUpgradeService {

    /**
     * appendPerm still logs through the parent's private logger; this logger covers only the
     * messages written here.
     */
    private static final Log logger = LogFactory.getLog(MarkRenotePermUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");

        try {
            result.setLog(ResManager.loadKDString("开始执行收款入账/被动付款入账标记退票标识权限项升级。", "MarkRenotePermUpgradeService_1", "fi-cas-business"));
            // 收款入账
            appendPerm("bei_intelrec", "bei_intelrec", "4=Y+BQLCHQ5K");
            // 被动付款入账
            appendPerm("bei_intelpay", "bei_intelpay", "4=Y+5YTIPKMV");
            logger.info("标记退票/取消标记退票权限升级完成");
            result.setLog(ResManager.loadKDString("收款入账/被动付款入账：标记退票标识权限项升级完成。", "MarkRenotePermUpgradeService_2", "fi-cas-business"));
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(Boolean.FALSE);
            logger.error("表单权限升级完成出错", e);
        }
        return result;
    }
}
