/*
 * Opens an EC distributed-transaction global session for a scenario code and registers one service
 * call with lock keys. registerEC fixes the order: begin the session, compute the keys, register
 * the call, then set the business type and info. beginEC joins reentrantly when the current DTX
 * session already carries the same scenario code, and otherwise opens a combination session. Lock
 * keys are built from bill ids for cas_cashmgtinit and from source bill numbers for every other
 * form.
 */
package kd.fi.cas.business.xnyos.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;
import kd.bos.kdtx.sdk.context.DtxContext;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.fi.cas.xnyos.BillTransXnyosCommon;

public class BillTransXnyosEcService {
    static class Singleton {
        private static BillTransXnyosEcService instance = new BillTransXnyosEcService();
    }
    public static BillTransXnyosEcService getInstance() {
        return Singleton.instance;
    }

    /**
     * The session must be begun before ECGlobalSession.register, so beginEC runs first.
     */
    public <T> void registerEC(String scenesCode,String cloudId,String appId,String serviceName,String formid,Param param,List<T> ids,List<String> srcBillnos) {
        this.beginEC(scenesCode);

        List<String> busInfos = this.getBusInfos(formid,ids,srcBillnos);

        ECGlobalSession.register(cloudId, appId, serviceName, param);

        ECGlobalSession.setBusinessType(scenesCode);
        // Business info is only set when at least one lock key was built.
        if(busInfos.size() > 0){
            ECGlobalSession.setBusinessInfo(busInfos);
        }
    }

    private void beginEC(String scenesCode) {
        ECSession ecSession = (ECSession) DtxContext.getDtxSession();
        // scenesCode is the receiver of equals, so it must not be null.
        if (ecSession != null && scenesCode.equals(ecSession.getScenesCode())) {
            // 当前已有同一场景码的事务，以可重入方式开启
            ECGlobalSession.begin(scenesCode, DBRoute.of("cas"), GlobalSessionType.REENTRANT);
        } else {
            ECGlobalSession.begin(scenesCode, DBRoute.of("cas"),GlobalSessionType.COMBINATION);
        }

        // Every session begun here is marked async, whichever mode it was opened in.
        ECGlobalSession.setAsync(true);
    }

    private <T> List<String> getBusInfos(String formid,List<T> ids) {
        List<String> returns = new ArrayList<>(16);

        if(ids == null || ids.isEmpty()) {
            return returns;
        }

        // One key per element, in list order, built from formid and the element's toString value.
        for(Object id : ids) {
            returns.add(BillTransXnyosCommon.getTxLockKey(formid,id.toString()));
        }

        return returns;
    }

    private <T> List<String> getBusInfos(String formid,List<T> ids,List<String> srcBillnos) {
        // cas_cashmgtinit 按照单据id加锁
        if("cas_cashmgtinit".equalsIgnoreCase(formid)){
            return getBusInfos(formid,ids);
        }
        // 其他单据按照来源单号加锁
        return getBusInfos(formid,srcBillnos);
    }

}
