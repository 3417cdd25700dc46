/*
 * Runs as an upgrade hook after SQL execution and maps an older permission item on the cas_paybill
 * form to a new trace item, by passing one mapping row to
 * PermissionServiceHelper.appendPermItemAuthUpgrade and logging whatever the helper wrote into the
 * StringBuilder it was given. The result starts at level "warning", and only a thrown exception
 * changes it. In that case it is marked unsuccessful and carries the exception message, so the
 * upgrade run gets a failed result instead of an exception.
 */
package kd.fi.cas.business.upgrade.paybill;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 付款单追踪权限项升级
 */
public class PaymentBillTraceUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(PaymentBillTraceUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");

        String payFormId = "cas_paybill";

        try{
            // Each row holds, in order, the old entity, the old item, the new entity, the new item
            // and a one-element Long array. Here both entities are the same form, and the
            // Object[][] literal gives the fixed-size list a second, empty row.
            List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[][]{{
                            // 老权限实体
                            payFormId,
                            // 老权限项
                            "47150e89000000ac",
                            // 新权限实体
                            payFormId,
                            // 新权限项 追踪
                            "4ULCY/R73Q0U",
                            new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}
                    },new Object[]{

                    }}
            );

            StringBuilder pProcessInfo = new StringBuilder();
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList,pProcessInfo);
            logger.info("{} tracebankpaymentbill perm upgrade finish: {}", payFormId, pProcessInfo.toString());

        }catch (Exception e){
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("cas_paybill perm upgrade fail: ", e);
        }

        return result;
    }
}
