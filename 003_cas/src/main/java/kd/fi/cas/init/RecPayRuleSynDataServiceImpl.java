/*
 * Before upgrade SQL runs, syncs the receipt and payment posting rules through
 * MatchingRuleSynDataHelper and reports the run in an UpgradeResult that carries start and finish
 * log messages.
 */
package kd.fi.cas.init;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class RecPayRuleSynDataServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(RecPayRuleSynDataServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
                                                    String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The error level is set to warning before the sync starts, so the result carries it
        // whether the sync succeeds or fails.
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("开始执行收付入账规则升级",
                    "RecPayRuleSynDataServiceImpl_0", "fi-cas-common"));
            MatchingRuleSynDataHelper.syncMatchingRule();
            result.setLog(ResManager.loadKDString("收付入账规则升级执行完毕",
                    "RecPayRuleSynDataServiceImpl_1", "fi-cas-common"));
        } catch (Exception e) {
            // Exceptions are caught and not rethrown; the failure goes back to the caller as
            // errorInfo with success false.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error(e);
        }
        return result;
    }
}
