/*
 * Runs the receipt payer-ID data upgrade as a hook before an SQL script executes, delegating the
 * work to RecPayerIdServieHelper.recPayidUpdate and reporting through an UpgradeResult whose level
 * is warning.
 */
package kd.fi.cas.business.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.cas.business.helper.RecPayerIdServieHelper;

/**
 * 收款单付款人ID数据升级
 */
public class RecPayerIdService implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(RecPayerIdService.class);


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        // 结果级别为warning
        upgradeResult.setEl("warning");
        try {
            upgradeResult.setLog(ResManager.loadKDString("开始执行收款单付款人ID数据升级。", "RecPayerIdService_0", "fi-cas-business"));
            RecPayerIdServieHelper.recPayidUpdate();
            upgradeResult.setLog(ResManager.loadKDString("收款单付款人ID数据升级完毕。", "RecPayerIdService_1", "fi-cas-business"));
        } catch (Exception e) {
            upgradeResult.setErrorInfo(e.getMessage());
            upgradeResult.setSuccess(false);
            logger.warn(e);
        }
        return upgradeResult;
    }
}
