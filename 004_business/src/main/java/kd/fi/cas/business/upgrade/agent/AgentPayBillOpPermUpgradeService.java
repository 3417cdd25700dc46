/*
 * Upgrades permission-item authorizations for the cas_agentpaybill form after the upgrade SQL has
 * run, labelled print setting and trace voucher, in two calls to
 * PermissionServiceHelper.appendPermItemAuthUpgrade. Each call gets a two-element list: a row
 * holding the form id, one item key, the form id again, a second item key and a one-element Long
 * array, then an empty Object array. One StringBuilder collects each call's progress text for the
 * log. An exception skips the remaining step and is recorded in the returned result.
 */
package kd.fi.cas.business.upgrade.agent;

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
 * 代付单操作权限升级
 *
 */
public class AgentPayBillOpPermUpgradeService extends PermUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(AgentPayBillPermUpgradeService.class);


    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The level is set before any work, so a run that finishes without an exception returns
        // the result with only this level set.
        result.setEl("warning");

        String agentPayFormId = "cas_agentpaybill";
        try {
            // 代付单打印设置权限升级
            List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[] {agentPayFormId, "4730fc9e000000ac",
                            agentPayFormId, "220CN+XYRVD6", new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
                    new Object[0]);
            StringBuilder pProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} printsetting perm upgrade finish: {}", agentPayFormId, pProcessInfo.toString());

            // 代付单追踪凭证权限升级
            oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[] {agentPayFormId, "/LRTO/JV2TYZ",
                            agentPayFormId, "0F5H0E/N0+8K", new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
                    new Object[0]);
            // Clearing the builder keeps the print-setting text out of the trace-voucher log line.
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} tracevoucher perm upgrade finish: {}", agentPayFormId, pProcessInfo.toString());

        } catch (Exception e) {
            // If the first call throws, the trace-voucher step never runs, and the exception
            // message becomes the error info.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("cas_agentpaybill perm upgrade fail: ", e);
        }
        return result;
    }
}
