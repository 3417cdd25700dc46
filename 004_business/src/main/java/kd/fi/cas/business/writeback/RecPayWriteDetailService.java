/*
 * Eventual-consistency step that passes the recInfo of a WriteDetailParam to the writeBackBatch
 * method of ClaimService, called under "tmc" and "bei".
 */
package kd.fi.cas.business.writeback;

import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.business.writeback.task.WriteDetailParam;

/**
 * 收付款单保存后回写交易明细：把参数的recInfo（交易明细id对应的收付款单信息）交给交易明细的批量回写
 */
public class RecPayWriteDetailService extends EventualConsistencyService {

    public RecPayWriteDetailService() {
    }

    public DtxResponse execute(Object arg, Object extra) throws Exception {
        // arg must be a WriteDetailParam, or the cast throws.
        WriteDetailParam param = (WriteDetailParam) arg;
        DispatchServiceHelper.invokeBizService("tmc", "bei", "ClaimService", "writeBackBatch", new Object[]{param.getRecInfo()});
        // The step returns null as its DtxResponse, and any exception from the call propagates.
        return null;
    }
}
