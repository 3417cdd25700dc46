/*
 * Runs one claim write-back step as an eventual consistency service by calling ClaimService in
 * tmc/bei. The rec flag picks the transaction-detail methods, which take the info map, over the
 * batch methods. writeOrCancel picks writing over cancelling, and a batch cancel passes the ids
 * where a batch write passes getRecInfo(). It returns null rather than a response object.
 */
package kd.fi.cas.business.writeback;

import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.business.writeback.task.ClaimWriteDetailParam;

public class ClaimWriteDetailService  extends EventualConsistencyService {

    public ClaimWriteDetailService() {
    }

    public DtxResponse execute(Object arg, Object extra) throws Exception {
        ClaimWriteDetailParam param = (ClaimWriteDetailParam)arg;
        if (param.getRec()) {
            if (param.getWriteOrCancel()) {
                DispatchServiceHelper.invokeBizService("tmc","bei","ClaimService","writeBackTransDetail",new Object[]{param.getInfoMap()});
            } else {
                DispatchServiceHelper.invokeBizService("tmc","bei","ClaimService","cancelWriteBackTransDetail",new Object[]{param.getInfoMap()});
            }
        } else {
            if (param.getWriteOrCancel()) {
                DispatchServiceHelper.invokeBizService("tmc","bei","ClaimService","writeBackBatch",new Object[]{param.getRecInfo()});
            } else {
                DispatchServiceHelper.invokeBizService("tmc","bei","ClaimService","cancelWriteBackBatch",new Object[]{param.getIds()});
            }
        }
        return null;
    }
}
