/*
 * Runs one permission-item upgrade for the cas_paybill form after the upgrade SQL: a single
 * mapping row is passed to PermissionServiceHelper.appendPermItemAuthUpgrade, its progress text is
 * logged, and any exception becomes a failed UpgradeResult.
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
 * @Description: 付款单权限升级
 */
public class PaymentBillPermissionService extends PermUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(PaymentBillPermissionService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        String payBillFormId = "cas_paybill";
        try {
            // 查看票据权限点
            List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[][]{{payBillFormId,"47150e89000000ac", payBillFormId,"4RCQEFU=CTU4",new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                            new Object[]{}});
            // The row reads form id, permission item id, form id, permission item id, then a Long
            // array with PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID; the helper appends its
            // progress text to this builder.
            StringBuilder pProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} view draft bill perm upgrade finish： {}", payBillFormId, pProcessInfo.toString());
        } catch (Exception e) {
            // The result is returned either way; only its success flag and error info change on
            // failure.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("cas_paybill perm upgrade error: ", e);
        }
        return result;
    }
}
