/*
 * Upgrades three permission-item authorizations on the cas_balanceadjust form, labelled export
 * excel, export list and import, once the upgrade SQL has run. Each of three calls to
 * PermissionServiceHelper.appendPermItemAuthUpgrade gets a list with one row and an empty trailing
 * array. That row pairs the key "47150e89000000ac" on the form with a different second key and a
 * one-element Long array holding the security-entry constant. A reused StringBuilder holds each
 * step's progress text for the log. A thrown exception skips the remaining steps and is reported
 * in the returned result.
 */
package kd.fi.cas.business.upgrade.balance;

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
 * 外币余额调整单权限升级：Excel导出、单据导出、单据导入
 *
 */
public class BalanceAdjustPermissionUpgradeService extends PermUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(BalanceAdjustPermissionUpgradeService.class);


    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // A run that raises no exception returns the result with only this warning level set.
        result.setEl("warning");

        String formId = "cas_balanceadjust";
        try {
            // exportExcel
            List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[]{formId, "47150e89000000ac", formId, "4FSKFL+9K26Z",
                            new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                    new Object[0]);
            // Created once and cleared before each later call, so every log line shows only its
            // own step's text.
            StringBuilder pProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} export excel perm upgrade finish： {}", formId, pProcessInfo.toString());

            // exportList
            oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[]{formId, "47150e89000000ac", formId, "5/BGZIM836ES",
                            new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                    new Object[0]);
            // Without this reset, the export-list log line would repeat the export-excel output.
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} export list perm upgrade finish： {}", formId, pProcessInfo.toString());

            // import
            oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[]{formId, "47150e89000000ac", formId, "4730fc9f000003ae",
                            new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                    new Object[0]);
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} import perm upgrade finish： {}", formId, pProcessInfo.toString());

        } catch (Exception e) {
            // If the export-excel or export-list call throws, any later step is skipped, and the
            // exception message is kept as the error info.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("cas_balanceadjust perm upgrade error: ", e);
        }
        return result;
    }
}
