// Stand-in for the host platform: OperationServiceHelper, runs a bill operation's own effect on the in-memory store (the plug-ins bound to it are the platform's and are not run here).
package kd.bos.servicehelper.operation;

import host.DataStore;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public class OperationServiceHelper {
    /**
     * Runs the operation on the bills (DynamicObjects, or pks of bills in the store): its effect on the
     * store, see {@link #applyEffect}. Gives a successful result with the bills' pks.
     */
    public static OperationResult executeOperate(String operationKey, String entity, Object[] billsOrPks,
            OperateOption option) {
        OperationResult result = new OperationResult();
        DynamicObject[] bills = toBills(entity, billsOrPks);
        applyEffect(operationKey, entity, bills);
        for (DynamicObject bill : bills) {
            result.getSuccessPkIds().add(bill.getPkValue());
            result.getBillNos().put(bill.getPkValue(), bill.getString("billno"));
        }
        result.setBillCount(bills.length);
        return result;
    }

    /**
     * The operation's own effect: an operation whose key starts with "delete" ("delete",
     * "deletenotvalidate") removes the bills from the store; save, submit and the others store them
     * as they are.
     */
    public static void applyEffect(String operationKey, String entity, DynamicObject[] bills) {
        if (operationKey != null && operationKey.startsWith("delete")) {
            for (DynamicObject bill : bills) {
                DataStore.deleteById(entity, bill.getPkValue());
            }
        } else {
            DataStore.put(entity, bills);
        }
    }

    private static DynamicObject[] toBills(String entity, Object[] billsOrPks) {
        DynamicObject[] bills = new DynamicObject[billsOrPks.length];
        for (int i = 0; i < billsOrPks.length; i++) {
            Object item = billsOrPks[i];
            bills[i] = item instanceof DynamicObject ? (DynamicObject) item : DataStore.byId(entity, item);
            if (bills[i] == null) {
                throw new KDBizException("no " + entity + " with pk " + item);
            }
        }
        return bills;
    }
}
