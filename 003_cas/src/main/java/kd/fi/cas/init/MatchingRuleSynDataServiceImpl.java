package kd.fi.cas.init;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * Upgrade step, also run on request from the matching rule list, that migrates the old matching
 * rules into receipt/payment rules after the upgrade SQL. A failure is reported in the returned
 * result and never thrown to the caller.
 */
public class MatchingRuleSynDataServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(MatchingRuleSynDataServiceImpl.class);

    public UpgradeResult afterExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The level is set before the try, so a failed sync is also reported at warning level.
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("开始执行匹配规则同步",
                    "MatchingRuleSynDataServiceImpl_0", "fi-cas-common"));
            MatchingRuleSynDataHelper.syncMatchingRule();
            result.setLog(ResManager.loadKDString("匹配规则同步执行完毕",
                    "MatchingRuleSynDataServiceImpl_1", "fi-cas-common"));
        } catch (Exception e) {
            // The message can be null for some exceptions; the full exception goes only to the
            // log.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error(e);
        }
        // Exceptions are caught above, so the caller always gets a result back.
        return result;
    }
}
