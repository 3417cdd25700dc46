/*
 * Carries grants on the cas_claimcenterbill form from one permission item to another after the
 * upgrade SQL runs. It passes a single mapping row to
 * PermissionServiceHelper.appendPermItemAuthUpgrade and logs the progress text that call writes
 * into a StringBuilder. Any exception is caught and reported through the returned result instead
 * of being thrown.
 */
package kd.fi.cas.business.upgrade.claim;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @Description 查看结算中心收款认领流水【查看收款详情】权限项续权
 **/
public class ViewReceiptOpPermUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(ViewReceiptOpPermUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        //您的结算中心收款认领流水--查看收款详情权限项
        String fromId = "cas_claimcenterbill";
        // The mapping row lists source form, source permission item, target form, target
        // permission item, and a Long array holding
        // PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID. Here source and target form are both
        // fromId.
        try {
            //查看收款详情--查看下拉
            List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(new Object[][]
                    {{fromId, "47150e89000000ac", fromId, "4QXLRFN3UAIC", new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}, new Object[0]});
            StringBuilder pProcessInfo = new StringBuilder();
            //升级
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo); //权限分配升级（普通权限点续权）
            logger.info("{} viewreceipt perm upgrade finish: {}", fromId, pProcessInfo.toString());
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(Boolean.FALSE);
            logger.error("cas_claimcenterbill perm upgrade fail: ", e);
        }
        return result;
    }
}
