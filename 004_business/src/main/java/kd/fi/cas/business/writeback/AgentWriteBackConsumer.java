/*
 * Turns agent payment bill write-back tasks into parameter maps for the configured write-back
 * call. For a single task, getInvokeParams loads the full bill, or takes the bill passed in the
 * task for save and submit checks. For a batch, getInvokeParamsList loads all bills in one query
 * with a few entry fields. Both trim entry rows to the task's entryPks, copy refund fields onto
 * the kept rows, set e_issuccess for pay and cancel-pay checks, and put the bill under info and
 * the operation value under operate.
 */
package kd.fi.cas.business.writeback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteBackTask;
import kd.fi.cas.helper.AgentPayBillHelper;

public class AgentWriteBackConsumer extends WriteBackConfigInvoker {


    @Override
    protected Object[] getInvokeParams(WriteBackTask task) {
        Map<String, Object> disposeParam = new HashMap<>();
        // The task pk goes through its string form into a long, so any pk object whose text is a
        // number works.
        DynamicObject agentPayBill = AgentPayBillHelper.getById(Long.parseLong(task.getBillPk().toString()));

        Map<String, Object> customParams = task.getCustomParams();
        if(null != customParams){
            List<Long> entryPks = (List<Long>)customParams.get("entryPks");
            Map<String, Object> refundAInfoMap = (Map<String, Object>) customParams.get("refundAInfoMap");

            // Rows not listed in entryPks are removed from the loaded bill, and each kept row gets
            // every key and value of refundAInfoMap set on it; with no entryPks the bill keeps all
            // its rows.
            if(null != entryPks && null != agentPayBill){
                DynamicObjectCollection entry = agentPayBill.getDynamicObjectCollection("entry");
                Iterator<DynamicObject> iterator = entry.iterator();
                while (iterator.hasNext()) {
                    DynamicObject row = iterator.next();
                    if (!entryPks.contains(row.getLong("id"))) {
                        iterator.remove();
                        continue;
                    }
                    if(null != refundAInfoMap && refundAInfoMap.size() > 0){
                        for (Map.Entry<String,Object> refundInfo : refundAInfoMap.entrySet()){
                            row.set(refundInfo.getKey(),refundInfo.getValue());
                        }
                    }
                }
            }

            Object billInfo = customParams.get("info");
            // For save and submit checks, or when no bill was found by id, the bill passed in the
            // task's info replaces the loaded one, so the row trimming above does not apply to it;
            // its amounts are decoded before use.
            if ((WriteBackOperateEnum .SAVEVALIDATE == task.getOperation() || WriteBackOperateEnum.SUBMITVALIDATE == task.getOperation()
                    || null == agentPayBill) && billInfo instanceof DynamicObject) {
                agentPayBill = (DynamicObject) billInfo;
                //解密金额
                AgentPayBillHelper.decodeAmount(agentPayBill);
            }

        }
        // Every remaining row is marked: e_issuccess becomes true for a pay check and false for a
        // cancel-pay check. This step runs even when customParams is null.
        if(WriteBackOperateEnum.PAYVALIDATE == task.getOperation() || WriteBackOperateEnum.CANCELPAYVALIDATE == task.getOperation()){
            DynamicObjectCollection entry = agentPayBill.getDynamicObjectCollection("entry");
            Iterator<DynamicObject> iterator = entry.iterator();
            while (iterator.hasNext()) {
                DynamicObject row = iterator.next();
                row.set("e_issuccess",WriteBackOperateEnum.PAYVALIDATE == task.getOperation());
            }
        }
        // The bill is wrapped in a one-element array under info, and the whole map is the single
        // invoke argument.
        disposeParam.put("info", new Object[]{agentPayBill});
        disposeParam.put("operate", task.getOperation().getValue());
        return new Object[]{disposeParam};
    }

    @Override
    protected Object[] getInvokeParamsList(List<WriteBackTask> taskList) {
        // One query loads the bills of all tasks, with only the id and the three entry fields that
        // the later steps touch.
        List<Object> billPks = taskList.stream().map(task -> task.getBillPk()).collect(Collectors.toList());
        DynamicObject[] agentPayBills = AgentPayBillHelper.load("id,entry,entry.e_issuccess,entry.e_isrefund,entry.e_refundamt", new QFilter[]{new QFilter("id", "in", billPks)});
        Map<Object, DynamicObject> agentPayMap = Arrays.stream(agentPayBills).collect(Collectors.toMap(bill -> bill.getPkValue(), Function.identity()));
        List<Map<String, Object>> dispostData = new ArrayList<>(10);
        Set<Object> usedPks = new HashSet<>();
        for (WriteBackTask task : taskList) {
            Map<String, Object> disposeParam = new HashMap<>();
            // The lookup uses the task's own key as a Long; a task whose bill is not among the
            // loaded bills is skipped. A repeated pk is loaded again, so each task changes its own
            // instance.
            Object billPk = Long.valueOf(String.valueOf(task.getBillPk()));
            DynamicObject agentPayBill = agentPayMap.get(billPk);
            if (null == agentPayBill) {
                continue;
            }
            if (!usedPks.add(billPk)) {
                agentPayBill = AgentPayBillHelper.load("id,entry,entry.e_issuccess,entry.e_isrefund,entry.e_refundamt", new QFilter[]{new QFilter("id", "=", agentPayBill.getPkValue())})[0];
            }
            // The row trimming and refund copying are the same as in getInvokeParams, but there is
            // no fallback to a bill passed in the task.
            Map<String, Object> customParams = task.getCustomParams();
            if(null != customParams){
                List<Long> entryPks = (List<Long>)customParams.get("entryPks");
                Map<String, Object> refundAInfoMap = (Map<String, Object>) customParams.get("refundAInfoMap");

                if(null != entryPks){
                    DynamicObjectCollection entry = agentPayBill.getDynamicObjectCollection("entry");
                    Iterator<DynamicObject> iterator = entry.iterator();
                    while (iterator.hasNext()) {
                        DynamicObject row = iterator.next();
                        if (!entryPks.contains(row.getLong("id"))) {
                            iterator.remove();
                            continue;
                        }
                        if(null != refundAInfoMap && refundAInfoMap.size() > 0){
                            for (Map.Entry<String,Object> refundInfo : refundAInfoMap.entrySet()){
                                row.set(refundInfo.getKey(),refundInfo.getValue());
                            }
                        }
                    }
                }

            }
            if(WriteBackOperateEnum.PAYVALIDATE == task.getOperation() || WriteBackOperateEnum.CANCELPAYVALIDATE == task.getOperation()){
                DynamicObjectCollection entry = agentPayBill.getDynamicObjectCollection("entry");
                Iterator<DynamicObject> iterator = entry.iterator();
                while (iterator.hasNext()) {
                    DynamicObject row = iterator.next();
                    row.set("e_issuccess",WriteBackOperateEnum.PAYVALIDATE == task.getOperation());
                }
            }

            disposeParam.put("info", new Object[]{agentPayBill});
            disposeParam.put("operate", task.getOperation().getValue());
            dispostData.add(disposeParam);
        }
        // All per-task maps go into one list, in task order minus skipped tasks, and that list is
        // the single invoke argument.
        return new Object[]{dispostData};
    }


}
