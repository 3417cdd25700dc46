/*
 * Runs six permission-item upgrades for the cas_paybill form after the upgrade SQL has run. Each
 * step builds a one-row mapping list and passes it to
 * PermissionServiceHelper.appendPermItemAuthUpgrade together with a shared StringBuilder. That
 * builder is cleared before each later step, so every log line shows only its own step's progress
 * text. The steps run in a fixed sequence; an exception stops the remaining steps and is reported
 * through a failed UpgradeResult, while steps already done are not reversed here.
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
 * @Description: 付款单表单权限点升级
 */
public class PaymentBillPermUpgradeService extends PermUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(PaymentBillPermUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        String payBillFormId = "cas_paybill";
        try {

            // Row layout: form id, permission item id, form id, permission item id, then a Long
            // array holding PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID; the empty array after
            // it is passed along as a second element of the list.
            List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
                //查看业务流程图
                new Object[][]{{payBillFormId,"47150e89000000ac", payBillFormId,"0K6+MBJ9Z+KL",new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        new Object[]{}});
            StringBuilder pProcessInfo = new StringBuilder();
            // The helper writes its progress text into pProcessInfo, which is logged right after.
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} viewflowchart perm upgrade finish： {}", payBillFormId, pProcessInfo.toString());

            // 追踪上游单据
            oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[][]{{payBillFormId,"47150e89000000ac", payBillFormId,"0K6+MBJ9Z/Y3",new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                            new Object[]{}});
            // Clearing the shared builder keeps the previous step's text out of this step's log
            // line.
            pProcessInfo.setLength(0);
            // 执行权限升级
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} trackup perm upgrade finish： {}", payBillFormId, pProcessInfo.toString());

            // 追踪下游单据
            oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[][]{{payBillFormId,"47150e89000000ac", payBillFormId,"0K6+MBJ9Z/Y2",new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                            new Object[]{}});
            pProcessInfo.setLength(0);
            // 执行权限升级
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} trackdown perm upgrade finish： {}", payBillFormId, pProcessInfo.toString());

            // 查看下游回单
            oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[][]{{payBillFormId,"47150e89000000ac", payBillFormId,"4QXLRFN3UAIC",new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                            new Object[]{}});
            pProcessInfo.setLength(0);
            // 执行权限升级
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} viewreceipt perm upgrade finish： {}", payBillFormId, pProcessInfo.toString());

            // 取消委托付款
            oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[][]{{payBillFormId,"4730fc9f000016ae", payBillFormId,"4QXKHZWWIM7U",new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                            new Object[]{}});
            pProcessInfo.setLength(0);
            // 执行权限升级
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} cancelentrustpay perm upgrade finish： {}", payBillFormId, pProcessInfo.toString());
            // 付款推单并保存
            oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[][]{{payBillFormId,"4730fc9f000015ae", payBillFormId,"4QXKU/=ZUX8G",new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                            new Object[]{}});
            pProcessInfo.setLength(0);
            // 执行权限升级
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} paypushandsave perm upgrade finish： {}", payBillFormId, pProcessInfo.toString());
        } catch (Exception e) {
            // Reached on the first failing step; later steps are skipped and the result carries
            // the exception message.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("表单权限升级完成出错", e);
        }
        return result;
    }
}
