/*
 * Upgrade hook for the cas_recbill form that maps one older permission item to two newer ones,
 * trace voucher and then preview voucher, in two separate helper calls. Both calls share one
 * StringBuilder that is cleared between them. Both also sit in one try block, so an exception in
 * the first call skips the second, and the returned result reports failure with the exception
 * message. This method does not reverse the first call when the second one fails.
 */
package kd.fi.cas.business.upgrade.rec;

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
 * 收款单操作权限项升级
 */
public class RecBillOpPermUpgradeService extends PermUpgradeService implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(RecBillOpPermUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");

        String recBillId = "cas_recbill";
        try {
            List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[][]{{
                            // 老权限实体
                            recBillId,
                            // 老权限项 日志
                            "/LRTO/JV2TYZ",
                            // 新权限实体
                            recBillId,
                            // 新权限项 追踪凭证
                            "0F5H0E/N0+8K",
                            new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}
                    }, new Object[]{

                    }}
            );
            StringBuilder pProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} tracevoucher perm upgrade finish： {}", recBillId, pProcessInfo.toString());

            // This row uses the same old entity and item as the first row; only the new item
            // differs, and it is sent as its own list in a separate call.
            List<Object[]> oldEntPerItem2NewMapList2 = Arrays.asList(
                    new Object[][]{{
                            // 老权限实体
                            recBillId,
                            // 老权限项 日志
                            "/LRTO/JV2TYZ",
                            // 新权限实体
                            recBillId,
                            // 新权限项 预览凭证
                            "0DYOZWNS6+NX",
                            new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}
                    },new Object[]{

                    }}
            );
            // Clearing the builder makes the next log line show only what the second call
            // appended; without it, the first call's text would be logged again.
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList2,pProcessInfo);
            logger.info("{} previewvoucher perm upgrade finish： {}", recBillId, pProcessInfo.toString());
        } catch (Exception e){
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("cas_recbill perm upgrade error: ", e);
        }
        return result;
    }
}
