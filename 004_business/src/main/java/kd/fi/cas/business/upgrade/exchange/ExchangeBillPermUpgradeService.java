/*
 * After the SQL script runs, this upgrade step makes five separate calls to
 * PermissionServiceHelper.appendPermItemAuthUpgrade for the exchange bill entity. Each call gets a
 * list holding one mapping row (source entity, source permission item, target entity, target
 * permission item, strategy array) followed by an empty row. One StringBuilder collects the
 * helper's progress text; it is logged after each call and cleared before the next. An exception
 * from any call skips the remaining mappings, is logged, and marks the result unsuccessful.
 */
package kd.fi.cas.business.upgrade.exchange;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ExchangeBillPermUpgradeService extends PermUpgradeService implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(ExchangeBillPermUpgradeService.class);
    
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        // The same entity number is both source and target in every mapping, so only permission
        // items change, not the entity.
        String exchangBillId = "cas_exchangebill";
        try {
            // 每行：{源实体, 源权限项, 目标实体, 目标权限项, 继承策略}
            List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(new Object[][] {
                    {exchangBillId,"47150e89000000ac",exchangBillId,"0K6+MBJ9Z/Y3", new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}
                    ,new Object[]{}
            });
            
            // This builder is shared by all five calls. Without the setLength(0) resets, each log
            // line would repeat the text of earlier calls.
            StringBuilder processInfo = new StringBuilder();
            //上查权限
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, processInfo);
            logger.info("{} trackup perm upgrade finish： {}", exchangBillId, processInfo.toString());
            //下查权限
            oldEntPerItem2NewMapList = Arrays.asList(new Object[][] {
                {exchangBillId,"47150e89000000ac",exchangBillId,"0K6+MBJ9Z/Y2", new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}
                ,new Object[]{}
            });
            // The builder is cleared so this log line shows only the track-down call's output.
            processInfo.setLength(0);     
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, processInfo);
            logger.info("{} trackdown perm upgrade finish： {}", exchangBillId, processInfo.toString());
            //回单查看权限
            oldEntPerItem2NewMapList = Arrays.asList(new Object[][] {
                {exchangBillId,"47150e89000000ac",exchangBillId,"4QXLRFN3UAIC", new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}
                ,new Object[]{}
            });
            // The builder is cleared before the view-receipt mapping.
            processInfo.setLength(0);     
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, processInfo);
            logger.info("{} viewreceipt perm upgrade finish： {}", exchangBillId, processInfo.toString());
            
            //查看凭证权限
            oldEntPerItem2NewMapList = Arrays.asList(new Object[][] {
                {exchangBillId,"/LRTO/JV2TYZ",exchangBillId,"0DYOZWNS6+NX", new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}
                ,new Object[]{}
            });
            // From here on, the source permission item differs from the first three mappings;
            // these two share their own source item.
            processInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, processInfo);
            logger.info("{} previewvoucher perm upgrade finish： {}", exchangBillId, processInfo.toString());
            //追踪凭证权限
            oldEntPerItem2NewMapList = Arrays.asList(new Object[][] {
              	{exchangBillId,"/LRTO/JV2TYZ",exchangBillId,"0F5H0E/N0+8K", new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}
                ,new Object[]{}
            });
            // The builder is cleared before the last mapping, for trace voucher.
            processInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, processInfo);
            logger.info("{} tracevoucher perm upgrade finish： {}", exchangBillId, processInfo.toString());
        } catch (Exception e) {
            // Mappings after the failing call are not attempted; the error message goes into the
            // result instead.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("cas_exchangebill perm upgrade error: ", e);
        }
        return result;
    }
}
