/*
 * Moves authorisations on the form cas_initguide from two old permission items to two new ones,
 * using one call per pair. It overrides the hook that runs after the upgrade's SQL step. Both
 * calls share one StringBuilder, which collects process text, is logged after each call and is
 * cleared before reuse. Any exception skips the remaining call and marks the result as failed.
 */
package kd.fi.cas.business.upgrade.init;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @Description 初始化引导权限项迁移升级
 */
public class InitGuidePermissionUpgradeService extends PermUpgradeService implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(InitGuidePermissionUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The level is set to warning up front, and success is turned off only in the catch block.
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        String formId = "cas_initguide";
        try {
            // 批量标记未完成权限迁移
            List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(new Object[][]{
                    {formId, "3FWRS3L87R36", formId, "44Z8=61ICX9=", new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                    new Object[]{}
            });
            StringBuilder pProcessInfo = new StringBuilder();
            // The row gives the form and old item, then the form and new item, then an array with
            // one entry ID from PermApiConst. The form is the same on both sides, so the grant
            // stays on cas_initguide.
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} batchmarkuncomplete perm upgrade finish： {}", formId, pProcessInfo.toString());

            oldEntPerItem2NewMapList = Arrays.asList(new Object[][]{
                    {formId, "3FWRQ6W3J9=V", formId, "44Z88HM1ZITU", new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                    new Object[]{}
            });
            // The builder is emptied so the second log line shows only what the second call writes
            // into it.
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} batchmarkcomplete perm upgrade finish： {}", formId, pProcessInfo.toString());


        } catch (Exception e) {
            // The exception message becomes the result's error info, and the full stack trace goes
            // to the error log.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("cas_initguide perm upgrade error: ", e);
        }
        return result;

    }
}
