/*
 * Turns receipt-bill write-back tasks into the argument array passed to the configured write-back
 * service. Each task becomes one map holding the source-bill "info" object when the custom params
 * have it, plus the target primary key, the fixed entity "cas_recbill" and the operation value.
 * getInvokeParams wraps one task this way and getInvokeParamsList wraps a batch, and in both cases
 * the list of maps is the single element of the returned Object array.
 */
package kd.fi.cas.business.writeback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.writeback.task.WriteBackTask;

public class RecBillSaveOrSubmitWriteBackConsumer extends WriteBackConfigInvoker {

    private static final Log logger = LogFactory.getLog(RecBillSaveOrSubmitWriteBackConsumer.class);


    @Override
    protected Object[] getInvokeParams(WriteBackTask task) {
        List<Map<String, Object>> disposeData = new ArrayList<>();
        Map<String, Object> disposeRowInfo = new HashMap<String, Object>();
        Map<String, Object> customParams = task.getCustomParams();

        // Missing custom params or a missing "info" entry only drops the "info" key; the row is
        // still added with its target fields.
        if (null != customParams) {
            Object infoObject = customParams.get("info");
            if (infoObject != null) {
                // A non-null "info" value that is not a DynamicObject makes this cast throw.
                DynamicObject info = (DynamicObject) infoObject;
                disposeRowInfo.put("info", info);
                logger.info("------反写参数：operate:" + task.getOperation().getValue() + ",sourceentity:" + info.getString("sourcebilltype") + "源单ID:" + info.get("sourcebillid"));
            }
        }

        Object pk = task.getBillPk();
        disposeRowInfo.put("targetpk", pk);
        disposeRowInfo.put("targetentity", "cas_recbill");
        disposeRowInfo.put("operation", task.getOperation().getValue());
        disposeData.add(disposeRowInfo);
        logger.info("------反写参数：operate:" + task.getOperation().getValue());

        // The list itself is one argument, so the invoked service receives a list even for a
        // single task.
        return new Object[]{disposeData};
    }

    @Override
    protected Object[] getInvokeParamsList(List<WriteBackTask> taskList) {
        // Builds one row per task in task order; an empty task list gives an empty list as the
        // only argument.
        List<Map<String, Object>> dispostData = new ArrayList<Map<String, Object>>(10);
        for (WriteBackTask task : taskList) {
            Map<String, Object> disposeRowInfo = new HashMap<String, Object>();
            Map<String, Object> customParams = task.getCustomParams();

            if (null != customParams) {
                Object infoObject = customParams.get("info");
                if (infoObject != null) {
                    DynamicObject info = (DynamicObject) infoObject;
                    disposeRowInfo.put("info", info);
                    logger.info("------反写参数：operate:" + task.getOperation().getValue() + ",sourceentity:" + info.getString("sourcebilltype") + "源单ID:" + info.get("sourcebillid"));
                }
            }

            Object pk = task.getBillPk();
            disposeRowInfo.put("targetpk", pk);
            disposeRowInfo.put("targetentity", "cas_recbill");
            disposeRowInfo.put("operation", task.getOperation().getValue());
            dispostData.add(disposeRowInfo);
            logger.info("------反写参数：operate:" + task.getOperation().getValue());
        }

        return new Object[]{dispostData};
    }
}
