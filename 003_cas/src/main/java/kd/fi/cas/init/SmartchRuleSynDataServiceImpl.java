/*
 * Before upgrade SQL runs, syncs the automatic matching rules through SmartchRuleSynDataHelper,
 * recording start and finish log messages in the returned UpgradeResult with error level warning.
 */
package kd.fi.cas.init;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class SmartchRuleSynDataServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(SmartchRuleSynDataServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
                                                    String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");

        try {
            result.setLog(ResManager.loadKDString("开始执行自动匹配规则升级",
                    "SmartchRuleSynDataServiceImpl_0", "fi-cas-common"));
            SmartchRuleSynDataHelper.syncMatchingRule();
            result.setLog(ResManager.loadKDString("自动匹配规则升级执行完毕",
                    "SmartchRuleSynDataServiceImpl_1", "fi-cas-common"));
        } catch (Exception e) {
            // Exceptions are caught and not rethrown; the failure is reported as errorInfo with
            // success false.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error(e);
            // The error message is logged a second time at info level after the full exception is
            // logged at error level.
            logger.info(result.getErrorInfo());
        }
        return result;
    }
}
