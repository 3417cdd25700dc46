/*
 * Scheduled task that closes accounting periods for a list of organisation entries read from the
 * JSON "closeInfo" parameter. For each "orgId_periodId" entry it finds the organisation's book
 * row, then either records a refusal or takes a per-organisation distributed lock and runs the
 * "checkout" operation on that row. One ClosePeriodInfo is shared by all steps and rewritten for
 * each entry, so helpers read whatever the current entry last set on it. Refusals also leave a
 * serialized check item in the distributed cache and a close-state row with state "2". Progress is
 * reported per entry, failures are batched into the application log, and the Base64 results are
 * fed back as "closeresult".
 */
package kd.fi.cas.report.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.cas.cache.CacheHelper;
import kd.fi.cas.cache.CacheModule;
import kd.fi.cas.cache.DistributeCache;
import kd.fi.cas.consts.closeperiod.ClosePeriodInfo;
import kd.fi.cas.consts.closeperiod.ClosePeriodResultInfo;
import kd.fi.cas.helper.AppLogHelper;

public class ClosePeriodTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(ClosePeriodTask.class);

    private static final String CUR_PERIOD = "period";
    private static final String ORG = "org";
    /**
     * Entity name of the close-state rows that getParams looks up and getAndSaveDynamicObject
     * writes.
     */
    private final String closestate ="gl_closestate";
    /**
     * Distributed cache in the periodClose module; createFailInfo stores refusal check items here
     * under keys starting "CLOSE_PERIOD.", the same prefix as the closeCacheKey passed to
     * checkout.
     */
    private DistributeCache cache = CacheHelper
            .getDistributeCache(CacheModule.periodClose);
    @Override
    public MessageHandler getMessageHandle() {
        return null;
    }


    /**
     * Copies only the client and login IP from the Base64-serialized original context onto the
     * current thread's context; a blank string skips this, and any exception is logged and
     * swallowed so closing still proceeds.
     */
    private void resetRequestContext(ClosePeriodInfo closeInfo) {
        try {
            String rc = closeInfo.getRequestContextStr();
            if (StringUtils.isNotBlank(rc)) {
                RequestContext currentRC = RequestContext.get();
                RequestContext originRC = SerializationUtils
                        .deSerializeFromBase64(rc);
                currentRC.setClient(originRC.getClient());
                currentRC.setLoginIP(originRC.getLoginIP());
            }
        } catch (Exception ex) {
            log.error("resetRC error", ex);
        }
    }
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {

        feedbackProgress(0, ResManager.loadKDString("正在结账", "ClosePeriodTask_0", "fi-cas-report", new Object[0]),null);
        String closeInfoJson = (String) param.get("closeInfo");
        ClosePeriodInfo closeInfo = null;
        try {
            // A parse failure becomes a KDException with an empty error code, ending the task
            // before any entry is processed.
            closeInfo = JSONUtils.cast(closeInfoJson, ClosePeriodInfo.class);
        } catch (IOException e) {
            log.error(e);
            throw new KDException(new ErrorCode("", "%s"), e.getMessage(), e);
        }
        // A null result returns early, so no closeresult data is fed back and progress stays at 0.
        if(closeInfo == null){
            return;
        }
        //设置RC
        resetRequestContext(closeInfo);
        List<String> orgAndBookType = closeInfo.getOrgAndBookType();
        // Holds one Base64 ClosePeriodResultInfo per entry that was refused or that got its lock;
        // entries whose lock is busy add nothing.
        List<String> closeResult = new ArrayList<>(orgAndBookType.size());
        //日志
        ArrayList<AppLogInfo> appLogInfos = new ArrayList<>();
        for (int i = 0; i < orgAndBookType.size(); i++) {
            // Checked before each entry, so a stop request takes effect between entries, never in
            // the middle of a checkout.
            if(isStop()){
                this.stop();
            }
            String org2book = orgAndBookType.get(i);
            // Entry format "orgId_periodId", e.g. "1001_205" gives org 1001 and await period 205;
            // a missing part throws ArrayIndexOutOfBoundsException and a non-numeric part
            // NumberFormatException.
            String[] orgBookParts = org2book.split("_");
            Long orgId = Long.parseLong(orgBookParts[0]);
            // Book type is always 0 here, so the lock key, result info and closeInfo all carry 0.
            Long bookTypeId = 0L;
            // 结账期间
            Long awaitPeriodId = Long.parseLong(orgBookParts[1]);
            // These overwrite the previous entry's values on the shared closeInfo, so each entry
            // must set them before any helper runs.
            closeInfo.setOrgs(Collections.singletonList(orgId));
            closeInfo.setBooktype(bookTypeId);
            closeInfo.setAwaitPeriodId(awaitPeriodId);
            QFilter up = new QFilter(ORG, "=", orgId);
            // Status values 1, 2 and 4 select the book row to close; getBookValue uses only status
            // 1, so the two lookups can disagree.
            up.and("checkoutstatus","in",Arrays.asList("1","2","4"));
            DynamicObject bookDyn = QueryServiceHelper.queryOne(closeInfo.getFormId(),
                    "id, period", up.toArray());
            if(bookDyn == null){
                // Layout read by createFailInfo: [0] entry key, [1] check item text, [2] check
                // state "0", [3] message.
                String[] errStr = {org2book, ResManager.loadKDString("不存在对应数据", "ClosePeriodTask_3", "fi-cas-report", new Object[0]), "0", ResManager.loadKDString("该公司在此账簿类型下不具有数据。", "ClosePeriodTask_4", "fi-cas-report", new Object[0])};
                // The refusal carries this entry's own await period, set on closeInfo above.
                ClosePeriodResultInfo closePeriodResultInfo = new ClosePeriodResultInfo(
                        orgId, bookTypeId, Long.parseLong(closeInfo.getAwaitPeriodId().toString()), closeInfo.getRequestId(), closeInfo);
                createFailInfo(closeInfo, closePeriodResultInfo, errStr);
                // A refused entry still adds a result, but gets no progress feedback.
                closeResult.add(SerializationUtils.serializeToBase64(closePeriodResultInfo));
            }else{
                //当前结账期间id
                closeInfo.setCurPeriodId(bookDyn.getLong(CUR_PERIOD));
                ClosePeriodInfo finalCloseInfo = closeInfo;
                int finalI = i;
                // With book type fixed at 0 the key is per organisation, e.g.
                // "fi/cas/closeperiod/1001-0"; if tryLock fails the entry is skipped with no
                // result, log or progress.
                String lockKey = "fi/cas/closeperiod/" + orgId + "-" + bookTypeId;
                DLock dLock = DLock.create(lockKey);
                if (dLock.tryLock()) {
                    try {
                        OperationResult result = null;
                        OperateOption opt = OperateOption.create();
                        // All variables are passed as strings; reachperiod carries this entry's
                        // await period and closeCacheKey is built from request id and org, e.g.
                        // "CLOSE_PERIOD.<requestId>_1001_".
                        opt.setVariableValue("reachperiod", finalCloseInfo.getAwaitPeriodId().toString());
                        opt.setVariableValue("closeCacheKey", "CLOSE_PERIOD." + finalCloseInfo.getRequestId() + "_" + orgId + "_");
                        opt.setVariableValue("bizapp", finalCloseInfo.getBizapp());
                        opt.setVariableValue("booktype",finalCloseInfo.getTypeFieldName());
                        opt.setVariableValue("manual","true");
                        opt.setVariableValue("clientType", (String)param.get("clientType"));
                        opt.setVariableValue("clientIP", (String)param.get("clientIP"));
                        opt.setVariableValue("ishasright", String.valueOf(true));
                        ClosePeriodResultInfo info = new ClosePeriodResultInfo(orgId, bookTypeId, Long.parseLong(finalCloseInfo.getAwaitPeriodId().toString()), finalCloseInfo.getRequestId(), finalCloseInfo);
                        Long start = System.currentTimeMillis();
                        // Runs checkout on exactly one book row, the id found by the 1/2/4 status
                        // lookup.
                        result = OperationServiceHelper.executeOperate("checkout", finalCloseInfo.getFormId(), new Object[]{bookDyn.getLong("id")}, opt);
                        Long end = System.currentTimeMillis();
                        if (result.isSuccess()) {
                            // setCloseInfoId first sets the current period from the status-1
                            // lookup; the query just below then overwrites it with the period from
                            // the wider 1/2/4 lookup after checkout.
                            this.setCloseInfoId(finalCloseInfo, result.getSuccessPkIds().get(0), orgId, bookTypeId, true);

                            info.setSuccess(true);
                            DynamicObject dyn =
                                    QueryServiceHelper.queryOne(finalCloseInfo.getFormId(), CUR_PERIOD, new QFilter[]{new QFilter(ORG, "=", orgId).and("checkoutstatus","in",Arrays.asList("1","2","4"))});
                            finalCloseInfo.setCurPeriodId(dyn.getLong(CUR_PERIOD));
                        } else {
                            // createFailInfo with null error info only zeroes closeitemPK and
                            // marks the result failed; it runs only when no key succeeded and a
                            // message exists.
                            if (result.getSuccessPkIds().isEmpty() && result.getMessage() != null) {
                                this.createFailInfo(finalCloseInfo, info, null);
                            }
                            MultiLangEnumBridge opNameBridge = AppLogHelper.buildMultiLangBridge("结账", "ClosePeriodTask_6", "fi-cas-report");
                            MultiLangEnumBridge opDescBridge = AppLogHelper.buildMultiLangBridge("结账失败。", "ClosePeriodTask_5", "fi-cas-report");
                            // Failure logs are collected and written together after the loop, not
                            // per entry.
                            AppLogInfo appLogInfo = AppLogHelper.createAppLog("cas_finalcheckout", orgId, "periodclose", opNameBridge, opDescBridge);
                            appLogInfos.add(appLogInfo);
                            this.setCloseInfoId(finalCloseInfo, 0L, orgId, bookTypeId,false);
                            info.setSuccess(false);
                        }
                        // Integer percentage of entries done, e.g. index 1 of 4 gives (2 * 100) /
                        // 4 = 50.
                        feedbackProgress((finalI + 1) * 100 / orgAndBookType.size(),
                                ResManager.loadKDString("正在结账", "ClosePeriodTask_0", "fi-cas-report", new Object[0]),
                                null);
                        closeResult.add(SerializationUtils.serializeToBase64(info));
                    } finally {
                        // Released in finally so a thrown checkout error still frees the
                        // organisation's lock.
                        dLock.unlock();
                    }
                }
            }
        }
        // Writes every collected failure log in one call; the list is empty when no checkout
        // failed.
        LogServiceHelper.addBatchLog(appLogInfos);
        feedbackProgress(100, ResManager.loadKDString("结账完成", "ClosePeriodTask_2", "fi-cas-report", new Object[0]),null);
        // 反馈结账结果
        Map<String, Object> map = new HashMap<>();
        // A serialization error is only logged; the map then has no closeresult key but is still
        // fed back.
        try {
            String closeResultStr = JSONUtils.toString(closeResult);
            map.put("closeresult", closeResultStr);
        } catch (IOException e) {
            log.error(e);
        }
        this.feedbackCustomdata(map);
    }

    /**
     * 设置关账日志数据
     */
    private void setCloseInfoId(ClosePeriodInfo closeInfo, Object resultid, Long orgid, Long bookTypeId, boolean isSuccess) {
        // The current period comes from getBookValue's status-1 lookup and becomes 0L when no such
        // row exists; closeitemPK is the passed result id, or 0L on failure.
        Object id = resultid;
        Object period = this.getBookValue(orgid, closeInfo, CUR_PERIOD);
        closeInfo.setCurPeriodId(period);
        closeInfo.setCloseitemPK(id);
    }

    /**
     * 关账信息日志
     */
    @SuppressWarnings("unchecked")
    private void createFailInfo(ClosePeriodInfo closeInfo, ClosePeriodResultInfo info, String[] errInfo) {
        // Without error info only the closing lines run; with it, the current period is taken from
        // a status-1 book row, falling back to the await period when that lookup returns 0.
        if (null != errInfo) {
            String org2book = errInfo[0];
            long org = Long.parseLong(org2book.split("_")[0]);
            long book = Long.parseLong(org2book.split("_")[1]);
            Long period = this.getBookValue(org, closeInfo,CUR_PERIOD);
            if(period != 0){
                closeInfo.setCurPeriodId(period);
            }else{
                closeInfo.setCurPeriodId(closeInfo.getAwaitPeriodId());
            }

            // 结账日志
            DynamicObject closecheck = BusinessDataServiceHelper.newDynamicObject("bd_closecheckitem");
            closecheck.set("company", org);
            closecheck.set(CUR_PERIOD, closeInfo.getCurPeriodId());
            closecheck.set("subsysformnum", closeInfo.getFormId());
            closecheck.set("accountbooks", this.getBookValue(org, closeInfo,"id"));
            DynamicObjectCollection entitys = closecheck.getDynamicObjectCollection("entryentity");
            DynamicObject entity = new DynamicObject(entitys.getDynamicObjectType());
            entity.set("checkitem", errInfo[1]);
            entity.set("checkstate", errInfo[2]);
            entity.set("formquery", null);
            entity.set("formnumber", null);
            entity.set("message", errInfo[3]);
            entitys.add(entity);
            // Key joins request id and entry key, e.g. "CLOSE_PERIOD.<requestId>_1001_205".
            cache.put("CLOSE_PERIOD." + closeInfo.getRequestId() + "_" + org2book, DataEntitySerializer.serializerToString(closecheck));
            //关账状态
            this.getAndSaveDynamicObject(org, closeInfo, "2", 0);
        }
        // 未关账提示，关账结果为 false
        closeInfo.setCloseitemPK(0L);
        info.setSuccess(false);
    }

    /**
     * The closestate parameter hides the field of that name: here it is the state value written,
     * while getParams still uses the field for the entity name.
     */
    private void getAndSaveDynamicObject(long companyid,ClosePeriodInfo closeInfo,String closestate,long time){
        Long bookid = this.getBookValue(companyid, closeInfo,"id");

        DynamicObject state = getParams(companyid, closeInfo, bookid);
        state.set("company", companyid);
        state.set(CUR_PERIOD, closeInfo.getCurPeriodId());
        state.set("subsysformnum", closeInfo.getFormId());
        state.set("accountbooks", bookid);
        state.set("thisclosetime",time);
        state.set("linestate","0");
        state.set("closedate", new Date());
        state.set("closestate",closestate);
        // A new transaction makes this save commit or roll back on its own; on any error it is
        // marked for rollback and the error rethrown to the caller.
        try(TXHandle txHandle = TX.requiresNew("gl_subsystem_save")){
            try {
                SaveServiceHelper.save(new DynamicObject[] {state});
            }catch(Throwable e) {
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * Matches close-state rows by company, current period, form and book id (compared as a
     * string); when several match, all but the first are deleted and the first is loaded for
     * reuse, and with none a new unsaved object is returned.
     */
    private DynamicObject getParams(long companyid, ClosePeriodInfo closeInfo, long bookid) {

        QFilter org = new QFilter("company","=",companyid);
        QFilter period = new QFilter(CUR_PERIOD,"=",closeInfo.getCurPeriodId());
        QFilter system = new QFilter("subsysformnum","=",closeInfo.getFormId());
        QFilter accountbook = new QFilter("accountbooks","=",String.valueOf(bookid));
        DynamicObjectCollection collection = QueryServiceHelper.query(closestate, "id", new QFilter[]{org, period, accountbook, system});

        if(!collection.isEmpty()){
            if(collection.size()>1){
                Object[] idsToDelete = new Object[collection.size()];
                for(int i=1;i<collection.size();i++){
                    idsToDelete[i] = collection.get(i).getPkValue();
                }
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(closestate), idsToDelete);
            }
            return BusinessDataServiceHelper.loadSingle(collection.get(0).getLong("id"),
                    EntityMetadataCache.getDataEntityType(closestate));

        }
        return BusinessDataServiceHelper.newDynamicObject(closestate);
    }

    /**
     * Returns the selected field, as a Long, from the first status-1 book row of the organisation,
     * with no ordering applied, or 0L when there is none.
     */
    private Long getBookValue(long org, ClosePeriodInfo closeInfo,String select) {

        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter(ORG, "=", org));
        list.add(new QFilter("checkoutstatus", "=", "1"));
        DynamicObjectCollection collection = QueryServiceHelper.query(closeInfo.getFormId(), select,
                list.toArray(new QFilter[0]));
        if(collection.isEmpty()){
            return 0L;
        }else{
            return collection.get(0).getLong(select);
        }
    }

}
