/*
 * Upgrade hook for the cas_paychgbill form that maps an older permission item to the print item
 * through one call to PermissionServiceHelper.appendPermItemAuthUpgrade, then logs the text the
 * helper appended to its StringBuilder. Any exception from building the row or from the helper is
 * caught, so the method returns a result in every case. On failure that result has success set to
 * false and holds the exception message, which Java allows to be null.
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
 * 付款终止单细粒度打印权限项
 */
public class PaymentChgBillPermissionService extends PermUpgradeService implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(PaymentChgBillPermissionService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");

        String formId = "cas_paychgbill";
        try{
            // The row uses the same five-slot layout as the other permission upgrades: entity and
            // item before, entity and item after, then a Long array with one constant, followed by
            // an empty second row.
            List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[][]{{
                            // 老权限实体
                            formId,
                            // 老权限项 修改
                            "47150e89000000ac",
                            // 新权限实体
                            formId,
                            // 新权限项 打印
                            "4730fc9e000000ac",
                            new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}
                    },new Object[]{

                    }}
            );
            StringBuilder pProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList,pProcessInfo);
            logger.info("{} print perm upgrade finish： {}", formId, pProcessInfo.toString());
        }catch (Exception e){
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("cas_paychgbill perm upgrade error: ", e);
        }
        return result;
    }
}
