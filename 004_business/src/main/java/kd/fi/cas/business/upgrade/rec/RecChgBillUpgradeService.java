/*
 * Upgrade hook for the cas_recchgbill form that runs two mappings in order: an older item to trace
 * upstream documents, then a second older item to trace voucher. Apart from the form id, the rows
 * use the same item codes as steps one and six of RecBillPermUpgradeService for cas_recbill. Both
 * calls sit in one try block, so if the first call throws, the second never runs. The result then
 * has success set to false and holds the exception message.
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
 * 收款终止单权限项升级
 */
public class RecChgBillUpgradeService extends PermUpgradeService implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(RecChgBillUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");

        String recChgBillId = "cas_recchgbill";
        try {
            List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[][]{{
                            // 老权限实体
                            recChgBillId,
                            // 老权限项 修改
                            "47150e89000000ac",
                            // 新权限实体
                            recChgBillId,
                            // 新权限项 追踪上游单据
                            "0K6+MBJ9Z/Y3",
                            new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}
                    }, new Object[]{

                    }}
            );
            StringBuilder pProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} trackup perm upgrade finish: {}", recChgBillId, pProcessInfo.toString());

            // The second mapping starts from a different older item than the first and is sent as
            // its own list in a separate call.
            List<Object[]> oldEntPerItem2NewMapList2 = Arrays.asList(
                    new Object[][]{{
                            // 老权限实体
                            recChgBillId,
                            // 老权限项 日志
                            "/LRTO/JV2TYZ",
                            // 新权限实体
                            recChgBillId,
                            // 新权限项 追踪凭证
                            "0F5H0E/N0+8K",
                            new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}
                    }, new Object[]{

                    }}
            );
            // The builder is cleared so the trace voucher log line holds only this call's output,
            // not the trace upstream text appended by the first call.
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList2, pProcessInfo);
            logger.info("{} tracevoucher perm upgrade finish: {}", recChgBillId, pProcessInfo.toString());
        } catch (Exception e){
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("cas_recchgbill perm upgrade error: ", e);
        }
        return result;
    }

}
