/*
 * Migrates authorisations on the payment-apply form cas_payapplybill to new permission items,
 * after the upgrade's SQL step. It makes five calls in a fixed order. Two old items both map onto
 * the same new item, and a third old item is mapped separately onto three new items. One
 * StringBuilder collects each call's process text, which is logged and then cleared. All calls
 * share one try block, so an exception skips the remaining migrations and fails the result.
 */
package kd.fi.cas.business.upgrade.payapply;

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
 * @Description 付款申请单权限项迁移升级
 */
public class PayApplyPermissionUpgradeService extends PermUpgradeService implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(PayApplyPermissionUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The result starts at warning level and stays successful unless the catch block runs.
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        String formId = "cas_payapplybill";
        try {
            // 提交权限迁移至推单
            List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(new Object[][]{
                    {formId, "804f6478000000ac", formId, "4730fc9f000002ae", new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                    new Object[]{}
            });
            // Each row holds the source form and item, the target form and item, and an array with
            // one entry ID from PermApiConst. Source and target form are the same here.
            StringBuilder pProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} submit -> push perm upgrade finish： {}", formId, pProcessInfo.toString());

            // 审核权限迁移至推单
            oldEntPerItem2NewMapList = Arrays.asList(new Object[][]{
                    {formId, "47162f66000000ac", formId, "4730fc9f000002ae", new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                    new Object[]{}
            });
            // The builder is emptied before each further call so every log line reflects only that
            // call.
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} audit -> push perm upgrade finish： {}", formId, pProcessInfo.toString());

            // 查看回单
            oldEntPerItem2NewMapList = Arrays.asList(new Object[][]{
                    {formId, "47150e89000000ac", formId, "4QXLRFN3UAIC", new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                    new Object[]{}
            });
            // From here on, the same old item 47150e89000000ac is the source for three different
            // targets, one call each.
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} view receipt perm upgrade finish： {}", formId, pProcessInfo.toString());

            // 上查
            oldEntPerItem2NewMapList = Arrays.asList(new Object[][]{
                    {formId, "47150e89000000ac", formId, "0K6+MBJ9Z/Y3", new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                    new Object[]{}
            });
            // This second call reuses the source item from the previous step, this time with
            // target 0K6+MBJ9Z/Y3.
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} track up perm upgrade finish： {}", formId, pProcessInfo.toString());

            // 下查
            oldEntPerItem2NewMapList = Arrays.asList(new Object[][]{
                    {formId, "47150e89000000ac", formId, "0K6+MBJ9Z/Y2", new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                    new Object[]{}
            });
            // This is the last of the three targets for that source, 0K6+MBJ9Z/Y2, differing from
            // the previous one only in its final character.
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} track down perm upgrade finish： {}", formId, pProcessInfo.toString());
        } catch (Exception e) {
            // Only the message reaches the result, while the log below receives the full stack
            // trace.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("cas_payapplybill perm upgrade error: ", e);
        }
        return result;
    }
}
