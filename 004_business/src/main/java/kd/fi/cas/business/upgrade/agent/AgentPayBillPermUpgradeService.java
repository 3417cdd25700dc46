/*
 * Upgrades permission-item authorizations for the cas_agentpaybill form in seven sequential calls
 * to PermissionServiceHelper.appendPermItemAuthUpgrade. Each step builds its own two-element list:
 * a row of the form id, one item key, the same form id, a second item key and a Long array holding
 * only PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID, followed by an empty Object array. The
 * first two steps use distinct first keys, while the last five all use "47150e89000000ac" and
 * differ only in the second key. A single StringBuilder is cleared before each later call and
 * logged after every call. The first exception ends the sequence and marks the result as failed.
 */
package kd.fi.cas.business.upgrade.agent;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 代付单权限升级
 *
 */
public class AgentPayBillPermUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(AgentPayBillPermUpgradeService.class);


    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Only the catch block changes the result after this, so a completed run returns it at
        // warning level with no error info.
        result.setEl("warning");

        String agentPayFormId = "cas_agentpaybill";
        try {


            // Both are declared without values because every step reassigns the list and the later
            // steps reuse one builder.
            List<Object[]> oldEntPerItem2NewMapList;
            StringBuilder pProcessInfo;
            // 代付单撤销委托付款功能
            oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[] {agentPayFormId, "4730fc9f000016ae",
                            agentPayFormId, "4QXKHZWWIM7U", new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
                    new Object[0]);
            // The builder is created once here and only reset afterwards, so all seven steps share
            // one buffer.
            pProcessInfo = new StringBuilder();
            // The helper writes its progress into pProcessInfo, and the next line logs that text
            // under the step's own label.
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} cancelentrustpay perm upgrade finish: {}", agentPayFormId, pProcessInfo.toString());

            // 代付单委托付款功能
            oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[] {agentPayFormId, "4730fc9f000015ae",
                            agentPayFormId, "4QXKU/=ZUX8G", new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
                    new Object[0]);
            // Without this reset, the entrustpay log line would repeat the cancelentrustpay text
            // ahead of its own.
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} entrustpay perm upgrade finish: {}", agentPayFormId, pProcessInfo.toString());


            // 上查功能
            oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[] {agentPayFormId, "47150e89000000ac",
                            agentPayFormId, "0K6+MBJ9Z/Y3", new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
                    new Object[0]);
            // From this step onward each row starts with the same key "47150e89000000ac", so the
            // five remaining steps pair that key with five different second keys.
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} trackup perm upgrade finish: {}", agentPayFormId, pProcessInfo.toString());

            // 下查功能
            oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[] {agentPayFormId, "47150e89000000ac",
                            agentPayFormId, "0K6+MBJ9Z/Y2", new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
                    new Object[0]);
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} trackdown perm upgrade finish: {}", agentPayFormId, pProcessInfo.toString());

            // 查看流程图功能
            oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[] {agentPayFormId, "47150e89000000ac",
                            agentPayFormId, "0K6+MBJ9Z+KL", new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
                    new Object[0]);
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} viewflowchart perm upgrade finish: {}", agentPayFormId, pProcessInfo.toString());

            // 查看回执功能
            oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[] {agentPayFormId, "47150e89000000ac",
                            agentPayFormId, "4QXLRFN3UAIC", new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
                    new Object[0]);
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} viewreceipt perm upgrade finish: {}", agentPayFormId, pProcessInfo.toString());

            // 追踪银行付款单功能
            oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[] {agentPayFormId, "47150e89000000ac",
                            agentPayFormId, "4T+1FUQ6Y730", new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
                    new Object[0]);
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} tracebankpaymentbill perm upgrade finish: {}", agentPayFormId, pProcessInfo.toString());

        } catch (Exception e) {
            // Steps before the failing one have already run. The rest are skipped, and the message
            // and failed flag let the caller see that the upgrade stopped partway.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("cas_agentpaybill perm upgrade fail: ", e);
        }
        // One result object is returned on both paths, so the caller tells the cases apart only by
        // its success flag and error info.
        return result;
    }
}
