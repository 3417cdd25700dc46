/*
 * Upgrades three permission items of the bank statement form cas_bankvccheck, each granted from
 * the same old item 47150e89000000ac on the same form. Each step builds a mapping list and passes
 * it, with a shared StringBuilder, to PermissionServiceHelper.appendPermItemAuthUpgrade. It then
 * logs the text the builder collected. The steps run in order inside one try, so an exception
 * skips the remaining ones.
 */
package kd.fi.cas.business.upgrade.vccheck;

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
 * @Title BankVccheckPermissionUpgradeService
 * @Description 银行对账单权限项升级
 */
public class BankVccheckPermissionUpgradeService extends PermUpgradeService implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(BankVccheckPermissionUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver,String iteration,String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        // Each mapping row holds the old entity and item, the new entity and item, and a Long
        // array with PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID as its only element.
        String entityName = "cas_bankvccheck";
        try {
            // 导出为excel权限升级
            List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
                new Object[][]{{
                    entityName, "47150e89000000ac", entityName, "4FT13VAN74HJ", new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}, {}});

            StringBuilder processInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, processInfo);
            logger.info("{} export excel perm upgrade finish： {}", entityName, processInfo.toString());

            // 导出为未勾兑权限升级
            oldEntPerItem2NewMapList = Arrays.asList(
                new Object[][]{{
                    entityName, "47150e89000000ac", entityName, "4FT19/GI92BJ", new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}, {}});

            // The builder is cleared before each reuse, so each log line holds only that step's
            // output.
            processInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, processInfo);
            logger.info("{} export uncheck perm upgrade finish： {}", entityName, processInfo.toString());

            // 打印权限升级
            oldEntPerItem2NewMapList = Arrays.asList(
                new Object[][]{{
                    entityName, "47150e89000000ac", entityName, "4730fc9e000000ac", new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}, {}});

            processInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, processInfo);
            logger.info("{} print perm upgrade finish： {}", entityName, processInfo.toString());
        }
        catch ( Exception e) {
            // Errors are logged and stored on the result rather than rethrown, so the caller still
            // gets a result; steps that ran before the failure are not undone here.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);

            logger.error("cas_bankvccheck perm upgrade error: ", e);
        }

        return result;
    }

}
