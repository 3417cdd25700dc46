/*
 * Sends the ids of successful trades to the draft-bill service so that the draft bills'
 * cash-management entries are updated, as one step of an eventual-consistency transaction. When
 * the map is null or empty, nothing is called, and both paths return null.
 */
package kd.fi.cas.business.writeback;

import java.util.Map;

import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.business.writeback.task.WriteDraftParam;

/**
 * @Description 调用票据服务更新票据的现金管理分录
 */
public class PaymentWriteDrafBilllCasEntry extends EventualConsistencyService {


    /***
     * @param paramObj 参数
     * @param otherParam 其他参数
     * @return null
     */
    @Override
    public DtxResponse execute(Object paramObj, Object otherParam) throws Exception {
        // The parameter must be a WriteDraftParam, or the cast throws ClassCastException.
        WriteDraftParam param = (WriteDraftParam) paramObj;
        // 需要更新的单据id
        Map<String, Object> tradeSuccessIdMap = param.getTradeSuccessIdMap();
        if (tradeSuccessIdMap != null && !tradeSuccessIdMap.isEmpty()) {
            DispatchServiceHelper.invokeBizService("tmc", "cdm",
                    "syncDraftBillStatusService", "updateDraftBillCASEntry", new Object[]{tradeSuccessIdMap});
            return null;
        }
        return null;
    }


}
