package kd.fi.cas.business.service.oplog.recoplog.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.service.oplog.recoplog.IRecBillOpLog;

/**
 * Writes one operation log row (cas_recoplogbill) for each receipt bill an operation worked on:
 * the bill, the operation, who did it and when.
 */
abstract class AbstractRecOplog implements IRecBillOpLog<DynamicObject[]> {

    /** The operation logged ("recOp", "settleOp", "supDivide", "cancelRecOp"). */
    abstract String getOpStyle();

    @Override
    public void doRecOpLog(DynamicObject[] bills) {
        // Null or empty input writes no log rows and makes no save call.
        if (bills == null || bills.length == 0) {
            return;
        }
        List<DynamicObject> logs = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("cas_recoplogbill");
            log.set("billid", bill.getPkValue());
            log.set("billno", bill.getString("billno"));
            log.set("optype", getOpStyle());
            // The operator is the user of the current request, not the bill's creator.
            log.set("operator", RequestContext.get().getCurrUserId());
            // The time is read for each bill as its row is built.
            log.set("optime", new Date());
            logs.add(log);
        }
        // All rows are saved in one call.
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
