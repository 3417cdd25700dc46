/*
 * Removes financial receivable bills (ar_finarbill) that were generated from cash bills when those
 * cash bills are deleted. The first path matches receivables by source bill number, taking the
 * numbers from the operation's entities plus an optional extra array of payment bills. The second
 * path matches receivables by source bill id with source type cas_agentpaybill, and keeps only
 * agent payment bills that pass AgentPayBillHelper.isDelegPush. Both paths run the delete
 * operation through OperateServiceHelper with the option variable app set to cas, and make no call
 * when nothing matches.
 */
package kd.fi.cas.business.arap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 往来通生成删除辅助类
 */
public class ArApDeleteHelper {

    /**
     * 付款单(付款退款单)删除,删除以其单据编号为源单编号的财务应收单
     */
    public static void deleteCancelPayArAp(BeginOperationTransactionArgs e, DynamicObject[] srcPayBills) {
        // Collects the bill numbers of the entities in the current operation into a set, so a
        // number that also appears in srcPayBills is queried only once.
        Set<String> srcBillNos = Arrays.stream(e.getDataEntities()).parallel().map(d -> d.getString("billno")).collect(Collectors.toSet());
        if (ArrayUtils.isNotEmpty(srcPayBills)) {
            Set<String> srcPayBillNos = Arrays.stream(srcPayBills).parallel().map(d -> d.getString("billno")).collect(Collectors.toSet());
            srcBillNos.addAll(srcPayBillNos);
        }
        if (EmptyUtil.isNoEmpty(srcBillNos)) {
            // Matching uses the number alone, with no source-type filter, so any ar_finarbill
            // whose sourcebillno is, for example, FK-001 is passed to delete when bill FK-001 is
            // deleted.
            QFilter[] filters = new QFilter[]{new QFilter("sourcebillno", "in", srcBillNos)};
            DynamicObjectCollection arBills = QueryServiceHelper.query("ar_finarbill", "id", filters);
            if (EmptyUtil.isNoEmpty(arBills)) {
                Long[] arBillIds = arBills.parallelStream().map(d -> d.getLong("id")).toArray(Long[]::new);
                OperateOption create = OperateOption.create();
                // Marks the delete as issued from the cas app; the agent path sets the same
                // option.
                create.setVariableValue("app", "cas");
                OperateServiceHelper.execOperate("delete", "ar_finarbill", arBillIds, create);
            }
        }
    }

    /**
     * 委托代理付款单委托方式为推单时,删除其生成的其他应收单
     */
    public static void deleteCancelAgentArAp(DynamicObject[] agentPayBillDts) {
        if (EmptyUtil.isEmpty(agentPayBillDts)) {
            return;
        }
        // The ids are turned into strings for the sourcebillid filter, while the map below reads
        // sourcebillid back as a Long.
        List<Object> agentIdList = Arrays.stream(agentPayBillDts).map(d -> d.getPkValue()).collect(Collectors.toList());
        // 根据源单查询关联的单据
        QFilter srcBillId = new QFilter("sourcebillid", "in", agentIdList.stream().map(o -> String.valueOf(o)).collect(Collectors.toList()));
        QFilter srcbilltype = new QFilter("sourcebilltype", "=", "cas_agentpaybill");
        DynamicObjectCollection arBillDts = QueryServiceHelper.query("ar_finarbill", "id,sourcebillid", new QFilter[]{srcBillId, srcbilltype});
        // Keys each receivable by its source bill id to pair it with its agent bill; toMap expects
        // one receivable per agent bill and throws IllegalStateException if two rows share a
        // sourcebillid.
        Map<Long, DynamicObject> agentDtsMap = arBillDts.stream().collect(Collectors.toMap(o -> o.getLong("sourcebillid"), Function.identity()));
        Set<Long> agentPayBillIds = new HashSet();
        for (DynamicObject agentPayBill : agentPayBillDts) {
            // Only bills for which isDelegPush holds have their receivable deleted; a receivable
            // linked to any other agent bill is left in place.
            if (AgentPayBillHelper.isDelegPush(agentPayBill)) {
                DynamicObject otherarbill = agentDtsMap.get(agentPayBill.getPkValue());
                if (null != otherarbill) {
                    agentPayBillIds.add(otherarbill.getLong("id"));
                }
            }
        }
        if (EmptyUtil.isNoEmpty(agentPayBillIds)) {
            OperateOption delOp = OperateOption.create();
            delOp.setVariableValue("app", "cas");
            OperateServiceHelper.execOperate("delete", "ar_finarbill", agentPayBillIds.toArray(), delOp);
        }
    }
}
