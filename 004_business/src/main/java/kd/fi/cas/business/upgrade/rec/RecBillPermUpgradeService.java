/*
 * Upgrade hook for the cas_recbill form that runs seven permission-item mappings in a fixed order,
 * one helper call each. Steps one to five start from the same older item and map it to five
 * different new items. Steps six and seven start from a second older item. One StringBuilder is
 * reused for the helper's output. All seven calls sit in a single try block, so the first
 * exception ends the sequence.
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
 * 收款单权限项升级
 */
public class RecBillPermUpgradeService extends PermUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(RecBillPermUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The "warning" level set here stays on the result whether the steps succeed or fail; the
        // catch block changes only success and the error info.
        result.setEl("warning");

        String recBillId = "cas_recbill";
        try{
            // Step one maps the older item to trace upstream documents. Steps two to five reuse
            // the same old entity and item and change only the new item: trace downstream, view
            // flow chart, view receipt and view electronic receipt.
            List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[][]{{
                            // 老权限实体
                            recBillId,
                            // 老权限项 修改
                            "47150e89000000ac",
                            // 新权限实体
                            recBillId,
                            // 新权限项 追踪上游单据
                            "0K6+MBJ9Z/Y3",
                            new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}
                    },new Object[]{

                    }}
            );
            // The builder is created once here; the first call needs no clearing because the
            // builder starts empty.
            StringBuilder pProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList,pProcessInfo);
            logger.info("{} trackup perm upgrade finish： {}", recBillId, pProcessInfo.toString());

            List<Object[]> oldEntPerItem2NewMapList2 = Arrays.asList(
                    new Object[][]{{
                            // 老权限实体
                            recBillId,
                            // 老权限项 修改
                            "47150e89000000ac",
                            // 新权限实体
                            recBillId,
                            // 新权限项 追踪下游单据
                            "0K6+MBJ9Z/Y2",
                            new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}
                    },new Object[]{

                    }}
            );
            // The builder is cleared before each later call; otherwise each log line would also
            // repeat the text appended by every earlier step.
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList2,pProcessInfo);
            logger.info("{} trackdown perm upgrade finish： {}", recBillId, pProcessInfo.toString());

            List<Object[]> oldEntPerItem2NewMapList3 = Arrays.asList(
                    new Object[][]{{
                            // 老权限实体
                            recBillId,
                            // 老权限项 修改
                            "47150e89000000ac",
                            // 新权限实体
                            recBillId,
                            // 新权限项 查看流程图
                            "0K6+MBJ9Z+KL",
                            new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}
                    },new Object[]{

                    }}
            );
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList3,pProcessInfo);
            logger.info("{} viewflowchart perm upgrade finish： {}", recBillId, pProcessInfo.toString());

            // Steps four and five map the same older item to the two receipt-viewing items, and
            // like the earlier steps each gets its own list and call.
            List<Object[]> oldEntPerItem2NewMapList4 = Arrays.asList(
                    new Object[][]{{
                            // 老权限实体
                            recBillId,
                            // 老权限项 修改
                            "47150e89000000ac",
                            // 新权限实体
                            recBillId,
                            // 新权限项 查看回单
                            "4QXLRFN3UAIC",
                            new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}
                    },new Object[]{

                    }}
            );
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList4,pProcessInfo);
            logger.info("{} viewreceipt perm upgrade finish： {}", recBillId, pProcessInfo.toString());

            List<Object[]> oldEntPerItem2NewMapList5 = Arrays.asList(
                    new Object[][]{{
                            // 老权限实体
                            recBillId,
                            // 老权限项 修改
                            "47150e89000000ac",
                            // 新权限实体
                            recBillId,
                            // 新权限项 查看电子回单
                            "4RCQEFU=CTU4",
                            new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}
                    },new Object[]{

                    }}
            );
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList5,pProcessInfo);
            logger.info("{} viewdraftbill perm upgrade finish： {}", recBillId, pProcessInfo.toString());

            // Steps six and seven switch to the second older item and send rows identical to the
            // trace voucher and preview voucher rows in RecBillOpPermUpgradeService.
            List<Object[]> oldEntPerItem2NewMapList6 = Arrays.asList(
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
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList6, pProcessInfo);
            logger.info("{} tracevoucher perm upgrade finish： {}", recBillId, pProcessInfo.toString());

            List<Object[]> oldEntPerItem2NewMapList7 = Arrays.asList(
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
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList7,pProcessInfo);
            logger.info("{} previewvoucher perm upgrade finish： {}", recBillId, pProcessInfo.toString());

        }catch (Exception e){
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("cas_recbill perm upgrade error: ", e);
        }
        return result;
    }
}
