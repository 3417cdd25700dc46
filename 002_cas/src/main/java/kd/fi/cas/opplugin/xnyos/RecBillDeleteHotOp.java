/*
 * Handles deleting receipt bills that were produced by a change, meaning the hot data, on a
 * sub-tenant; on the main tenant it returns at once. For each batch it takes the ids of the source
 * bills and processes the hot data through ReceivingDeleteOp. It then deletes the hot bills and
 * reloads the source bills. Each source bill is written back, its hot marker cleared and its
 * status set to "E", and then all are saved together.
 */
package kd.fi.cas.opplugin.xnyos;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.opplugin.ReceivingDeleteOp;
import kd.fi.cas.xnyos.BillTransXnyosCommon;

/**
 * @Description: 收款单热数据删除插件
 * 主租户情况：
 * 不执行此插件逻辑
 * 分租户情况：
 * 删除的单据为更改后的热数据，需要还原对应的原始单
 */
public class RecBillDeleteHotOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(RecBillDeleteHotOp.class);

    /**
     * sourcebillid is loaded because it is the only link from a hot bill back to the bill it was
     * changed from.
     */
    @Override
    public void onPreparePropertys(kd.bos.entity.plugin.PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("hotaccount");
        fieldKeys.add("receivingtype");
        fieldKeys.add("sourcebillid");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        logger.info("RecBillDeleteHotOp.beforeExecuteOperationTransaction开始执行");
        // The tenant check runs first, so on the main tenant nothing is loaded, deleted or written
        // back.
        boolean mainTenant = BillTransXnyosCommon.isMainTenant(BillTransXnyosCommon.getLoginTenant());
        if (mainTenant) {
            logger.info("当前为主租户，不执行此插件逻辑");
            return;
        }
        DynamicObject[] targetHotBills = e.getDataEntities();
        logger.info("RecBillDeleteHotOp.targetHotBills大小为:{}", targetHotBills.length);
        if (targetHotBills.length > 0) {
            // 获取更改单的原始单id
            Set<Long> targetHotSSourceIds = Arrays.stream(targetHotBills).map(o -> o.getLong("sourcebillid")).collect(Collectors.toSet());
            // 处理更改生成的热数据
            new ReceivingDeleteOp().dealChangeHotData(targetHotBills);
            Set<Long> ids = Arrays.stream(targetHotBills).map(o -> o.getLong("id")).collect(Collectors.toSet());
            // The hot bills are deleted here by id through the delete helper, in addition to the
            // operation that triggered this plugin.
            DeleteServiceHelper.delete("cas_recbill", new QFilter[]{new QFilter("id", "in", ids)});
            // 查找热数据对应的冷数据进行修改热数据标记
            DynamicObject[] targetOriginalBills = BusinessDataServiceHelper.load("cas_recbill", "id,billno,billstatus,hotaccount,receivingtype,sourcebillid,entry,entry.e_corebilltype,entry.e_corebillno",
                    new QFilter[]{new QFilter("id", "in", targetHotSSourceIds)});
            for (DynamicObject targetOriginalBill : targetOriginalBills) {
                // 回写原始单关联数据
                RecBillOverAmountHelper.getWriteBackVad(targetOriginalBill, WriteBackOperateEnum.RECEIVE, false);
                // The hot marker is reset to a single space.
                targetOriginalBill.set("hotaccount", " ");
                targetOriginalBill.set("billstatus", "E");
                new ReceivingDeleteOp().dealRecChangeBill(targetOriginalBill);
            }
            // All source bills are saved in one call after the loop, so the changes made in the
            // loop are written together.
            SaveServiceHelper.save(targetOriginalBills);
        }
        logger.info("RecBillDeleteHotOp.beforeExecuteOperationTransaction执行结束");
    }
}
