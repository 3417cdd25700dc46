/*
 * Records failed bill transfers in cas_billtranslog and stamps a transfer status and time on
 * bills. doErrLog splits a batch into ids that the OperationResult reports as successful and the
 * remainder. It deletes earlier log rows for this operation for both groups, then writes a fresh
 * failure row for each remaining id, so only the latest failures per operation stay logged.
 * updateTransStatus writes only transtime and transstatus on the given bills through a reduced
 * entity type.
 */
package kd.fi.cas.business.xnyos.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BillTransXnyosLogService {
    private static final String FIELD_TRANSTIME = "transtime";
    private static final String FIELD_TRANSSTATUS = "transstatus";

    private static final String FORM_TRANSSLOG = "cas_billtranslog";

    /**
     * Status codes are stored as strings. This class writes only STATUS_FAIL to the log, and
     * updateTransStatus stores whichever value it is given.
     */
    public static final String STATUS_SUC = "1";
    public static final String STATUS_FAIL = "2";
    public static final String STATUS_NEED = "3";

    private static Log log = LogFactory.getLog(BillTransXnyosLogService.class);

    static class Singleton {
        private static BillTransXnyosLogService instance = new BillTransXnyosLogService();
    }
    public static BillTransXnyosLogService getInstance() {
        return Singleton.instance;
    }

    public void doErrLog(String formid,String curOp,Set<Long> allIds,OperationResult opResult) {
        if( allIds == null || allIds.size() == 0 ){
            log.info("BillTransXnyosLogService.doErrLog.opResult.isnull.");
            return;
        }

        // 成功的单据
        Set<Long> sucIds = getSucIds(opResult);
        log.info("BillTransXnyosLogService.sucIds:{}",sucIds.toString());
        // Example: allIds {1,2,3} with successes {2} gives errIds {1,3}. Log rows for 1, 2 and 3
        // are deleted, then failure rows are saved for 1 and 3.
        Set<Long> errIds = new HashSet<>(allIds);
        errIds.removeAll(sucIds);

        // 删除日志
        this.delTransLog(curOp,sucIds,errIds);
        // 保存错误的日志
        saveTransLog(formid,curOp,errIds);
    }

    private Set<Long> getSucIds(OperationResult opResult) {
        // A null result counts as no successes, so every id in the batch is logged as failed.
        if(opResult == null) {
            return new HashSet<>(0);
        }
        // Success pk ids are cast to Long, so they must be Long values.
        return opResult.getSuccessPkIds().stream().map(o -> (Long)o).collect(Collectors.toSet());
    }

    private void delTransLog(String curOp,Set<Long> sucIds,Set<Long> errIds) {
        Set<Long> ids = new HashSet<>();
        ids.addAll(sucIds);
        ids.addAll(errIds);

        if(ids.size() == 0){
            log.info("BillTransXnyosLogService.delSucTransLog.ids.isnull.");
            return;
        }

        // Rows are matched by target bill id and operation only, not by bill type. Success ids
        // outside allIds are deleted as well.
        QFilter filters = new QFilter("targetbillid","in", ids);
        filters.and(new QFilter("curop","=", curOp));

        log.info("BillTransXnyosLogService.delSucTransLog.filter:{}.", filters.toString());

        DeleteServiceHelper.delete(FORM_TRANSSLOG,filters.toArray());
    }

    private void saveTransLog(String formid,String curOp,Set<Long> errIds) {
        if(errIds == null || errIds.size() == 0){
            log.info("BillTransXnyosLogService.saveTransLog.ids.isnull.");
            return;
        }

        log.info("BillTransXnyosLogService.saveTransLog.ids:{}.", errIds.toString());

        List<DynamicObject> bills = new ArrayList<>(errIds.size());
        for(Long id : errIds) {
            // Each failed id gets its own new log row, stamped with the current time and the
            // request trace id.
            DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(FORM_TRANSSLOG));
            bill.set("billtype", formid);
            bill.set("curop", curOp);
            bill.set("targetbillid", id);
            bill.set(FIELD_TRANSSTATUS, STATUS_FAIL);
            bill.set(FIELD_TRANSTIME, new Date());
            bill.set("traceid", RequestContext.get().getTraceId());

            bills.add(bill);
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
    }

    public void updateTransStatus(String formId, List<Long> ids, String transStatus) {
        if(ids == null || ids.size() == 0){
            log.info("BillTransXnyosLogService.updateTransStatus.ids.isnull.");
            return;
        }

        log.info("BillTransXnyosLogService.updateTransStatus.ids:{}.", ids.toString());

        // The subtype carries only transtime and transstatus, so the update writes those two
        // fields for each id and leaves the rest of the bill alone.
        DynamicObjectType mainType = EntityMetadataCache.getSubDataEntityType(formId, Arrays.asList(FIELD_TRANSTIME, FIELD_TRANSSTATUS));
        List<DynamicObject> bills = new ArrayList<>(ids.size());
        for(Long id : ids) {
            DynamicObject bill = new DynamicObject(mainType);
            bill.set("id",id);
            bill.set(FIELD_TRANSTIME,new Date());
            bill.set(FIELD_TRANSSTATUS,transStatus);

            bills.add(bill);
        }
        SaveServiceHelper.update(bills.toArray(new DynamicObject[bills.size()]));
    }
}
