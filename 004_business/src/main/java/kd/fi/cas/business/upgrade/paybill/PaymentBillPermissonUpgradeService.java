/*
 * Runs three permission-item upgrades for the cas_paybill form after the upgrade SQL, with one
 * PermissionServiceHelper.appendPermItemAuthUpgrade call per mapping row. A single StringBuilder
 * collects each call's progress text and is cleared between calls, so each log line holds one
 * step's output. The first exception skips the remaining steps and marks the result failed; steps
 * already run are not reversed here.
 */
package kd.fi.cas.business.upgrade.paybill;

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
 * @Description: 表单权限点升级 付款单
 */
public class PaymentBillPermissonUpgradeService extends PermUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(PaymentBillPermUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        String payBillFormId = "cas_paybill";
        try {
            // 打印设置
            List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[][]{{payBillFormId,"4730fc9e000000ac", payBillFormId,"220CN+XYRVD6",new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                            new Object[]{}});
            // Each row reads form id, permission item id, form id, permission item id, then a Long
            // array with PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID.
            StringBuilder pProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} printsetting perm upgrade finish： {}", payBillFormId, pProcessInfo.toString());

            // 凭证追踪
            oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[][]{{payBillFormId,"/LRTO/JV2TYZ", payBillFormId,"0F5H0E/N0+8K",new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                            new Object[]{}});
            // Cleared before reuse so this step's log line does not repeat the print-setting
            // step's text.
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} tracevoucher perm upgrade finish： {}", payBillFormId, pProcessInfo.toString());

            // 追踪下游单据
            oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[][]{{"cas_paychgbill","47150e89000000ac", payBillFormId,"1I02A9VOE6ND",new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                            new Object[]{}});
            // This row names cas_paychgbill as its first form id, so it is the only mapping in
            // this class that starts from a form other than cas_paybill.
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} trackdownchgbill perm upgrade finish： {}", payBillFormId, pProcessInfo.toString());
        } catch (Exception e) {
            // Any failing step ends up here, and the steps after it are not run.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("cas_paybill perm upgrade error: ", e);
        }
        return result;
    }
}
