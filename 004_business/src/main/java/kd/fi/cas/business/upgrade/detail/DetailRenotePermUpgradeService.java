/*
 * Carries the grants of two existing permission items on the bei_intelrec and bei_intelpay forms
 * onto the item casRenotePermId of the same form, after the upgrade SQL runs.
 * afterExecuteSqlWithResult calls appendPerm once per form. appendPerm sends two one-row mappings
 * to PermissionServiceHelper.appendPermItemAuthUpgrade, one for each source item, and logs each
 * result. Subclasses reuse appendPerm with other target items. Any exception stops the remaining
 * calls and marks the returned result unsuccessful.
 */
package kd.fi.cas.business.upgrade.detail;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @Description 处理收款入账/被动付款入账 确认退票权限项续权, 让标识退票同样有操作权限
 **/
public class DetailRenotePermUpgradeService extends PermUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(DetailRenotePermUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("开始执行收款入账/被动付款入账 确认退票权限项升级。", "DetailRenotePermUpgradeService_1", "fi-cas-business"));
            // 收款入账/被动付款入账
            String casRenotePermId = "48P2JIX/4G6W";
            // Both forms receive the same target item id. bei_intelpay is processed only if the
            // bei_intelrec call finished without throwing.
            appendPerm("bei_intelrec", "bei_intelrec", casRenotePermId);
            appendPerm("bei_intelpay", "bei_intelpay", casRenotePermId);
            logger.info("表单formId={}手工匹配权限升级完成，日志：{}");
            result.setLog(ResManager.loadKDString("收款入账/被动付款入账确认退票权限项升级完成。", "DetailRenotePermUpgradeService_2", "fi-cas-business"));
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(Boolean.FALSE);
            logger.error("表单权限升级完成出错", e);
        }
        return result;
    }


    /**
     * 从fromPerm权限项，向 toPerm 权限项添加权限
     * @param fromFormId 源表单fromFormId
     * @param toFormId 新表单toFormId
     * @param toPermId 目的权限项scene=perm生成唯一内码
     */
    public void appendPerm(String fromFormId, String toFormId, String toPermId){
        // 通知认领 权限
        String noticePermId = "0XSS0TYLT0CV";
        // The row order is source form, source item, target form, target item, then a Long array
        // holding PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID, followed by an empty row.
        List<Object[]> noticeToRenote = Arrays.asList(new Object[][]
                {{fromFormId, noticePermId, toFormId, toPermId, new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID} }, new Object[0]});
        StringBuilder pProcessInfo = new StringBuilder();
        //升级
        PermissionServiceHelper.appendPermItemAuthUpgrade(noticeToRenote, pProcessInfo);
        logger.info("表单formId={}, 通知认领权限 -> 确认退票/退票标识权限升级结束，toPermId={}, 日志：{}", fromFormId, toPermId, pProcessInfo.toString());

        // 手工生单 权限
        String handPermId = "0PV8825N0C15";
        List<Object[]> handPermToRenote = Arrays.asList(new Object[][]
                {{fromFormId, handPermId, toFormId, toPermId, new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID} }, new Object[0]});
        // A fresh buffer keeps the second log line free of the first mapping's progress text.
        StringBuilder handProcessInfo = new StringBuilder();
        //升级
        PermissionServiceHelper.appendPermItemAuthUpgrade(handPermToRenote, handProcessInfo);
        logger.info("表单formId={}, 手工生单权限 -> 确认退票/退票标识权限升级结束，toPermId={}, 日志：{}", fromFormId, toPermId, handProcessInfo.toString());
    }
}
