/*
 * Maps item 47150e89000000ac on cas_bankvccheck to the same item id on the checked-result form
 * cas_checkedresult. It does this in one call to PermissionServiceHelper.appendPermItemAuthUpgrade
 * and logs the process text that call collects.
 */
package kd.fi.cas.business.upgrade.vccheck;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @Title CheckedResultUpgradeService
 * @Description 已对账结果权限项升级
 */
public class CheckedResultUpgradeService implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(CheckedResultUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver,String iteration,String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            result.setLog("CheckedResultUpgradeService start---");
            String bankvcCheckFormId = "cas_bankvccheck";
            String viewPermId = "47150e89000000ac";
            String checkedResultFormId = "cas_checkedresult";

            // 查看已对账结果 权限升级
            List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
                new Object[][]{{
                    bankvcCheckFormId, viewPermId, checkedResultFormId, viewPermId, new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}, {}});

            // Unlike the other mapping rows in these upgrade services, the source and target forms
            // differ here, while the item id is the same on both sides.
            StringBuilder processInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, processInfo);
            logger.info("表单formId={}【已对账结果】权限升级完成，日志：{}", bankvcCheckFormId, processInfo.toString());

            result.setLog("CheckedResultUpgradeService end---");
        }
        catch (Exception e) {
            // Failures are logged and stored on the result, not rethrown.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("表单权限升级出错", e);
        }

        return result;
    }

}
