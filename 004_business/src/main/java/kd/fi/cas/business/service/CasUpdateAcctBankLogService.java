/*
 * Passes the list of account bank log IDs stored under "updateLogs" in a CommonParam to the
 * UpdateAcctBankLog service of the tmc/am app as one argument. A null or empty list makes it do
 * nothing, and it always returns null.
 */
package kd.fi.cas.business.service;

import java.util.List;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.servicehelper.DispatchServiceHelper;

public class CasUpdateAcctBankLogService extends EventualConsistencyService {
    public DtxResponse execute(Object param, Object extraParam) throws Exception {
        CommonParam commonParam = (CommonParam)param;
        List<Long> updateLogs = (List<Long>)commonParam.get("updateLogs");
        if (updateLogs == null || updateLogs.size() == 0) {
            return null;
        }
        DispatchServiceHelper.invokeBizService("tmc", "am", "UpdateAcctBankLog", "updateAcctBankLog", new Object[]{updateLogs});
        return null;
    }
}
